package lanvovia.supervisor;

import lanvovia.Page;

/**
 * The source page of a transition that comes from no page.
 */
public abstract class NullPage extends Page implements Null {
    private static final long serialVersionUID = 1L;

    /** @return null. */
    public PageID getID() { return null; }

    /** @return the forward given. */
    public Forward inputMain(RequestParameter req, Forward fw) { return fw; }

    /** Does nothing. */
    public void firstOutputMain(RequestParameter req) {}

    /** @return this page. */
    public Page outputMain(Page from, RequestParameter req) { return this; }

    /** @return false: a null page keeps no history. */
    public boolean isAllowHistoryAdd() { return false; }
}
