package lanvovia.supervisor;

import lanvovia.Page;

/**
 * The id of a page class; the generated PageType implements it.
 */
public interface PageID {
    /** @return the page number. */
    int getID();

    /** @return true when the page has this id. */
    boolean isSame(Page p);

    /** @return the factory that makes pages of this id. */
    PageFactory getPageFactory();

    /** @return the id of the page number, or null. */
    PageID getPageID(int id);
}
