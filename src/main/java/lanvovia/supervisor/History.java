package lanvovia.supervisor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import lanvovia.Page;

/**
 * The pages of one history key, in the order shown, and a lock for using them.
 */
class History implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList<Page> pages = new ArrayList<Page>();
    private final ReentrantLock lock = new ReentrantLock();

    /** Adds the page at the end; the same instance moves there. */
    synchronized void add(Page page) {
	if(!page.isAllowHistoryAdd())return;
	pages.remove(page);
	pages.add(page);
    }

    /** @return the newest page with the id, or null. */
    synchronized Page getPage(PageID id) {
	Page[] all=getAllPage(id);
	return all.length==0 ? null : all[0];
    }

    /** @return all pages with the id, newest first. */
    synchronized Page[] getAllPage(PageID id) {
	ArrayList<Page> ret=new ArrayList<Page>();
	for(int i=pages.size()-1;i>=0;i--){
	    if(pages.get(i).getID()==id)ret.add(pages.get(i));
	}
	return ret.toArray(new Page[0]);
    }

    /** Locks the history, then finds the page with the key; the caller unlocks. */
    Page getBrowsingPage(String unique_key) {
	lock();
	synchronized(this){
	    for(Page p : pages){
		if(p.getUniqueKey().equals(unique_key))return p;
	    }
	}
	return null;
    }

    void lock() { lock.lock(); }

    void unlock() { lock.unlock(); }
}
