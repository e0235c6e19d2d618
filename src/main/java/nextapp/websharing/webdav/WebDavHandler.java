/*
 * Routes each incoming Jetty request to a WebDAV processor chosen by its HTTP method, after
 * checking that the processor accepts the path. Processors whose authentication mode is not
 * AUTHENTICATION_MODE_NONE run only after digest authentication succeeds. auth then records the
 * principal on the base request and sets the authenticated and owner flags on the host's user
 * state, which the processor reads. A failed login is answered with a digest challenge. A request
 * is marked handled only when a challenge was sent or the processor reports success, so unknown
 * methods and refused paths are left unhandled for other handlers.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.UserState;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;

public class WebDavHandler extends AbstractHandler {
    private HostFactory hostFactory;
    private final Map<String, WebDavProcessor> methodProcessors;
    
    /**
     * Static, so each new handler replaces the authenticator used by every instance; it is built
     * from the configuration given to the most recent constructor call.
     */
    protected static DigestAuthenticator digestAuthenticator;
    
    public WebDavHandler(HostFactory hostFactory, Configuration myConfig) {
        this.hostFactory = hostFactory;
        digestAuthenticator = new DigestAuthenticator(myConfig);
        
        Map<String, WebDavProcessor> processors = new HashMap<String, WebDavProcessor>();
        processors.put("PROPFIND", new PropFindProcessor(myConfig));
        processors.put("PROPPATCH", new PropPatchProcessor(myConfig));
        processors.put("OPTIONS", new OptionsProcessor(myConfig));
        processors.put("HEAD", new GetProcessor(myConfig));
        processors.put("GET", new GetProcessor(myConfig));
        processors.put("POST", new GetProcessor(myConfig));
        processors.put("PUT", new PutProcessor(myConfig));
        processors.put("MKCOL", new MkColProcessor(myConfig));
        processors.put("DELETE", new DeleteProcessor(myConfig));
        processors.put("COPY", new CopyProcessor(myConfig));
        processors.put("MOVE", new MoveProcessor(myConfig));
        processors.put("LOCK", new LockProcessor(myConfig));
        processors.put("UNLOCK", new UnlockProcessor(myConfig));
        // Keys are upper-case method names, matched against the upper-cased request method in
        // handle. HEAD, GET and POST each get their own GetProcessor, and the map is read-only
        // after construction.
        methodProcessors = Collections.unmodifiableMap(processors);
        
    }

    /**
     * Returns true if digest authentication is successful.
     */
    protected final boolean auth(Host host, HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
    	// The setters for auth type and principal exist only on Jetty's Request, so a wrapped
    	// request is resolved to the current connection's base request.
    	Request baseRequest = request instanceof Request ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
    	
    	// A null principal is treated as a failed login.
    	Principal user = digestAuthenticator.authenticate(request, response);
        
    	boolean result;
        if (user == null) {
            Log.i("WebSharing", "WebDAV Authentication Failure: " + request.getRemoteAddr());
            result = false;
        } else {
            baseRequest.setAuthType("DIGEST");
            baseRequest.setUserPrincipal(user);
            UserState userState = host.getUserState();

            userState.setAuthenticated(true);
            // Only the user named "owner" gets owner rights.
            userState.setOwner("owner".equals(user.getName()));
            result = true;
        }
        
        return result;
    }
        
    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
    	throws IOException, ServletException {
    	
    	Request baseRequest = request instanceof Request ? (Request) request : HttpConnection.getCurrentConnection().getRequest();

        // Another handler may already have answered this request; it is then left alone.
        if (baseRequest.isHandled())
            return;
    	
        boolean processed = false;
        WebDavProcessor processor = methodProcessors.get(request.getMethod().toUpperCase());
        
        if(processor == null) {
            processed = false;
        } else if (!processor.isValidPath(request)) {
        	processed = false;
        } else {
            int authMode = processor.getAuthenticationMode();
            // A host is obtained from the factory for each dispatched request; auth marks its user
            // state, and the same host is then passed to process.
            Host host = hostFactory.newHost();
            if(authMode == WebDavProcessor.AUTHENTICATION_MODE_NONE) {
                processed = processor.process(host, request, response);
            } else {
                if(this.auth(host, request, response)) {
                    processed = processor.process(host, request, response);
                } else {
                    // Failed authentication still counts as handled, since a challenge is sent in
                    // place of the processor's response.
                    digestAuthenticator.sendAuthenticationRequest(request, response);
                    processed = true;
                }
            }
        }
        
        if (processed) {
            baseRequest.setHandled(true);
        }
    }
}
