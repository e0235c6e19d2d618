/*
 * Remembers the last request id handled for one client and the response built for it, so a
 * repeated request can be spotted with hasProcessed and answered again from
 * getLastResponseDocument; every method synchronizes on the instance.
 */
package nextapp.websharing.service;

import org.w3c.dom.Document;

/**
 * Maintains information associated with a particular client
 * instance.
 *
 */
class ClientInstance {
    private Document responseDocument;
    private int requestId;
    
    public ClientInstance() {
        // Starting at -1 makes any non-negative first request id count as unprocessed.
        requestId = -1;
    }
    
    public synchronized boolean hasProcessed(int requestId) {
        return this.requestId >= requestId;
    }
    
    public synchronized Document getLastResponseDocument(int requestId) {
        if (this.requestId == requestId) {
            return responseDocument;
        }
        
        return null;
    }
    
    public synchronized void setLastResponseDocument(int requestId, Document responseDocument) {
        this.requestId = requestId;
        this.responseDocument = responseDocument;
    }
}
