package nextapp.echo.filetransfer.receiver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echo.filetransfer.receiver.UploadProcessorFactory;

/**
 * Receives multipart uploads. The "pid" parameter names the upload process (chosen by the client)
 * that the files are recorded in; the configured <code>UploadProcessor</code> does the work.
 */
public abstract class AbstractUploadServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Without a pid there is no process to record the files in.
        String processId = request.getParameter("pid");
        if (processId == null) {
            // The request is refused with 400 before the processor parses any of the body.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // An IOException from the processor goes on to the container.
        UploadProcessorFactory.getUploadProcessor().processUpload(request, processId);
    }
}
