package lanvovia.supervisor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * Holds a page's text until it is written to the response.
 */
public class CacheWriter extends StringWriter {
    private final Page page;
    private final SessionData data;

    CacheWriter(Page page, String mime, RequestParameter req, SessionData data) {
	this.page = page;
	this.data = data;
    }

    /** Writes the text to the response and adds the page to its history. */
    void writeTo(HttpServletResponse res) throws IOException {
	writeTo(res, res.getWriter());
	data.hist.forceNewNo(page.getHistoryKey());
	data.hist.get(page.getHistoryKey()).add(page);
    }

    /** Only writes the text. */
    void writeTo(HttpServletResponse res, PrintWriter out) {
	out.write(toString());
	out.flush();
    }
}
