/*
 * Streams one file from the caller's user storage area, resolved from the path parameter against
 * the request's storage base, optionally as a download and optionally cut short after the byte
 * count in the cutoff parameter. Headers are set before the body is copied in 4096-byte reads, so
 * the declared Content-Length matches what the loop writes.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.ContentTypes;

public class FileServlet 
extends AuthenticatedServlet {
    
    /**
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);

        Host host = getHost(conn);
        StorageBase storageBase = getStorageBase(request);
        
        // A HostException from path resolution is rethrown wrapped in a ServletException before
        // anything has been written to the response.
        File file;
        try {
            file = host.getUserPath(storageBase, request.getParameter("path"));
        } catch (HostException ex) {
            throw new ServletException(ex);
        }
        if ("1".equals(request.getParameter("attach"))) {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }

        // Cutoff stays -1 when the parameter is absent or blank, and any value of zero or below
        // also sends the whole file; a non-numeric value throws NumberFormatException from
        // parseInt.
        int cutoff = -1;
        String cutoffParam = request.getParameter("cutoff");
        if (cutoffParam != null && cutoffParam.trim().length() > 0) {
            cutoff = Integer.parseInt(cutoffParam);
        }
        // Content-Length is the file size, or the cutoff when that ends the body early.
        response.setHeader("Content-Length", Long.toString(cutoff > 0 ? Math.min(cutoff, file.length()) : file.length()));
        response.setContentType(ContentTypes.getContentType(file.getName()));
        
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = response.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            int bytesRead = 0;
            while (true) {
                n = in.read(buffer);
                if (-1 == n) {
                    break;
                }
                // Trims the last chunk to the remaining allowance: with cutoff 5000 and a
                // 10000-byte file, the first read writes 4096, the second is cut from 4096 to 904,
                // bytesRead reaches 5000 and the loop stops.
                if (cutoff > 0 && bytesRead + n > cutoff) {
                    n = cutoff - bytesRead;
                }
                out.write(buffer, 0, n);
	            bytesRead += n;
                
                // Stop sending once the requested cutoff has been reached.
                if (cutoff > 0 && bytesRead >= cutoff) {
                    break;
				}
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * @see nextapp.websharing.host.Permissions#getPermissions()
     */
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED;
    }
}
