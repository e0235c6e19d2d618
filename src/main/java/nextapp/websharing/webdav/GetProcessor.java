/*
 * Serves GET and HEAD requests for file-catalog paths. For an existing item it sends 200 with
 * content type, Last-Modified and Content-Length headers, and it streams the body only for GET. A
 * missing item gets 404.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

public class GetProcessor extends WebDavProcessor {

	public GetProcessor(Configuration configuration) {
        super(configuration);
    }

	@Override
	protected int getAuthenticationMode() {
		return AUTHENTICATION_MODE_REQUIRE;
	}
	
	@Override
	protected boolean isValidPath(HttpServletRequest request) {
		Path path = getPath(request);
		return (StorageModel.isInFileCatalog(path));
	}
	
	@Override
	protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// HEAD must return the same headers as GET but no body, so the request method alone
		// decides whether content is written.
		boolean sendContent = !"HEAD".equalsIgnoreCase(request.getMethod());
		
		Path path = getPath(request);
		StorageModel storageModel = new StorageModel(host);
        StorageNode sn = storageModel.getStorageNode(path);
        if (sn.isExistent()) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(sn.getContentType());
            // setDateHeader formats the millisecond timestamp as an HTTP date.
            response.setDateHeader("Last-Modified", sn.getLastModifiedDate());
            // Set as a header, since setContentLength takes an int and files can be 2 GB or more.
            response.setHeader("Content-Length", Long.toString(sn.getSize()));
            if (sendContent) {
                sn.write(response.getOutputStream());
            }
        } else {
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        return true;
	}
}
