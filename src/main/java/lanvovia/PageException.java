package lanvovia;

import lanvovia.supervisor.LanvoviaException;

/**
 * Thrown by a page that cannot go on (the browser gets 500).
 */
public class PageException extends LanvoviaException {
    /** @param e the cause. */
    public PageException(Throwable e){
	super(e);
    }
}
