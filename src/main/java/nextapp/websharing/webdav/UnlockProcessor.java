package nextapp.websharing.webdav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

/**
 * Handles WebDAV UNLOCK by removing the tokens named in the Lock-Token header from this path's
 * locks.
 */
public class UnlockProcessor extends WebDavProcessor {

    public UnlockProcessor(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }
    
    @Override
    protected boolean isValidPath(HttpServletRequest request){
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(path);
    }

    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Path path = getPath(request);
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            //Not able to unlock a path, if the resource is read only.
            return true;
        }
        if(isLocked(request, path)){
            //Not able to unlock a path, if the resource is locked.
            response.sendError(SC_LOCKED);
            return true;
        }
        
        String lockTokenHeader = request.getHeader("Lock-Token");
        // A missing header matches no token, so nothing is unlocked, but the reply is still 204.
        if(lockTokenHeader == null){
            lockTokenHeader = "";
        }
        LockInfo lockInfo = resourceLocks.get(path);
        if(lockInfo != null){
            List<String> list = new ArrayList<String>();
            for(String token : lockInfo.tokens){
                // Matching is by substring, so a token wrapped in angle brackets in the header
                // still matches. Every matching token is dropped from the resource lock.
                if(lockTokenHeader.indexOf(token) != -1){
                    list.add(token);
                }
            }
            lockInfo.tokens.removeAll(list);
            if(lockInfo.tokens.isEmpty()){
                resourceLocks.remove(path);
                //When a resource is unlocked, it no longer needs to be persist as a null resource.
                lockNullResources.remove(path);
            }
        }
        // Emptied collection locks are gathered here and removed after the loop rather than during
        // it. The loop runs over a copy, as other requests may lock or unlock meanwhile.
        List<LockInfo> lockList = new ArrayList<LockInfo>();
        for(LockInfo collectionLockInfo : new ArrayList<LockInfo>(collectionLocks)){
            // Only collection locks rooted at exactly this path are affected. Locks on ancestor
            // folders stay.
            if(path.equals(collectionLockInfo.path)){
                List<String> list = new ArrayList<String>();
                for(String token : collectionLockInfo.tokens){
                    if(lockTokenHeader.indexOf(token) != -1){
                        list.add(token);
                        // At most one token is removed from each collection lock per request.
                        break;
                    }
                }
                collectionLockInfo.tokens.removeAll(list);
                if(collectionLockInfo.tokens.isEmpty()){
                    lockList.add(collectionLockInfo);
                    //When a resource is unlocked, it no longer needs to be persist as a null resource.
                    lockNullResources.remove(path);
                }
            }
        }
        collectionLocks.removeAll(lockList);
        
        // 204 is sent whether or not any lock matched.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return true;
    }
}
