/*
 * Answers every GET and POST for the web application as an abstract servlet whose subclasses
 * supply the page factory, the error and illegal-request handlers, the PRG and multi-stage-session
 * switches and a concurrency cap. doGet and doPost borrow a cloned instance from a per-servlet
 * pool, and doMain then runs preset. preset builds a DataHolder with the session data, parsed
 * parameters and response, and registers it in two static maps keyed by thread and by instance.
 * doAction then resolves the source and target pages, applies the history and repeat checks, runs
 * the page's input step and writes the output. The static link-rewriting helpers read the
 * registered holder, so they only find it while a request is in flight; doMain's finally block
 * removes both entries.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.URIValue;
import lanvovia.ajax.Ajax;
import lanvovia.tag.Tag;

/**
 * Classes that extend this class accept the requests in this web
 * application.
 *
 */
public abstract class Supervisor extends HttpServlet implements Cloneable {
    /**
     * preset catches this around parseRequest and reports its cause with status 413 instead of the
     * 422 used for other parse failures; onErrorDebug leaves the session alive for 413.
     */
    class ExceptionTooLong extends Exception {
        ExceptionTooLong(Throwable e){
            super(e);
        }
    }
    /**
     * The type of illegal access.
     * The judgment which is illegal access follows a conventional
     * example.<br>
     * <ul>
     * <li>REPEAT_SAME_REQUEST:when accepting the same request twice.</li>
     * <li>DISAPPROVAL_REQUEST:when accessing a page transition though it cannot pass
     * transition.</li>
     * <li>NOT_FOUND_HISTORY:when a page Class that is one before was not found
     * in History.</li>
     * <li>SESSION_ERROR:In case of a session error.</li>
     * </ul>
     */
    public enum IllegalRequest {
        REPEAT_SAME_REQUEST,
        DISAPPROVAL_REQUEST,
        NOT_FOUND_HISTORY,
        SESSION_ERROR;
        private static final long serialVersionUID = 1L;
    }
    /**
     * Attribute name under which the SessionData object is kept in the HttpSession; preset reads
     * it, and makeNewSession and writeWork store it.
     */
    static final String SESSION_DATA = "lanvovia$data";

    /**
     * Cached lengths of the three link prefixes in TransactionSequencer.LINK_DEF.
     * makeWithSessionURI uses them to test each path segment for a prefix, and resolvePage and
     * resolveHost use them to cut the prefix off before parsing the number that follows.
     */
    private final static int [] LINK_LEN = {
	TransactionSequencer.LINK_DEF[0].length(),
	TransactionSequencer.LINK_DEF[1].length(),
	TransactionSequencer.LINK_DEF[2].length()
    };

    /**
     * Scheme prefixes aligned by index with LINK_DEF. Index 0 is empty because page links (prefix
     * 0) never reach resolveHost; 1 yields http and 2 yields https.
     */
    private final static String [] LINK_PROT = {"","http://","https://"};

    /**
     * Turns one page-link segment into a transaction path. The text after the LINK_DEF[0] prefix
     * must be an integer page number. The page is fetched from the factory only for its ID and
     * handed straight back. An unknown number yields "PageID_Not_Found(<segment>)", and any
     * exception yields its message, so a bad link shows up in the rendered URL instead of aborting
     * rendering.
     */
    private static String resolvePage
	(ServerInformation holder,Page from, String uri,int from_key,int to_key)
    {
	try{
	    URI u=new URI(uri);
	    PageID from_page=null;
	    // from_page stays null when there is no source page, and makeURI then receives a null
	    // source.
	    if(from!=null)from_page=from.getID();

	    PageID to=null;
	    PageFactory pf = holder.getPageFactory();
	    Page page=pf.getPage(
		Integer.parseInt(u.getPath().substring(LINK_LEN[0]))
	    );
	    if(page!=null){
		to=page.getID();
                pf.returnPage(page);
	    }
	    // For a child page (its parent is a different object), links are made from the parent. A
	    // link to the page's own ID is turned into a link to the parent on both ends; any other
	    // link just takes the parent as its source.
	    if(from!=null){
		Page parent=from.getParentPage();
		if(from!=parent){
		    if(from_page==to){
			// page is switched as well, because the repeat-check flag below is read from it.
			page=parent;
			from_page=to=parent.getID();
		    }
		    else{
			from_page=parent.getID();
		    }
		}
	    }

	    // The transaction sequencer is passed only when the target page asks for repeat-request
	    // checking, and the last argument is false for search-engine clients.
	    if(to!=null){
		StringBuilder path=new StringBuilder(TransactionSequencer.makeURI
		    (page.isCheckRepeatSameRequest() ?
			holder.getTransactionSequencer() : null,
		    from_page,to,from_key,to_key,!holder.isSearchEngine())
		);
		// The query and fragment of the original segment are appended unchanged after the
		// generated path.
		String query=u.getQuery();
		if(query!=null){
		    path=path.append("?");
		    path=path.append(query);
		}

		String fragment=u.getFragment();
		if(fragment!=null){
		    path=path.append("#");
		    path=path.append(fragment);
		}
		return path.toString();
	    }
	    else{
		return "PageID_Not_Found("+uri+")";
	    }
	}
	catch(Exception e){
	    e.printStackTrace();
	    return e.getMessage();
	}
    }

    private static String resolveHost
	(ServerInformation holder,String uri,int def_no)
    {
	try{
	    int port=Integer.parseInt(uri.substring(LINK_LEN[def_no]));
	    StringBuilder buf=new StringBuilder(LINK_PROT[def_no]);
	    buf=buf.append(holder.getServerName());

	    // A port outside 1..65534 is left out, so 0 in the link means the scheme's default port.
	    if(port>0 && port<65535){
		buf=buf.append(":");
		buf=buf.append(port);

	    }
	    buf=buf.append(holder.getContextPath());

	    String mss=holder.getMultiStageSessionID();
	    if(mss!=null){
		buf=buf.append("/").append("mss.").append(mss);
	    }
	    return buf.toString();
	}
	catch(Exception e){
	    e.printStackTrace();
	    return e.getMessage();
	}
    }

    /**
     * Returns the browsing-context name a tag points at. For a and form tags this is the target
     * attribute; for frame and iframe it is the name, falling back to id. Any other tag, or null,
     * gives null. makeWithSessionURI passes the result to the history set to choose the
     * destination history key.
     */
    private static String getTarget(Tag tag){
	if(tag==null)return null;
	String name=tag.getName();
	String ret=null;
	if (!("a".equals(name) || "form".equals(name))) {
	    if(("frame".equals(name) || "iframe".equals(name))){
		ret=tag.getAttributeToString("name");
		if(ret==null){
		    ret=tag.getAttributeToString("id");
		}
	    }
	}
	else{
	    ret=tag.getAttributeToString("target");
	}
	return ret;
    }

