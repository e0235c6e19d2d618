/*
 * Handles WebDAV PROPPATCH for a catalog path. After read-only and lock checks, it parses the XML
 * body and collects the name and namespace of each property listed under set or remove. No
 * property is stored. The reply is a 207 Multi-Status document with one response for the path and
 * one propstat per collected name, each reporting 200 OK. Namespace URIs found in the body get
 * generated prefixes, declared on the multistatus element, so each echoed property keeps its
 * namespace.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.DomTransform;
import nextapp.websharing.util.DomUtil;

import org.apache.catalina.util.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropPatchProcessor extends WebDavProcessor {

    public PropPatchProcessor(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    @Override
    protected boolean process(Host host, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Path path = getPath(req);
        if (!StorageModel.isInFileCatalog(path)) {
            // A path outside every catalog returns false without writing any response.
            return false;
        }
        
        if (isReadOnly(host, path)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return true;
        }
        
        if(isLocked(req, path)){
            resp.sendError(SC_LOCKED);
            return true;
        }

        // Only an explicit length of zero is refused here. An unknown length (-1) goes on to
        // parsing, where an empty or malformed body fails as a SAXException and also gets 400.
        if (req.getContentLength() == 0) {
            // No request body.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        }

        DocumentBuilder builder = DomUtil.getDocumentBuilder();

        // Maps property names => namespace URIs
        // LinkedHashMap is used here, as it guarantees the same order of
        // entries when iterating over the Set of keys (property names).
        Map<String, String> propertyToNsUri = new LinkedHashMap<String, String>();

        try {

            // Sadly, we have yet to benefit from SAX2's performance gains.
            Document document = builder.parse(new InputSource(req.getInputStream()));

            Element rootElement = document.getDocumentElement();

            Element[] childElements = DomUtil.getChildElements(rootElement);

            // The root element's own name is not checked. Only its set and remove children are
            // read, and within them only prop elements, so a property is recorded whichever
            // operation names it.
            for (Element e : childElements) {
                if ("set".equals(e.getLocalName()) || "remove".equals(e.getLocalName())) {
                    for (Element child : DomUtil.getChildElements(e)) {
                        if ("prop".equals(child.getLocalName())) {
                            for (Element prop : DomUtil.getChildElements(child)) {
                                // Entries are keyed by local name, so the same name in two
                                // namespaces keeps one entry: the later namespace wins, but the
                                // entry stays in its first position.
                                propertyToNsUri.put(prop.getLocalName(), prop.getNamespaceURI());
                            }
                        }
                    }
                }
            }

        } catch (SAXException ex) {
            Log.e("WebSharing", "WebDav Error", ex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        } catch (IOException ex) {
            Log.e("WebSharing", "WebDav Error", ex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        }

        StringBuffer namespaceDeclarations = new StringBuffer(this.generateNamespaceDeclarations());

        // Maps namespace URIs => namespace prefixes
        // HashMap is used here (instead of LinkedHashMap), as there is no
        // need to loop over its entries, only containsKey()/get() operations
        // are executed on it.
        Map<String, String> nsUriToNs = new HashMap<String, String>();

        int nsIdx = 0;
        // Prefixes are numbered in order of first appearance. Properties in "urn:x", "urn:y" and
        // "urn:x" give urn:x the prefix ns0 and urn:y the prefix ns1, each declared once.
        for (String nsUri : propertyToNsUri.values()) {
            // A property in no namespace gets no prefix.
            if (nsUri != null && !nsUriToNs.containsKey(nsUri)) {
                nsUriToNs.put(nsUri, "ns" + nsIdx);
                namespaceDeclarations.append(" xmlns:ns" + nsIdx + "=\"" + DomTransform.encodeString(nsUri) + "\"");
                nsIdx++;
            }
        }

        // Even though WebSharing does not yet support storing arbitrary
        // properties, it always returns status 200 for all property
        // patching operations.
        String statusText = "HTTP/1.1 200 OK";

        XMLWriter generatedXML = new XMLWriter();
        generatedXML.writeXMLHeader();
        // The declarations are appended to the element name string, so they are written as
        // attributes inside the opening multistatus tag.
        generatedXML.writeElement("D", "multistatus" + namespaceDeclarations, XMLWriter.OPENING);
        generatedXML.writeElement("D", "response", XMLWriter.OPENING);

        writeHrefXML(path, generatedXML);

        for (String propertyName : propertyToNsUri.keySet()) {
            // Finds the prefix through the property's namespace URI; a property without a
            // namespace finds no entry here and gets null.
            String ns = nsUriToNs.get(propertyToNsUri.get(propertyName));
            generatedXML.writeElement("D", "propstat", XMLWriter.OPENING);
            generatedXML.writeElement("D", "prop", XMLWriter.OPENING);
            generatedXML.writeElement(ns, propertyName, XMLWriter.NO_CONTENT);
            generatedXML.writeElement("D", "prop", XMLWriter.CLOSING);
            generatedXML.writeElement("D", "status", XMLWriter.OPENING);
            generatedXML.writeText(statusText);
            generatedXML.writeElement("D", "status", XMLWriter.CLOSING);
            generatedXML.writeElement("D", "propstat", XMLWriter.CLOSING);
        }

        generatedXML.writeElement("D", "response", XMLWriter.CLOSING);
        generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);

        resp.setStatus(SC_MULTI_STATUS);
        resp.setContentType("text/xml; charset=\"UTF-8\"");

        Writer writer = resp.getWriter();
        writer.write(generatedXML.toString());
        // The whole document is built in memory first, so the status and content type are already
        // set before any output is written.
        writer.close();

        return true;
    }
}
