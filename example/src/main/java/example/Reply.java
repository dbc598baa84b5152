package example;

import java.io.Serializable;

import lanvovia.supervisor.RequestParameter;

/**
 * The application's JSON page: it answers the postbacks kept by Ajax.
 */
public class Reply extends example.base.Json {
    private static final long serialVersionUID = 1L;

    /** @return null: the postback kept for the key is answered. */
    protected Serializable outputMain(RequestParameter req) { return null; }
}