    /**
     * Prefers the server information carried by the page running in the sandbox. Otherwise it
     * wraps the holder registered for the current request's supervisor, or for the current thread.
     * It returns null outside a request.
     */
    static PageServerInformation getPageServerInformation(){
        Page page = SandBox.getCurrentPage();
        if(page!=null){
            PageServerInformation psi = page.getPageServerInformation();
            if(psi!=null)return psi;
        }
        Supervisor sv = null;
        RequestParameter req = SandBox.getCurrentRequestParameter();
        if(req!=null)sv=req.getSupervisor();

        DataHolder h = getDataHolder(sv);
        if(h==null)return null;
        return new PageServerInformation(h);
    }

    /**
     * Looks up by supervisor instance first, then by current thread; a null sv goes straight to
     * the thread lookup. Both maps are guarded by the data_map_th monitor, the same lock preset
     * and doMain hold while adding and removing entries.
     */
    private static DataHolder getDataHolder(Supervisor sv){
	synchronized(data_map_th){
            if(sv!=null){
                DataHolder h=data_map_sv.get(sv);
                if(h!=null)return h;
            }
	    return data_map_th.get(Thread.currentThread());
	}
    }

    private DataHolder getDataHolder(){
	return getDataHolder(this);
    }

    /**
     * Rewrites a link so it carries the session's transaction path. The URI is split on "/" and
     * each segment is checked against the three LINK_DEF prefixes. Page links are replaced through
     * resolvePage. Host links become a base URL kept in head, and their segment is blanked. If any
     * segment matched, the parts are rejoined, encoded and session-encoded. Otherwise the URI is
     * treated as ordinary, or as a factory alias that may get a history-key segment. With no
     * holder and no page, the URI is only encoded.
     */
    public static String makeWithSessionURI(String uri,String enc,Tag tag)
	throws UnsupportedEncodingException,LanvoviaException
    {
	boolean	xml_f = false;

	Page page=null;
	if(tag!=null){
	    // A non-null tag must already be assigned to a page, because that page's isXML flag is
	    // read at once and selects XML-style encoding.
	    page = tag.getAssignedPage();
	    xml_f=page.isXML();
	}

	// null means lookup by the current thread only, since this static method has no supervisor
	// instance.
	ServerInformation holder = getDataHolder(null);
	if(holder==null && page!=null){
	    holder=page.getPageServerInformation();
	}
	if(holder==null){
	    return URIValue.encode(uri, enc, xml_f);
	}

        // The destination history key comes from the tag's target window. Without a page, both
        // keys are 0.
        int from_key,to_key;
	if(page!=null){
	    from_key=page.getHistoryKey();
	    to_key=holder.getHistorySet().toInt(getTarget(tag),from_key);
	}
        else{
            to_key=from_key=0;
        }
	String [] part=uri.split("/");

	boolean flag=false;
	String head = null;
	boolean alias_f=false;
	for(int i=0;i<part.length;i++){
	    int def_no;
	    // The inner loop stops at the first matching prefix. If none matches, def_no ends equal to
	    // LINK_DEF.length, which the switch ignores, so the segment is kept as it is. flag records
	    // that at least one segment matched.
	    for(def_no=0;def_no<TransactionSequencer.LINK_DEF.length;def_no++){
		if(part[i].length()>=LINK_LEN[def_no])
		{
		    if(TransactionSequencer.LINK_DEF[def_no].equals(
			part[i].substring(0,LINK_LEN[def_no])
		    ))
		    {
			flag=true;
			break;
		    }
		}
	    }
	    switch(def_no){
	    case	0:
		part[i]=resolvePage(holder,page,part[i],from_key,to_key);
		break;
	    case	1:
	    case	2:
		head=resolveHost(holder,part[i],def_no);
		// Blanking the host segment drops it from the rejoined path; head is put back in front at
		// the end.
		part[i]="";
		break;
	    }
	}
	// Rejoining adds "/" only once buf is non-empty, so leading blanked parts vanish: for example,
	// parts ["", "x"] rejoin as "x", while ["a", "", "b"] gives "a//b".
	if(flag){
	    StringBuilder buf=new StringBuilder(part[0]);
	    for(int i=1;i<part.length;i++){
		if(buf.length()>0){
		    buf=buf.append("/");
		}
		buf=buf.append(part[i]);
	    }
	    uri=buf.toString();
	    uri=URIValue.encode(uri, enc, xml_f);
	    if (holder instanceof DataHolder) {
		uri=((DataHolder)holder).encodeURL(uri,page);
	    }
	}
	else{
	    // An alias gets a history segment only when a destination key exists. The segment is
	    // SEGMENT_MARK[5], the key in base 36, and SEGMENT_MARK[6], joined by dots, and it is
	    // placed just before the last path part. For example, "a/b.html" with to_key 40 becomes
	    // "a/<mark5>.14.<mark6>.b.html", since 40 is 1*36+4.
	    alias_f = holder.getPageFactory().isAlias(uri);
	    if(alias_f && to_key!=0){
		String [] dev = uri.split("/");
		StringBuilder buf=new StringBuilder(
		    TransactionSequencer.SEGMENT_MARK[5]
		);
		buf=buf.append(".");
		buf=buf.append(Integer.toString(to_key,36));
		buf=buf.append(".");
		buf=buf.append(TransactionSequencer.SEGMENT_MARK[6]);
		buf=buf.append(".");

		// The split array is empty only when the URI consists solely of slashes, such as "/"; the
		// segment then goes in front of the whole URI.
		if(dev.length==0){
		    buf=buf.append(uri);
		    uri=buf.toString();
		}
		else{
		    StringBuilder p=new StringBuilder();
		    for(int i=0;i<dev.length-1;i++){
			p=p.append(dev[i]);
			p=p.append("/");
		    }
		    p=p.append(buf);
		    p=p.append(dev[dev.length-1]);
		    uri=p.toString();
		}
	    }
	    uri=URIValue.encode(uri, enc, xml_f);
	    // Session encoding is added only to non-alias links that isMyHost accepts as pointing at
	    // this server.
	    if(alias_f==false
		&& isMyHost(uri)
		&& holder instanceof DataHolder
	    ){
		uri=((DataHolder)holder).encodeURL(uri,page);
	    }
	}
	// A base URL produced from a host-link segment is prefixed, joined by "/".
	if(head!=null){
	    StringBuilder buf=new StringBuilder(head);
	    buf=buf.append("/");
	    buf=buf.append(uri);
	    uri=buf.toString();
	}
	return TransactionSequencer.rewritePath(uri, holder);
    }

