/*
 * Copies a download's bytes into the servlet response, and wraps the output in a GZIP stream when
 * the constructor's flag is set.
 */
package lanvovia.supervisor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Downloadable;

/**
 * Copies a download to the response, gzipped when asked.
 */
class CacheBin {
    private final boolean gzip;

    CacheBin(String mime, boolean gzip) {
	this.gzip = gzip;
    }

    void write(Downloadable d, RequestParameter req, SessionData data, HttpServletResponse res) throws Exception {
	OutputStream out=res.getOutputStream();
	GZIPOutputStream gz=gzip ? new GZIPOutputStream(out) : null;
	try(InputStream in=d.getInputStream()){
	    in.transferTo(gz!=null ? gz : out);
	}
	// finish writes the gzip trailer without closing the response stream, which is then flushed.
	if(gz!=null)gz.finish();
	out.flush();
    }
}
