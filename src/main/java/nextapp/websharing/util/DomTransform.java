/*
 * Serializes a DOM document's root element and its descendants as markup text and writes the
 * result to a PrintWriter in one call. Each element is built recursively into a buffer: attributes
 * are escaped and written in double quotes, text nodes are escaped, and other node kinds are
 * dropped. The whole string is assembled in memory before the single write.
 */
package nextapp.websharing.util;

import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class DomTransform {

    private Document document;
    private PrintWriter pw;
    
    /**
     * Builds a one-use instance that holds the document and the writer, then runs it. The writer
     * is written to but is not flushed or closed here.
     */
    public static void transform(Document document, PrintWriter pw) throws SAXException {
        new DomTransform(document, pw).transform();
    }

    /**
     * "&" must be replaced first. Otherwise the "&" in each inserted "&lt;" and "&gt;" would be
     * escaped again. Quotes are escaped too, as attribute values are written in double quotes.
     */
    public static CharSequence encodeString(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }
    
    private DomTransform(Document document, PrintWriter pw) throws SAXException {
        this.document = document;
        this.pw = pw;
    }
    
    private void transform() throws SAXException {
        CharSequence out = print(document.getDocumentElement());
        pw.write(out.toString());
    }
    
    /**
     * Any node other than an element or text node, such as a comment, yields nothing.
     */
    private CharSequence print(Node node) throws SAXException {
        return  node instanceof Element ? printElement((Element) node)
                : node instanceof Text ? printText((Text) node)
                : "";
    }
    
    /**
     * An element with no child nodes at all is written self-closing, as in <br/>. A comment child
     * still counts as a child, so <x><!--c--></x> is written as <x></x>, because the comment
     * itself prints nothing.
     */
    private CharSequence printElement(Element element) throws SAXException {
        StringBuffer out = new StringBuffer("<");
        out.append(element.getNodeName());
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        NamedNodeMap attrMap = element.getAttributes();
        int attrMapLength = attrMap.getLength();
        for (int iAttr = 0; iAttr < attrMapLength; iAttr++) {
            Attr attr = (Attr) attrMap.item(iAttr);
            out.append(" ");
            out.append(attr.getName());
            out.append("=\"");
            out.append(encodeString(attr.getValue()));
            out.append("\"");
        }
        if (childCount == 0) {
            out.append("/>");
            return out;
        } else {
            out.append(">");
        }
        
        for (int iChild = 0; iChild < childCount; iChild++) {
            Node childNode = children.item(iChild);
            out.append(print(childNode));
        }
        
        out.append("</");
        out.append(element.getNodeName());
        out.append(">");
        return out;
    }

    /**
     * Text is escaped the same way as attribute values, so "a<b & c" becomes "a&lt;b &amp; c".
     */
    private CharSequence printText(Text text) throws SAXException {
        return encodeString(text.getData());
    }
}
