package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.HashMap;

import lanvovia.Page;

/**
 * Makes and stocks pristine pages; the generated PageLoader extends it.
 */
public abstract class PageFactory {
    /** True to answer every request with 418. */
    public boolean teapot_f;
    private final int stock_cnt;
    private final int inc_cnt;
    private final HashMap<Integer,Class<? extends Page>> classes = new HashMap<Integer,Class<? extends Page>>();
    private final HashMap<String,Integer> aliases = new HashMap<String,Integer>();
    private final HashMap<Integer,ArrayList<Page>> stock = new HashMap<Integer,ArrayList<Page>>();
    private Thread filler;

    /**
     * @param stock_cnt the stock under which pages are made.
     * @param inc_cnt how many are made then.
     */
    public PageFactory(int stock_cnt, int inc_cnt) {
	this.stock_cnt = stock_cnt;
	this.inc_cnt = inc_cnt;
    }

    /** Files the page's class under its number and its alias. */
    public synchronized void addPage(Page page) {
	int id=page.getID().getID();
	classes.put(id, page.getClass());
	if(page.getAliasURI()!=null)aliases.put(page.getAliasURI(), id);
	stock.put(id, new ArrayList<Page>());
	returnPage(page);
    }

    /** @return a pristine page of that number, or null when unknown. */
    public synchronized Page getPage(int id) {
	ArrayList<Page> list=stock.get(id);
	if(list==null)return null;
	if(!list.isEmpty())return list.remove(list.size()-1);
	return make(id);
    }

    /** @return the page of the alias that ends the URI, or null. */
    AliasData getPage(String uri) {
	String seg=TransactionSequencer.lastSegment(uri);
	Integer key=null;
	String[] part=seg.split("\\.", 4);
	if(part.length==4 && part[0].equals(TransactionSequencer.SEGMENT_MARK[5])
	    && part[2].equals(TransactionSequencer.SEGMENT_MARK[6])){
	    key=Integer.valueOf(part[1], 36);
	    seg=part[3];
	}
	Integer id;
	synchronized(this){
	    id=aliases.get(seg);
	}
	if(id==null)return null;
	AliasData ret=new AliasData();
	ret.page=getPage(id);
	ret.to_histry=key;
	return ret;
    }

    /** @return true when the URI ends with an alias. */
    synchronized boolean isAlias(String uri) {
	return aliases.containsKey(TransactionSequencer.lastSegment(uri));
    }

    /** Puts a page back into stock while it is pristine. */
    public synchronized void returnPage(Page page) {
	if(page==null || !page.isInitialized() || page.getID()==null)return;
	ArrayList<Page> list=stock.get(page.getID().getID());
	if(list!=null && page.getClass()==classes.get(page.getID().getID())
	    && !list.contains(page))list.add(page);
    }

    /** Starts the daemon that refills the stock every second. */
    public synchronized void start() {
	if(filler==null)filler=SandBox.everySecond(this::fill);
    }

    private void fill() {
	for(Integer id : ids()){
	    if(count(id)>=stock_cnt)continue;
	    for(int i=0;i<inc_cnt;i++){
		Page p=make(id);
		if(p==null)return;
		synchronized(this){
		    stock.get(id).add(p);
		}
	    }
	}
    }

    private synchronized Integer[] ids() {
	return classes.keySet().toArray(new Integer[0]);
    }

    private synchronized int count(int id) {
	return stock.get(id).size();
    }

    private Page make(int id) {
	try{
	    Class<? extends Page> c;
	    synchronized(this){
		c=classes.get(id);
	    }
	    return c.getDeclaredConstructor().newInstance();
	}
	catch(Exception e){
	    Option.debug(e);
	    return null;
	}
    }

    /** @return the source page of a transition from no page. */
    public abstract NullPage getNullPage();
}
