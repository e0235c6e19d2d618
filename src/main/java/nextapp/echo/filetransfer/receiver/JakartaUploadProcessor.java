/*
 * Records the files of one multipart POST in the session's upload process named by the client's
 * id. The request is parsed with Commons FileUpload, form fields are skipped, and each file part
 * gets its own Upload: configured, announced as started, written to a temporary file, then marked
 * complete so that getUploads returns it. Any failure sets the process to STATUS_ERROR_IO and is
 * rethrown as an IOException; parts completed before it stay complete.
 */
package nextapp.echo.filetransfer.receiver;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * The default <code>UploadProcessor</code>: parses the multipart request with Commons FileUpload
 * and stores each file part in a temporary file.
 */
public class JakartaUploadProcessor implements UploadProcessor {

    public void processUpload(HttpServletRequest request, String id) throws IOException {
        UploadProcess uploadProcess = UploadProcessManager.get(request, id, true);
        try {
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            for (FileItem item : items) {
                if (item.isFormField()) {
                    continue;
                }
                Upload upload = uploadProcess.createUpload();
                // getName keeps only the last path segment of the client's name, so
                // "C:\docs\a.txt" becomes "a.txt".
                uploadProcess.configure(upload, item.getContentType(), FilenameUtils.getName(item.getName()));
                uploadProcess.start(upload);
                File file = File.createTempFile("upload_", ".tmp");
                item.write(file);
                // The length is read after the write, so size and progress reflect the bytes
                // actually stored.
                uploadProcess.complete(upload, file, file.length());
            }
        } catch (Exception ex) {
            uploadProcess.setStatus(Upload.STATUS_ERROR_IO);
            throw new IOException(ex);
        }
    }
}
