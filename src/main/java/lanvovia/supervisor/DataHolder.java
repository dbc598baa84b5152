/*
 * Carries one request's servlet objects and session data for the supervisor, and answers
 * ServerInformation queries from them. response, data and request are package fields set after
 * construction, so they must be assigned before use.
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * The data of the request a supervisor is handling.
 */
class DataHolder implements ServerInformation {
    boolean session_null;
    HttpServletResponse response;
    SessionData data;
    RequestParameter request;
    private final Supervisor sv;
    private final HttpServletRequest req;
    private boolean search_engine;

    DataHolder(Supervisor sv, HttpServletRequest req) {
	this.sv = sv;
	this.req = req;
    }

    void setSearchEngine(boolean f) { search_engine = f; }

    HttpServletRequest getRequest() { return req; }

    /** A search engine gets no session id in its links. */
    String encodeURL(String uri, Page page) {
	// With the flag off, the servlet response decides whether to add the session id to the URI.
	return search_engine ? uri : response.encodeURL(uri);
    }

    public PageFactory getPageFactory() { return sv.getPageFactory(); }
    /**
     * This getter and getHistorySet read data, so they throw NullPointerException until data is
     * set.
     */
    public TransactionSequencer getTransactionSequencer() { return data.seq; }
    public boolean isSearchEngine() { return search_engine; }
    public String getServerName() { return req.getServerName(); }
    public String getContextPath() { return req.getContextPath(); }
    public HistorySet getHistorySet() { return data.hist; }

    /**
     * The stage id is read from the request only when the supervisor runs multi-stage sessions;
     * otherwise the result is null.
     */
    public String getMultiStageSessionID() {
	return sv.isMultiStageSession() ? TransactionSequencer.getStageID(req) : null;
    }
}
