/*
 * Contract for handling an uploaded HTTP request identified by a string id.
 */
package nextapp.echo.filetransfer.receiver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface UploadProcessor {

    public void processUpload(HttpServletRequest request, String id)
    throws IOException;
}
