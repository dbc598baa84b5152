package lanvovia.supervisor;

import lanvovia.Page;

/**
 * A page shown inside a parent page.
 */
public abstract class Child extends Page {
    private static final long serialVersionUID = 1L;

    /** Thrown when the parent page is gone. */
    public static class HistoryDroped extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private final Page parent;

    /** @param parent the page this one is shown in. */
    public Child(Page parent) { this.parent = parent; }

    /** @return the parent page. */
    public Page getParentPage() {
	if(parent==null)throw new HistoryDroped();
	return parent;
    }
}
