package nextapp.echo.filetransfer.receiver;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo.filetransfer.model.UploadProcess;

/**
 * Keeps the upload processes of each HTTP session, by the id the client chose for them, so the
 * upload request and later requests of the same session reach the same process.
 */
public class UploadProcessManager {

    /**
     * The class name as the session key keeps this map apart from other session attributes.
     */
    private static final String SESSION_KEY = UploadProcessManager.class.getName();

    /**
     * Returns the process with the given id, creating it (and the session) when asked to; returns
     * null when there is no such process and none is created, or when the id is null.
     */
    @SuppressWarnings("unchecked")
    public static UploadProcess get(HttpServletRequest request, String id, boolean create) {
        if (id == null) {
            return null;
        }
        // With create false no session is started, so a lookup never creates one.
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        // One class-wide lock makes the check-then-create of both the map and the process atomic.
        // The HashMap is only touched while this lock is held.
        synchronized (UploadProcessManager.class) {
            Map<String, UploadProcess> processes = (Map<String, UploadProcess>) session.getAttribute(SESSION_KEY);
            if (processes == null) {
                if (!create) {
                    return null;
                }
                processes = new HashMap<String, UploadProcess>();
                session.setAttribute(SESSION_KEY, processes);
            }
            UploadProcess process = processes.get(id);
            // An existing process is returned whatever create says; create only adds a missing
            // one.
            if (process == null && create) {
                process = new UploadProcess();
                processes.put(id, process);
            }
            return process;
        }
    }

    private UploadProcessManager() { }
}
