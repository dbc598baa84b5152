package lanvovia.supervisor;

import lanvovia.Page;

/**
 * A forward that closes a popup page.
 */
public class Closure extends Forward {
    private static final long serialVersionUID = 1L;

    /** The page id of a closure. */
    public static final PageID CLOSE = new PageID() {
	public int getID() { return Integer.MIN_VALUE; }
	public boolean isSame(Page p) { return false; }
	public PageFactory getPageFactory() { return null; }
	public PageID getPageID(int id) { return null; }
    };

    /** @param page the popup page that is left. */
    public Closure(Page page) {
	super(CLOSE, false, false);
	this.page = page;
    }

    /** @return true when a popup page is left for a page that is not a popup. */
    public static boolean isClosure(Page last, Page next, RequestParameter req) {
	return last.getPopupType()!=null && next.getPopupType()==null;
    }
}
