package lanvovia.mockup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import lanvovia.HTTPDate;

/**
 * A UTF-8 text resource bundled in the class path.
 */
public abstract class Bundle {
    private final String name;

    /**
     * @param name class-path resource name.
     */
    protected Bundle(String name){
	this.name=name;
    }

    private URL url(){
	return getClass().getClassLoader().getResource(name);
    }

    /**
     * @return the resource's last-modified time.
     */
    public HTTPDate getDate(){
	try{
	    return new HTTPDate(new Date(url().openConnection().getLastModified()));
	}
	catch(IOException e){
	    throw new UncheckedIOException(e);
	}
    }

    /**
     * @param charset output charset, UTF-8 when null.
     * @return the resource text encoded in charset.
     */
    public InputStream getInputStream(String charset) throws IOException {
	try(InputStream in=url().openStream()){
	    String s=new String(in.readAllBytes(),StandardCharsets.UTF_8);
	    return new ByteArrayInputStream(s.getBytes(charset==null?"UTF-8":charset));
	}
    }
}
