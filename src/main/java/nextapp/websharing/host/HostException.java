package nextapp.websharing.host;

/**
 * Exception occurring within the host server.
 */
public class HostException extends Exception {
    /**
     * Wraps the underlying cause so it is kept for logging.
     */
    public HostException(String s, Throwable ex) {
        super(s, ex);
    }
}
