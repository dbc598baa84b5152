/*
 * Answers a request with a bare HTTP error status through sendError.
 */
package lanvovia.supervisor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

final class ErrorStatus {
    static void send(HttpServletResponse res,int status) throws IOException {
	res.sendError(status);
    }
}
