package lanvovia.supervisor;

import lanvovia.Page;

/**
 * A page that takes any request and hands it on; its input sets page (whose input follows) and
 * last (the source page of a form-Ajax reply).
 */
public abstract class Service extends Page {
    private static final long serialVersionUID = 1L;
    /** The page whose input gets the forward of this input. */
    public Page page;
    /** The page that stands as the last page of a form-Ajax reply. */
    public Page last;

    /** @return this page: a service takes any request. */
    public Page reflect(RequestParameter req) { return this; }

    /** @return false: a service keeps no history. */
    public boolean isAllowHistoryAdd() { return false; }
}
