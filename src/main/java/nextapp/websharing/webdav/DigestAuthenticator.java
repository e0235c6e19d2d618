package nextapp.websharing.webdav;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.security.HashUserRealm;

/**
 * HTTP digest authentication for WebDAV clients. The users are "owner" and "guest", each with the
 * configured password; a user without a password cannot log in.
 */
public class DigestAuthenticator extends org.mortbay.jetty.security.DigestAuthenticator {

    private final HashUserRealm realm = new HashUserRealm("WebSharing");

    public DigestAuthenticator(Configuration configuration) {
        // A null password leaves that user out of the realm, so no digest for that name can match.
        if (configuration.getOwnerPassword() != null) {
            realm.put("owner", configuration.getOwnerPassword());
        }
        if (configuration.getGuestPassword() != null) {
            realm.put("guest", configuration.getGuestPassword());
        }
    }

    /**
     * Returns the authenticated user, or null when the request carries no valid digest
     * credentials.
     */
    public Principal authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The base class works on Jetty's own Request and Response, which are reached through the
        // connection of the current thread rather than the servlet objects passed in.
        HttpConnection connection = HttpConnection.getCurrentConnection();
        // No response is passed, so a failure sends no challenge here; the handler sends it.
        return authenticate(realm, request.getPathInfo(), connection.getRequest(), null);
    }

    /**
     * Answers 401 with a digest challenge.
     */
    public void sendAuthenticationRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpConnection connection = HttpConnection.getCurrentConnection();
        // false: the challenge does not mark the nonce as stale.
        sendChallenge(realm, connection.getRequest(), connection.getResponse(), false);
    }
}