    /**
     * Decides whether a link targets this application. Null, blank and fragment-only links do not;
     * relative URIs do. An absolute URI must use http or https, and if it names a host, that host
     * must equal the registered server name (with no holder it cannot). For example, "http:foo"
     * has no host and counts as local. Unparsable URIs count as foreign.
     */
    private static boolean isMyHost(DataHolder holder,String uri){
	if(uri==null)return false;
	uri=uri.trim();
	if(uri.isEmpty())return false;
	if(uri.charAt(0)=='#')return false;
	try{
	    URI test=new URI(URIValue.encode(uri, "utf-8"));
	    if(test.isAbsolute()==false)return true;
	    String sch=test.getScheme();
	    if(sch!=null){
		if(!("https".equals(sch) || "http".equals(sch)))return false;
	    }
	    String host=test.getHost();
	    if(host==null)return true;
	    if(holder==null)return false;
	    if(!host.equals(holder.getServerName()))return false;
	    return true;
	}
	catch(Exception e){
	    return false;
	}
    }

    /**
     * The static form finds the holder by the current thread only.
     */
    static boolean isMyHost(String uri){
	DataHolder holder=getDataHolder(null);
	return isMyHost(holder,uri);
    }

    /**
     * The instance form prefers the holder registered for this supervisor instance.
     */
    public boolean isMyHostURI(String uri){
	DataHolder holder=getDataHolder();
	return isMyHost(holder,uri);
    }

    /**
     * Obtain an auxiliary data storage for use by pages.
     */
    static SessionData getSessionData(Supervisor sv){
	// Returns null outside a request, when no holder is registered.
	DataHolder holder=getDataHolder(sv);
	if(holder==null)return null;
	return holder.data;
    }

    /**
     * @return lanvovia.PageFactory.
     */
    public abstract PageFactory getPageFactory();

    /**
     * Exceptions that cause case an accident are caught and a developer
     * is informed.
     */
    public abstract void onError(Throwable e);

    /**
     * Central error responder. A HistoryDroped error is mapped to the Forward that
     * onIllegalRequest returns for SESSION_ERROR, or to 403 if that handler throws; this branch
     * does not send that Forward and keeps the session. Any other error is traced, passed to
     * onError unless it is a SocketException, and answered with the given status.
     */
    private Forward onErrorDebug(Throwable e,HttpServletRequest req,
                    HttpServletResponse res,int status)
    {
	Forward fw=new Forward(status);
	if(e instanceof Child.HistoryDroped) {
	    fw = new Forward(403);
	    try {
		fw = onIllegalRequest(IllegalRequest.SESSION_ERROR,
			null, null, null);
	    }
	    catch(Exception e1){
		Option.debug(e1);
                onError(e1);
	    }
	    return fw;
	}
	Option.debug(e);
	Option.trace(e.toString());
        if(!(e instanceof SocketException)){
            onError(e);
        }

	try{
	    fw.Action(this, res);
	}
	catch(Throwable e2){
	    e2.printStackTrace();
            onError(e2);
	}

	// Socket errors and status 413 keep the session. Every other error invalidates the existing
	// origin session; the false flag means no new session is created just to clear it.
	if(e instanceof SocketException==false && status!=413){
	    HttpSession session=
		    TransactionSequencer.getOriginSession(
			isMultiStageSession(), req, false);
	    clear_session(session);
	}
	return fw;
    }

    /**
     * Defaults to status 500.
     */
    private Forward onErrorDebug(Throwable e,HttpServletRequest req,
                    HttpServletResponse res)
    {
	return onErrorDebug(e,req,res,500);
    }

    /**
     * The session is cleaned.
     */
    private static void clear_session(HttpSession session){
	// A null session is accepted, so callers can pass whatever the lookup returned.
	if(session!=null)session.invalidate();
	Option.traceWithStack("session cleared");
    }

    /**
     * Processing at the time when an illegal request comes from the client is
     * defined.A developer needs to override this method.
     * @param fw illegal access detection parameters including
     * information about request.
     */
    public abstract Forward onIllegalRequest(IllegalRequest rtype,RequestParameter fw,Page from,Page to);

