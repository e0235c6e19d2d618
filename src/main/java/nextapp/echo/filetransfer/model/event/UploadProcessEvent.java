/*
 * Carries an upload-process notification: the EventObject source is the UploadProcess that raised
 * it, and the extra field holds the Upload concerned.
 */
package nextapp.echo.filetransfer.model.event;

import java.util.EventObject;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;

public class UploadProcessEvent extends EventObject {
    
    Upload upload;
    
    public UploadProcessEvent(UploadProcess source, Upload upload) {
        super(source);
        this.upload = upload;
    }

    public Upload getUpload() {
        return upload;
    }
}
