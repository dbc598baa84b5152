package lanvovia.supervisor;

/**
 * The base of the exceptions that lanvovia throws.
 */
public class LanvoviaException extends Exception {
    /** @param e the cause. */
    public LanvoviaException(Throwable e){
	super(e);
    }
    /** @param msg the message. */
    public LanvoviaException(String msg){
	super(msg);
    }
}
