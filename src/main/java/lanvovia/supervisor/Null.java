package lanvovia.supervisor;

/**
 * Marks a page that stands for no page.
 */
public interface Null {
}
