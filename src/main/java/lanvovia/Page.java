package lanvovia;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletResponse;

import lanvovia.supervisor.CacheWriter;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.LanvoviaException;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.PageServerInformation;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;

/**
 * The base of every page of a lanvovia application.
 */
public abstract class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong counter = new AtomicLong();

    private final String unique_key = Long.toString(counter.incrementAndGet(), 36);
    private int history_key;
    private boolean initialized;
    private transient PageServerInformation psi;
    private Tag main;
    private String doctype;
    private boolean xml_f;

    /** The request of the current input, kept for the page's own code. */
    protected transient RequestParameter request;
    /** The response the page is written to. */
    protected transient HttpServletResponse response;

    /** @return the id of this page. */
    public abstract PageID getID();

    /**
     * Handles the request sent from this page.
     * @param req the request.
     * @param fw the default forward.
     * @return where to go next; null keeps fw.
     */
    public abstract Forward inputMain(RequestParameter req, Forward fw) throws PageException;

    /** Called on the first output of a pristine page. */
    public abstract void firstOutputMain(RequestParameter req) throws PageException;

    /**
     * Prepares the output.
     * @param from the page the transition came from.
     * @return the page to write.
     */
    public abstract Page outputMain(Page from, RequestParameter req) throws PageException;

    /** @return the alias URI of this page, or null. */
    public String getAliasURI() { return null; }
    /** @return the content type, or null for text/html with the charset. */
    public String getContentType() { return null; }
    /** @return the charset of the page. */
    public String getCharset() { return "UTF-8"; }
    /** @return the last-modified date, or null. */
    public HTTPDate getLastModified() { return null; }
    /** @return true to forbid caching. */
    public boolean isNoCache() { return false; }
    /** @return true to allow a gzipped answer. */
    public boolean isGZIP() { return true; }
    /** @return true for a page updated by Ajax. */
    public boolean isAjax() { return false; }
    /** @return true when the page is kept in the history. */
    public boolean isAllowHistoryAdd() { return true; }
    /** @return true when links to this page carry a sequence number. */
    public boolean isCheckRepeatSameRequest() { return true; }
    /** @return the popup type, or null for a page that is not a popup. */
    public String getPopupType() { return null; }
    /** @return the page this one is shown in. */
    public Page getParentPage() { return this; }

    /** @return the key unique to this instance. */
    public String getUniqueKey() { return unique_key; }
    /** @return the history key. */
    public int getHistoryKey() { return history_key; }
    /** Sets the history key. */
    public void setHistoryKey(int key) { history_key = key; }
    /** Marks the page pristine (made and not yet used) or not. */
    public void setInitialized(boolean f) { initialized = f; }
    /** @return true while the page is pristine. */
    public boolean isInitialized() { return initialized; }
    /** Keeps the request for the page's own code. */
    public void setRequestParameter(RequestParameter req) { request = req; }
    /** Keeps the response for the page's own code. */
    public void setResponse(HttpServletResponse res) { response = res; }
    /** @return the server information given at output, or null. */
    public PageServerInformation getPageServerInformation() { return psi; }
    /** Sets the server information. */
    public void setPageServerInformation(PageServerInformation psi) { this.psi = psi; }

    /** Sets the main tag. */
    public void setMainTag(Tag tag) { main = tag; }

    /**
     * @param xml true for an XML page.
     * @param doctype written before the main tag when not null.
     */
    public void setDoctype(boolean xml, String doctype) {
	xml_f = xml;
	this.doctype = doctype;
    }

    /** @return true for an XML page. */
    public boolean isXML() { return xml_f; }

    /** Drops the main tag and the doctype. */
    public void clear() {
	main = null;
	doctype = null;
    }

    /** Assigns this page to every tag of the main tag's tree. */
    public void init() {
	if(main!=null)main.setAssignedPage(this);
    }

    /** Writes the doctype and the main tag. */
    public void write(CacheWriter w) throws IOException, LanvoviaException {
	if(doctype!=null)w.write(doctype+"\n");
	if(main!=null)main.write(w);
    }

    /**
     * Calls firstOutputMain on a pristine page, then outputMain.
     * @return the page to write.
     */
    public Page output(Page from, RequestParameter req) throws PageException {
	if(initialized){
	    firstOutputMain(req);
	    initialized=false;
	}
	return outputMain(from, req);
    }

    /**
     * @return this page when every request item not named lanvovia_* is the name of one of its
     * tags, else null.
     */
    public Page reflect(RequestParameter req) {
	for(String name : req.getItemNames()){
	    if(name.startsWith("lanvovia_"))continue;
	    if(main==null || !main.hasName(name))return null;
	}
	return this;
    }
}
