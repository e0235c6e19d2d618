/*
 * Answers a WebDAV PROPFIND request for the resource at the request path, writing a multistatus
 * XML document in which each resource gets one response element. The handler looks up the node,
 * reads the Depth header, and parses the optional XML body into a list of requested property
 * names. That list has three forms: null, empty or filled. writeResponse then emits one propstat
 * for the properties written and, only for an explicit prop list, a second propstat with 404 for
 * names writeProperty could not supply. The lockdiscovery property reads the shared resourceLocks
 * map.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.DomUtil;

import org.apache.catalina.util.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Answers PROPFIND with a multistatus listing the properties of the resource and, unless the
 * Depth header is 0, of its members. A request without a body asks for all properties.
 */
public class PropFindProcessor extends WebDavProcessor {

    /**
     * Covers both the allprop answer when no names are given and the name list of a propname
     * answer, so the order here is the order in the output.
     */
    private static final List<String> PROPERTIES = Arrays.asList("creationdate", "displayname",
            "getcontentlength", "getcontenttype", "getetag", "getlastmodified", "lockdiscovery",
            "resourcetype", "supportedlock");

    public PropFindProcessor(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Path path = getPath(request);
        StorageModel storageModel = new StorageModel(host);
        StorageNode node = storageModel.getStorageNode(path);
        if (node == null || !node.isExistent()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return true;
        }

        // Anything but the exact string "0" takes MAX_DEPTH, so a missing header, "1" and
        // "infinity" all lead to the members being listed.
        int depth = "0".equals(request.getHeader("Depth")) ? 0 : MAX_DEPTH;

        // Null asks for all properties with values; an empty list asks for property names only.
        List<String> requested = null;
        // getContentLength returns -1 when the length is unknown, so such bodies are parsed as
        // well; only a declared length of 0 skips parsing.
        if (request.getContentLength() != 0) {
            try {
                Document document = DomUtil.getDocumentBuilder().parse(new InputSource(request.getInputStream()));
                // If the body holds both prop and propname, the later child element wins, because
                // each match replaces requested.
                for (Element e : DomUtil.getChildElements(document.getDocumentElement())) {
                    if ("prop".equals(e.getLocalName())) {
                        requested = new ArrayList<String>();
                        for (Element prop : DomUtil.getChildElements(e)) {
                            requested.add(prop.getLocalName());
                        }
                    } else if ("propname".equals(e.getLocalName())) {
                        requested = new ArrayList<String>();
                    }
                }
            } catch (SAXException ex) {
                // An empty or unreadable body is taken as a request for all properties.
                Log.d("WebSharing", "WebDAV PROPFIND body not parsed: " + ex);
            }
        }

        XMLWriter generatedXML = new XMLWriter();
        generatedXML.writeXMLHeader();
        // The namespace declarations are appended to the element name so that they appear inside
        // the opening multistatus tag.
        generatedXML.writeElement("D", "multistatus" + generateNamespaceDeclarations(), XMLWriter.OPENING);
        writeResponse(node, requested, generatedXML);
        // Members are added only for collections, from the nodes getChildStorageNodes returns; a
        // file yields a single response even when depth is MAX_DEPTH.
        if (depth > 0 && node.isCollection()) {
            for (StorageNode child : storageModel.getChildStorageNodes(path)) {
                writeResponse(child, requested, generatedXML);
            }
        }
        generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);

