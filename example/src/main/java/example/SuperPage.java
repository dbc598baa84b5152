package example;

import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Attribute;
import lanvovia.tag.Tag;

/**
 * The base of the example's pages: pristine when made, with an HTML skeleton.
 */
public abstract class SuperPage extends Page {
    private static final long serialVersionUID = 1L;

    /** Makes a pristine page. */
    public SuperPage() {
	setInitialized(true);
    }

    /** Does nothing on the first output. */
    public void firstOutputMain(RequestParameter req) throws PageException {}

    /** Sets the main tag: a page with the title, lanvovia.css, lanvovia.js and the body parts. */
    protected void page(String title, Tag... body) {
	Tag html=new Tag("html", false);
	Tag head=new Tag("head", false);
	Tag t=new Tag("title", false);
	t.setValueString(title);
	Tag css=tag("link", true, "rel", "stylesheet", "href", "lanvovia.css.na");
	Tag js=tag("script", false, "src", "lanvovia.js.na");
	head.addHTMLPart(t, css, js);
	Tag b=new Tag("body", false);
	b.addHTMLPart(body);
	html.addHTMLPart(head, b);
	setMainTag(html);
	setDoctype(false, "<!DOCTYPE html>");
	init();
    }

    /** @return a tag with the attributes given as name, value pairs. */
    protected static Tag tag(String name, boolean empty_f, String... attrs) {
	Tag t=new Tag(name, empty_f);
	for(int i=0;i<attrs.length;i+=2)t.setAttribute(new Attribute(attrs[i], attrs[i+1]));
	return t;
    }
}
