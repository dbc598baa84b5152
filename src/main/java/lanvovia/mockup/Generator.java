package lanvovia.mockup;

import java.io.File;
import java.io.IOException;

import lanvovia.mockup.output.source.base.*;

/**
 * Writes the base page classes of an application.
 */
public class Generator {
    /**
     * Writes the seven base classes into package.base.
     * @param args source dir, package, then the application's page class names.
     */
    public static void main(String[] args) throws IOException {
	File dir=new File(args[0]);
	String pkg=args[1];
	StringBuilder ids=new StringBuilder("LANVOVIA_JSON(-1),\nLANVOVIA_FORM_JSON(-2),\n"
	    +"LANVOVIA_CSS(-3),\nLANVOVIA_JS(-4),\nLANVOVIA_RESOURCE(-5)");
	StringBuilder init=new StringBuilder(add("Css")+add("Js")+add("FormJson")+add("Resource"));
	for(int i=2;i<args.length;i++){
	    ids.append(",\n").append(snake(args[i])).append("(").append(i-1).append(")");
	    init.append(add(pkg+"."+args[i]));
	}
	for(Output o:new Output[]{new Css(),new Js(),new Json(),new FormJson(),new PageLoader(),new Resource()}){
	    o.write(dir,pkg,"base","","");
	}
	new PageType().write(dir,pkg,"base",ids.append(";").toString(),init.toString());
    }

    private static String add(String c){
	return "page = new "+c+"(); pf.addPage( page ); map.put( page.getID().getID(), (PageType)page.getID() );\n";
    }

    /** HelloWorld to HELLO_WORLD. */
    private static String snake(String s){
	return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])","_").toUpperCase();
    }
}