    /**
     * Runs one registered request through the page transition. The source and target come from an
     * alias or from the parsed transaction path. The checks then run in order: required session,
     * browsing-page lookup by call key, history lookup, repeat request and reflect. Each failure
     * asks onIllegalRequest for a Forward, then either continues with that Forward's page from the
     * null page or sends the Forward and returns. Afterwards the page's input runs and
     * OutputHolder renders the result. Ajax replies are sent as JSON pages; everything else goes
     * to write. Any Throwable ends in onErrorDebug.
     */
    private void doAction(HttpServletRequest request,HttpServletResponse res){
	boolean session_error=false;
	HttpSession session = null;
        SessionData data = null;
        DataHolder holder = getDataHolder();
	if(holder!=null)data = holder.data;
        RequestParameter req = null;
	try{
            // Missing session data means no holder was registered for this instance or thread, and
            // the request is answered with 500.
            if(data==null){
        	System.out.println("SessionData null");
        	ErrorStatus.send(res,500);
        	return;
            }
	    boolean session_f=false;
	    req = holder.request;
            session = req.getSession();
	    String uri=req.getURI().toString();
	    PageFactory fact=getPageFactory();

	    Page next_page=null;
            Page last_page=null;
	    PathData path_data = new PathData();

	    Forward fw =null;

            // An alias match skips path parsing. A Service is both source and target; any other
            // alias target starts from the shared NullPage4Alias instance.
            AliasData alias = fact.getPage(uri);
            if(alias==null){
                path_data=TransactionSequencer.parsePath(data.seq, uri, fact, data.hist);
                // On paths that require a session, search engines get 403 and the session is
                // cleared. When preset found no usable session data, the handler decides what
                // happens. A Forward with a page continues from the null page; a Forward without
                // one is sent and ends the request.
                if(TransactionSequencer.isMustSession(uri)) {
                    if(holder.isSearchEngine()==true){
                        fw=new Forward(403);
                        fw.Action(this, res);
                        clear_session(session);
                        return;
                    }
                    if(holder.session_null){
                        session_error=true;
                        if(path_data!=null){
                            Option.trace("%s(%s->%s)",
                                    IllegalRequest.SESSION_ERROR,
                                    path_data.from.getID(),
                                    path_data.to.getID()
                            );
                            fw=onIllegalRequest(
                                IllegalRequest.SESSION_ERROR, req,
                                path_data.from, path_data.to
                            );
                        }
                        else {
                            Option.trace("%s", IllegalRequest.SESSION_ERROR);
                            fw=onIllegalRequest(IllegalRequest.SESSION_ERROR, req, null, null);
                        }
                        if(fw!=null){
                            if(path_data==null){
                                path_data=new PathData();
                            }
                            session_f=fw.session_clear_f;
                            path_data.from=last_page=fact.getNullPage();
                            path_data.to=next_page=fw.getPage(fact, null);
                            if(next_page==null){
                                fw.Action(this,res);
                                if(session_f){
                                    clear_session(session);
                                }
                                return;
                            }
                        }
                    }
                }
            }
            else{
                path_data.to_histry=alias.to_histry;
                if(alias.page instanceof Service) {
                    path_data.from=alias.page;
                    path_data.to=alias.page;
                }
                else{
                    path_data.from=null4alias;
                    path_data.to=alias.page;
                }
            }
            // A path that neither parses nor matches an alias is answered with 403.
            if(path_data==null){
                fw=new Forward(403);
                fw.Action(this,res);
                return;
            }
            // A redirect carried by the parsed path is written through the session data. If that
            // produces a Forward, it is sent; the request ends either way.
            if(path_data.redirect!=null){
                Forward rd=holder.data.write(this, path_data.redirect, holder);
                if(rd!=null){
                    fw=rd;
                    fw.Action(this,res);
                }
                return;
            }
            else{
                last_page=path_data.from;
                next_page=path_data.to;
            }

	    Page[] history_pages = new Page[0];
	    // The page's unique key arrives as lanvovia_page_ukey, and an ajax call key as
	    // lanvovia_a_ajax or lanvovia_form_ajax. For a non-service source, either key selects the
	    // exact browsing page instance from the source history, using history 0 when the path gave
	    // none. unlock follows the lookup directly.
	    RequestItem ukey= req.getItem("lanvovia_page_ukey");
	    RequestItem ajax= req.getItem(A_AJAX_KEY);
	    if(ajax==null)ajax=req.getItem("lanvovia_form_ajax");
	    if(last_page instanceof Service==false
		&& (ajax!=null || ukey!=null)
	    ){
		String call_key;
		if(ajax!=null){
		    call_key=ajax.getValue(0);
		}
		else{
		    call_key=ukey.getValue(0);
		}
		Option.trace("call_key=%s",call_key);
		Page sub = null;
		History history
		    = data.hist.get(path_data.from_histry!=null
			? path_data.from_histry : 0);

		if(history!=null){
		    sub = history.getBrowsingPage(call_key);
		    Option.trace("sub%s",sub==null ? "=null":"!=null");
		    history.unlock();
		}
		// A found instance replaces the fresh page from the factory, which is handed back.
		if(sub!=null){
		    fact.returnPage(last_page);
		    last_page=sub;
		}
		else{
		    // A call key of "-1" drops the ajax mode and continues as a normal request. Any other
		    // unknown key first tries a redirect from the session data, then becomes
		    // DISAPPROVAL_REQUEST, with 403 when the handler returns nothing.
		    if("-1".equals(call_key)){
			ajax=null;
		    }
		    else{
			fw=data.redirect(req.getURI(), ajax!=null);
			if(fw!=null){
			    fw.Action(this,res);
			    return;
			}

			Option.trace("%s(%s->%s)",
			    IllegalRequest.DISAPPROVAL_REQUEST,
			    last_page.getID(), next_page.getID()
			);
			fw=onIllegalRequest(IllegalRequest.DISAPPROVAL_REQUEST,
			    req, last_page, next_page
			);
			if(fw==null){
			    fw=new Forward(403);
			    fw.Action(this,res);
			    return;
			}
			session_f=fw.session_clear_f;
			last_page=fact.getNullPage();
			next_page=fw.getPage(fact,null);
			if(next_page==null){
			    fw.Action(this,res);
			    if(session_f){
				clear_session(session);
			    }
			    return;
			}
		    }
		}
	    }
	    // For a non-ajax request whose source allows history, the source is replaced by its stored
	    // history instance, and history_pages collects every stored instance with that ID for the
	    // reflect step. If none is stored, the result is NOT_FOUND_HISTORY. A null source outside
	    // ajax becomes the null page.
	    if(ajax==null && last_page != null){
                if(last_page.isAllowHistoryAdd()){
                    Page sub = null;
                    History history
                        = data.hist.get(path_data.from_histry!=null
                            ? path_data.from_histry : 0);

                    if(history!=null){
                        history_pages = history.getAllPage(last_page.getID());
                        sub = history.getPage(last_page.getID());
                    }
                    if(sub!=null){
                        fact.returnPage(last_page);
                        last_page=sub;
                    }
                    else{
                        Option.trace("%s(%s->%s)",
                            IllegalRequest.NOT_FOUND_HISTORY,
                            last_page.getID(), next_page.getID()
                        );
                        fw=onIllegalRequest(IllegalRequest.NOT_FOUND_HISTORY,
                            req, last_page, next_page
                        );
                        if(fw!=null){
                            session_f=fw.session_clear_f;
                            last_page=fact.getNullPage();
                            next_page=fw.getPage(fact,null);
                            if(next_page==null){
                                fw.Action(this,res);
                                if(session_f){
                                    clear_session(session);
                                }
                                return;
                            }
                        }
                    }
                }
	    }
	    else if(ajax==null){
		last_page=fact.getNullPage();
	    }
	    // Both a missing target and a Null target end with 403 and a cleared session.
	    if (next_page == null) {
                fw=new Forward(403);
                fw.Action(this,res);
                clear_session(session);
                return;
	    }
	    if(next_page instanceof Null){
		System.out.println("next page is null");
                fw=new Forward(403);
                fw.Action(this,res);
                clear_session(session);
                return;
	    }

	    // path_data.called marks a transaction path that was already used, which is reported as
	    // REPEAT_SAME_REQUEST.
	    if(path_data.called){
		Option.trace("%s(%s->%s)",
                    IllegalRequest.REPEAT_SAME_REQUEST,
                    last_page.getID(), next_page.getID()
                );
		fw = onIllegalRequest(IllegalRequest.REPEAT_SAME_REQUEST,
		    req, last_page, next_page
		);
		if(fw!=null){
		    session_f=fw.session_clear_f;
		    last_page=fact.getNullPage();
		    next_page=fw.getPage(fact,null);
		    if(next_page==null){
			fw.Action(this,res);
			if(session_f){
			    clear_session(session);
			}
			return;
		    }
		}
	    }

            boolean service_f = false;
	    Page dummy_last = null;
	    // The normal transition runs only when no earlier check produced a Forward; a handler's
	    // Forward skips input and goes straight to output.
	    if(fw==null){
		int from_key=0;
		int to_key=0;
		if(path_data.from_histry!=null) {from_key=path_data.from_histry;}

		if(path_data.to_histry!=null) {to_key=path_data.to_histry;}

		Page do_page = null;
		// Each stored history instance is asked in turn to reflect the request, and the first
		// non-null result wins; the current source is asked last. A request that carries
		// parameters but that no instance accepts, on a page other than the null page, is handled
		// as DISAPPROVAL_REQUEST.
		for(int i=0;i<history_pages.length;i++){
		    do_page=history_pages[i].reflect(req);
		    if(do_page!=null)break;
		}
		if(do_page==null) do_page=last_page.reflect(req);
		if(do_page==null
                    && !(last_page instanceof NullPage)
                    && req.getItemCount()>0
                ) {
		    Option.trace("%s(%s->%s)",
                        IllegalRequest.DISAPPROVAL_REQUEST,
                        last_page.getID(), next_page.getID()
                    );
                    fw = onIllegalRequest(IllegalRequest.DISAPPROVAL_REQUEST,
			req, last_page, next_page
		    );
		    if(fw!=null){
			session_f=fw.session_clear_f;
			last_page=fact.getNullPage();
			next_page=fw.getPage(fact,null);
			if(next_page==null){
			    fw.Action(this,res);
			    if(session_f){
				clear_session(session);
			    }
			    return;
			}
		    }
		}
		else if(do_page!=null && do_page!=last_page){
		    last_page=do_page;
		}
		if(last_page.getID()!=null)Option.trace(
                    String.format("reflect -> %s(%s)",
                        last_page.getID().toString(),
                        last_page.getUniqueKey()
                    )
                );

		last_page.setRequestParameter(req);

		// A Service gets no Forward yet. For other pages the default Forward is chosen as follows:
		// differing history keys give Forward(target ID, true, false); equal parent IDs give a
		// Feedback on the source; Closure.isClosure gives a Closure; anything else gives a factory
		// Forward. The target page itself then goes back to the factory.
		if(last_page instanceof Service){
		    fw=null;
		}
		else if(next_page!=null){
		    if(from_key!=to_key){
			fw = new Forward(next_page.getID(),true,false);
		    }
		    else if(
			last_page.getParentPage().getID()
			    ==next_page.getParentPage().getID()
		    ){
			fw = new Feedback(last_page);
		    }
		    else if(Closure.isClosure(last_page,next_page,req)){
			fw = new Closure(last_page);
		    }
		    else {
			fw = new Forward(fact,next_page.getID(),true,false);
		    }
		    fact.returnPage(next_page);
		}
		// A Service runs its own input first. It then names the real page (sv.page), whose input
		// runs next, and sv.last is kept as the source for form-ajax replies. A null sv.page sends
		// the service's Forward, clears the session and ends the request.
		if(last_page instanceof Service){
                    Service sv = (Service)last_page;
		    service_f=true;
		    fw=SandBox.input(getPageFactory(),last_page,req,fw);
		    last_page=sv.page;
		    if(last_page==null){
			fw.Action(this,res);
			clear_session(session);
			return;
		    }
		    dummy_last=sv.last;
		}

		Option.trace("%s input(%s) call",last_page.getID(),fw);
		if(ajax!=null){
                    req.markAjaxCalled();
                }
		fw.weak_f = true;
		fw=SandBox.input(getPageFactory(),last_page,req,fw);
		// Input may have replaced the session, so it is read again before later steps use it.
		session=req.getSession();

		Option.trace("%s input return %s",last_page.getID(),fw);
		// The page is reset after input so that the stored instance does not keep this request.
		last_page.setInitialized(false);
		last_page.setRequestParameter(null);
		session_f=fw.session_clear_f;
		// A CLOSE result becomes a Feedback on the same page.
		if (fw.getPageID()==Closure.CLOSE) {
                    Forward old=fw;
                    fw = new Feedback(last_page);
                    Option.trace("%s to %s",old,fw);
		}

		// && binds tighter than ||, so this reads as (non-ajax page and leaving Forward) or any
		// non-zero status; either sends the Forward now instead of rendering.
		if(!last_page.isAjax() && fw.isLeave()==true || fw.getStatus()!=0){
		    fw.Action(this,res);
		    if(session_f){
			clear_session(session);
		    }
		    return;
		}
	    }
	    int out_hist_key=0;
	    if(path_data.to_histry!=null) out_hist_key=path_data.to_histry;

	    Option.trace("%s(last_page)/ %s (last->parent)/%s (last_page popup)",last_page.getID(),last_page.getParentPage().getID(),last_page.getPopupType());
	    Option.trace("%s && %s",ajax!=null,last_page.getParentPage().isAjax());
	    // Partial rendering is chosen only for ajax requests whose source's parent page is ajax.
	    // After call, the first ForwardPage among the output pages either ends the request under
	    // the same rule as above, or replaces oh with a partial holder built for its Forward.
	    OutputHolder oh = new OutputHolder(fact,
		    ajax!=null && last_page.getParentPage().isAjax(),
		    out_hist_key, last_page, fw, req, data
	    );

	    oh.call(getPageFactory());
	    if(oh.getPage()!=null){
		for(Page p : oh.getPage()){
		    if(p instanceof ForwardPage) {
			fw=((ForwardPage)p).fw;
			if(!last_page.isAjax() && fw.isLeave()==true || fw.getStatus()!=0){
			    fw.Action(this,res);
			    if(session_f){
				clear_session(session);
			    }
			    return;
			}
			oh = new OutputHolder(fact,true,
			    out_hist_key,last_page,fw,req,data
			);
			break;
		    }
		}
	    }
            // A plain ajax request whose call key equals the rendered page's unique key, or any
            // ajax request after a session error, gets a JSON reply. The post-back is stored in
            // the session under the call key, replacing any earlier one, and the JSON page (ID -1)
            // is written as both page and body.
            String key=last_page.getUniqueKey();
            ajax= req.getItem(A_AJAX_KEY);
            if(ajax!=null){
        	String call_key=ajax.getValue(0);
        	if (key.equals(call_key)||session_error){
                    Ajax.remove(session, call_key);
		    Ajax.add(session, call_key , oh.getPostBack());
		    Page ajax_page =
		        getPageFactory().getPage(PAGE_ID_JSON);
		    ajax_page.output(null,req);
		    write(new Page[]{ajax_page,ajax_page},
		        session_f,fw,holder
		    );
		    Option.trace("JSON postback %s",call_key);
		    return;
        	}	
            }
            
	    // Form ajax works the same way with the form JSON page (ID -2), rendered from the source
	    // page. For a service request, the call key itself serves as the key and the service's
	    // last page as the source.
	    ajax=req.getItem("lanvovia_form_ajax");
	    if(ajax!=null){
		String call_key=ajax.getValue(0);
                if(service_f){
                    key=call_key;
                    last_page = dummy_last;
                }
		if(key.equals(call_key)||session_error){
		    Ajax.remove(session, key);
		    Ajax.add(session,key ,oh.getPostBack());
		    Page ajax_page =
                            getPageFactory().getPage(PAGE_ID_FORM_JSON);
		    ajax_page.output(last_page,req);
		    write(new Page[]{ajax_page,ajax_page},
		        session_f,fw,holder
		    );
		    Option.trace("FORM(NO PRG) postback %s",call_key);
		    return;
		}
	    }
	    // With no output pages, a leaving Forward is sent; otherwise the request ends with 500.
	    Page [] out_ret=oh.getPage();

	    if (out_ret==null) {
		if(fw.isLeave()){
		    fw.Action(this,res);
		    if(session_f){
			clear_session(session);
		    }
		    return;
		}
		System.out.println("output_call false");
                fw=new Forward(500);
                fw.Action(this,res);
		return;
	    }
	    
	    // out_ret[0] supplies headers, charset and history, and out_ret[1] is the part written as
	    // the body.
	    Option.trace("no ajax result %s/%s",out_ret[1].getID(),out_ret[1].getUniqueKey());
	    write(out_ret,session_f,fw,holder);
	}
	catch(Throwable e){
	    onErrorDebug(e,request,res);
	}
    }

