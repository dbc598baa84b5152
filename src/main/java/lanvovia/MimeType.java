package lanvovia;

import java.util.Locale;

/**
 * The MIME type of a file name.
 */
public class MimeType {
    /** @return the type by the extension of file_name, else application/octet-stream. */
    public static String getMimeType(String file_name){
	int i=file_name.lastIndexOf('.');
	return switch(i<0 ? "":file_name.substring(i+1).toLowerCase(Locale.ROOT)){
	    case "html","htm" -> "text/html";
	    case "css" -> "text/css";
	    case "js" -> "text/javascript";
	    case "json" -> "application/json";
	    case "txt" -> "text/plain";
	    case "xml" -> "text/xml";
	    case "png" -> "image/png";
	    case "gif" -> "image/gif";
	    case "jpg","jpeg" -> "image/jpeg";
	    case "svg" -> "image/svg+xml";
	    case "ico" -> "image/x-icon";
	    default -> "application/octet-stream";
	};
    }
}
