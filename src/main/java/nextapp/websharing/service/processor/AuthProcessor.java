/*
 * Handles session requests by looking for a "load", "logout" or "login" child in that order and
 * acting on the first one found; if none is present, no response element is added. Load reports
 * the host's uid, direct-access mode, internal storage, locale language and version. Login passes
 * the client's pass hash to SHAAuthenticator, then reads the outcome back from the host's user
 * state and reports the session id and, for guests, the enabled guest permissions. Logout
 * deauthenticates the host and answers "exit".
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.SHAAuthenticator;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Element;

public class AuthProcessor implements Processor {

    public String getName() {
        return "auth";
    }

    public int getPermissions() {
        // Asks for no permission flags, unlike the audio processors, so its mask does not include
        // the authenticated flag.
        return 0;
    }
    
    public void process(Context context, Element dir)
    throws AccessDeniedException, HostException {
        // When a request holds several of these children, only the first in this order is handled.
        Element e = DomUtil.getChildElementByTagName(dir, "load");
        if (e != null) {
            processLoad(context);
        } else if ((e = DomUtil.getChildElementByTagName(dir, "logout")) != null) {
            processLogout(context);
        } else if ((e = DomUtil.getChildElementByTagName(dir, "login")) != null) {
            processLogin(context, e);
        }
    }
    
    private void processLoad(Context context)
    throws HostException {
        Host host = context.getHost();

        Element response = context.addResponseElement();
        DomUtil.setPropertyElementValue(response, "uid", host.getUid());
        DomUtil.setPropertyElementValue(response, "lite", "1");
        if (host.getConfiguration().isDirectAccess()) {
            DomUtil.setPropertyElementValue(response, "direct", "1");
        }
        // Stops at the first INTERNAL base; other storage bases are not reported.
        for (StorageBase storageBase : context.getHost().getAvailableStorage()) {
            if (storageBase == StorageBase.INTERNAL) {
                DomUtil.setPropertyElementValue(response, "storage-internal", "1");
                break;
            }
        }
        // Only the language part of the configured locale is sent, e.g. "en" for an English
        // locale.
        String language = host.getConfiguration().getLocale().getLanguage();
        DomUtil.setPropertyElementValue(response, "locale", language);
        DomUtil.setPropertyElementValue(response, "version", 
                host.getConfiguration().getVersion());
    }
    
    private void processLogin(Context context, Element login)
    throws HostException {
        
        // get passhash:
        String passHash = DomUtil.getPropertyElementValue(login, "passhash");
        
        Element response = context.addResponseElement();
        Host host = context.getHost();

        // The result of authentication is not used here; success is read from the host's user
        // state on the next line.
        SHAAuthenticator.authenticate(host, passHash);
        
        if (context.getHost().getUserState().isAuthenticated()) {
            boolean owner = host.getUserState().isOwner();
            
            DomUtil.setPropertyElementValue(response, "session", 
                    context.getConnection().getRequest().getSession().getId());

            DomUtil.setPropertyElementValue(response, "status", "accept");
            
            DomUtil.setPropertyElementValue(response, "owner", String.valueOf(owner));
            Configuration configuration = host.getConfiguration();
            // Owners get no permission entries; guests get one "permission" property for each
            // enabled guest setting, all written under the same property name.
            if (!owner) {
                if (configuration.isGuestFileAccessEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "fileAccess");
                if (configuration.isGuestFileUpdateEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "fileUpdate");
                if (configuration.isGuestMusicAccessEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "musicAccess");
                if (configuration.isGuestMusicUpdateEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "musicUpdate");
                if (configuration.isGuestPhotoAccessEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "photoAccess");
                if (configuration.isGuestVideoAccessEnabled())
                    DomUtil.setPropertyElementValue(response, "permission", "videoAccess");
                
            }
        } else {
            String uid = DomUtil.getPropertyElementValue(login, "uid");
            // A matching uid means the host is right but the hash was refused, so the answer is
            // "decline"; a different or missing uid gives "invaliduid", since equals(null) is
            // false.
            if (host.getUid().equals(uid)) {
                DomUtil.setPropertyElementValue(response, "status", "decline");                
            } else {
                DomUtil.setPropertyElementValue(response, "status", "invaliduid");
            }
        }
    }
    
    private void processLogout(Context context)
    throws HostException {
        // The response element is added before deauthenticating, and "exit" is written after it.
        Element response = context.addResponseElement();
        context.getHost().deauthenticate();
        DomUtil.setPropertyElementValue(response, "status", "exit");
    }
}
