/*
 * Callback contract for upload start, progress, cancel and completion, each method receiving an
 * UploadProcessEvent.
 */
package nextapp.echo.filetransfer.model.event;

public interface UploadProcessListener {
    
    void uploadStart(UploadProcessEvent e);
    void uploadProgress(UploadProcessEvent e);
    void uploadCancel(UploadProcessEvent e);
    void uploadComplete(UploadProcessEvent e);
}
