package lanvovia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

/**
 * Where lanvovia is installed, and its class-path resources.
 */
public class Version {
    /** @return the jar or class folder that holds lanvovia. */
    public static File getJarPath(){
	return new File(URI.create(
	    Version.class.getProtectionDomain().getCodeSource().getLocation().toString()));
    }
    /** @return the class-path resource name; FileNotFoundException when absent. */
    public static InputStream getResource(String name) throws FileNotFoundException {
	InputStream in=Version.class.getClassLoader().getResourceAsStream(name);
	if(in==null)throw new FileNotFoundException(name);
	return in;
    }
}
