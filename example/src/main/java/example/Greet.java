package example;

import example.base.PageType;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Service;

/**
 * A service at greet.html: hands ?name= to Top's input, so the reply is Hello.
 */
public class Greet extends Service {
    private static final long serialVersionUID = 1L;

    /** Makes a pristine service. */
    public Greet() {
	setInitialized(true);
    }

    public PageID getID() { return PageType.GREET; }

    public String getAliasURI() { return "greet.html"; }

    /** Hands the request to a fresh Top, going on to Hello. */
    public Forward inputMain(RequestParameter req, Forward fw) {
	page=PageType.TOP.getPageFactory().getPage(PageType.TOP.getID());
	last=page;
	return new Forward(PageType.HELLO, true, false);
    }

    public void firstOutputMain(RequestParameter req) {}

    public Page outputMain(Page from, RequestParameter req) { return this; }
}
