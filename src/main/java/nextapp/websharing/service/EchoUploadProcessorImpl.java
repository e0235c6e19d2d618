package nextapp.websharing.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.model.event.UploadProcessEvent;
import nextapp.echo.filetransfer.model.event.UploadProcessListener;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.echo.filetransfer.receiver.UploadProcessor;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.Uid;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Implementation of <code>UploadProcessor</code> which stores incoming uploads
 * in the host's upload cache and reports their progress to the
 * <code>UploadProcess</code> obtained from the <code>UploadProcessManager</code>.
 * Subclasses provide the disk cache location.
 */
public abstract class EchoUploadProcessorImpl
implements UploadProcessor {

    /**
     * Convenience value indicating that no file size limit should be enforced.
     */
    public static final short NO_SIZE_LIMIT = -1;
    
	/**
	 * Minimum gap in milliseconds between progress reports sent to the upload process, so that
	 * frequent library callbacks do not flood the client with events.
	 */
	private static final int PROGRESS_INTERVAL = 250;
    
	/**
	 * The maximum allowed <em>global</em> size for uploaded files.
	 * 
	 * @return The maximum upload file size.  A value of <code>-1</code> 
	 *         means that no limit is imposed.
	 */
	public long getFileUploadSizeLimit() {
		// The default imposes no limit; override this to return a positive byte count, which is
		// then passed to ServletFileUpload.setSizeMax.
		return NO_SIZE_LIMIT;
	}
    
    /**
     * @see nextapp.echo.filetransfer.receiver.UploadProcessor#processUpload(javax.servlet.http.HttpServletRequest, java.lang.String)
     */
    public void processUpload(HttpServletRequest request, String processId) {
        // A fresh Instance per request keeps the abort flag, current upload and progress timing
        // separate for concurrent uploads.
        Instance instance = new Instance(request, processId);
        instance.process();
    }
    
    /**
     * Retrieves the <code>File</code> location to use as the incoming upload
     * cache.
     * 
     * @return the directory location
     */
    public abstract File getDiskCacheLocation();
    
    /**
     * A <code>Thread</code> that watches an input stream feed whose progress
     * is reported through the <code>update()</code> method, and notifies the
     * host when the feed stalls.
     */
    private static class ConnectionMonitorThread 
    extends Thread {
        
        /**
         * Flag indicating that the thread's cooperative work has been 
         * completed.  When this flag is set the thread will exit.
         */
        private volatile boolean complete = false;
        
        /**
         * Time of the last progress update, or 0 if none has occurred.
         */
        private long lastUpdate = 0;
        
        private Host host;
        
        /**
         * Creates a new <code>ConnectionMonitorThread</code>
         */
        private ConnectionMonitorThread(Host host) {
            super();
            this.host = host;
        }
        
        /**
         * @see java.lang.Thread#run()
         */
        public void run() {
            // The loop is cooperative: it only exits after the processing code sets complete,
            // checking at most once per second.
            while (!complete) {
                test();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) { }
            }
            host.log("File connection monitor thread successfully completed.", null);
        }
        
        /**
         * Tests the state, and notifies the host of any connection trouble if the delay
         * has exceeded a threshold.
         */
        private synchronized void test() {
            long time = System.currentTimeMillis() - lastUpdate;
            // Trouble is reported only after at least one progress update has arrived and then
            // more than 2000 ms pass without another, so a transfer that never starts is not
            // flagged.
            if (lastUpdate != 0 && time > 2000) {
                host.notifyConnectionTrouble();
            }
        }
        
        /**
         * Updates the current state, clearing the delay counter.
         */
        private synchronized void update() {
            lastUpdate = System.currentTimeMillis();
        }
    }
    
    /**
     * Processor instance.
     */
    private class Instance 
    implements ProgressListener {
        
        /** Flag indicating whether the current upload has been aborted. */
        private boolean aborted = false;
        
        /** Time after which next progress event shall be generated. */
        private long nextProgressTime = 0;
        
        /** Upload Process. */
        private UploadProcess uploadProcess = null;
        
        /** Current Upload. */
        private Upload currentUpload;
        
        /** Current Host. */
        private Host host = null;
        
        /** Processor listener instance: indicates cancel. */
        private UploadProcessListener uploadProcessListener = new UploadProcessListener() {
            
            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadComplete(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadComplete(UploadProcessEvent e) { }

            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadProgress(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadProgress(UploadProcessEvent e) { }

            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadStart(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadStart(UploadProcessEvent e) { }

            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadCancel(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadCancel(UploadProcessEvent e) {
                // Called from the upload process listener; the read loop in process() checks this
                // flag before each item, so an upload already being copied is not interrupted.
                aborted = true;
            }
        };

        private HttpServletRequest request;

        private String id;
        
        private StorageBase storageBase;

        private Instance(HttpServletRequest request, String id) {
            this.request = request;
            this.id = id;
            String baseString = request.getParameter("base");
            // Any value other than "internal", including a missing parameter, selects external
            // storage.
            storageBase = "internal".equals(baseString) ? StorageBase.INTERNAL : StorageBase.EXTERNAL; 
            
            // The servlet must have set the thread-local factory on this thread before
            // processUpload runs, otherwise this fails with a null pointer.
            HostFactory hostFactory = UploadServlet.hostFactoryThreadLocal.get();
            host = hostFactory.newHost();
        }
        
        private void process() {
    
            // Obtain encoding to use when processing request.
            String encoding = request.getCharacterEncoding();
            if (encoding == null) {
                // Falls back to UTF-8 when the client sent no charset, so part headers such as
                // file names are still decoded predictably.
                encoding = "UTF-8";
            }
            
            // Create ServletFileUpload instance to process multipart upload.
            ServletFileUpload sfu = new ServletFileUpload();
            sfu.setHeaderEncoding(encoding);
            // Registered before parsing starts so that the first update() call can initialise the
            // process with the total content length.
            sfu.setProgressListener(this);
            if (getFileUploadSizeLimit() != NO_SIZE_LIMIT) {
                sfu.setSizeMax(getFileUploadSizeLimit());
            }
            
            // Obtain upload process from process manager.
            uploadProcess = UploadProcessManager.get(request, id, true);
            // The listener is removed in the outer finally so that a reused process does not keep
            // a reference to this instance.
            uploadProcess.addProcessListener(uploadProcessListener);
            
            try {
                try {
                    FileItemIterator iter = sfu.getItemIterator(request);
        
                    int uploadIndex = 0;
                    // Form fields are skipped. Each file part gets its own Upload, and the loop
                    // stops at the first item after a cancel.
                    while (!aborted && iter.hasNext()) {
                        FileItemStream fis = iter.next();
                        if (fis.isFormField()) {
                            // Ignore regular fields.
                            continue;
                        }
                        
                        // Create upload instance.
                        currentUpload = uploadProcess.createUpload();
                        
                        // Configure file upload.
                        String fileName = FilenameUtils.getName(fis.getName());
                        uploadProcess.configure(currentUpload, fis.getContentType(), fileName);
                        
                        uploadProcess.start(currentUpload);
                        // A non-zero status after start means the upload was refused or cancelled,
                        // so its stream is not read and the next part is processed.
                        if (currentUpload.getStatus() != Upload.STATUS_IN_PROGRESS) {
                            continue;
                        }
                        
                        boolean complete = false;
        
                        // A random unique name prevents concurrent uploads of files with the same
                        // name from colliding in the cache directory.
                        File file = new File(host.getUploadCachePath(storageBase), "upload_" + Uid.generateUidString() + ".tmp");
                        
                        InputStream in = null;
                        FileOutputStream out = null;
                        
                        try {
                            long start = System.currentTimeMillis();
                            final ConnectionMonitorThread connectionMonitorThread = new ConnectionMonitorThread(host);
        
                            try {
                                in = fis.openStream();
                                out = new FileOutputStream(file);
                                Ring ring = new Ring(in, out, 4096, 256);
                                
                                ring.setProgressListener(new Ring.ProgressListener() {
            
                                    public void progress(int bytesRead) {
                                        // Each chunk copied resets the stall timer, so the monitor
                                        // reports trouble only when no data moves for more than
                                        // two seconds.
                                        connectionMonitorThread.update();
                                    }
                                });
                                
                                // The monitor is started only once both streams are open, so a
                                // failure while opening them does not leave a thread running.
                                connectionMonitorThread.start();
                                ring.process();
                                
                                host.log("Upload processed: " + fis.getName() + ", size=" + file.length() 
                                        + ", time=" + ((System.currentTimeMillis() - start) / 1000) 
                                        + "s, inWaits=" + ring.inWaits + ", outWaits=" + ring.outWaits, null);
                            } finally {
                                // Set before the streams are closed so the monitor stops even when
                                // copying throws.
                                connectionMonitorThread.complete = true;
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                } finally {
                                    if (out != null) {
                                        out.close();
                                    }
                                }
                            }
                            
                            // complete is set only after the streams have closed without error, so
                            // the finally block below deletes partial files from failed transfers.
                            complete = true;
                            uploadProcess.complete(currentUpload, file, file.length());
                        } finally {
                            // Delete the temporary file if the upload did not complete.
                            if (!complete && file.exists()) {
                                host.log("Upload not completed and temporary file exists, deleting: " + file.getAbsolutePath(), null);
                                file.delete();
                            }
                        }
                        ++uploadIndex;
                    }
                } catch (FileUploadBase.SizeLimitExceededException ex) {
                    // Inform client of size violation.
                    uploadProcess.setStatus(Upload.STATUS_ERROR_OVERSIZE);
                    logException(host, ex);
                } catch (IOException ex) {
                    // Inform client of non-size related failure.
                    uploadProcess.setStatus(Upload.STATUS_ERROR_IO);
                    logException(host, ex);
                } catch (FileUploadException ex) {
                    // Inform client of non-size related failure.
                    uploadProcess.setStatus(Upload.STATUS_ERROR_IO);
                    logException(host, ex);
                }
            } finally {
                uploadProcess.removeProcessListener(uploadProcessListener);
            }
            host.log("Upload process completed.", null);
        }

        private void logException(Host host, Exception ex) {
            host.log("File upload failure.", ex);
        }

        /**
         * @see org.apache.commons.fileupload.ProgressListener#update(long, long, int)
         */
        public void update(long pBytesRead, long pContentLength, int pItems) {
            // Initialisation happens lazily on the first progress callback, because that is when
            // the library first knows the request's total length.
            if (!uploadProcess.isInitialized()) {
                uploadProcess.init(pContentLength);
            }
            // Progress is sent at most once every PROGRESS_INTERVAL ms, and only after a file part
            // has begun. pBytesRead counts bytes of the whole request, not of this file.
            if (currentUpload != null && System.currentTimeMillis() > nextProgressTime) {
                uploadProcess.progress(currentUpload, pBytesRead);
                nextProgressTime = System.currentTimeMillis() + PROGRESS_INTERVAL;
            }
        }
    }
}