    /**
     *
     * @return true if you use PRG
     */
    public abstract boolean isPRG();

    /**
     * @return true if you use MultiStageSession
     * @see TransactionSequencer
     */
    public abstract boolean isMultiStageSession();

    /**
     * Swaps the session. The multi-stage path is replaced first. The old session is then
     * invalidated, with planed_clear true only during that call. A new session is created, the
     * history set is rebound to its ID, and the session data is stored in it. Without a registered
     * holder, the old session is returned unchanged.
     */
    HttpSession makeNewSession(HttpSession old){
	DataHolder holder=getDataHolder();
	if(holder==null)return old;
	if(isMultiStageSession()){
	    TransactionSequencer.replaceSession(holder.getRequest());
	}

	if(old!=null){
            if(holder.data!=null)holder.data.planed_clear=true;
	    clear_session(old);
            if(holder.data!=null)holder.data.planed_clear=false;
	}
	HttpSession session
	    = TransactionSequencer.getOriginSession(
		isMultiStageSession(),
                holder.getRequest(), true
	    );
	holder.getHistorySet().replaceSession(session.getId());
	session.setAttribute(SESSION_DATA, holder.data);
	return session;
    }

    /**
     * Write failures are traced and swallowed. The exception is rethrown only when a stack frame
     * is a getInputStream method of a class whose name starts with this subclass's package prefix,
     * for example "app.web." for "app.web.Gate". For a class in the default package the prefix is
     * empty, so any getInputStream frame matches.
     */
    void write(Page[] out_ret,boolean session_f,Forward fw,DataHolder holder) throws Exception {
	try{

            writeWork(out_ret, session_f, fw, holder);
        }
	catch(Exception e){
	    String[] name = this.getClass().getName().split("\\.");
	    StringBuilder buf=new StringBuilder();
	    for(int i=0;i<name.length-1;i++){
		buf=buf.append(name[i]);
		buf=buf.append(".");
	    }
	    String p_name=buf.toString();
	    StackTraceElement[] st=e.getStackTrace();
	    boolean flag=false;
	    for(int i=0;i<st.length;i++){
		if(!st[i].getMethodName().equals("getInputStream")) continue;
		if(st[i].getClassName().indexOf(p_name)==0){
		    flag=true;
		    break;
		}
	    }
	    if(flag) {
                throw e;
            }
            Option.debug(e);
	    Option.trace("write error %s",e.toString());
	}
    }

