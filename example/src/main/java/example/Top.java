/*
 * Asks for a name and posts it to Hello: the form's action targets Hello's ID, inputMain checks
 * and stores the trimmed name, and Hello's outputMain reads it back through getName from the page
 * it came from.
 */
package example;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.Cookie;

import example.base.PageType;
import lanvovia.Page;
import lanvovia.supervisor.Feedback;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.TransactionSequencer;
import lanvovia.tag.Tag;
import lanvovia.tag.form.Form;

/**
 * Asks for a name and posts it to Hello.
 */
public class Top extends SuperPage {
    private static final long serialVersionUID = 1L;
    private final Tag message=new Tag("p", false);
    private String name;

    /** Builds the form. */
    public Top() {
	Form form=new Form(TransactionSequencer.LINK_DEF[0]+PageType.HELLO.getID());
	form.addHTMLPart(tag("input", true, "type", "text", "name", "name"),
	    tag("input", true, "type", "submit", "value", "Send"));
	Tag counter=tag("a", false, "href", "counter.html", "target", "_blank");
	counter.setValueString("Counter");
	page("Top", message, form, counter);
    }

    /** @return the name sent. */
    public String getName() { return name; }

    public PageID getID() { return PageType.TOP; }

    public String getAliasURI() { return "index.html"; }

    /** Keeps the name in a cookie and renews the session; an empty name shows Top again. */
    public Forward inputMain(RequestParameter req, Forward fw) {
	RequestItem item=req.getItem("name");
	// A missing item counts as empty, so a post without the name field is handled like a blank
	// one; surrounding spaces are trimmed.
	name=item==null ? "" : item.getValue(0).trim();
	if(name.isEmpty()){
	    message.setValueString("Please enter a name.");
	    // Feedback on this page shows Top again with the message instead of going on to Hello.
	    return new Feedback(this);
	}
	// Clears an earlier error message so a successful post leaves no stale text on Top.
	message.setValueString(null);
	fw.out_cookie=new ArrayList<Cookie>();
	fw.out_cookie.add(new Cookie("name", URLEncoder.encode(name, StandardCharsets.UTF_8)));
	req.makeNewSession();
	return fw;
    }

    public Page outputMain(Page from, RequestParameter req) { return this; }
}
