package lanvovia.tag.form;

import java.io.IOException;
import java.io.Writer;

import lanvovia.supervisor.LanvoviaException;
import lanvovia.tag.Attribute;
import lanvovia.tag.Tag;

/**
 * A post form that also sends its page's unique key as lanvovia_page_ukey.
 */
public class Form extends Tag {
    private static final long serialVersionUID = 1L;

    /**
     * @param action the action, as a TransactionSequencer.LINK_DEF form.
     */
    public Form(String action) {
	super("form", false);
	setAttribute(new Attribute("method", "post"));
	setAttribute(new Attribute("action", action));
    }

    /** Writes the content and the hidden key input. */
    protected void writeContent(Writer w) throws IOException, LanvoviaException {
	super.writeContent(w);
	Tag key=new Tag("input", true);
	key.setAttribute(new Attribute("type", "hidden"));
	key.setAttribute(new Attribute("name", "lanvovia_page_ukey"));
	key.setAttribute(new Attribute("value", getAssignedPage().getUniqueKey()));
	key.setAssignedPage(getAssignedPage());
	key.write(w);
    }
}
