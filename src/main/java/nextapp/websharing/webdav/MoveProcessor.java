/*
 * Handles a WebDAV MOVE for paths inside a file catalog, with login required. The source path, and
 * then the destination taken from the Destination header, are each checked for read-only status
 * and locks before anything changes. When both paths share a parent, the item is renamed in place
 * through FileOperations.rename. Otherwise FileOperations.move carries it into the destination's
 * parent, possibly in another storage base, and renameToDestinationName follows; its status is
 * checked the same way. Every outcome returns true, and success answers 204 No Content.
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

public class MoveProcessor extends WebDavProcessor {

    public MoveProcessor(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected boolean isValidPath(HttpServletRequest request){
        Path path = getPath(request);
        // Only paths whose first element names a known catalog are accepted; an empty path has no
        // catalog and fails.
        return StorageModel.isInFileCatalog(path);
    }
    
    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }
    
    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       
        Path sourcePath = getPath(request);
        
        if (isReadOnly(host, sourcePath)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            //Not able to move a path, if the source is read only.
            return true;
        }
        if(isLocked(request, sourcePath)){
            //Not able to move a path, if the source is locked.
            response.sendError(SC_LOCKED);
            return true;
        }
        
        String destinationString = request.getHeader("Destination");
        
        // A MOVE without a Destination header cannot be carried out, so it is refused as 400
        // before anything changes.
        if(destinationString == null){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination.");
            return true;
        }

        Path destinationPath = new Path(decodeHttpPath(destinationString));
        // The destination must lie in a catalog and name something below it. For example,
        // "InternalStorage/a.txt" has length 2 and passes, while "InternalStorage" alone has
        // length 1 and is refused.
        if (!StorageModel.isInFileCatalog(destinationPath) || destinationPath.length() < 2) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination.");
            return true;
        }
        // The destination is written, so it is checked as the source is.
        if (isReadOnly(host, destinationPath)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return true;
        }
        if (isLocked(request, destinationPath)) {
            response.sendError(SC_LOCKED);
            return true;
        }
        // Built only after every check passes; it maps each path's catalog to the storage base
        // that the FileOperations calls need.
        StorageModel storageModel = new StorageModel(host);

        // Parents are compared element by element, so "InternalStorage/docs/a.txt" to
        // "InternalStorage/docs/b.txt" is a rename: the source goes in as "docs/a.txt", with the
        // catalog dropped, and the new name is "b.txt".
        if (sourcePath.getParent().equals(destinationPath.getParent())) {
            //If its only a rename of the path, call rename
            String sourcePathString = sourcePath.getCatalogRelativePath();
            String destinationFileName = destinationPath.getName();
            
            try {
                // Any status other than STATUS_OK is reported as 400; a HostException becomes 500
                // after its stack trace is printed.
                if (FileOperations.rename(host, storageModel.getStorageBase(sourcePath), sourcePathString, destinationFileName) != FileOperations.STATUS_OK) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
            } catch (HostException ex) {
                ex.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return true;
            }
        } else {
            //Otherwise call move.
            String sourcePathContainer = sourcePath.getParent().getCatalogRelativePath();
            String destinationPathContainer = destinationPath.getParent().getCatalogRelativePath();
            try {
                // The move is given only the source name and the destination's parent container,
                // each with its own storage base, so a move between catalogs resolves both sides
                // separately.
                if (FileOperations.move(host, storageModel.getStorageBase(sourcePath), sourcePathContainer, new String[]{sourcePath.getName()}, storageModel.getStorageBase(destinationPath), destinationPathContainer) != FileOperations.STATUS_OK) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
                // Runs only after a successful move; a non-OK status here also yields 400, even
                // though the item has already been moved.
                if (renameToDestinationName(host, storageModel, sourcePath, destinationPath) != FileOperations.STATUS_OK) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
            } catch (HostException ex) {
                ex.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return true;
            }
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return true;
    }
}
