package lanvovia.supervisor;

import lanvovia.Page;

/**
 * The page of an alias and the history key the alias was reached with.
 */
class AliasData {
    Page page;
    Integer to_histry;
}
