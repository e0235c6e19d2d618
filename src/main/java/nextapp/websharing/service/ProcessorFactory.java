package nextapp.websharing.service;

import java.util.HashMap;
import java.util.Map;

import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Security;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessorFactory {

    /**
     * Keyed by processor name. Names are unique because register rejects duplicates.
     */
    private final Map<String, Processor> nameToProcessorMap = new HashMap<>();
    
    /**
     * Register a new <code>Processor</code>
     * @throws IllegalArgumentException if a <code>Processor</code> is already registered with the name.  The
     * registration name of a <code>Processor</code> may be used as a directive name in an XML document. 
     */
    public void register(Processor processor) {
        // Duplicates are rejected rather than replaced, so one element name can never silently
        // switch handlers.
        if (nameToProcessorMap.containsKey(processor.getName())) {
            throw new IllegalArgumentException("Processor name already exists: " + processor.getName());
        }
        nameToProcessorMap.put(processor.getName(), processor);
    }
    
    /**
     * Retrieves the <code>Processor</code> assigned to an XML directive name.  
     * Returns null if no <code>Processor</code> is assigned to the name.
     */
    public Processor get(String name) {
        return nameToProcessorMap.get(name);
    }
    
    /**
     * Routes each child element of an XML command to its associated processor.
     * 
     * @param context the current processing context
     * @param parent the XML command
     * @throws AccessDeniedException if the session does not have privilege for the command 
     * @throws HostException
     */
    public void processContent(Context context, Element parent)
    throws AccessDeniedException, HostException {
        // Only element children are dispatched. Text, whitespace and comment nodes are ignored.
        NodeList childNodes = parent.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; ++i) {
            if (childNodes.item(i) instanceof Element) {
                Element cmd = (Element)childNodes.item(i);
                
                Processor processor = get(cmd.getNodeName());
                if (processor == null) {
                    // An unknown directive aborts processing. Commands earlier in the same parent
                    // have already run and are not rolled back.
                    throw new HostException("Invalid processor directive: " + cmd.getNodeName(), null);
                }
                // Nested processors may ask for more than their parent, e.g. an update bit.
                if (!Security.verifyPermissions(context.getHost(), context.getConnection(), processor)) {
                    throw new AccessDeniedException(true);
                }
                processor.process(context, cmd);
            }
        }
    }
}
