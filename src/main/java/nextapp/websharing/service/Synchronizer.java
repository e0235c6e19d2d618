package nextapp.websharing.service;

import java.io.IOException;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.processor.AudioProcessor;
import nextapp.websharing.service.processor.AuthProcessor;
import nextapp.websharing.service.processor.FileProcessor;
import nextapp.websharing.service.processor.StatusProcessor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Synchronizes state between client and server, and generates appropriate
 * response elements, updating internal state when necessary.  This is
 * the main WebSharing API controller class.  All requests to the 
 * WebSharing host by means of XML send and receive operations ultimately
 * pass through here.
 */
public class Synchronizer {

    public static final boolean DEBUG_PRINT_XML = false;
    
    /**
     * One global lock: every sync call, across all sessions, runs one after another.
     */
    public static final Object LOCK = new Object() { };
    
    /**
     * Factory object for getting <code>Processor</code> instances by name.
     */
    private static final ProcessorFactory processorFactory = new ProcessorFactory();
    
    private static ThreadLocal<Context> localContext;
    
    static {
        processorFactory.register(new AudioProcessor());
        processorFactory.register(new AuthProcessor());
        processorFactory.register(new FileProcessor());
        processorFactory.register(new StatusProcessor());
 
        localContext = new ThreadLocal<Context>();
    }
    
    public static StorageBase getStorageBase(Element element) {
        return getStorageBase(element, "base");
    }
    
    /**
     * Any value other than "internal", including a missing attribute, selects external storage.
     */
    public static StorageBase getStorageBase(Element element, String attributeName) {
        String value = element.getAttribute(attributeName);
        return "internal".equals(value) ? StorageBase.INTERNAL : StorageBase.EXTERNAL;
    }
    
    private static void logDocument(String name, Document d) {
    }
    
    public static Context getContext() {
        Context context = localContext.get();
        if (context == null) {
            throw new IllegalStateException("No context available.");
        }
        return context;
    }
    
    /**
     * Only the context bound to the current thread may be cleared, so nested or mismatched use
     * fails loudly.
     */
    private static void disposeContext(Context context) {
        if (localContext.get() != context) {
            throw new IllegalStateException("Request to dispose incorrect context.");
        }
        localContext.set(null);
    }
    
    /**
     * Fails if a context is already bound, so processDirective can never run nested on one thread.
     */
    private static void initContext(Context context) {
        if (localContext.get() != null) {
            throw new IllegalStateException("Request to initialize context when context already exists.");
        }
        localContext.set(context);
    }
    
    public static Processor getProcessor(String name) {
        return processorFactory.get(name);
    }
        
    /**
     * Handles an individual directive element by passing it to the processor
     * registered for the element's name.
     * 
     * @param host The <code>Host</code> implementation against which to operate.
     * @param directiveElement The <code>Element</code> representing the directive.
     * @param hashVerified True if the client connection is determined to be secure based on 
     * validity of an encrypted hash in the connection request parameters.  Note that "secure" in
     * this context is not synonymous with a connection via an SSL-protected transport.
     * @throws IOException
     */
    private static void processDirective(Host host, Connection conn, Element directiveElement, 
            Document responseDocument, boolean hashVerified)
    throws AccessDeniedException, HostException, IOException {
        final String id = directiveElement.getAttribute("id");
        final Processor processor = getProcessor(directiveElement.getNodeName());
        if (processor == null) {
            throw new IOException("No processor found for name: " + directiveElement.getNodeName());
        }
        
        // Each response element gets the processor's name and the directive's id, so the client
        // can match replies to requests.
        Context context = new Context() {
            
            @Override
            public Element addResponseElement() {
                Element element = responseDocument.createElement(processor.getName());
                element.setAttribute("id", id);
                responseDocument.getDocumentElement().appendChild(element);
                return element;
            }
            
            @Override
            public Host getHost() {
                return host;
            }
            
            @Override
            public Connection getConnection() {
                return conn;
            }
        };
        try {
            // The context is bound before the permission check so the check and the processor can
            // both reach it through getContext().
            initContext(context);

            if (!Security.verifyPermissions(host, conn, processor)) {
                throw new AccessDeniedException(true);
            }

            processor.process(context, directiveElement);
        } catch (AccessDeniedException ex) {
            // A violation aborts the whole request; a non-violation only skips this directive, and
            // later directives still run.
            if (ex.isViolation()) {
                throw ex;
            } else {
                return;
            }
        } finally {
            // Always cleared, even on failure, so a pooled thread never carries an old context
            // into the next request.
            disposeContext(context);
        }
    }
    
    /**
     * Synchronizes state between the server and client and writes a response
     * document.
     * 
     * @param host A class that handles the server-side of the request and the response.
     * @param conn The client connection.
     * @param requestDocument The request document (containing client update information, if any).
     * @param hashVerified True if the connection is secure based on the 
     * value of an encrypted hash in the request parameters.
     * @throws AccessDeniedException
     * @throws HostException
     * @throws IOException
     */
    public static Document sync(Host host, Connection conn, Document requestDocument, boolean hashVerified) 
    throws AccessDeniedException, HostException, IOException {
        logDocument("Request Document", requestDocument);
        // The root id must parse as an integer, or NumberFormatException is thrown.
        int requestId = Integer.parseInt(requestDocument.getDocumentElement().getAttribute("id"));
        Document responseDocument;
        
        synchronized (LOCK) {
            String sessionAttr = "client" + conn.getClientId();
            // getSession(false) gives no new session, so the caller must already have one.
            ClientInstance clientInstance = (ClientInstance) conn.getRequest().getSession(false).getAttribute(sessionAttr);
            if (clientInstance == null) {
                clientInstance = new ClientInstance();
                conn.getRequest().getSession(false).setAttribute(sessionAttr, clientInstance);
            }

            // A repeated request id gets the stored reply instead of running its directives again.
            if (!clientInstance.hasProcessed(requestId)) {
                System.err.println("PROCESSING: " + requestId);
                responseDocument = DomUtil.createDocument("r", null, null, null);
                NodeList nl = requestDocument.getDocumentElement().getChildNodes();
                for (int i = 0, length = nl.getLength(); i < length; ++i) {
                    Node node = nl.item(i);
                    if (node instanceof Element) {
                        processDirective(host, conn, (Element) node, responseDocument, hashVerified);
                    }
                }

                clientInstance.setLastResponseDocument(requestId, responseDocument);
            } else {
                System.err.println("ALREADY PROCESSED: " + requestId);
                responseDocument = clientInstance.getLastResponseDocument(requestId);
                // When no stored reply is left for this id, an empty "r" document is sent.
                if (responseDocument == null) {
                    System.err.println("*** VERY OLD: " + requestId);
                    responseDocument = DomUtil.createDocument("r", null, null, null);
                }
            }
        }
        logDocument("Response Document", responseDocument);
        return responseDocument;
    }
}
