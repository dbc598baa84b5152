package lanvovia.supervisor;

import lanvovia.Page;

/**
 * A forward back to the very page instance given.
 */
public class Feedback extends Forward {
    private static final long serialVersionUID = 1L;

    /** @param page the page to show again. */
    public Feedback(Page page) {
	super(page.getID(), false, false);
	this.page = page;
    }
}
