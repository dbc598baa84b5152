package example;

import lanvovia.supervisor.NullPage;

/**
 * The source page of a transition from no page.
 */
public class DummyPage extends NullPage {
    private static final long serialVersionUID = 1L;
}
