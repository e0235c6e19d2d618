package nextapp.websharing.service;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.Permissions;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;

/**
 * Base class that resolves the session's Host and checks permissions and the request hash.
 */
public abstract class AuthenticatedServlet extends HttpServlet implements Permissions {
    
    /**
     * Any "base" value other than "internal", including a missing one, selects EXTERNAL storage.
     */
    public StorageBase getStorageBase(HttpServletRequest req) {
        String base = req.getParameter("base");
        return "internal".equals(base) ? StorageBase.INTERNAL : StorageBase.EXTERNAL;
    }
    
    public Host getHost(Connection conn) 
    throws ServletException {
        return getHost(conn, true);
    }
    
    /**
     * A session, and a Host inside it, is created only when the servlet's permissions include
     * PERMISSION_NEW_SESSION. Without that bit, callers must already have both.
     */
    public Host getHost(Connection conn, boolean verifyHash) 
    throws ServletException {
        int permissions = getPermissions();
        boolean create = (permissions & PERMISSION_NEW_SESSION) != 0;
        
        HttpSession session = conn.getRequest().getSession(create);
        
        // If there's no session, and we're not creating new ones, don't authenticate.
        if (session == null) {
            throw new ServletException("Invalid access.");
        }
        
        // Check for the host object in the user's session, or create
        // one if necessary.
        Host host = (Host) session.getAttribute("host");
        
        // Verify permissions.
        if (!Security.verifyPermissions(host, conn, this)) {
            throw new ServletException("Invalid access.");
        }
        
        if (host == null) {
            if (!create) {
                throw new ServletException("Invalid access.");
            }
            
            HostFactory hostFactory = (HostFactory) getServletContext().getAttribute(HostFactory.class.getName());
            host = hostFactory.newHost();
            session.setAttribute("host", host);
        }
        
        // Check the verification hash
        if (verifyHash && !conn.isHashVerified()) {
            throw new ServletException("Invalid access.");
        }
        
        return host;
    }
}
