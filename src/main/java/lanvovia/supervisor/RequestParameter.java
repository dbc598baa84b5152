package lanvovia.supervisor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The parameters and headers of a request.
 */
public class RequestParameter {
    /** The request method. */
    public enum Method {GET, POST}
    /** The mobile carrier judged from User-Agent. */
    public enum Mobile {AU, DOCOMO, J_PHONE, NO_MOBILE}
    /** The search engine judged from User-Agent. */
    public enum SearchEngine {NO_SEARCHENGINE, GOOGLE, YAHOO, BING}

    /** A header value with its q. */
    public static class HeaderQuality {
        private final String value;
        private final Float quality;

        HeaderQuality(String value, Float quality) {
            this.value = value;
            this.quality = quality;
        }

        /** @return the value. */
        public String getValue() { return value; }
        /** @return q, or null without one. */
        public Float getQuality() { return quality; }
    }

    private final LinkedHashMap<String,RequestItem> items = new LinkedHashMap<String,RequestItem>();
    private final TreeMap<String,String[]> headers = new TreeMap<String,String[]>(String.CASE_INSENSITIVE_ORDER);
    private Method method;
    private HttpServletRequest request;
    private Supervisor sv;
    private boolean ajax_called;

    void addItem(String key, String value) {
	items.computeIfAbsent(key, k -> new RequestItem()).add(value);
    }

    /** @return the item of the name, or null. */
    public RequestItem getItem(String name) { return items.get(name); }

    /** @return how many items there are. */
    public int getItemCount() { return items.size(); }

    /** @return the names of the items. */
    public String[] getItemNames() { return items.keySet().toArray(new String[0]); }

    void setParam(Method method, HttpServletRequest request, Supervisor sv) {
	this.method = method;
	this.request = request;
	this.sv = sv;
	for(String name : Collections.list(request.getHeaderNames())){
	    headers.put(name, Collections.list(request.getHeaders(name)).toArray(new String[0]));
	}
    }

    /** @return the request method. */
    public Method getMethod() { return method; }

    /** @return the request URI. */
    public URI getURI() { return URI.create(request.getRequestURI()); }

    /** @return the path inside the application, the stage segment taken off. */
    public URI getRelativeURI() {
	return URI.create(TransactionSequencer.pathInStage(request));
    }

    /** @return the header names. */
    public String[] getHeaderNames() { return headers.keySet().toArray(new String[0]); }

    /** @return the values of the header, any case, or null. */
    public String[] getHeader(String name) { return headers.get(name); }

    /** @return the comma-separated values of the header with their q, or null. */
    public HeaderQuality[] getHeaderWithQuality(String name) {
	String[] val=getHeader(name);
	if(val==null)return null;
	ArrayList<HeaderQuality> ret=new ArrayList<HeaderQuality>();
	for(String v : val){
	    for(String part : v.split(",")){
		String[] p=part.split(";");
		Float q=null;
		for(int i=1;i<p.length;i++){
		    String[] kv=p[i].trim().split("=");
		    if(kv.length==2 && kv[0].equals("q")){
			try{
			    q=Float.valueOf(kv[1]);
			}
			catch(NumberFormatException e){
			    q=0f;
			}
		    }
		}
		ret.add(new HeaderQuality(p[0].trim(), q));
	    }
	}
	return ret.toArray(new HeaderQuality[0]);
    }

    private String agent() {
	String[] ua=getHeader("User-Agent");
	return ua==null ? "" : ua[0];
    }

    /** @return the mobile carrier of the User-Agent. */
    public Mobile judgeMobile() {
	String ua=agent();
	if(ua.startsWith("KDDI") || ua.contains("UP.Browser"))return Mobile.AU;
	if(ua.startsWith("DoCoMo"))return Mobile.DOCOMO;
	if(ua.startsWith("J-PHONE") || ua.startsWith("Vodafone") || ua.startsWith("SoftBank"))return Mobile.J_PHONE;
	return Mobile.NO_MOBILE;
    }

    /** @return the search engine of the User-Agent. */
    public SearchEngine judgeSearchEngine() {
	String ua=agent();
	if(ua.contains("Googlebot"))return SearchEngine.GOOGLE;
	if(ua.contains("Yahoo! Slurp"))return SearchEngine.YAHOO;
	if(ua.contains("bingbot") || ua.contains("msnbot"))return SearchEngine.BING;
	return SearchEngine.NO_SEARCHENGINE;
    }

    /** @return the session of the request (its stage with multi-stage sessions), or null. */
    public HttpSession getSession() {
	return TransactionSequencer.getOriginSession(sv.isMultiStageSession(), request, false);
    }

    /** Renews the session; the session data moves to the new one. */
    public HttpSession makeNewSession() {
	return sv.makeNewSession(getSession());
    }

    /** @return the supervisor handling the request. */
    public Supervisor getSupervisor() { return sv; }

    void markAjaxCalled() { ajax_called = true; }

    /** @return true when the input was called by Ajax. */
    public boolean isAjaxCalled() { return ajax_called; }
}
