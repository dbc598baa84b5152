package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.PageException;

/**
 * Runs page input with the page and request as the thread's current ones, and watches the heap.
 */
class SandBox {
    private static final ThreadLocal<Page> page = new ThreadLocal<Page>();
    private static final ThreadLocal<RequestParameter> request = new ThreadLocal<RequestParameter>();
    private static volatile boolean safe = true;

    /** Starts the daemon that checks the free heap every second. */
    static void doStart() {
	Runtime rt=Runtime.getRuntime();
	everySecond(() -> safe=rt.maxMemory()-rt.totalMemory()+rt.freeMemory()>rt.maxMemory()/20);
    }

    /** Starts a daemon thread that runs the task every second. */
    static Thread everySecond(Runnable task) {
	Thread t=new Thread(() -> {
	    while(true){
		task.run();
		try{
		    Thread.sleep(1000);
		}
		catch(InterruptedException e){
		    return;
		}
	    }
	});
	t.setDaemon(true);
	t.start();
	return t;
    }

    /** @return false while less than a twentieth of the heap is free. */
    static boolean isSafeFreeMemory() {
	return safe;
    }

    /** @return the forward of the page's input; fw when it returns null. */
    static Forward input(PageFactory fact, Page p, RequestParameter req, Forward fw) throws PageException {
	page.set(p);
	request.set(req);
	try{
	    Forward ret=p.inputMain(req, fw);
	    return ret==null ? fw : ret;
	}
	finally{
	    page.remove();
	    request.remove();
	}
    }

    static Page getCurrentPage() {
	return page.get();
    }

    static RequestParameter getCurrentRequestParameter() {
	return request.get();
    }
}
