package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.IOUtil;

/**
 * Helper for streaming a file on disk to an HTTP response.
 */
public class FileProvider {
    
    /**
     * Sends a file to an <code>HttpServletResponse</code>.  This method copies the
     * content of the file specified by the file path to the output stream
     * of the response.
     * 
     * @param response the response to send the file to
     * @param file the file to send
     * @param contentType the content type to assign
     * @param attach whether to attachment-download the file or display it
     *        inline
     * @throws IOException
     */
    public static void sendFile(HttpServletResponse response, File file, String contentType, boolean attach) 
    throws IOException {
        // When no content type is given, it is inferred from the file name's extension.
        String type = contentType == null ? ContentTypes.getContentType(file.getName()) : contentType;
        // Set as a header, since setContentLength takes an int and files can be 2 GB or more.
        response.setHeader("Content-Length", Long.toString(file.length()));

        response.setContentType(type);
        if (attach) {
            String disposition = "attachment;";
            disposition += " filename=\"" + file.getName() + "\"";
            response.setHeader("Content-Disposition", disposition);
        }
        
        IOUtil.pipe(new FileInputStream(file), response.getOutputStream());
    }
}
