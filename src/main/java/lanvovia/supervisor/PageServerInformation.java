/*
 * Reads each value a DataHolder reports, once, into final fields. After that, queries no longer go
 * through the holder or its request. The strings and the flag are fixed values. The factory,
 * sequencer and history set are shared references, so later changes to them still show through.
 */
package lanvovia.supervisor;

/**
 * A copy of a request's server information, kept by an output page.
 */
public class PageServerInformation implements ServerInformation {
    private final PageFactory fact;
    private final TransactionSequencer seq;
    private final boolean search_engine;
    private final String server_name;
    private final String context_path;
    private final String mss;
    private final HistorySet hist;

    PageServerInformation(DataHolder h) {
	fact = h.getPageFactory();
	seq = h.getTransactionSequencer();
	search_engine = h.isSearchEngine();
	server_name = h.getServerName();
	context_path = h.getContextPath();
	// This value is null unless the supervisor used multi-stage sessions when the copy was made.
	mss = h.getMultiStageSessionID();
	hist = h.getHistorySet();
    }

    public PageFactory getPageFactory() { return fact; }
    public TransactionSequencer getTransactionSequencer() { return seq; }
    public boolean isSearchEngine() { return search_engine; }
    public String getServerName() { return server_name; }
    public String getContextPath() { return context_path; }
    public String getMultiStageSessionID() { return mss; }
    public HistorySet getHistorySet() { return hist; }
}
