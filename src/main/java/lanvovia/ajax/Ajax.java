package lanvovia.ajax;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * Ajax postbacks kept in the session by key.
 */
public class Ajax {
    private static final String ATTR="lanvovia$ajax";

    /** Keeps postback under key. */
    public static void add(HttpSession session,String key,Serializable postback){
	HashMap<String,Serializable> m=map(session);
	synchronized(m){
	    m.put(key,postback);
	    session.setAttribute(ATTR,m);
	}
    }
    /** Drops what is kept under key. */
    public static void remove(HttpSession session,String key){
	HashMap<String,Serializable> m=map(session);
	synchronized(m){
	    m.remove(key);
	    session.setAttribute(ATTR,m);
	}
    }
    /** @return the JSON of what is kept under key, or null. */
    public static JSON get(HttpSession session,String key){
	if(session==null)return null;
	HashMap<String,Serializable> m=map(session);
	Serializable v;
	synchronized(m){
	    v=m.get(key);
	}
	return v==null ? null:new JSON(v);
    }
    @SuppressWarnings("unchecked")
    private static synchronized HashMap<String,Serializable> map(HttpSession session){
	HashMap<String,Serializable> m=(HashMap<String,Serializable>)session.getAttribute(ATTR);
	if(m==null)session.setAttribute(ATTR,m=new HashMap<>());
	return m;
    }
}
