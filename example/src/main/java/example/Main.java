package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the example in Jetty: the port is the first argument (8080 by default); -Dprg=, -Dmss=
 * and -Dmax= give Gate's init parameters.
 */
public class Main {
    /** The port the server listens on. */
    public static int port;

    /** @return the started server. */
    public static Server start(int port) throws Exception {
	Server server=new Server(port);
	ServletContextHandler context=new ServletContextHandler(ServletContextHandler.SESSIONS);
	context.setContextPath("/");
	ServletHolder gate=context.addServlet(Gate.class, "/*");
	for(String name : new String[]{"prg", "mss", "max"}){
	    if(System.getProperty(name)!=null)gate.setInitParameter(name, System.getProperty(name));
	}
	server.setHandler(context);
	server.start();
	Main.port=((ServerConnector)server.getConnectors()[0]).getLocalPort();
	return server;
    }

    public static void main(String[] args) throws Exception {
	start(args.length>0 ? Integer.parseInt(args[0]) : 8080).join();
    }
}
