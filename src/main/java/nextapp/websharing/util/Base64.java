package nextapp.websharing.util;

/**
 * Base64 encoding as the web client's hashes use it: standard alphabet, padded, no line breaks.
 */
public class Base64 {

    public static char[] encode(byte[] data) {
        // The result is a new array belonging to the caller.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Static helpers only; no instances.
     */
    private Base64() { }
}
