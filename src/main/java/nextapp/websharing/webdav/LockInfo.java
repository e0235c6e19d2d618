package nextapp.websharing.webdav;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.util.XMLWriter;

/**
 * One WebDAV lock: its resource path, type, scope, depth, owner, tokens and expiry time. A shared
 * lock may carry several tokens.
 */
public class LockInfo {

    Path path;
    String type = "write";
    String scope = "exclusive";
    /**
     * 0 locks the resource alone; any other value locks a collection and all its members.
     */
    int depth = 0;
    String owner = "";
    /**
     * Tokens are kept without the "opaquelocktoken:" prefix; toXML adds it to each one.
     */
    List<String> tokens = new ArrayList<String>();
    /**
     * Expiry time in milliseconds since the epoch.
     */
    long expiresAt = 0;

    boolean isExclusive() {
        return "exclusive".equals(scope);
    }

    boolean hasExpired() {
        // The lock stays live through the millisecond of expiresAt itself; the default of 0 makes
        // a fresh LockInfo count as expired.
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * Writes the lock as an "activelock" element of a lock discovery answer.
     */
    void toXML(XMLWriter generatedXML) {
        generatedXML.writeElement("D", "activelock", XMLWriter.OPENING);

        generatedXML.writeElement("D", "locktype", XMLWriter.OPENING);
        // The type and scope strings become element names, e.g. <D:write/> and <D:exclusive/>, so
        // they must be valid XML names.
        generatedXML.writeElement("D", type, XMLWriter.NO_CONTENT);
        generatedXML.writeElement("D", "locktype", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "lockscope", XMLWriter.OPENING);
        generatedXML.writeElement("D", scope, XMLWriter.NO_CONTENT);
        generatedXML.writeElement("D", "lockscope", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "depth", XMLWriter.OPENING);
        generatedXML.writeText(depth == 0 ? "0" : "Infinity");
        generatedXML.writeElement("D", "depth", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "owner", XMLWriter.OPENING);
        generatedXML.writeText(owner);
        generatedXML.writeElement("D", "owner", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "timeout", XMLWriter.OPENING);
        // Whole seconds left, rounded down and never negative: 90 500 ms left gives "Second-90";
        // an expired lock gives "Second-0".
        long timeout = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
        generatedXML.writeText("Second-" + timeout);
        generatedXML.writeElement("D", "timeout", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "locktoken", XMLWriter.OPENING);
        for (String token : tokens) {
            generatedXML.writeElement("D", "href", XMLWriter.OPENING);
            generatedXML.writeText("opaquelocktoken:" + token);
            generatedXML.writeElement("D", "href", XMLWriter.CLOSING);
        }
        generatedXML.writeElement("D", "locktoken", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "lockroot", XMLWriter.OPENING);
        generatedXML.writeElement("D", "href", XMLWriter.OPENING);
        generatedXML.writeText(path.toString());
        generatedXML.writeElement("D", "href", XMLWriter.CLOSING);
        generatedXML.writeElement("D", "lockroot", XMLWriter.CLOSING);

        generatedXML.writeElement("D", "activelock", XMLWriter.CLOSING);
    }
}