    /**
     * Stores the session data, then clears the session or makes sure one exists. It next answers
     * POST with a PRG redirect, or sets the content type. It then handles If-Modified-Since,
     * caching headers and cookies, and writes the body gzipped or plain.
     */
    private void writeWork(Page[] out_ret,boolean session_f,Forward fw,DataHolder holder) throws Exception {
	SessionData data=holder.data;
        HttpServletResponse res=holder.response;

	out_ret[1].setResponse(res);
        Page next_page=out_ret[0];
        RequestParameter param = holder.request;
	HttpSession session=param.getSession();
	try{
	    // A session that no longer accepts attributes, such as one invalidated during input,
	    // throws here. session is then treated as absent, so a new one is created below unless it
	    // is to be cleared.
	    session.setAttribute(SESSION_DATA, data);
	}
	catch(Exception e){
	    session=null;
	}

        if(session_f){
	    clear_session(session);
	    session=null;
	}
	else if(session==null){
	    session
		= TransactionSequencer.getOriginSession(
		isMultiStageSession(),holder.getRequest(),true
	    );
	    session.setAttribute(SESSION_DATA, data);
	}

        // With PRG on, a POST that neither clears the session nor returns a download is answered
        // only with the redirect built by the session data; nothing is rendered here.
        if(isPRG()==true &&
                out_ret[1] instanceof Downloadable==false &&
                session_f==false &&
                param.getMethod()==RequestParameter.Method.POST)
        {
	    data.redirect(out_ret,fw,param).Action(this,res);
	    return;
	}
        // Without a content type from the page, the XHTML type is used only for XML pages
        // requested by the three mobile client types listed in the switch. Everything else gets
        // text/html, followed by "; charset=" and the parent page's charset.
        String mime=out_ret[1].getContentType();
        if(mime==null) {
	    StringBuilder buf=null;
            if(next_page.isXML()==true) {
		RequestParameter.Mobile mob = param.judgeMobile();
		switch(mob) {
		case AU:
		case DOCOMO:
		case J_PHONE:
                    buf=new StringBuilder(XHTML);break;
                default:break;
		}
	    }
	    if(buf==null){
		buf=new StringBuilder("text/html");
	    }
	    buf=buf.append("; charset=");
	    mime=buf.append(next_page.getParentPage().getCharset()).toString();
        }
        res.setContentType(mime);

        // If the page's date is not later than the client's If-Modified-Since date, the reply is
        // 304 with no body, but the history still gets a forced new number and the page. An
        // unparsable header is ignored.
        HTTPDate date=next_page.getLastModified();
	String[] mod=param.getHeader("If-Modified-Since");
        if(mod!=null && date!=null){
	    try{
		if(date.compareTo(new HTTPDate(mod[0]))<=0){
		    res.setStatus(304);
		    res.setContentType(mime);
		    data.hist.forceNewNo(next_page.getHistoryKey());
		    data.hist.get(next_page.getHistoryKey()).add(next_page);
		    return;
		}
	    }
	    catch(ParseException pe){
	    }
	}
	// Dated pages are marked publicly cacheable; undated pages that ask for no-cache get both the
	// HTTP/1.0 and the HTTP/1.1 no-store headers.
	if(date!=null){
	    res.addHeader("Last-Modified", date.toString());
	    res.addHeader("Cache-Control","public");
	}
	else if(next_page.isNoCache()){
	    res.addHeader("Pragma","no-cache");
	    res.addHeader("Cache-Control",
		"no-cache, no-store, must-revalidate"
	    );
	}
	if(fw!=null && fw.out_cookie!=null){
	    int ck_cnt=fw.out_cookie.size();
	    for(int i=0;i<ck_cnt;i++){
		res.addCookie(fw.out_cookie.get(i));
	    }
	}
	// When gzip handled the body, the rendered page is added to its history before returning.
	if(gzip(param, holder.getRequest(), res, out_ret[1], data, mime)==true){
            data.hist.get(next_page.getHistoryKey()).add(next_page);
            return;
        }
	if(out_ret[1] instanceof Downloadable){
	    CacheBin cb=new CacheBin(mime,false);
	    cb.write((Downloadable)out_ret[1],param,data,res);
        }
	else{
	    // Text pages render into a CacheWriter while their history is locked, and the finally
	    // block releases the lock even if write throws.
	    CacheWriter w=new CacheWriter(out_ret[1],mime,param,data);
            History h = data.hist.get(out_ret[1].getHistoryKey());
            try {
                if(h!=null)h.lock();
                out_ret[1].write(w);
            }
            finally {
                if(h!=null)h.unlock();
            }
	    w.writeTo(res);
	}
    }

