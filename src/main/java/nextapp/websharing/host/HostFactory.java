/*
 * Single-method factory that supplies Host instances.
 */
package nextapp.websharing.host;

public interface HostFactory {
    Host newHost();
}
