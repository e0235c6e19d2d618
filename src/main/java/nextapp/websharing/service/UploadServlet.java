/*
 * Wraps the inherited upload handling in a Host upload operation. A new Host is made from the
 * HostFactory kept as a servlet-context attribute, the operation is registered, and the factory is
 * put in a thread-local while super.doPost runs. Afterwards the upload process named by the "pid"
 * parameter is fetched and passed to postProcess, which is an empty hook here.
 */
package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.echo.filetransfer.receiver.servlet.AbstractUploadServlet;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;

public class UploadServlet extends AbstractUploadServlet {
    
    protected static ThreadLocal<HostFactory> hostFactoryThreadLocal = new ThreadLocal<HostFactory>();

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) 
    throws ServletException, IOException {
        HostFactory hostFactory = (HostFactory) getServletContext().getAttribute(HostFactory.class.getName());
        Host host = hostFactory.newHost();
        Host.OperationHandle handle = null;
        try {
            handle = host.registerOperation(Host.OPERATION_UPLOAD);
            hostFactoryThreadLocal.set(hostFactory);

            super.doPost(httpServletRequest, httpServletResponse);

            UploadProcess uploadProcess = UploadProcessManager.get(
                    httpServletRequest, httpServletRequest.getParameter("pid"), false);

            postProcess(httpServletRequest, uploadProcess);
        } finally {
            // handle stays null if registerOperation throws, so unregistering is skipped in that
            // case. The thread-local is cleared every time, so a pooled thread does not carry this
            // factory into its next request.
            if (handle != null) {
                host.unregisterOperation(handle);
            }
            hostFactoryThreadLocal.remove();
        }
    }
    
    public void postProcess(HttpServletRequest httpServletRequest, UploadProcess uploadProcess) throws IOException { 
    }
}
