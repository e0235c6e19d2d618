/*
 * Handles the WebDAV DELETE method within a file catalog. After the read-only (403) and lock (423)
 * checks, it removes the item named by the request path from its parent folder through
 * FileOperations.remove and maps the result to an HTTP status.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.FileOperations;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;

public class DeleteProcessor extends WebDavProcessor {

    public DeleteProcessor(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected boolean isValidPath(HttpServletRequest request) {
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(path);
    }

    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Path path = getPath(request);
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
        } else {
            StorageModel storageModel = new StorageModel(host);
            // The path is split into the parent's catalog-relative path and its last segment,
            // which is the container-and-item form that remove expects.
            String pathContainer = path.getParent().getCatalogRelativePath();
            String pathItem = path.getName();

            int result;
            try {
                result = FileOperations.remove(host, storageModel.getStorageBase(path), pathContainer, pathItem);
            } catch (HostException e) {
                // A host failure ends the request here with 500, so the status switch below only
                // ever sees a result that remove actually returned.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return true;
            }
            switch (result) {
                case FileOperations.STATUS_OK:
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    break;
                case FileOperations.STATUS_ERROR_DOES_NOT_EXIST:
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    break;
                // Every status other than OK and does-not-exist is reported as 405 rather than as
                // a more specific error.
                default:
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    break;
            }
        }

        return true;
    }

}
