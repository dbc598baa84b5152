package lanvovia.tag;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;

import lanvovia.Page;
import lanvovia.supervisor.LanvoviaException;
import lanvovia.supervisor.Supervisor;

/**
 * An element of a page's markup.
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean empty_f;
    private final ArrayList<Attribute> attrs = new ArrayList<Attribute>();
    private final ArrayList<Tag> parts = new ArrayList<Tag>();
    private String value;
    private Page page;

    /**
     * @param name the element name.
     * @param empty_f true for an element with no content and no end tag.
     */
    public Tag(String name, boolean empty_f) {
	this.name = name;
	this.empty_f = empty_f;
    }

    /** @return the element name. */
    public String getName() { return name; }

    /** Sets an attribute, replacing one of the same name. */
    public void setAttribute(Attribute attr) {
	attrs.removeIf(a -> a.name.equals(attr.name));
	attrs.add(attr);
    }

    /** @return the value of the attribute, or null when absent. */
    public String getAttributeToString(String name) {
	for(Attribute a : attrs){
	    if(a.name.equals(name))return a.value;
	}
	return null;
    }

    /** Appends child tags. */
    public void addHTMLPart(Tag... tags) {
	for(Tag t : tags)parts.add(t);
    }

    /** Sets the text content. */
    public void setValueString(String value) { this.value = value; }

    /** @return the page this tag belongs to. */
    public Page getAssignedPage() { return page; }

    /** Assigns the page to this tag and all tags under it. */
    public void setAssignedPage(Page page) {
	this.page = page;
	for(Tag t : parts)t.setAssignedPage(page);
    }

    /** @return true when this tag or one under it has the attribute name given. */
    public boolean hasName(String n) {
	if(n.equals(getAttributeToString("name")))return true;
	for(Tag t : parts){
	    if(t.hasName(n))return true;
	}
	return false;
    }

    /**
     * Writes the tag. href, src and action are rewritten by Supervisor.makeWithSessionURI.
     */
    public void write(Writer w) throws IOException, LanvoviaException {
	w.write("<"+name);
	for(Attribute a : attrs){
	    String v=a.value;
	    if("href".equals(a.name) || "src".equals(a.name) || "action".equals(a.name)){
		v=Supervisor.makeWithSessionURI(v, page==null ? null : page.getCharset(), this);
	    }
	    else{
		v=escape(v);
	    }
	    w.write(" "+a.name+"=\""+v+"\"");
	}
	if(empty_f){
	    w.write(page!=null && page.isXML() ? " />" : ">");
	    return;
	}
	w.write(">");
	writeContent(w);
	w.write("</"+name+">");
    }

    /** Writes the text and the child tags. */
    protected void writeContent(Writer w) throws IOException, LanvoviaException {
	if(value!=null){
	    w.write("script".equals(name) || "style".equals(name) ? value : escape(value));
	}
	for(Tag t : parts)t.write(w);
    }

    static String escape(String s) {
	return s.replace("&","&amp;").replace("<","&lt;")
	    .replace(">","&gt;").replace("\"","&quot;");
    }
}
