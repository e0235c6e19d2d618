/*
 * Sends the PNG thumbnail of one video, chosen by the numeric "id" parameter on the storage this
 * request names. Access requires an authenticated user with the video access permission bit.
 */
package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.util.IOUtil;

/**
 * Sends the PNG thumbnail of the video given by "id" (a white placeholder when none can be made).
 */
public class VideoThumbServlet extends AuthenticatedServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        VideoManager videoManager = host.getVideoManager();

        StorageBase storageBase = getStorageBase(request);
        // A missing or non-numeric id makes parseInt throw NumberFormatException before anything
        // is written.
        int id = Integer.parseInt(request.getParameter("id"));
        // The content type is set before piping, since headers must precede the body.
        response.setContentType("image/png");
        IOUtil.pipe(videoManager.getThumbnailStream(storageBase, id), response.getOutputStream());
    }

    @Override
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_VIDEO_ACCESS;
    }
}
