package lanvovia.supervisor;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Writes and reads the transaction path segments, hands out the sequence numbers of one session,
 * and keeps the multi-stage sessions.
 * <ul>
 * <li>transaction: S0.from id.S1.to id.S2.from key.S3.to key[.S4.seq], numbers in base 36</li>
 * <li>search engine: S1.to id</li>
 * <li>PRG redirect: S4.no</li>
 * <li>alias with a history key: S5.key.S6.alias</li>
 * </ul>
 * A multi-stage session path starts with /mss.id/ after the context.
 */
public class TransactionSequencer implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Link prefixes: page number; http host with port; https host with port. */
    public static final String[] LINK_DEF = {"lanvovia.page.", "lanvovia.http.", "lanvovia.https."};
    /** The markers of a path segment. */
    public static final String[] SEGMENT_MARK = {"lvf", "lvt", "lvk", "lvj", "lvs", "lvh", "lva"};
    private static final String MSS = "mss.";
    private static final String MSS_ATTR = "lanvovia$mss";
    private static final SecureRandom random = new SecureRandom();

    private int last_no;
    private final HashSet<Integer> outstanding = new HashSet<Integer>();

    synchronized int next() {
	outstanding.add(++last_no);
	return last_no;
    }

    /** @return false for a number handed out and already used; an outstanding one is used up. */
    synchronized boolean use(int no) {
	return outstanding.remove(no) || no>last_no;
    }

    static String lastSegment(String uri) {
	String seg=uri.substring(uri.lastIndexOf('/')+1);
	int i=seg.indexOf(';');
	return i<0 ? seg : seg.substring(0, i);
    }

    static String num(int n) {
	return Integer.toString(n, 36);
    }

    /**
     * @param seq the session's sequencer, or null for no sequence number.
     * @param must_session false for the search-engine form.
     * @return the path segment of a transaction.
     */
    public static String makeURI(TransactionSequencer seq, PageID from, PageID to,
	int from_key, int to_key, boolean must_session)
    {
	if(from==null || !must_session)return SEGMENT_MARK[1]+"."+num(to.getID());
	String ret=SEGMENT_MARK[0]+"."+num(from.getID())+"."+SEGMENT_MARK[1]+"."+num(to.getID())
	    +"."+SEGMENT_MARK[2]+"."+num(from_key)+"."+SEGMENT_MARK[3]+"."+num(to_key);
	if(seq!=null)ret+="."+SEGMENT_MARK[4]+"."+num(seq.next());
	return ret;
    }

    /**
     * @return what the last segment of the URI says, or null when it is no transaction segment.
     * With a sequencer, called tells that the number was handed out and already used.
     */
    static PathData parsePath(TransactionSequencer seq, String uri, PageFactory fact, HistorySet hist) {
	String[] p=lastSegment(uri).split("\\.");
	try{
	    PathData ret=new PathData();
	    if(p.length==2 && p[0].equals(SEGMENT_MARK[4])){
		ret.redirect=Integer.valueOf(p[1], 36);
		return ret;
	    }
	    if(p.length==2 && p[0].equals(SEGMENT_MARK[1])){
		ret.to=fact.getPage(Integer.parseInt(p[1], 36));
		return ret.to==null ? null : ret;
	    }
	    if(p.length!=8 && p.length!=10 || !p[0].equals(SEGMENT_MARK[0]) || !p[2].equals(SEGMENT_MARK[1])
		|| !p[4].equals(SEGMENT_MARK[2]) || !p[6].equals(SEGMENT_MARK[3]))return null;
	    ret.from_histry=Integer.valueOf(p[5], 36);
	    ret.to_histry=Integer.valueOf(p[7], 36);
	    if(p.length==10){
		if(!p[8].equals(SEGMENT_MARK[4]))return null;
		if(seq!=null)ret.called=!seq.use(Integer.parseInt(p[9], 36));
	    }
	    ret.from=fact.getPage(Integer.parseInt(p[1], 36));
	    ret.to=fact.getPage(Integer.parseInt(p[3], 36));
	    return ret.from==null || ret.to==null ? null : ret;
	}
	catch(NumberFormatException e){
	    return null;
	}
    }

    /** @return true for a transaction segment, which needs a session. */
    static boolean isMustSession(String uri) {
	return lastSegment(uri).split("\\.")[0].equals(SEGMENT_MARK[0]);
    }

    /** @return the stage id of the request, or null. */
    static String getStageID(HttpServletRequest req) {
	String id=(String)req.getAttribute(MSS_ATTR);
	if(id!=null)return id;
	String path=req.getRequestURI().substring(req.getContextPath().length());
	if(!path.startsWith("/"+MSS))return null;
	int end=path.indexOf('/', 1);
	return path.substring(1+MSS.length(), end<0 ? path.length() : end);
    }

    /** @return the request's path after the context, its stage segment taken off. */
    static String pathInStage(HttpServletRequest req) {
	String path=req.getRequestURI().substring(req.getContextPath().length());
	int end=path.indexOf('/', 1);
	return !path.startsWith("/"+MSS) ? path : end<0 ? "" : path.substring(end);
    }

    /**
     * @return the session of the request's stage with mss, else the container session.
     */
    static HttpSession getOriginSession(boolean mss, HttpServletRequest req, boolean create) {
	if(!mss)return req.getSession(create);
	String id=getStageID(req);
	HttpSession outer=req.getSession(create);
	if(id==null || outer==null)return null;
	synchronized(outer){
	    @SuppressWarnings("unchecked")
	    HashMap<String,HashMap<String,Object>> stages
		=(HashMap<String,HashMap<String,Object>>)outer.getAttribute(MSS_ATTR);
	    if(stages==null){
		if(!create)return null;
		stages=new HashMap<String,HashMap<String,Object>>();
		outer.setAttribute(MSS_ATTR, stages);
	    }
	    if(!stages.containsKey(id)){
		if(!create)return null;
		stages.put(id, new HashMap<String,Object>());
	    }
	    return new StageSession(outer, id, stages);
	}
    }

    /** @return with mss, a path with a fresh stage for a request that has none, else null. */
    static String makeNewMSSPath(boolean mss, HttpServletRequest req) {
	if(!mss || getStageID(req)!=null)return null;
	String ctx=req.getContextPath();
	String ret=ctx+"/"+MSS+newID()+req.getRequestURI().substring(ctx.length());
	return req.getQueryString()==null ? ret : ret+"?"+req.getQueryString();
    }

    /** Gives the request a fresh stage id. */
    static void replaceSession(HttpServletRequest req) {
	req.setAttribute(MSS_ATTR, newID());
    }

    private static String newID() {
	return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /**
     * @return the URI with the stage id put into a context-absolute path; after a renewal, a
     * relative path is first made context-absolute from the request's folder.
     */
    static String rewritePath(String uri, ServerInformation holder) {
	String id=holder.getMultiStageSessionID();
	String ctx=holder.getContextPath();
	HttpServletRequest req=holder instanceof DataHolder ? ((DataHolder)holder).getRequest() : null;
	if(req!=null && req.getAttribute(MSS_ATTR)!=null && uri.matches("[^/?#:]+([/?#].*)?")){
	    String path=pathInStage(req);
	    uri=ctx+path.substring(0, path.lastIndexOf('/')+1)+uri;
	}
	if(id==null || !uri.startsWith(ctx+"/") || uri.startsWith(ctx+"/"+MSS))return uri;
	return ctx+"/"+MSS+id+uri.substring(ctx.length());
    }
}
