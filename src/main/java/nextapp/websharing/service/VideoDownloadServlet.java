/*
 * Sends videos as a download. The comma-separated ids in the "videos" parameter are turned into
 * files through the Host's VideoManager for the request's storage base. A single file is sent on
 * its own, while several are bundled into Videos.zip.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.VideoManager;

public class VideoDownloadServlet extends AuthenticatedServlet {
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        // A GET without the videos parameter gets no body from this method.
        if (request.getParameterMap().containsKey("videos")) {
            sendVideos(request, response);
        }
    }

    @Override
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_VIDEO_ACCESS;
    }
    
    private void sendVideos(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        VideoManager videoManager = host.getVideoManager();

        StorageBase storageBase = getStorageBase(request);

        // For example "3,7" yields two files and a zip, while "3" yields a single file; a
        // non-numeric id makes Integer.parseInt throw NumberFormatException.
        String[] ids = request.getParameter("videos").split(",");
        File[] files = new File[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            files[i] = new File(videoManager.getVideoFileName(storageBase, Integer.parseInt(ids[i])));
        }
        if (files.length == 1) {
            FileProvider.sendFile(response, files[0], null, true);
        } else {
            // verifyAccess is false, so ZipProvider skips only missing files and never calls
            // host.verifyAccess.
            ZipProvider.sendFiles(response, host, "Videos.zip", files, false);
        }
    }
}
