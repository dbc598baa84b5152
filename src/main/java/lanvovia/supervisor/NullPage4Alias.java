package lanvovia.supervisor;

/**
 * The source page of a transition reached through an alias.
 */
class NullPage4Alias extends NullPage {
    private static final long serialVersionUID = 1L;
}
