package lanvovia.supervisor;

import lanvovia.Page;

/**
 * Returned by outputMain to hand the output to another forward.
 */
public class ForwardPage extends Page {
    private static final long serialVersionUID = 1L;
    /** The forward that takes over the output. */
    public Forward fw;

    /** @param fw the forward that takes over the output. */
    public ForwardPage(Forward fw) { this.fw = fw; }

    /** @return null. */
    public PageID getID() { return null; }

    /** @return the forward given. */
    public Forward inputMain(RequestParameter req, Forward fw) { return fw; }

    /** Does nothing. */
    public void firstOutputMain(RequestParameter req) {}

    /** @return this page. */
    public Page outputMain(Page from, RequestParameter req) { return this; }
}