    /**
     * Compresses only when the page allows it, the protocol is not 1.0, and Accept-Encoding lists
     * gzip with a quality above 0 (a missing quality counts as 1). For example, "gzip;q=0" is
     * refused, while "deflate, gzip" is accepted. Returns true once the body has been written.
     */
    private boolean gzip(RequestParameter param,
            HttpServletRequest req,HttpServletResponse res,
	    Page page,SessionData data,String mime) throws Exception
    {
	if (page.isGZIP() == false){
            return false;
        }
	// The version is the text after the last "/", so "HTTP/1.0" gives "1.0".
	String [] pcol=req.getProtocol().split("\\/");
	if(pcol[pcol.length-1].equals("1.0"))return false;

	boolean gzip_f=false;
	RequestParameter.HeaderQuality [] encode=
	    param.getHeaderWithQuality("Accept-Encoding");
	if(encode!=null){
	    for(int i=0;i<encode.length;i++){
		if("gzip".equalsIgnoreCase(encode[i].getValue())){
		    Float f=encode[i].getQuality();
		    float q=f==null ? 1.0f : f.floatValue();
		    if(q>0f){
			gzip_f=true;
			break;
		    }
		}
	    }
	}
	if(gzip_f==false)return false;
	res.addHeader("Content-Encoding", "gzip");
	if(page instanceof Downloadable){
	    CacheBin cb=new CacheBin(mime,true);
	    cb.write((Downloadable)page,param,data,res);
        }
	else{
	    CacheWriter w=new CacheWriter(page,mime,param,data);
            History h = data.hist.get(page.getHistoryKey());
            try {
                if(h!=null)h.lock();
                page.write(w);
            }
            finally {
                if(h!=null)h.unlock();
            }
	    // finish writes the gzip trailer without closing the response stream.
	    GZIPOutputStream gz_out=new GZIPOutputStream(res.getOutputStream());
	    w.writeTo(res,new PrintWriter(
		new OutputStreamWriter(
			gz_out,page.getParentPage().getCharset()
		)
	    ));
	    gz_out.finish();
	}
	return true;
    }
    /**
     * Copies every value of every parameter in order, so a name that repeats keeps all its values.
     */
    RequestParameter normalReq(HttpServletRequest req){
	RequestParameter ret=new RequestParameter();
	Enumeration<String> e=req.getParameterNames();
	while(e.hasMoreElements()){
	    String key=e.nextElement();
	    String [] val=req.getParameterValues(key);
	    for(int i=0;i<val.length;i++){
		Option.trace("%s=%s",key,val[i]);
		ret.addItem(key,val[i]);
	    }
	}
	return ret;
    }

    /**
     * @return maximum number of requests handled at once; 0 or less for no limit.
     * Attention:can affect server load.
     */
    public abstract int getRequestMaxCount();

    /**
     * Checks run in order: low memory gives 503, and the factory's teapot flag gives 418. Session
     * data is then attached. New SessionData is made when there is no session, when the session
     * lacks data, or when the stored data fails isSame; in that last case the session is
     * invalidated. session_null records each of these cases. Parameters are parsed next, with
     * failures mapped to 413 or 422. Finally, headers are traced and the holder is registered. A
     * null return means proceed.
     */
    private Forward preset(RequestParameter.Method method,
            HttpServletRequest request,
	    HttpServletResponse res)
	    throws UnsupportedEncodingException,IOException,LanvoviaException
    {
	if(SandBox.isSafeFreeMemory()==false)return new Forward(503);
	PageFactory fact=getPageFactory();
	if(fact.teapot_f==true){
	    return new Forward(418);
	}
	DataHolder holder=new DataHolder(this,request);
	HttpSession session=TransactionSequencer.getOriginSession(
		    isMultiStageSession(), request, false
	);
	SessionData data=null;
	if(session==null){
	    data=new SessionData(request,this);
	    holder.session_null = true;
	}
	else{
	    data=(SessionData)session.getAttribute(SESSION_DATA);
	    holder.session_null = false;
	    if(data==null){
		data=new SessionData(request,this);
		session.setAttribute(SESSION_DATA, data);
		holder.session_null = true;
	    }
	    else if(data.isSame(request)==false){
		clear_session(session);
		session=null;
		data=new SessionData(request,this);
		holder.session_null = true;
	    }
	}
	holder.response=res;
	holder.data=data;

	PathData p = TransactionSequencer.parsePath(
            null, request.getRequestURI(), fact, null);
	// The charset must be set before parseRequest reads any parameter, because the container
	// applies it only to parameters read afterwards.
	if(p!=null && p.from!=null){
	    request.setCharacterEncoding(p.from.getParentPage().getCharset());
	}
	RequestParameter req = null;
	try{
	    req = parseRequest(request,p);
        }
	catch(ExceptionTooLong tl){
            return onErrorDebug(tl.getCause(),request,res,413);
	}
	catch(Exception e){
            return onErrorDebug(e,request,res,422);
	}
	req.setParam(method, request, this);

	String [] header=req.getHeaderNames();
	ArrayList<String> log=new ArrayList<String>();
	StringBuilder buf=new StringBuilder("client access\n");
	buf=buf.append(req.getMethod().toString());
	buf=buf.append(" ");
	buf=buf.append(req.getURI());
	buf=buf.append("\n");

	log.add(buf.toString());
	for(int i=0;i<header.length;i++){
	    String [] val=req.getHeader(header[i]);
	    for(int j=0;j<val.length;j++){
		buf=new StringBuilder(header[i]);
		buf=buf.append(" : ");
		buf=buf.append(val[j]);
		buf=buf.append("\n");
                log.add(buf.toString());
	    }
	}
	Option.appendTrace(log.toArray(new String[0]));

	holder.setSearchEngine(
	    req.judgeSearchEngine()!=RequestParameter.SearchEngine.NO_SEARCHENGINE
	);
	holder.request=req;

	// The cap is compared with the number of holders already registered. With a cap of 2, a
	// request still passes when 2 are registered and gets 503 when 3 are. A cap of 0 or less never
	// refuses.
	int cnt = getRequestMaxCount();
	synchronized(data_map_th){
	    if(cnt>0 && cnt<data_map_th.size()){
		return new Forward(503);
	    }
	    data_map_th.put(Thread.currentThread(),holder);
	    data_map_sv.put(this,holder);
	    return null;
	}
    }

