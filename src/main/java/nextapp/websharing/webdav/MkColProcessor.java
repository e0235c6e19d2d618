/*
 * Handles MKCOL by creating a single folder at a file-catalog path, after the read-only (403) and
 * lock (423) checks. An existing target gives 405, a request body gives 501, a failed mkdir gives
 * 409 and success gives 201.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

public class MkColProcessor extends WebDavProcessor {

	public MkColProcessor(Configuration configuration) {
        super(configuration);
    }

	@Override
	protected int getAuthenticationMode() {
		return AUTHENTICATION_MODE_REQUIRE;
	}
	
	@Override
	protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Path path = getPath(request);
		if (!StorageModel.isInFileCatalog(path)) {
			// Paths outside a file catalog get no response here; false is returned to the caller
			// instead.
			return false;
		} else if (isReadOnly(host, path)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return true;
		} else if (isLocked(request, path)) {
			response.sendError(SC_LOCKED);
			return true;
		}

        StorageModel storageModel = new StorageModel(host);
        // The cast needs the node for a file-catalog path to be a FileStorageNode, since getFile
        // is used below to create the folder.
        FileStorageNode newCollectionNode = (FileStorageNode) storageModel.getStorageNode(path);
        if (newCollectionNode.isExistent()) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return true;
        }

        if (request.getInputStream().available() > 0) {
            // A request body is not supported
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return true;
        } else {
            // mkdir creates only the last level, so a missing parent makes it fail and the request
            // gets 409.
            if (newCollectionNode.getFile().mkdir()) {
                response.setStatus(HttpServletResponse.SC_CREATED);
                // Removes the lockNullResources entry keyed by the newly created path.
                lockNullResources.remove(path);
            } else {
                response.sendError(HttpServletResponse.SC_CONFLICT);
            }

            return true;
        }
	}
}
