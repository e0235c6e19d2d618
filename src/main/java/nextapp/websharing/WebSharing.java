package nextapp.websharing;

/**
 * Constants and static methods for WebSharing service.
 * 
 */
public class WebSharing {
    
    /**
     * Log requests made to WebAssetHandler.
     */
    public static final boolean LOG_WEB_ASSET_REQUESTS = false;
    
    /**
     * The tag used for log messages associated with this application.
     */
    public static final String LOG_TAG = "WebSharing";

    /**
     * Log WebDAV requests and responses.
     */
    public static final boolean LOG_DAV_REQUESTS = false;

    /**
     * Log all XML transfers.
     */
    public static final boolean LOG_DAV_XML = false;

    /**
     * The minimum length password we will accept.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 1;
    
    /**
     * Interval in milliseconds between pings to the Wifi LAN gateway
     * in order to detect network interruptions.
     */
    public static final int NET_MONITOR_INTERVAL = 1000 / 2;
    
    /**
     * Maximum idle time in milliseconds before the server returns a socket timeout.
     */
    public static final int MAX_IDLE_TIME = 1000 * 10;

    /**
     * Constructs a url based on the provided parameters.  This is the url where web clients
     * should point to access the server.
     * 
     * @param host The hostname or address upon which the server is open for connections.
     * @param port The port upon which the server is open for connections.
     * @return The url where web clients should point to access this server.
     */
    public static String getUrl(String host, int port) {
        return "http://" + host + ":" + port + "/"; 
    }

    // Intentionally blank
    private WebSharing() { }
}
