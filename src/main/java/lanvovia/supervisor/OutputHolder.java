package lanvovia.supervisor;

import lanvovia.Page;

/**
 * Makes the output of a forward once, and writes it as the postback of an Ajax call.
 */
class OutputHolder {
    private final PageFactory fact;
    private final boolean ajax;
    private final int hist_key;
    private final Page last;
    private final Forward fw;
    private final RequestParameter req;
    private final SessionData data;
    private boolean called;
    private Page[] out;

    OutputHolder(PageFactory fact, boolean ajax, int hist_key, Page last, Forward fw,
	RequestParameter req, SessionData data)
    {
	this.fact = fact;
	this.ajax = ajax;
	this.hist_key = hist_key;
	this.last = last;
	this.fw = fw;
	this.req = req;
	this.data = data;
    }

    /** Outputs the forward's page, once. */
    void call(PageFactory f) throws Exception {
	if(called)return;
	called=true;
	Page page=fw.getPage(f, last);
	if(page==null)return;
	page.setHistoryKey(hist_key);
	data.hist.forceNewNo(hist_key);
	page.setPageServerInformation(Supervisor.getPageServerInformation());
	Page output=page.output(last, req);
	if(output==null)return;
	out=new Page[]{page, output};
	if(ajax)data.hist.get(hist_key).add(output);
    }

    /** @return {page, output}, or null. */
    Page[] getPage() throws Exception {
	call(fact);
	return out;
    }

    /** @return the output written to HTML text. */
    String getPostBack() throws Exception {
	Page[] p=getPage();
	if(p==null)return null;
	CacheWriter w=new CacheWriter(p[1], null, req, data);
	p[1].write(w);
	return w.toString();
    }
}
