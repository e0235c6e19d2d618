/*
 * Packages photos for download by turning a comma-separated list of image ids or folder ids into
 * image files through the host's ImageManager. The files are then sent either as a single
 * attachment or as a zip archive. doGet picks the path by which parameter is present, and both
 * paths resolve ids against the storage base read from the request.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.Image;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.StorageBase;

public class ImageDownloadServlet
extends AuthenticatedServlet {
    
    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Map parameterMap = request.getParameterMap();
        // The images parameter wins when both are present; a request with neither writes no body.
        if (parameterMap.containsKey("images")) {
            sendImages(request, response);
        } else if (parameterMap.containsKey("folders")) {
            sendFolders(request, response);
        }
    }

    /**
     * @see nextapp.websharing.host.Permissions#getPermissions()
     */
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_PHOTO_ACCESS;
    }
    
    /**
     * Sends one or more folders.
     * 
     * @param request the request
     * @param response the response
     * @throws ServletException
     * @throws IOException
     */
    private void sendFolders(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        ImageManager imageManager = host.getImageManager();
        String[] folderIds = request.getParameter("folders").split(",");
        
        StorageBase storageBase = getStorageBase(request);

        // One folder gives an archive named after that folder, e.g. folders=7 with folder name
        // Trip gives Trip.zip; two or more, such as folders=3,7, give Photos.zip.
        String downloadName = "Photos.zip";
        if (folderIds.length == 1) {
            downloadName = imageManager.getImageFolderName(storageBase, Integer.parseInt(folderIds[0])) + ".zip";
        }
        ZipProvider zp = new ZipProvider(host, response, downloadName, false);

        for (int i = 0; i < folderIds.length; ++i) {
            String folderName;
            // With a single folder the entries go at the archive root; with several, each image is
            // written under its folder's name so the folders stay apart.
            if (folderIds.length == 1) {
                folderName = "";
            } else {
            	folderName = imageManager.getImageFolderName(storageBase, Integer.parseInt(folderIds[i]));
            }
            ImageQuery query = ImageQuery.forFolderId(Integer.parseInt(folderIds[i]));
            Image[] images = imageManager.getImages(storageBase, 0, 1000, query).getValues();
            
            for (Image image : images) {
                File file = new File(imageManager.getImageFileName(storageBase, image.getId()));
                zp.writeFile(folderName, file);
            }
        }
        
        // Closed once, after every folder's images have been written.
        zp.close();
    }
    
    /**
     * Sends one or more images.
     * 
     * @param request the request
     * @param response the response
     * @throws ServletException
     * @throws IOException
     */
    private void sendImages(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        ImageManager imageManager = host.getImageManager();
        String[] ids = request.getParameter("images").split(",");
        
        StorageBase storageBase = getStorageBase(request);
        
        // Every id is parsed with Integer.parseInt before anything is sent, so one non-numeric id
        // fails the request with NumberFormatException.
        File[] files = new File[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            files[i] = new File(imageManager.getImageFileName(storageBase, Integer.parseInt(ids[i])));
        }
        // A single image goes out as an attachment whose type comes from the file name, since a
        // null content type is passed; several are bundled as Photos.zip.
        if (files.length == 1) {
            FileProvider.sendFile(response, files[0], null, true);
        } else {
            ZipProvider.sendFiles(response, host, "Photos.zip", files, false);
        }
    }
}
