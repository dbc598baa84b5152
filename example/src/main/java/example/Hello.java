package example;

import example.base.PageType;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.TransactionSequencer;
import lanvovia.tag.Attribute;
import lanvovia.tag.Tag;

/**
 * Greets the name sent from Top.
 */
public class Hello extends SuperPage {
    private static final long serialVersionUID = 1L;
    private final Tag greeting=new Tag("h1", false);
    private final Tag home=tag("a", false);

    /** Builds the page with a link back to Top, one to this host and one outside. */
    public Hello() {
	Tag back=tag("a", false, "href", TransactionSequencer.LINK_DEF[0]+PageType.TOP.getID());
	back.setValueString("Back");
	home.setValueString("Home");
	Tag out=tag("a", false, "href", "https://example.org/");
	out.setValueString("Outside");
	page("Hello", greeting, back, home, out);
    }

    public PageID getID() { return PageType.HELLO; }

    public Forward inputMain(RequestParameter req, Forward fw) { return fw; }

    /** Greets the name of the Top page it came from. */
    public Page outputMain(Page from, RequestParameter req) {
	if(from instanceof Top)greeting.setValueString("Hello, "+((Top)from).getName());
	home.setAttribute(new Attribute("href", TransactionSequencer.LINK_DEF[1]+Main.port+"/index.html"));
	return this;
    }
}
