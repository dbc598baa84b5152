package lanvovia.supervisor;

import lanvovia.Page;

/**
 * What a transaction path segment says.
 */
class PathData {
    Page from;
    Page to;
    Integer from_histry;
    Integer to_histry;
    Integer redirect;
    boolean called;
}
