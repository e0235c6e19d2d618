/*
 * Handles a WebSharing API call. The request XML comes from the "q" query parameter of a GET, read
 * through UrlXmlParser, or from the body of a POST. It is parsed into a DOM document and handed,
 * with a Host and Connection, to Synchronizer.sync, and the response document that returns is
 * written back as UTF-8 XML. Parse failures, access denials and host errors go to serviceException
 * instead, which answers with a plain-text stack trace and status 401 or 400. The no-cache headers
 * are set before processing, so they apply to both outcomes.
 */
package nextapp.websharing.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.IOUtil;
import nextapp.websharing.util.UrlXmlParser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServiceServlet extends AuthenticatedServlet {
    
    public static final boolean DEBUG = false;
    
    private static final boolean DEBUG_SLOW_TEST = false;
    
    private static final int[] DEBUG_WAIT_TIMES = { 0, 0, 0, 1, 2, 8 };

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Retrieve the request document for processing.
        String requestString;
        String method = request.getMethod();
        // Method names are compared ignoring case; any method other than GET or POST fails with a
        // ServletException before a Connection or Host is created.
        if ("get".equalsIgnoreCase(method)) {
            requestString = UrlXmlParser.load(request.getParameter("q"));
        } else if ("post".equalsIgnoreCase(method)) {
            requestString = IOUtil.toString(request.getInputStream());
        } else {
            throw new ServletException("Invalid method: " + request.getMethod());
        }

        Connection conn = new Connection(request, requestString);
        Host host = getHost(conn, false);

        // Disable HTTP Caching of all Host responses.
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Expires", "0");

        // Process the request.
        Document responseDocument;
        try {
            Document requestDocument = DomUtil.load(new InputSource(new StringReader(requestString)));
            // When this client has already processed the document's id, sync returns the stored
            // response, or an empty r document, so a resent request does not run its directives
            // twice.
            responseDocument = Synchronizer.sync(host, conn, requestDocument, conn.isHashVerified());
        } catch (SAXException ex) {
            serviceException(request, response, ex);
            return;
        } catch (AccessDeniedException ex) {
            serviceException(request, response, ex);
            return;
        } catch (HostException ex) {
            serviceException(request, response, ex);
            return;
        }

        // Write the response.
        response.setContentType("text/xml; charset=\"UTF-8\"");
        // The content type and its charset are set before getWriter, because the writer's encoding
        // is fixed when it is obtained.
        PrintWriter w = response.getWriter();
        try {
            DomUtil.save(responseDocument, w, null);
        } catch (SAXException ex) {
            throw new ServletException(ex);
        }
        w.close();
    }
    
    private void serviceException(HttpServletRequest request, HttpServletResponse response, Exception exception) 
    throws ServletException, IOException {
        // AccessDeniedException maps to 401; SAXException and HostException map to 400.
        response.setStatus(exception instanceof AccessDeniedException ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_BAD_REQUEST);
        
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter w = response.getWriter();
        w.print("Exception processing request: " + request.getQueryString());
        exception.printStackTrace(w);
        w.close();
    }

    @Override
    public int getPermissions() {
        return PERMISSION_NEW_SESSION;
    }
}
