package lanvovia.supervisor;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The histories of a session, one for each history key (a window or frame).
 */
class HistorySet implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<Integer,History> map = new HashMap<Integer,History>();
    private final HashMap<String,Integer> names = new HashMap<String,Integer>();
    private int last_key;
    private String session_id;

    synchronized History get(int key) {
	return map.get(key);
    }

    /** Makes the history of the key when absent. */
    synchronized void forceNewNo(int key) {
	map.computeIfAbsent(key, k -> new History());
	last_key=Math.max(last_key, key);
    }

    /**
     * @return the history key of a link target: no target or _self, from_key; _blank, a new key;
     * _top and _parent, 0; a name, its own key.
     */
    synchronized int toInt(String target, int from_key) {
	if(target==null || "_self".equals(target))return from_key;
	if("_blank".equals(target))return ++last_key;
	if("_top".equals(target) || "_parent".equals(target))return 0;
	return names.computeIfAbsent(target, t -> ++last_key);
    }

    /** Records the id of the session this set belongs to. */
    synchronized void replaceSession(String id) {
	session_id = id;
    }
}
