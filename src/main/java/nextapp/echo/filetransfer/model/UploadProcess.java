package nextapp.echo.filetransfer.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo.filetransfer.model.event.UploadProcessEvent;
import nextapp.echo.filetransfer.model.event.UploadProcessListener;

/**
 * One multipart upload request from the client, holding an <code>Upload</code> for each file it
 * carries. The receiver reports each upload's start, progress and completion here, and listeners
 * hear of every change.
 */
public class UploadProcess {

    /**
     * Guarded by this object's lock. fire copies it under the lock, so a listener may add or
     * remove listeners while being notified.
     */
    private final List<UploadProcessListener> listeners = new ArrayList<UploadProcessListener>();
    /**
     * Every upload ever created stays here, including canceled and unfinished ones; getUploads
     * filters for completed ones.
     */
    private final List<UploadImpl> uploads = new ArrayList<UploadImpl>();
    private boolean initialized = false;
    /**
     * Stays -1 until init records the request length.
     */
    private long contentLength = -1;
    /**
     * Status of the whole process, kept apart from each upload's own status; only setStatus
     * changes it.
     */
    private int status = Upload.STATUS_IN_PROGRESS;

    public synchronized void addProcessListener(UploadProcessListener l) {
        listeners.add(l);
    }

    public synchronized void removeProcessListener(UploadProcessListener l) {
        listeners.remove(l);
    }

    /**
     * Creates a new upload, in progress, and adds it to this process.
     */
    public synchronized Upload createUpload() {
        UploadImpl upload = new UploadImpl();
        uploads.add(upload);
        return upload;
    }

    public void configure(Upload upload, String contentType, String fileName) {
        ((UploadImpl) upload).contentType = contentType;
        ((UploadImpl) upload).fileName = fileName;
    }

    public void start(Upload upload) {
        fire(upload, 0);
    }

    public void progress(Upload upload, long progress) {
        ((UploadImpl) upload).progress = progress;
        fire(upload, 1);
    }

    /**
     * Marks the upload complete, its data stored in the given file.
     */
    public void complete(Upload upload, File file, long size) {
        UploadImpl impl = (UploadImpl) upload;
        impl.file = file;
        impl.size = size;
        // Progress is set to the final size so a completed upload reads as fully transferred.
        impl.progress = size;
        impl.status = Upload.STATUS_COMPLETE;
        // The upload's fields are all assigned before listeners hear of the completion.
        fire(upload, 3);
    }

    /**
     * Sets the status of the whole process, one of the <code>Upload.STATUS_</code> values, for
     * example <code>STATUS_ERROR_OVERSIZE</code> when the request was too large.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Records the total length of the request, once its first bytes arrive.
     */
    public synchronized void init(long contentLength) {
        this.contentLength = contentLength;
        this.initialized = true;
    }

    /**
     * Returns the uploads that have completed, in the order they arrived.
     */
    public synchronized Upload[] getUploads() {
        List<Upload> complete = new ArrayList<Upload>();
        for (UploadImpl upload : uploads) {
            if (upload.status == Upload.STATUS_COMPLETE) {
                complete.add(upload);
            }
        }
        // A new array on each call, empty when no upload has completed yet.
        return complete.toArray(new Upload[complete.size()]);
    }

    /**
     * Notifies the listeners: 0 start, 1 progress, 2 cancel, 3 complete.
     */
    private void fire(Upload upload, int type) {
        UploadProcessListener[] targets;
        // Only the copy is made under the lock. Listeners run outside it, so one that blocks or
        // calls back into synchronized methods does not hold the process lock.
        synchronized (this) {
            targets = listeners.toArray(new UploadProcessListener[listeners.size()]);
        }
        // One event object is shared by all listeners of this notification.
        UploadProcessEvent e = new UploadProcessEvent(this, upload);
        for (UploadProcessListener l : targets) {
            switch (type) {
            case 0: l.uploadStart(e); break;
            case 1: l.uploadProgress(e); break;
            case 2: l.uploadCancel(e); break;
            // Any type other than 0 to 2 ends up here; complete passes 3.
            default: l.uploadComplete(e); break;
            }
        }
    }

    private class UploadImpl implements Upload {
        private String contentType;
        private String fileName;
        private File file;
        private long progress;
        /**
         * Stays -1 until complete records the stored size.
         */
        private long size = -1;
        private int status = STATUS_IN_PROGRESS;

        public void cancel() {
            // Status changes before listeners are told, so they already see the upload as
            // canceled.
            status = STATUS_CANCELED;
            fire(this, 2);
        }

        public String getContentType() {
            return contentType;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }

        public InputStream getInputStream() throws IOException {
            // Opens a new stream on each call, which the caller must close; only complete sets the
            // file.
            return new FileInputStream(file);
        }

        public long getProgress() {
            return progress;
        }

        public long getSize() {
            return size;
        }

        public int getStatus() {
            return status;
        }
    }
}
