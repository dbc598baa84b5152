package lanvovia.supervisor;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import lanvovia.Page;

/**
 * What a session keeps: sequence numbers, histories and the outputs kept for PRG.
 */
class SessionData implements Serializable, HttpSessionBindingListener {
    private static final long serialVersionUID = 1L;
    final TransactionSequencer seq = new TransactionSequencer();
    HistorySet hist = new HistorySet();
    boolean planed_clear;
    private final String addr;
    private final String agent;
    private int last_no;
    private final HashMap<Integer,Page[]> outputs = new HashMap<Integer,Page[]>();
    private final HashMap<Integer,Forward> forwards = new HashMap<Integer,Forward>();
    private final HashMap<String,Integer> uris = new HashMap<String,Integer>();

    SessionData(HttpServletRequest req, Supervisor sv) {
	addr = req.getRemoteAddr();
	agent = req.getHeader("User-Agent");
    }

    /** @return true for the same remote address and User-Agent as at creation. */
    boolean isSame(HttpServletRequest req) {
	return Objects.equals(addr, req.getRemoteAddr())
	    && Objects.equals(agent, req.getHeader("User-Agent"));
    }

    /** Keeps the output under a new number; @return the 303 forward to it. */
    synchronized Forward redirect(Page[] out, Forward fw, RequestParameter req) {
	int no=++last_no;
	outputs.put(no, out);
	forwards.put(no, fw);
	uris.put(req.getURI().toString(), no);
	return redirect(no);
    }

    private Forward redirect(int no) {
	ServerInformation si=Supervisor.getPageServerInformation();
	return new Forward(TransactionSequencer.rewritePath(
	    si.getContextPath()+"/"+TransactionSequencer.SEGMENT_MARK[4]+"."+TransactionSequencer.num(no), si));
    }

    /** Writes a kept output again; @return null, or a 404 forward when there is none. */
    Forward write(Supervisor sv, Integer no, DataHolder holder) throws Exception {
	Page[] out;
	Forward fw;
	synchronized(this){
	    out=outputs.get(no);
	    fw=forwards.get(no);
	}
	if(out==null)return new Forward(404);
	sv.write(out, false, fw, holder);
	return null;
    }

    /** @return the 303 forward to the output a request to the URI produced, or null. */
    synchronized Forward redirect(URI uri, boolean ajax) {
	Integer no=uris.get(uri.toString());
	return ajax || no==null ? null : redirect(no);
    }

    public void valueBound(HttpSessionBindingEvent event) {
    }

    /** Drops the histories unless the session is being renewed. */
    public void valueUnbound(HttpSessionBindingEvent event) {
	if(!planed_clear)hist = new HistorySet();
    }
}
