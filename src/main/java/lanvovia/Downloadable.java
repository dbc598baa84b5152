package lanvovia;

import java.io.InputStream;

/**
 * A page whose output is a stream rather than markup.
 */
public interface Downloadable {
    /** @return the content to send. */
    InputStream getInputStream() throws PageException;
}
