/*
 * Streams a zip archive straight into a servlet response. The constructor sets attachment headers
 * and opens the zip stream, writeFiles and writeFile add entries and recurse into directories, and
 * close finishes the archive. Entry names are made ASCII and kept unique through writtenPaths. The
 * calls must run in the order construct, write, then close once, which sendFiles does. If no
 * regular file was written, close first adds a short text note so the archive is not empty.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.util.FileUtil;

public class ZipProvider {
    
    private static final String EMPTY_TEXT = "The folders you selected were empty.";
    
    private boolean filesWritten = false;
    private Host host;
    private boolean verifyAccess;
    private Set<String> writtenPaths;
    private ZipOutputStream out;
    
    public static void sendFiles(HttpServletResponse response, Host host, String downloadName, File[] files, boolean verifyAccess) 
    throws IOException {
        ZipProvider zp = new ZipProvider(host, response, downloadName, verifyAccess);
        zp.writeFiles(files);
        zp.close();
    }
    
    public ZipProvider(Host host, HttpServletResponse response, String downloadName, boolean verifyAccess) 
    throws IOException {
        super();
        this.host = host;
        this.verifyAccess = verifyAccess;
        writtenPaths = new HashSet<String>();
        response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
        response.setContentType("application/zip");

        out = new ZipOutputStream(response.getOutputStream());
        // Entries still use the deflate method, but at level zero, so file data is stored without
        // being compressed.
        out.setLevel(Deflater.NO_COMPRESSION);
    }
    
    public void close() throws IOException {
        if (!filesWritten) {
            writeEmptyNote();
        }
        out.close();
    }
    
    private void writeEmptyNote() throws IOException {
        ZipEntry zipEntry = new ZipEntry("no-files-written.txt");
        out.putNextEntry(zipEntry);
        out.write(EMPTY_TEXT.getBytes("UTF-8"));
        out.closeEntry();
    }
    
    public void writeFile(String parentPath, File file) 
    throws IOException {
        // A skipped file gets no entry and reserves no path; with verifyAccess false, only missing
        // files are skipped.
        if ((verifyAccess && !host.verifyAccess(file)) || (!file.exists())) {
            return;
        }
        
        String path;
        // For example, parent "" and file a.jpg give "a.jpg", parent "Photos" gives
        // "Photos/a.jpg", and a directory named Photos gets "Photos/".
        if (parentPath == null || parentPath.trim().length() == 0) {
            path = file.getName();
        } else {
            path = parentPath + (parentPath.endsWith("/") ? "" : "/") + file.getName();
        }
        if (file.isDirectory()) {
            path += "/";
        }
        path = FileUtil.toAsciiPath(path);
        // Two files named a.jpg picked from different folders both land at the top level, so the
        // second one gets a variant name from FileUtil.
        while (writtenPaths.contains(path)) {
            // If there is a name conflict with previously written file, derive a new name and try again.
            path = FileUtil.createFileNameVariant(new File(path)).getPath();
        }
        writtenPaths.add(path);

        // Directories get no entry of their own. Their children use the directory's final,
        // possibly renamed path as parent, and its trailing slash stops another separator from
        // being added.
        if (file.isDirectory()) {
            File[] directoryContents = file.listFiles();
            if (directoryContents == null) {
                // Directory could not be listed (e.g. not readable).
                return;
            }
            for (int i = 0; i < directoryContents.length; ++i) {
                writeFile(path, directoryContents[i]);
            }
            return;
        }

        // File segment.
        filesWritten = true;
        byte[] buffer = new byte[4096];
        ZipEntry zipEntry = new ZipEntry(path);
        out.putNextEntry(zipEntry);
        // The input is closed in finally; if reading or writing fails, the exception propagates
        // with the entry still open.
        InputStream in = new FileInputStream(file);
        try {
            while (true) {
                int n = in.read(buffer);
                if (-1 == n) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
    
    public void writeFiles(File[] files) 
    throws IOException {
        for (int i = 0; i < files.length; ++i) {
            writeFile("", files[i]);
        }
    }
}