        response.setStatus(SC_MULTI_STATUS);
        response.setContentType("text/xml; charset=\"UTF-8\"");
        // The whole document is built in memory first, so the status and content type are set
        // before any body byte is written.
        Writer writer = response.getWriter();
        writer.write(generatedXML.toString());
        writer.close();
        return true;
    }

    private void writeResponse(StorageNode node, List<String> requested, XMLWriter generatedXML) {
        generatedXML.writeElement("D", "response", XMLWriter.OPENING);
        writeHrefXML(node.getPath(), generatedXML);

        List<String> missing = new ArrayList<String>();
        generatedXML.writeElement("D", "propstat", XMLWriter.OPENING);
        generatedXML.writeElement("D", "prop", XMLWriter.OPENING);
        // An empty list means propname: every name in PROPERTIES is written as an empty element.
        // This holds even for a collection, so a collection also lists the get* names it lacks.
        if (requested != null && requested.isEmpty()) {
            for (String name : PROPERTIES) {
                generatedXML.writeElement("D", name, XMLWriter.NO_CONTENT);
            }
        } else {
            for (String name : requested == null ? PROPERTIES : requested) {
                // With allprop (requested null), properties the node lacks are silently left out.
                // For example, a collection's getcontentlength is omitted rather than reported as
                // 404.
                if (!writeProperty(node, name, generatedXML) && requested != null) {
                    missing.add(name);
                }
            }
        }
        generatedXML.writeElement("D", "prop", XMLWriter.CLOSING);
        writeStatus("HTTP/1.1 200 " + SC_OK_TEXT, generatedXML);
        generatedXML.writeElement("D", "propstat", XMLWriter.CLOSING);

        // The 404 propstat is written only when it has names, so a fully answered prop request has
        // one propstat.
        if (!missing.isEmpty()) {
            generatedXML.writeElement("D", "propstat", XMLWriter.OPENING);
            generatedXML.writeElement("D", "prop", XMLWriter.OPENING);
            for (String name : missing) {
                generatedXML.writeElement("D", name, XMLWriter.NO_CONTENT);
            }
            generatedXML.writeElement("D", "prop", XMLWriter.CLOSING);
            writeStatus("HTTP/1.1 404 " + SC_NOT_FOUND_TEXT, generatedXML);
            generatedXML.writeElement("D", "propstat", XMLWriter.CLOSING);
        }
        generatedXML.writeElement("D", "response", XMLWriter.CLOSING);
    }

    private void writeStatus(String status, XMLWriter generatedXML) {
        generatedXML.writeElement("D", "status", XMLWriter.OPENING);
        generatedXML.writeText(status);
        generatedXML.writeElement("D", "status", XMLWriter.CLOSING);
    }

    /**
     * Writes one property of the node; returns false when the node does not have it (file
     * properties of a collection, or an unknown name).
     */
    private boolean writeProperty(StorageNode node, String name, XMLWriter generatedXML) {
        String value;
        // creationdate, displayname and getlastmodified are tested before the collection check, so
        // collections still get them. Moving that check above them would drop getlastmodified for
        // folders.
        if ("creationdate".equals(name)) {
            value = getISOCreationDate(node.getCreationDate());
        } else if ("displayname".equals(name)) {
            value = node.getName();
        } else if ("getlastmodified".equals(name)) {
            // A new format is built on each call because SimpleDateFormat is not thread-safe.
            // Locale.US and GMT give the English day and month names and the zone that HTTP dates
            // use.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            value = format.format(new Date(node.getLastModifiedDate()));
        } else if (node.isCollection() && name.startsWith("get")) {
            return false;
        } else if ("getcontentlength".equals(name)) {
            value = Long.toString(node.getSize());
        } else if ("getcontenttype".equals(name)) {
            value = node.getContentType();
        } else if ("getetag".equals(name)) {
            value = node.getETag();
        } else if ("resourcetype".equals(name)) {
            // Written as nested elements rather than text, so it returns directly instead of
            // falling through to the shared value writer.
            generatedXML.writeElement("D", name, XMLWriter.OPENING);
            if (node.isCollection()) {
                generatedXML.writeElement("D", "collection", XMLWriter.NO_CONTENT);
            }
            generatedXML.writeElement("D", name, XMLWriter.CLOSING);
            return true;
        } else if ("supportedlock".equals(name)) {
            generatedXML.writeElement("D", name, XMLWriter.OPENING);
            // Advertises exclusive and shared write locks, matching the scopes LockInfo can carry.
            for (String scope : new String[] { "exclusive", "shared" }) {
                generatedXML.writeElement("D", "lockentry", XMLWriter.OPENING);
                generatedXML.writeElement("D", "lockscope", XMLWriter.OPENING);
                generatedXML.writeElement("D", scope, XMLWriter.NO_CONTENT);
                generatedXML.writeElement("D", "lockscope", XMLWriter.CLOSING);
                generatedXML.writeElement("D", "locktype", XMLWriter.OPENING);
                generatedXML.writeElement("D", "write", XMLWriter.NO_CONTENT);
                generatedXML.writeElement("D", "locktype", XMLWriter.CLOSING);
                generatedXML.writeElement("D", "lockentry", XMLWriter.CLOSING);
            }
            generatedXML.writeElement("D", name, XMLWriter.CLOSING);
            return true;
        } else if ("lockdiscovery".equals(name)) {
            generatedXML.writeElement("D", name, XMLWriter.OPENING);
            LockInfo lock = resourceLocks.get(node.getPath());
            // An expired lock still in the map is not reported, which leaves an empty
            // lockdiscovery element.
            if (lock != null && !lock.hasExpired()) {
                lock.toXML(generatedXML);
            }
            generatedXML.writeElement("D", name, XMLWriter.CLOSING);
            return true;
        } else {
            return false;
        }
        generatedXML.writeElement("D", name, XMLWriter.OPENING);
        // A null value, for example a node with no content type, becomes an empty element rather
        // than being treated as missing.
        generatedXML.writeText(value == null ? "" : value);
        generatedXML.writeElement("D", name, XMLWriter.CLOSING);
        return true;
    }
}
