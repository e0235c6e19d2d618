/*
 * Serves one image inline by numeric id, either the full image or its thumbnail when thumb is 1,
 * looked up through the host's ImageManager for the request's storage base.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.IOUtil;
import nextapp.websharing.util.ImageUtil;

public class ImageServlet 
extends AuthenticatedServlet {
    
    /**
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        ImageManager imageManager = host.getImageManager();

        StorageBase storageBase = getStorageBase(request);
        
        // A missing or non-numeric id throws NumberFormatException.
        int id = Integer.parseInt(request.getParameter("id"));
        boolean thumb = "1".equals(request.getParameter("thumb"));

        if (thumb) {
            String thumbName = imageManager.getThumbnailFileName(storageBase, id); 
            // When no thumbnail file name exists, a white PNG placeholder is streamed instead, so
            // the client still receives an image.
            if (thumbName == null) {
                response.setContentType("image/png");
                IOUtil.pipe(ImageUtil.getWhitePng(), response.getOutputStream());
            } else {
                File file = new File(thumbName);
                FileProvider.sendFile(response, file, "image/jpeg", false);
            }
        } else {
            // Full images get their content type from the file name because null is passed, while
            // thumbnails are always declared image/jpeg.
            File file = new File(imageManager.getImageFileName(storageBase, id));
            FileProvider.sendFile(response, file, null, false);
        }
    }

    /**
     * @see nextapp.websharing.host.Permissions#getPermissions()
     */
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_PHOTO_ACCESS;
    }
}
