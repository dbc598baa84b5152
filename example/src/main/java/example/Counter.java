/*
 * Counts the posts of one form: the form posts back to this same page through the script's
 * lanvovia_ajax, inputMain raises the count, and outputMain then writes it into the span that the
 * page returns.
 */
package example;

import example.base.PageType;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.TransactionSequencer;
import lanvovia.tag.Tag;
import lanvovia.tag.form.Form;

/**
 * Counts the posts of its form, sent through lanvovia.js.
 */
public class Counter extends SuperPage {
    private static final long serialVersionUID = 1L;
    private final Tag value=new Tag("span", false);
    /**
     * Held by the page instance, so it grows by one for each post this instance receives; after
     * the first post the span reads Count: 1.
     */
    private int count;

    /** Builds the form. */
    public Counter() {
	Form form=new Form(TransactionSequencer.LINK_DEF[0]+PageType.COUNTER.getID());
	form.setAttribute(new lanvovia.tag.Attribute("onsubmit", "return lanvovia_ajax(this)"));
	form.addHTMLPart(value, tag("input", true, "type", "submit", "value", "+1"));
	page("Counter", form);
    }

    public PageID getID() { return PageType.COUNTER; }

    public String getAliasURI() { return "counter.html"; }

    public boolean isAjax() { return true; }

    /** @return false: the form is posted again and again. */
    public boolean isCheckRepeatSameRequest() { return false; }

    /** Counts the post. */
    public Forward inputMain(RequestParameter req, Forward fw) {
	count++;
	return fw;
    }

    public Page outputMain(Page from, RequestParameter req) {
	value.setValueString("Count: "+count);
	return this;
    }
}
