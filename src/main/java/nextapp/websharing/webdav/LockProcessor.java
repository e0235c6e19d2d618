/*
 * Handles the WebDAV LOCK method for file-catalog paths, covering both new locks and refreshes. It
 * first refuses read-only or already locked targets, then fills a LockInfo from the Depth and
 * Timeout headers and from the scope, type and owner in the XML body; a body that fails to parse
 * marks the request as a refresh. A new lock gets an MD5-based token and goes, after conflict
 * checks, into resourceLocks or, for a deep lock on an existing collection, into collectionLocks.
 * A refresh extends every lock whose token appears in the If header, and the resulting lock is
 * returned as a lockdiscovery document.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.DomUtil;

import org.apache.catalina.util.DOMWriter;
import org.apache.catalina.util.MD5Encoder;
import org.apache.catalina.util.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LockProcessor extends WebDavProcessor {
    /**
     * A creation request carries a lockinfo body; a refresh has no body or one that cannot be
     * parsed.
     */
    private static final int LOCK_CREATION = 0;

    private static final int LOCK_REFRESH = 1;

    /**
     * Turns the raw digest bytes into the text used inside the opaquelocktoken value.
     */
    private static final MD5Encoder md5Encoder = new MD5Encoder();

    /**
     * MD5 message digest provider.
     */
    static private final MessageDigest md5Helper;
    static {
		// The lookup runs once when the class loads. If MD5 is unavailable the field stays null,
		// and only a log entry records it.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			Log.d("WebSharing", "MD5 not available, WebDAV will fail.", ex);
			digest = null;
		}
		md5Helper = digest;
	}

	/**
	 * Secret information to use for generation of lock identifiers.
	 */
    private static final String SECRET = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE), 36);

	public LockProcessor(Configuration configuration) {
        super(configuration);
    }

	@Override
	protected int getAuthenticationMode() {
		return AUTHENTICATION_MODE_REQUIRE;
	}
	
	@Override
	protected boolean isValidPath(HttpServletRequest request) {
		Path path = getPath(request);
		return (StorageModel.isInFileCatalog(path));
	}
	
	@Override
	protected boolean process(Host host,  HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Path path = getPath(request);
		if (isReadOnly(host, path)) {
			Log.w("WebSharing", "WebDAV LockProcessor: Attempt to lock read only-resource.");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return true;
		}
		
        if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
            return true;
        }

        // Depth and expiry come from headers first; scope, type and owner come from the body
        // further down.
        LockInfo lock = new LockInfo();

        // Processing depth requested
        String depthString = request.getHeader("Depth");
        // Mapping depth to internal values
        if (depthString == null) {
        	lock.depth = 1;
        } else {
            // Only an explicit Depth of 0 gives a shallow lock. A missing header or any other
            // value, such as infinity or 1, is stored as 1 and treated as deep.
            if (depthString.equals("0")) {
            	lock.depth = 0;
            } else {
            	lock.depth = 1;
            }
        }

        // Processing timeout requested
        String lockDurationString = request.getHeader("Timeout");
        int lockDuration;
        if (lockDurationString == null) {
        	lockDuration = DEFAULT_TIMEOUT;
        } else {
        	// Timeout is read as seconds. "Second-600, Infinite" keeps "Second-600" and yields
        	// 600, and a bare number is taken as seconds too. "infinity", and any value that fails
        	// to parse (including "Infinite"), yields MAX_TIMEOUT.
        	int commaPos = lockDurationString.indexOf(",");
            // If multiple timeouts, process only the first one.
            if (commaPos != -1) {
                lockDurationString = lockDurationString.substring(0, commaPos);
            }
            if (lockDurationString.startsWith("Second-")) {
                try {
                	lockDuration = Integer.parseInt(lockDurationString.substring(7));
                } catch (NumberFormatException e) {
                	lockDuration = MAX_TIMEOUT;
                }
            } else {
                if (lockDurationString.equalsIgnoreCase("infinity")) {
                	lockDuration = MAX_TIMEOUT;
                } else {
                    try {
                    	lockDuration = Integer.parseInt(lockDurationString);
                    } catch (NumberFormatException e) {
                    	lockDuration = MAX_TIMEOUT;
                    }
                }
            }
            // Zero falls back to the default, and anything above the maximum is capped at
            // MAX_TIMEOUT.
            if (lockDuration == 0) {
            	lockDuration = DEFAULT_TIMEOUT;
            }
            if (lockDuration > MAX_TIMEOUT) {
            	lockDuration = MAX_TIMEOUT;
            }
        }
        // Seconds are converted to milliseconds to give an absolute expiry time.
        lock.expiresAt = System.currentTimeMillis() + (lockDuration * 1000);

        // The request starts as a creation and switches to a refresh only if the body cannot be
        // read or parsed. An empty body fails to parse, so it also means refresh.
        int lockRequestType = LockProcessor.LOCK_CREATION;
        Node lockInfoNode = null;
        
        DocumentBuilder documentBuilder = DomUtil.getDocumentBuilder();

        InputSource inputSource;
        Document document;
        try {
        	inputSource = new InputSource(request.getInputStream());
			document = documentBuilder.parse(inputSource);
			lockInfoNode = document.getDocumentElement();
        } catch (SAXException e) {
        	lockRequestType = LockProcessor.LOCK_REFRESH;
        } catch (IOException e) {
        	lockRequestType = LockProcessor.LOCK_REFRESH;
        }
		// Only a parsed body reaches the checks below. A refresh skips them and leaves scope, type
		// and owner unset.
		if (lockInfoNode != null) {
            NodeList childList = lockInfoNode.getChildNodes();
            Node lockScopeNode = null;
            Node lockTypeNode = null;
            Node lockOwnerNode = null;

            // Top-level children are matched by name suffix, so both D:lockscope and lockscope are
            // found. Text nodes such as whitespace are skipped, and when an element repeats, the
            // last one is kept.
            int i = 0;
            Node currentNode;
            while (i < childList.getLength()) {
                currentNode = childList.item(i);
                switch (currentNode.getNodeType()) {
                case Node.TEXT_NODE:
                    break;
                case Node.ELEMENT_NODE:
                    String nodeName = currentNode.getNodeName();
                    if (nodeName.endsWith("lockscope")) {
                        lockScopeNode = currentNode;
                    }
                    if (nodeName.endsWith("locktype")) {
                        lockTypeNode = currentNode;
                    }
                    if (nodeName.endsWith("owner")) {
                        lockOwnerNode = currentNode;
                    }
                    break;
                }
				i++;
            }

            if (lockScopeNode == null) {
                // Bad request
            	Log.w("WebSharing", "WebDAV LockProcessor: Lock scope node does not exist.");
                // A lockinfo body without lockscope is malformed, so it gets 400 with no response
                // body.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }

            childList = lockScopeNode.getChildNodes();
            i = 0;
            while (i < childList.getLength()) {
                currentNode = childList.item(i);
                switch (currentNode.getNodeType()) {
                case Node.TEXT_NODE:
                    break;
                case Node.ELEMENT_NODE:
                    // The scope is the element name with any namespace prefix removed, so
                    // D:exclusive becomes exclusive. When there are several elements, the last one
                    // wins.
                    String tempScope = currentNode.getNodeName();
                    int colonPos = tempScope.indexOf(':');
                    if (colonPos != -1) {
                    	lock.scope = tempScope.substring(colonPos + 1);
                    } else {
                    	lock.scope = tempScope;
                    }
                    break;
                }
				i++;
            }

            // An empty lockscope element leaves the scope unset, which also ends in 400.
            if (lock.scope == null) {
                // Bad request
            	Log.w("WebSharing", "WebDAV LockProcessor: Lock scope is null.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }

            if (lockTypeNode == null) {
                // Bad request
            	Log.w("WebSharing", "WebDAV LockProcessor: Lock type node does not exist.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }

            // The lock type is read the same way as the scope, so D:write becomes write.
            childList = lockTypeNode.getChildNodes();
            i = 0;
            while (i < childList.getLength()) {
                currentNode = childList.item(i);
                switch (currentNode.getNodeType()) {
                case Node.TEXT_NODE:
                    break;
                case Node.ELEMENT_NODE:
                    String tempType = currentNode.getNodeName();
                    if (tempType.indexOf(':') != -1) {
                    	lock.type = tempType.substring(tempType.indexOf(':') + 1);
                    } else {
                    	lock.type = tempType;
                    }
                    break;
                }
				i++;
            }

            if (lock.type == null) {
                // Bad request
            	Log.w("WebSharing", "WebDAV LockProcessor: Lock type is null.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }

            // The owner keeps text children as they are and writes element children back out as
            // XML with qualified names, joining both in document order.
            if (lockOwnerNode != null) {
                childList = lockOwnerNode.getChildNodes();
                i = 0;
                while (i < childList.getLength()) {
                    currentNode = childList.item(i);
                    switch (currentNode.getNodeType()) {
                    case Node.TEXT_NODE:
                    	lock.owner = lock.owner + currentNode.getNodeValue();
                        break;
                    case Node.ELEMENT_NODE:
                    	StringWriter stringWriter = new StringWriter();
                        DOMWriter domWriter = new DOMWriter(stringWriter, true);
                        domWriter.setQualifiedNames(true);
                        domWriter.print(currentNode);
                        lock.owner = lock.owner + stringWriter.toString();
                        break;
                    }
					i++;
                }
                if (lock.owner == null) {
                    // Bad request
                	Log.w("WebSharing", "WebDAV LockProcessor: Lock owner is null.");
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
            } else {
            	lock.owner = "";
            }
        }
        lock.path = path;
        
        // A null node and a node not on disk both count as not existing. Only an existing
        // collection can take a deep lock.
        StorageModel storageModel = new StorageModel(host);
        StorageNode storageNode = storageModel.getStorageNode(path);
        boolean exists = storageNode != null && storageNode.isExistent();
        boolean collection = storageNode != null && storageNode.isCollection();
        if (lockRequestType == LockProcessor.LOCK_CREATION) {
            // Generating lock id
            String lockTokenStr = request.getServletPath() + "-" + lock.type + "-" + lock.scope + "-" + request.getUserPrincipal() + "-" + lock.depth + "-" + lock.owner + "-" + lock.tokens + "-" + lock.expiresAt + "-" + System.currentTimeMillis() + "-" + LockProcessor.SECRET;
            String lockToken;
            // The digest is shared by every request thread.
            synchronized (md5Helper) {
                lockToken = md5Encoder.encode(md5Helper.digest(lockTokenStr.getBytes()));
            }
            // A single entry in resourceLocks covers the request when the target does not exist,
            // is not a collection, or has Depth 0. Only a deep lock on an existing collection goes
            // to collectionLocks.
            if ((!exists) || (!collection) || (lock.depth == 0)) {
                // Locking a single resource
                // Retrieving an already existing lock on that resource
                LockInfo presentLock = resourceLocks.get(lock.path);
                if (presentLock != null) {
                    // Two shared locks can coexist, so a shared request joins the existing entry
                    // by adding its token, and the response then describes the combined lock. If
                    // either side is exclusive, the request gets 412.
                    if ((presentLock.isExclusive()) || (lock.isExclusive())) {
                        // A lock already exists and one of the two is exclusive, can't lock
                        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                        return true;
                    }
                    presentLock.tokens.add(lockToken);
                    lock = presentLock;
                } else {
                    lock.tokens.add(lockToken);
                    resourceLocks.put(lock.path, lock);
                    // Remember a non-existing locked resource under its parent
                    if (!exists) {
                        Path parentPath = lock.path.getParent();
                        List<Path> lockNulls = lockNullResources.get(parentPath);
                        if (lockNulls == null) {
                            lockNulls = new ArrayList<Path>();
                            lockNullResources.put(parentPath, lockNulls);
                        }
                        lockNulls.add(lock.path);
                    }
                    // The Lock-Token header is added only on this path, when a new resourceLocks
                    // entry is created.
                    response.addHeader("Lock-Token", "<opaquelocktoken:" + lockToken + ">");
                }
            } else {
                // Locking a collection (and all its member resources)
                // Checking if a child resource of this collection is
                // already locked
                List<Path> lockPaths = new ArrayList<Path>();
                // The shared lock tables are read through copies, as other requests may lock or
                // unlock meanwhile.
                for (LockInfo currentLock: new ArrayList<LockInfo>(collectionLocks)) { 
                    // Expired collection locks are skipped for conflict purposes. Any other
                    // collection lock below the target conflicts whenever either side is
                    // exclusive.
                    if (currentLock.hasExpired()) {
                    	resourceLocks.remove(currentLock.path);
                    } else if ((currentLock.path.isDescendantOf(lock.path)) && ((currentLock.isExclusive()) || (lock.isExclusive()))) {
                        // A child collection of this collection is locked 
                        lockPaths.add(currentLock.path);
                    }
                }
                // Expired resource locks are collected during the loop and removed only
                // afterwards, by path.
                List<Path> removedResourceLocks = new ArrayList<Path>();
                Collection<LockInfo> values = new ArrayList<LockInfo>(resourceLocks.values());
                for (LockInfo currentLock: values) {
                    if (currentLock.hasExpired()) {
                        removedResourceLocks.add(currentLock.path);
                    } else if ((currentLock.path.isDescendantOf(lock.path)) && ((currentLock.isExclusive()) || (lock.isExclusive()))) {
                        // A child resource of this collection is locked 
                        lockPaths.add(currentLock.path);
                    }
                }
                resourceLocks.keySet().removeAll(removedResourceLocks);

                // Each conflicting path becomes a multistatus entry marked 423, and the whole
                // reply is sent as 409. For example, an exclusive request on a/ while a/b is
                // locked lists a/b.
                if (!lockPaths.isEmpty()) {
                    // One of the child paths was locked
                    // We generate a multistatus error report
                    XMLWriter generatedXML = new XMLWriter();
                    generatedXML.writeXMLHeader();
                    generatedXML.writeElement("D", "multistatus" + generateNamespaceDeclarations(), XMLWriter.OPENING);
                    for (Path lockPath: lockPaths) {
                        generatedXML.writeElement("D", "response", XMLWriter.OPENING);
                        generatedXML.writeElement("D", "href", XMLWriter.OPENING);
                        generatedXML.writeText(lockPath.toString());
                        generatedXML.writeElement("D", "href", XMLWriter.CLOSING);
                        generatedXML.writeElement("D", "status", XMLWriter.OPENING);
                        generatedXML.writeText("HTTP/1.1 423 Locked");
                        generatedXML.writeElement("D", "status", XMLWriter.CLOSING);
                        generatedXML.writeElement("D", "response", XMLWriter.CLOSING);
                    }
                    generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);

                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                    response.setContentType("text/xml; charset=\"UTF-8\"");
                    Writer writer = response.getWriter();
                    writer.write(generatedXML.toString());
                    writer.close();
                    return true;
                }
                // Checking if there is already a shared lock on this collection
                boolean addLock = true;
                // A lock already on this same collection path can only be shared. If either that
                // lock or the request is exclusive, 423 is sent; otherwise the request's token is
                // added to the existing lock instead of creating a second entry.
                for (LockInfo currentLock: new ArrayList<LockInfo>(collectionLocks)) {
                    if (currentLock.path.equals(lock.path)) {
                        if (currentLock.isExclusive()) {
                            response.sendError(SC_LOCKED);
                            return true;
                        }
                        if (lock.isExclusive()) {
                            response.sendError(SC_LOCKED);
                            return true;
                        }
                    	currentLock.tokens.add(lockToken);
                    	lock = currentLock;
                    	addLock = false;
                    }
                }
                if (addLock) {
                    lock.tokens.add(lockToken);
                    collectionLocks.add(lock);
                }
            }
        }                    

        // A refresh looks for each stored token as a substring of the If header. A match copies
        // the newly computed expiry onto that lock and makes it the lock that is reported.
        if (lockRequestType == LockProcessor.LOCK_REFRESH) {
            String ifHeader = request.getHeader("If");
            // A missing If header is treated as empty, so no token can match it.
            if (ifHeader == null)
                ifHeader = "";
	           
            // Checking resource locks
            LockInfo toRenew = resourceLocks.get(path);
            if (toRenew != null) {
	            for (String token: toRenew.tokens) {
                    if (ifHeader.indexOf(token) != -1) {
	                	toRenew.expiresAt = lock.expiresAt;
	                    lock = toRenew;
	                }
	            }
            }
	           
            // Checking inheritable collection locks
            for (LockInfo currentLock: new ArrayList<LockInfo>(collectionLocks)) {
                // Collection locks are renewed only when they sit exactly on the requested path,
                // not when they sit on an ancestor.
                if (path.equals(currentLock.path)) {
                    for (String token: currentLock.tokens) {
                        if (ifHeader.indexOf(token) != -1) {
                        	currentLock.expiresAt = lock.expiresAt;
                            lock = currentLock;
                        }
                    }
                }
            }
        }

        // The reply wraps the chosen lock in prop/lockdiscovery. That is the stored lock after a
        // creation, join or token match, and otherwise the lock built from this request's headers.
        XMLWriter generatedXML = new XMLWriter();
        generatedXML.writeXMLHeader();
        generatedXML.writeElement("D", "prop" + generateNamespaceDeclarations(), XMLWriter.OPENING);
        generatedXML.writeElement("D", "lockdiscovery", XMLWriter.OPENING);
        lock.toXML(generatedXML);
        generatedXML.writeElement("D", "lockdiscovery", XMLWriter.CLOSING);
        generatedXML.writeElement("D", "prop", XMLWriter.CLOSING);

		// New locks and refreshes both answer 200 with this XML body.
		response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/xml; charset=\"UTF-8\"");
        Writer writer = response.getWriter();
        writer.write(generatedXML.toString());
        writer.close();
        return true;
	}
}
