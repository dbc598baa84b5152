package lanvovia.supervisor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * Where a request goes next: a page, a status, or a PRG redirect.
 */
public class Forward implements Serializable {
    private static final long serialVersionUID = 1L;
    /** True to clear the session after the answer. */
    public boolean session_clear_f;
    /** True for the default forward handed to input. */
    public boolean weak_f;
    /** Cookies added to the answer. */
    public ArrayList<Cookie> out_cookie;

    private final int status;
    private final PageID id;
    private transient PageFactory fact;
    private String location;
    Page page;

    /** @param status the HTTP status to answer. */
    public Forward(int status) {
	this.status = status;
	this.id = null;
    }

    /**
     * @param id the page to go to.
     * @param new_f true for a new page.
     * @param session_clear_f true to clear the session after the answer.
     */
    public Forward(PageID id, boolean new_f, boolean session_clear_f) {
	this.status = 0;
	this.id = id;
	this.session_clear_f = session_clear_f;
    }

    /**
     * @param fact the factory that makes the page.
     * @param id the page to go to.
     */
    public Forward(PageFactory fact, PageID id, boolean new_f, boolean session_clear_f) {
	this(id, new_f, session_clear_f);
	this.fact = fact;
    }

    /** A 303 forward to a PRG redirect segment. */
    Forward(String location) {
	this(303);
	this.location = location;
    }

    /** @return the target page, a fresh one from the factory; null for a status. */
    public Page getPage(PageFactory f, Page from) {
	if(page!=null)return page;
	if(id==null)return null;
	return (fact!=null ? fact : f).getPage(id.getID());
    }

    /** @return the target page id. */
    public PageID getPageID() { return id; }

    /** @return the status, 0 for a page. */
    public int getStatus() { return status; }

    /** @return true when the answer is a status or redirect, not a page. */
    public boolean isLeave() { return status!=0; }

    /** Sends the status, or the redirect of a PRG forward. */
    public void Action(Supervisor sv, HttpServletResponse res) throws IOException {
	if(location!=null){
	    res.setStatus(status);
	    res.setHeader("Location", location);
	}
	else if(status!=0){
	    ErrorStatus.send(res, status);
	}
    }
}
