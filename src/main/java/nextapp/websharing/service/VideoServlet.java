/*
 * Streams one video, chosen by the numeric "id" parameter and the request's storage base, from the
 * file that the Host's VideoManager names for it. The response uses the content type from that
 * video's record.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;

public class VideoServlet extends AuthenticatedServlet {
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        // Logs each request's query string to standard error.
        System.err.println("VideoServlet:" + request.getQueryString());
        
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        VideoManager videoManager = host.getVideoManager();

        StorageBase storageBase = getStorageBase(request);
        // A missing or non-numeric id makes Integer.parseInt throw NumberFormatException before
        // any file lookup.
        int id = Integer.parseInt(request.getParameter("id"));
        File file = new File(videoManager.getVideoFileName(storageBase, id));
        Video video = videoManager.getVideo(storageBase, id);
        FileProvider.sendFile(response, file, video.getContentType(), false);
    }
    
    @Override
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_VIDEO_ACCESS;
    }
}
