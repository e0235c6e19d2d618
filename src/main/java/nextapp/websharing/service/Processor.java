package nextapp.websharing.service;

import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Permissions;

import org.w3c.dom.Element;

/**
 * A named command handler. ProcessorFactory dispatches XML elements whose tag name equals
 * getName().
 */
public interface Processor 
extends Permissions {

    /**
     * Retrieves the name that this processor is registered for.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Processes a command.
     * 
     * @param context the processing context
     * @param cmd the command
     * @throws AccessDeniedException
     * @throws HostException
     */
    public void process(Context context, Element cmd) throws AccessDeniedException, HostException;
}
