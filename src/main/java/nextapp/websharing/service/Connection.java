/*
 * Wraps an HTTP request and checks its "a" parameter as a hash over either the URL or posted data,
 * keyed with the owner or guest password of the Host in the session. The check runs once in the
 * constructor, and callers read the result through isHashVerified. A missing session or blank hash
 * leaves it false instead of failing. The "c" parameter is kept as the client id.
 */
package nextapp.websharing.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.SHAVerify;

public final class Connection {
    private HttpServletRequest request;
    private boolean hashVerified = false;
    private String clientId = null;
    
    public Connection(HttpServletRequest req, String requestData) 
    throws ServletException {
        try {
            this.request = req;
            if (requestData == null) {
                verifyHashFromUrl(); 
            } else {
                verifyHashFromData(requestData);
            }
        } catch (HostException ex) {
            // HostException is wrapped so that constructor callers only deal with
            // ServletException.
            throw new ServletException(ex);
        }

        clientId = request.getParameter("c");
    }

    public Connection(HttpServletRequest req) 
    throws ServletException {
        this(req, null);
    }
    
    public String getClientId() {
        return clientId;
    }
    
    private Host getHost() {
        HttpSession session = request.getSession(false);
        return (session == null) ? null : (Host) session.getAttribute("host");
    }
    
    public HttpServletRequest getRequest() {
        return request;
    }
    
    public boolean isHashVerified() {
        return hashVerified;
    }
    
    private final void verifyHashFromData(String postData) 
    throws HostException {
        String authHash = request.getParameter("a");
        verifyHash(authHash, postData);
    }
    
    /**
     * Verifies the hash against the request URL, with the hash parameter
     * itself removed from the URL.
     * 
     * @throws HostException
     */
    private final void verifyHashFromUrl() 
    throws HostException {
        try {
            // For example, URI /audio with query id=3&a=f00 becomes /audio?id=3&a=f00, and the
            // replacements below reduce it to /audio?id=3 before hashing.
            String url = request.getRequestURI() + "?" + request.getQueryString();
            String hash = request.getParameter("a");
            if (hash == null || hash.length() == 0) {
                // The placeholder keeps the hash non-blank, so verifyHash still runs the
                // comparison instead of returning early.
                hash = "invalid";
            }
            // The query string holds the URL-encoded form of the hash, so the encoded text is what
            // must be cut out.
            String encodedHash = URLEncoder.encode(hash, "UTF-8");
            // The two replacements cover the hash as the first parameter and as a later one.
            url = url.replace("?a=" + encodedHash, "");
            url = url.replace("&a=" + encodedHash, "");
            verifyHash(hash, url);
        } catch (UnsupportedEncodingException ex) {
            throw new HostException(null, ex);
        }
    }
    
    /**
     * Checks the specified hash value against the specified data, using the
     * password of the current user (owner or guest).
     * 
     * @param hash
     * @param data
     * @throws HostException
     */
    private void verifyHash(String hash, String data) 
    throws HostException {
        Host host = getHost();
        if (host == null || hash == null || hash.trim().length() == 0) {
            return;
        }
        
        String secret;
        // The owner's password is the key for the owner; every other user state uses the guest
        // password.
        if (host.getUserState().isOwner()) {
            secret = host.getConfiguration().getOwnerPassword();
        } else {
            secret = host.getConfiguration().getGuestPassword();
        }
        hashVerified = SHAVerify.testData(host, secret, hash, data);
    }
}