    /**
     * Multipart bodies are refused here, and preset turns that into 422. Only the media type
     * before ";" is compared, and every other type goes through normalReq.
     */
    RequestParameter parseRequest(HttpServletRequest request,PathData p)
	    throws Exception
    {
	String head=request.getHeader("Content-Type");
        if(head!=null)head = head.split(";")[0];
	if("multipart/form-data".equals(head)){
	    throw new Exception("Gate class must extend UploadableSupervisor!");
	}
	return normalReq(request);
    }

    /**
     * Shared source page for alias requests whose target is not a Service.
     */
    private final static Page null4alias;

    /**
     * Factory page IDs that render the ajax and form-ajax JSON replies.
     */
    private final static int	 PAGE_ID_JSON = -1;
    private final static int	 PAGE_ID_FORM_JSON = -2;
    /**
     * Request parameter that carries the ajax call key; it is read twice in doAction, before and
     * after rendering.
     */
    public final static String A_AJAX_KEY = "lanvovia_a_ajax";

    /**
     * Registry of per-request holders. Each access to either map synchronizes on data_map_th,
     * including reads and writes of data_map_sv.
     */
    private static volatile HashMap<Thread,DataHolder> data_map_th
	= new HashMap<Thread,DataHolder>();
    private static volatile HashMap<Supervisor,DataHolder> data_map_sv
	= new HashMap<Supervisor,DataHolder>();

    static {
        // SandBox.doStart runs before null4alias is built.
        SandBox.doStart();
        null4alias = new NullPage4Alias();
    }
    private static final String XHTML="application/xhtml+xml";
    /**
     * Pool of clones per original servlet. With a getRequestMaxCount() of n ≥ 1, the pool is
     * filled to n clones, each with a used flag. get hands out a free clone or null, which callers
     * answer with 503, and free clears the flag of that clone. With n < 1, each request gets a
     * fresh, unpooled clone. Distinct clones let data_map_sv key holders by the instance that
     * handles the request.
     */
    private static class SupervisorHolder {
        private static volatile HashMap<Supervisor,ArrayList<SupervisorHolder> > map
            = new HashMap<Supervisor,ArrayList<SupervisorHolder> >();
        private volatile boolean used_f = false;
        private Supervisor sv ;
        /**
         * If cloning throws, sv stays null.
         */
        private SupervisorHolder(Supervisor org){
            try{
                sv=(Supervisor)org.clone();
            }
            catch(CloneNotSupportedException ce){

            }
        }
        /**
         * Finds or creates the list under the map lock, then tops it up under the list lock when
         * the cap has grown. For example, a cap raised from 2 to 4 adds two clones. Entries are
         * only ever added. Returns null when n < 1.
         */
        private static ArrayList<SupervisorHolder> getList(Supervisor org){
            int cnt = org.getRequestMaxCount();
            if(cnt<1)return null;
            ArrayList<SupervisorHolder> list = null;
            synchronized(map){
                list = map.get(org);
                if(list==null){
                    list = new ArrayList<SupervisorHolder>();
                    map.put(org, list);
                }
            }
            synchronized(list){
                // size is read inside the list lock, so concurrent callers do not both add the
                // same missing entries.
                for(int i=list.size();i<cnt;i++){
                    list.add(new SupervisorHolder(org));
                }
            }
            return list;
        }
        /**
         * The used flag is checked and set under the list lock, so two threads cannot take the
         * same clone.
         */
        private static Supervisor get(Supervisor org){
            ArrayList<SupervisorHolder> list = getList(org);
            if(list==null){
                try{
                   return (Supervisor)org.clone();
                }
                catch(CloneNotSupportedException ce){

                }
            }
            synchronized(list){
                int cnt = list.size();
                for(int i=0;i<cnt;i++){
                    SupervisorHolder sh = list.get(i);
                    if(sh.used_f==false){
                        sh.used_f=true;
                        return sh.sv;
                    }
                }
            }

            return null;
        }
        /**
         * The clone is matched by identity, and a null or unpooled clone is ignored.
         */
        private static void free(Supervisor org,Supervisor sv){
            if(sv==null)return ;
            ArrayList<SupervisorHolder> list = getList(org);
            if(list==null) return ;
            synchronized(list){
                int cnt = list.size();
                for(int i=0;i<cnt;i++){
                    SupervisorHolder sh = list.get(i);
                    if(sh.sv == sv){
                        sh.used_f=false;
                        return ;
                    }
                }
            }
        }
    }
    /**
     * Borrows a clone and answers 503 if none is free. When TransactionSequencer.makeNewMSSPath
     * yields a path, the client is redirected there instead; if session rewriting of that path
     * fails, the raw path is used. Otherwise the clone handles the request. The finally block
     * returns the clone, including after a 503.
     */
    protected final void doGet(HttpServletRequest req,
                    HttpServletResponse res)
    {
        Supervisor sv = null;
        try {
            sv=SupervisorHolder.get(this);
            if(sv==null){
                new Forward(503).Action(this,res);
                return ;
            }

            String mss=TransactionSequencer.makeNewMSSPath(
                    sv.isMultiStageSession(), req);
            if(mss!=null){
                try{
                    mss=makeWithSessionURI(mss,null,null);
                }
                catch(Exception e){

                }
                res.sendRedirect(mss);
                return;
            }
            sv.doMain(RequestParameter.Method.GET, req, res);
        }
        catch(Exception e){
            onErrorDebug(e, req, res);
            return;
        }

        finally {
            SupervisorHolder.free(this, sv);
        }
    }
    /**
     * Same flow as doGet, except that a pending multi-stage path is answered with 403 instead of a
     * redirect.
     */
    protected final void doPost(HttpServletRequest req,
                HttpServletResponse res)
    {
        Supervisor sv = null;
        try {
            sv=SupervisorHolder.get(this);
            if(sv==null){
                new Forward(503).Action(this,res);
                return ;
            }
            String mss=TransactionSequencer.makeNewMSSPath(
                    sv.isMultiStageSession(), req);
            if(mss!=null){
                new Forward(403).Action(sv, res);
                return;
            }
            sv.doMain(RequestParameter.Method.POST,req, res);
        }
        catch(Exception e){
            onErrorDebug(e, req, res);
            return;
        }
        finally{
            SupervisorHolder.free(this, sv);
        }
    }

    /**
     * preset's refusal Forward is sent, then doAction runs. The finally block unregisters both
     * holder entries, so the static helpers no longer see this request and the request-count cap
     * frees a slot.
     */
    private void doMain(RequestParameter.Method m,HttpServletRequest req,HttpServletResponse res)
    {
	try{
	    Forward fw=preset(m,req,res);
	    if(fw!=null){
		// A parse failure was already answered inside onErrorDebug, which commits the response.
		if(!res.isCommitted())fw.Action(this,res);
		return;
	    }
	    doAction(req, res);
	}
	catch(Throwable e){
	    onErrorDebug(e,req,res);
	}
	finally{
	    synchronized(data_map_th){
		data_map_th.remove(Thread.currentThread());
                data_map_sv.remove(this);
	    }
	}
    }
}
