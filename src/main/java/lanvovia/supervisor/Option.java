package lanvovia.supervisor;

/**
 * Debug output; tracing prints only when the system property lanvovia.trace is true.
 */
public final class Option {
    /** Prints the stack trace of e. */
    public static void debug(Throwable e){
	e.printStackTrace();
    }
    /** Prints fmt, formatted with args when there are any. */
    public static void trace(String fmt,Object... args){
	if(on())System.out.println(args.length==0 ? fmt:String.format(fmt,args));
    }
    /** Prints msg and the current stack. */
    public static void traceWithStack(String msg){
	if(on())new Throwable(msg).printStackTrace(System.out);
    }
    /** Prints each line. */
    public static void appendTrace(String[] lines){
	if(on())for(String s:lines)System.out.println(s);
    }
    private static boolean on(){
	return Boolean.getBoolean("lanvovia.trace");
    }
}
