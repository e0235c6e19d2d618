package nextapp.websharing.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the XML service protocol: documents are built, parsed and written here, and
 * simple values are kept as child elements holding text ("property elements").
 */
public class DomUtil {

    /**
     * Creates a new namespace-aware document builder; one per call, since builders are not
     * thread safe.
     */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes parsed elements report their namespace URI and local name.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException("Cannot create document builder.", ex);
        }
    }

    /**
     * Creates a document with the given root element; a document type is added only when a public
     * or system id is given.
     */
    public static Document createDocument(String qualifiedName, String publicId, String systemId, String namespaceUri) {
        DOMImplementation dom = getDocumentBuilder().getDOMImplementation();
        DocumentType docType = null;
        if (publicId != null || systemId != null) {
            docType = dom.createDocumentType(qualifiedName, publicId, systemId);
        }
        // With a null document type the document has no DOCTYPE.
        return dom.createDocument(namespaceUri, qualifiedName, docType);
    }

    public static Document load(InputSource in) throws SAXException, IOException {
        return getDocumentBuilder().parse(in);
    }

    /**
     * Writes the document's root element to the writer, which is flushed but not closed. The
     * output properties are not used: the document is always written as plain XML without a
     * declaration.
     */
    public static void save(Document document, Writer writer, Properties outputProperties) throws SAXException {
        // A given PrintWriter is used directly instead of being wrapped in a second one.
        PrintWriter pw = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
        DomTransform.transform(document, pw);
        // Flushed so all output reaches the writer. The caller still owns the writer and must
        // close it.
        pw.flush();
    }

    /**
     * Returns the first child element (not any deeper descendant) with the given name, or null.
     */
    public static Element getChildElementByTagName(Element parent, String tagName) {
        // Only direct children are scanned.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // The qualified name is compared, prefix included, so "ns:path" does not match "path".
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static Element[] getChildElements(Element parent) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        // getChildNodes is live. The returned array is a snapshot that later DOM changes do not
        // alter.
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (nodes.item(i) instanceof Element) {
                children.add((Element) nodes.item(i));
            }
        }
        return children.toArray(new Element[children.size()]);
    }

    /**
     * Returns the text of the first child element with the given name, or null when there is no
     * such element.
     */
    public static String getPropertyElementValue(Element parent, String propertyName) {
        Element property = getChildElementByTagName(parent, propertyName);
        // getTextContent joins the text of all descendants, not only direct text children.
        return property == null ? null : property.getTextContent();
    }

    /**
     * Appends a child element <code>&lt;propertyName&gt;value&lt;/propertyName&gt;</code>; a null
     * value gives an empty element. Repeated calls with one name add repeated elements.
     */
    public static void setPropertyElementValue(Element parent, String propertyName, String value) {
        // Created without a namespace, whatever the namespace of the parent.
        Element property = parent.getOwnerDocument().createElement(propertyName);
        if (value != null) {
            property.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        parent.appendChild(property);
    }

    /**
     * Replaces all content of the element with the given text.
     */
    public static void setElementText(Element element, String text) {
        // Removes the first child until none are left, so the new text is the only content.
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    private DomUtil() { }
}
