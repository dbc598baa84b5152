/*
 * Presents one stage's attribute map as an HttpSession. The outer container session holds a map
 * from stage id to attribute map, and each instance reads and writes the entry for its own id. Map
 * access locks on the outer session, the same object the stage maps are created under, while
 * binding-listener callbacks run after that lock is released. Times, the inactivity interval,
 * isNew and the servlet context come from the outer session. Once the entry is gone, every
 * attribute call throws IllegalStateException.
 */
package lanvovia.supervisor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * The session of one stage of a multi-stage session, kept inside the container session.
 */
@SuppressWarnings("deprecation")
class StageSession implements HttpSession {
    private final HttpSession outer;
    private final String id;
    private final HashMap<String,HashMap<String,Object>> stages;

    StageSession(HttpSession outer, String id, HashMap<String,HashMap<String,Object>> stages) {
	this.outer = outer;
	this.id = id;
	this.stages = stages;
    }

    /**
     * A missing entry means the stage was invalidated, through this object or another one sharing
     * the same stages map.
     */
    private HashMap<String,Object> map() {
	synchronized(outer){
	    HashMap<String,Object> m=stages.get(id);
	    if(m==null)throw new IllegalStateException("stage "+id+" invalidated");
	    return m;
	}
    }

    public long getCreationTime() { return outer.getCreationTime(); }
    public String getId() { return id; }
    public long getLastAccessedTime() { return outer.getLastAccessedTime(); }
    public ServletContext getServletContext() { return outer.getServletContext(); }
    public void setMaxInactiveInterval(int i) { outer.setMaxInactiveInterval(i); }
    public int getMaxInactiveInterval() { return outer.getMaxInactiveInterval(); }
    public HttpSessionContext getSessionContext() { return null; }
    public Object getValue(String name) { return getAttribute(name); }
    public String[] getValueNames() { return map().keySet().toArray(new String[0]); }
    public void putValue(String name, Object value) { setAttribute(name, value); }
    public void removeValue(String name) { removeAttribute(name); }
    public boolean isNew() { return outer.isNew(); }

    public Object getAttribute(String name) {
	synchronized(outer){
	    return map().get(name);
	}
    }

    public Enumeration<String> getAttributeNames() {
	return Collections.enumeration(java.util.Arrays.asList(getValueNames()));
    }

    public void setAttribute(String name, Object value) {
	Object old;
	synchronized(outer){
	    old=map().put(name, value);
	}
	// Storing the same object again fires no events; otherwise the replaced value is unbound
	// before the new one is bound.
	if(old!=value){
	    unbind(name, old);
	    if(value instanceof HttpSessionBindingListener){
		((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name, value));
	    }
	}
    }

    public void removeAttribute(String name) {
	Object old;
	synchronized(outer){
	    old=map().remove(name);
	}
	unbind(name, old);
    }

    /**
     * Removing the entry under the lock makes a second invalidate, and any later attribute access,
     * throw; the outer session stays valid.
     */
    public void invalidate() {
	HashMap<String,Object> m;
	synchronized(outer){
	    m=stages.remove(id);
	}
	if(m==null)throw new IllegalStateException("stage "+id+" invalidated");
	for(String name : m.keySet())unbind(name, m.get(name));
    }

    private void unbind(String name, Object value) {
	if(value instanceof HttpSessionBindingListener){
	    ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name, value));
	}
    }
}
