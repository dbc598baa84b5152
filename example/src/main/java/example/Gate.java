package example;

import example.base.PageLoader;
import example.base.PageType;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * The example's servlet; init parameters prg, mss and max set PRG, multi-stage sessions and
 * the request count.
 */
public class Gate extends Supervisor {
    private static final long serialVersionUID = 1L;

    static {
	PageLoader.init(2, 2);
	PageType.init();
    }

    public PageFactory getPageFactory() { return PageLoader.getPageFactory(); }

    public boolean isPRG() { return Boolean.parseBoolean(getInitParameter("prg")); }

    public boolean isMultiStageSession() { return Boolean.parseBoolean(getInitParameter("mss")); }

    public int getRequestMaxCount() {
	String max=getInitParameter("max");
	return max==null ? 0 : Integer.parseInt(max);
    }

    public void onError(Throwable e) {
	e.printStackTrace();
    }

    /** A session error goes back to Top; the others answer 409, 400 and 410. */
    public Forward onIllegalRequest(IllegalRequest rtype, RequestParameter req, Page from, Page to) {
	switch(rtype){
	case SESSION_ERROR:
	    return new Forward(PageType.TOP, true, false);
	case REPEAT_SAME_REQUEST:
	    return new Forward(409);
	case DISAPPROVAL_REQUEST:
	    return new Forward(400);
	default:
	    return new Forward(410);
	}
    }
}
