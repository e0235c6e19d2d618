package nextapp.websharing.web.host;

import nextapp.websharing.host.Host;

/**
 * Any class responsible for the creation of a new Host instance.
 */
public interface HostFactory {
    /**
     * Each call is expected to return a new Host.
     */
    public Host createHost();
}
