/*
 * Handles the WebDAV COPY method for items inside a file catalog. The source and then the target
 * named in the Destination header are each checked for read-only status and locks before anything
 * is written. The item is then copied by name from the source's parent folder into the
 * destination's parent folder, and a second step applies the destination name. Success gives 204,
 * a missing header or failed file operation gives 400, a refused source or target gives 403 or
 * 423, and a host failure gives 500.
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

public class CopyProcessor extends WebDavProcessor {

    public CopyProcessor(Configuration configuration) {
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
        Path pathOriginal = getPath(request);
        if (isReadOnly(host, pathOriginal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, pathOriginal)) {
            response.sendError(SC_LOCKED);
        } else {
            String destinationHeader = request.getHeader("Destination");
            if (destinationHeader == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination.");
            } else {
                // The header value goes through decodeHttpPath before it becomes a Path, because
                // WebDAV sends Destination as an encoded absolute URI rather than a bare path.
                Path pathDestination = new Path(decodeHttpPath(destinationHeader));
                // The destination is written, so it is checked as the source is.
                if (isReadOnly(host, pathDestination)) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return true;
                }
                if (isLocked(request, pathDestination)) {
                    response.sendError(SC_LOCKED);
                    return true;
                }
                StorageModel storageModel = new StorageModel(host);

                // Both sides are addressed as a parent folder plus an item name, which is the form
                // FileOperations.copy takes. For a source ending in a/b.txt, that is the
                // catalog-relative path of a and the name b.txt.
                String pathContainerOriginal = pathOriginal.getParent().getCatalogRelativePath();
                String pathContainerDestination = pathDestination.getParent().getCatalogRelativePath();

                try {
                    // The copy lands under the source's name inside the destination folder, so
                    // renameToDestinationName runs only after a successful copy, and its status
                    // replaces the copy status.
                    int status = FileOperations.copy(host, storageModel.getStorageBase(pathOriginal), pathContainerOriginal, new String[]{pathOriginal.getName()}, storageModel.getStorageBase(pathDestination), pathContainerDestination);
                    if (status == FileOperations.STATUS_OK) {
                        status = renameToDestinationName(host, storageModel, pathOriginal, pathDestination);
                    }
                    // Any non-OK status from either the copy or the rename is answered with 400,
                    // without telling the two causes apart.
                    if (status != FileOperations.STATUS_OK) {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    } else {
                        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }
                } catch (HostException ex) {
                    ex.printStackTrace();
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        return true;
    }
}
