/*
 * Base for the per-method WebDAV processors that WebDavHandler dispatches to: subclasses supply
 * getAuthenticationMode and process, and may override isValidPath to refuse a request. It also
 * holds helpers they share. These turn the request's path info into a Path, decide whether a path
 * is locked against the tokens a client sent, and decide whether the current user may modify a
 * path. Others rename an item after copy or move, and write href elements for XML responses. The
 * lock tables are static and synchronized, so every processor instance and request thread sees the
 * same locks.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.FileOperations;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;

import org.apache.catalina.util.XMLWriter;

public abstract class WebDavProcessor {
    
    /**
     * The handler skips authentication only for AUTHENTICATION_MODE_NONE; any other value returned
     * by getAuthenticationMode requires a digest login.
     */
    public static final int AUTHENTICATION_MODE_REQUIRE = 0; // DO NOT CHANGE
    public static final int AUTHENTICATION_MODE_NONE = 1; // DO NOT CHANGE
    
    public static final int SC_MULTI_STATUS = 207;
    public static final int SC_LOCKED = 423;

    public static final String SC_OK_TEXT = "OK";
    public static final String SC_LOCKED_TEXT = "Locked";
    public static final String SC_NOT_FOUND_TEXT = "Not Found";
    
    protected static final int MAX_DEPTH = 1;
    protected static final int MAX_TIMEOUT = 604800;
    protected static final int DEFAULT_TIMEOUT = 3600;
    protected static final String DEFAULT_NAMESPACE = "DAV:";
    
    /**
     * resourceLocks applies to a single exact path, while each entry of collectionLocks applies to
     * every path for which isDescendantOf its lock path holds. isLocked removes expired entries it
     * comes across.
     */
    protected static Map<Path, LockInfo> resourceLocks = Collections.synchronizedMap(new HashMap<Path,LockInfo>());
    protected static List<LockInfo> collectionLocks = Collections.synchronizedList(new ArrayList<LockInfo>());
    /** Date formats **/
    protected static final SimpleDateFormat creationDateFormat = new SimpleDateFormat
                     ("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // The 'Z' marks the time as UTC.
        creationDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    

    /**
     *  Lock-null resources, keyed by path.
     */
    protected static Map<Path, List<Path>> lockNullResources = Collections.synchronizedMap(new HashMap<Path,List<Path>>());

    public static final String DAV_NS = "D";

    
    /**
     * Binds prefix D to the DAV: namespace, the same pair as DAV_NS and DEFAULT_NAMESPACE, so
     * elements written with DAV_NS resolve.
     */
    protected String generateNamespaceDeclarations() {
        StringBuilder stBuilder = new StringBuilder();
        
        stBuilder.append(" xmlns:").append("D").append("=\"").append("DAV:").append("\"");
        return stBuilder.toString();
    }
    
    /**
     * URL rewriter.
     *
     * @param st Path which has to be rewritten
     * @return the rewritten path
     */
    private static String urlEncode(String st) {
        StringBuilder strBuilder = new StringBuilder();
        
        // Only these six characters are percent-escaped, using the hex of the char code, and &, <
        // and > are XML-escaped; everything else, non-ASCII included, is copied unchanged. For
        // example "/a b&c" becomes "/a%20b&amp;c".
        char[] urlEscape = new char[] { '+', ' ', '%', '*', '#', '^' };
        
        int stLen = st.length();
        for(int i=0; i<stLen; i++) {
            char ch = st.charAt(i);
            
            boolean chFound = false;
            for(int j=0; j<urlEscape.length; j++) {
                if(ch == urlEscape[j]) {
                    chFound = true;
                    break;
                }
            }
            
            // Every listed character is at least 0x20, so toHexString always yields two digits
            // here; '%' becomes %25.
            if(chFound) {
                strBuilder.append("%").append(Integer.toHexString(ch));
            } else {
                if(ch == '&') {
                    strBuilder.append("&amp;");
                } else if(ch == '<') {
                    strBuilder.append("&lt;");
                } else if(ch == '>') {
                    strBuilder.append("&gt;");
                } else {
                    strBuilder.append(ch);
                }
            }
        }
        return strBuilder.toString();
    }
    
    private final static Pattern httpPattern = Pattern.compile("^https?://?",Pattern.CASE_INSENSITIVE);
    protected static String decodeHttpPath(String path) {
    	Matcher matcher = httpPattern.matcher(path);
    	if(matcher.find()) {
    		int idx = matcher.group().length();
    		int next = path.indexOf("/",idx);
    		// A URL with only a scheme and authority maps to the root.
    		if(next == -1) {
    			return "/";
    		} else {
    			String relPath = path.substring(next);
    			try {
    				// A plus sign is itself in a path, not a space as in form data.
    				return URLDecoder.decode(relPath.replace("+", "%2B"),"UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				Log.e("WebSharing", "Unsupported encoding: UTF-8", e);
    				return relPath;
    			}
    		}
    	}
		return path;
    }
    
    /**
     * For example 0 gives "1970-01-01T00:00:00Z".
     */
    protected static String getISOCreationDate(long creationDate) {
        // The format is shared by every request thread.
        synchronized (creationDateFormat) {
            return creationDateFormat.format(new Date(creationDate));
        }
    }

    protected Configuration getConfiguration() { return this.configuration; }
    
    private Configuration configuration;
    
    public WebDavProcessor(Configuration myConfig) {
        this.configuration = myConfig;
    }

    protected Path getPath(HttpServletRequest request) {
    	String pathInfo = request.getPathInfo();
    	
        // Blank or absent path info means the root; an absolute URL in it is reduced to its path
        // by decodeHttpPath.
        if (pathInfo == null || pathInfo.trim().length() == 0) {
        	pathInfo = "/";
        }
        
        pathInfo = decodeHttpPath(pathInfo);
    	return new Path(pathInfo);
    }

    protected boolean isLocked(HttpServletRequest request, Path path) {
    	// Both headers are concatenated and searched as one string, so a lock token counts if it
    	// appears anywhere in either; absent headers add nothing.
    	String ifHeader = request.getHeader("If");
    	if (ifHeader == null)
    		ifHeader = "";
    
    	String lockTokenHeader = request.getHeader("Lock-Token");
    	if (lockTokenHeader == null)
    		lockTokenHeader = "";
    
    	return isLocked(path, ifHeader + lockTokenHeader);
    }
    
    /**
     * A path is locked when a live lock on it, or a live collection lock whose path it
     * isDescendantOf, has none of its tokens in the header text. Token matching is a plain
     * substring search. Returns false when no lock blocks.
     */
    private boolean isLocked(Path path, String ifHeader) {
        LockInfo resourceLock = resourceLocks.get(path);
        // An expired resource lock is dropped and ignored; the collection locks are still checked.
        if(resourceLock != null && resourceLock.hasExpired()) {
            resourceLocks.remove(path);
        } else {
            if(resourceLock != null) {
                boolean tokenMatch = false;
                Iterator<String> iter = resourceLock.tokens.iterator();
                while(iter.hasNext()) {
                    if(ifHeader.indexOf(iter.next()) != -1) {
                        tokenMatch = true;
                        break;
                    }
                }
                // A blocking resource lock returns at once, before any collection lock is looked
                // at.
                if(!tokenMatch) {
                    return true;
                }
            }
        }
        
        // Expired collection locks are collected and removed after the loop, not while iterating.
        // An early return leaves them in the list until a later call. The loop runs over a copy,
        // as other requests may lock or unlock meanwhile.
        List<LockInfo> expiredLocks = null;
        Iterator<LockInfo> iter = new ArrayList<LockInfo>(collectionLocks).iterator();
        while(iter.hasNext()) {
            LockInfo lockInfo = iter.next();
            if(lockInfo.hasExpired()) {
                if (expiredLocks == null) {
                    expiredLocks = new ArrayList<LockInfo>();
                }
                expiredLocks.add(lockInfo);
            } else {
                if(path.isDescendantOf(lockInfo.path)) {
                    boolean tokenMatch = false;
                    Iterator<String> tokenIter = lockInfo.tokens.iterator();
                    while(tokenIter.hasNext()) {
                        if(ifHeader.indexOf(tokenIter.next()) != -1) {
                            tokenMatch = true;
                            break;
                        }
                    }
                    if(!tokenMatch) {
                        return true;
                    }
                }
            }
        }
        
        if (expiredLocks != null) {
            collectionLocks.removeAll(expiredLocks);
        }
        
        return false;
    }
    
    /**
     * Check if the resource may not be modified by the current user.
     * 
     * It is read-only for unauthenticated users, for guests when guest file updates
     * are disabled, outside the file catalog, and at the root.
     */
    protected boolean isReadOnly(Host host, Path path) {
        if(!host.getUserState().isAuthenticated()) {
            return true;
        } else if(!host.getUserState().isOwner() && !host.getConfiguration().isGuestFileUpdateEnabled()) {
            return true;
        } else if(!StorageModel.isInFileCatalog(path)) {
            return true;
        } else if(path.length() == 1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A copied or moved item arrives in the destination's folder under the source's name; this
     * renames it to the destination's name when the two differ.
     */
    protected static int renameToDestinationName(Host host, StorageModel storageModel, Path source, Path destination)
    throws HostException {
        // Equal names need no rename. Otherwise, for source /a/x.txt and destination /b/y.txt, the
        // item at /b/x.txt, taken relative to the file catalog in the destination's storage base,
        // is renamed to y.txt and the rename status is returned.
        if (source.getName().equals(destination.getName())) {
            return FileOperations.STATUS_OK;
        }
        return FileOperations.rename(host, storageModel.getStorageBase(destination),
                new Path(destination.getParent(), source.getName()).getCatalogRelativePath(), destination.getName());
    }

    /**
     * The default accepts every path; when an override returns false, the handler leaves the
     * request unhandled.
     */
    protected boolean isValidPath(HttpServletRequest request) {
    	return true;
    }

    protected abstract int getAuthenticationMode();
    /**
     * Returning true marks the request handled, and false leaves it for other handlers. Unless the
     * mode is AUTHENTICATION_MODE_NONE, the host's user state has already been set by
     * authentication.
     */
    protected abstract boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Writes an href element for the given path.
     */
    protected void writeHrefXML(Path path, @SuppressWarnings("rawtypes") XMLWriter generatedXML) {
        String href = path.toString();
        // An empty or relative path string gets a leading slash, so "" becomes "/", before
        // escaping.
        if(href.length() == 0 || href.charAt(0) != '/') {
            href = '/' + href;
        }
        
        generatedXML.writeElement(DAV_NS, "href", XMLWriter.OPENING);
        generatedXML.writeText(WebDavProcessor.urlEncode(href));
        generatedXML.writeElement(DAV_NS, "href", XMLWriter.CLOSING);
    }

}
