package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;

/**
 * Sends the files named by the "name" parameters from the folder "path" as a download. One plain
 * file is sent as itself; several files, or a folder, are sent as one zip.
 */
public class DownloadServlet extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        StorageBase storageBase = getStorageBase(request);

        String[] names = request.getParameterValues("name");
        // A download with no names is refused with 400.
        if (names == null || names.length == 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        File folder;
        try {
            folder = host.getUserPath(storageBase, request.getParameter("path"));
        } catch (HostException ex) {
            // A failure resolving the folder becomes a servlet error.
            throw new ServletException(ex);
        }
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; ++i) {
            // Each name is joined to the folder as given, so a name may itself hold separators.
            files[i] = new File(folder, names[i]);
        }

        // Only a single plain file is sent as itself; a single folder goes to the zip branch.
        if (files.length == 1 && files[0].isFile()) {
            // Access is checked before any byte is sent; a file outside the allowed area gives
            // 403.
            if (!host.verifyAccess(files[0])) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            FileProvider.sendFile(response, files[0], null, true);
        } else {
            // For example, a single folder named "Photos" gives "Photos.zip", and several names
            // give "Files.zip".
            String downloadName = (files.length == 1 ? files[0].getName() : "Files") + ".zip";
            // Access is verified for each file, so names reaching outside the user's home are
            // left out of the zip.
            ZipProvider.sendFiles(response, host, downloadName, files, true);
        }
    }

    @Override
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_FILE_ACCESS;
    }
}
