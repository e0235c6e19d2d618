/*
 * Handles WebDAV PUT by writing the request body into a file in a catalog, after read-only and
 * lock checks. With a Content-Range header, partialPut first merges the body into a cached
 * full-size copy, and that copy is written out instead. The parent collection must already exist.
 * Once the file is written, the path leaves the lock-null set, the answer is 201 Created, and a
 * non-empty file is passed to the host's media scan.
 */
package nextapp.websharing.webdav;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.IOUtil;

public class PutProcessor extends WebDavProcessor {

    private static final int BUFFER_SIZE = 4096;

    public PutProcessor(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    @Override
    protected boolean isValidPath(HttpServletRequest request){
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(path);
    }
    
    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Path path = getPath(request);

        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            //Not able to put a path, if the destination is read only.
            return true;
        }
        if(isLocked(request, path)){
            response.sendError(SC_LOCKED);
            return true;
        }

        InputStream in;
        // Returns null when there is no Content-Range header; a malformed header throws
        // IOException before anything is written.
        Range r = Range.forRequest(request);
        if (r == null) {
            in = request.getInputStream();
        } else {
            File file = partialPut(host, request, r, path);
            in = new FileInputStream(file);
        }

        StorageModel storageModel = new StorageModel(host);
        // The parent's file is checked rather than the target's, so an existing file is replaced,
        // but a missing folder fails with IOException, e.g. "InternalStorage/new/a.txt" when "new"
        // does not exist.
        if (!((FileStorageNode) storageModel.getStorageNode(path.getParent())).getFile().exists()) {
            throw new IOException("Collection containing " + path + " does not exist.");
        }
        
        File outFile = ((FileStorageNode) storageModel.getStorageNode(path)).getFile();
        FileOutputStream out = new FileOutputStream(outFile);
        IOUtil.pipe(in, out);
        
        // The path now has real content, so it no longer needs to persist as a lock-null resource.
        lockNullResources.remove(path);
        response.setStatus(HttpServletResponse.SC_CREATED);
        // An empty upload still answers 201 but is not passed to the media scan.
        if (outFile.exists() && outFile.length() > 0) {
            host.scanMedia(new File[]{outFile});
        }
        return true;
    }

    protected File partialPut(Host host, HttpServletRequest req, Range r, Path path) throws IOException {
        RandomAccessFile randFile;

        // Flattens the path into one file name, e.g. "InternalStorage/docs/a.txt" becomes
        // "InternalStorage.docs.a.txt", kept in the upload cache of that path's storage base.
        String convertedResourcePath = path.toString().replace('/', '.');
        File contentFile = new File(host.getUploadCachePath(new StorageModel(host).getStorageBase(path)), convertedResourcePath);
        if (contentFile.createNewFile()) {
            // Delete the cache file on exit
            contentFile.deleteOnExit();
        }
        randFile = new RandomAccessFile(contentFile, "rw");

        StorageModel sm = new StorageModel(host);
        StorageNode oldNode = sm.getStorageNode(path);
        FileStorageNode oldFileNode = null;
        if (oldNode instanceof FileStorageNode) {
            oldFileNode = (FileStorageNode) oldNode;
        }
        int numBytesRead;
        byte[] copyBuffer = new byte[BUFFER_SIZE];

        // Existing content is copied to the start of the cache file first, so bytes outside the
        // sent range keep their old values.
        if (oldFileNode != null && oldFileNode.isExistent()) {
            BufferedInputStream oldFileStream = new BufferedInputStream(new FileInputStream(oldFileNode.getFile()), BUFFER_SIZE);

            while ((numBytesRead = oldFileStream.read(copyBuffer)) != -1) {
                randFile.write(copyBuffer, 0, numBytesRead);
            }

            oldFileStream.close();
        }

        // Resizes the file to the total length from Content-Range, then writes the body at the
        // range start. With a 100-byte file and "bytes 100-199/200", the 100 old bytes are kept,
        // the file grows to 200 bytes, and the body fills offsets 100 onward.
        randFile.setLength(r.getLength());

        randFile.seek(r.getStart());
        byte[] transferBuffer = new byte[BUFFER_SIZE];
        BufferedInputStream requestBufInStream = new BufferedInputStream(req.getInputStream(), BUFFER_SIZE);

        while ((numBytesRead = requestBufInStream.read(transferBuffer)) != -1) {
            randFile.write(transferBuffer, 0, numBytesRead);
        }

        randFile.close();
        requestBufInStream.close();

        return contentFile;
    }
}
