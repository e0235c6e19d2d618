package nextapp.echo.filetransfer.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file which has been uploaded from the client.
 */
public interface Upload {
    /**
     * Progress value indicating that the upload is currently in progress.
     */
    public static final int STATUS_IN_PROGRESS = 0;

    /**
     * Progress value indicating that the upload is complete.
     */
    public static final int STATUS_COMPLETE = 1;

    /**
     * Progress value indicating that the upload has been canceled.
     */
    public static final int STATUS_CANCELED = 2;

    /**
     * Progress value indicating that the upload has encountered an I/O error.
     */
    public static final int STATUS_ERROR_IO = 3;

    /**
     * Progress value indicating that the upload failed due to a size violation (too large).
     */
    public static final int STATUS_ERROR_OVERSIZE = 4;
    
    /**
     * Cancels the upload.
     */
    public void cancel();

    /**
     * Returns the MIME content-type specified when the upload commenced. This value may be unreliable in as much as it is
     * based on a value from the client user agent.
     * 
     * @return the MIME content-type specified by the client
     */
    public String getContentType();

    /**
     * Returns a <code>File</code> representing the file uploaded to the server during this transfer.
     * 
     * @return the destination file
     */
    public File getFile();

    /**
     * Returns the client file name specified when the upload commenced. This value may be unreliable in as much as it is based
     * on a value from the client user agent.
     * 
     * @return the client file name
     */
    public String getFileName();

    /**
     * Returns a stream for reading the uploaded data.
     * 
     * @return an input stream over the uploaded data
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the progress of the upload, expressed as the number of bytes which have been uploaded to the server thus far.
     * 
     * @return the progress of the upload
     */
    public long getProgress();
    
    /**
     * Returns the declared size of the upload, expressed as the size in bytes. This value may be unreliable in as much as it is
     * based on a value from the client user agent.
     * 
     * @return the size of the upload
     */
    public long getSize();

    /**
     * Returns the status of the upload, one of the <code>STATUS_</code> constants.
     * 
     * @return the status of the upload
     */
    public int getStatus();
}
