package nextapp.websharing.host;

/**
 * <p>In a multi-storage device, this is used to indicate which of the
 * available storage bases is to be used.</p>
 */
public enum StorageBase {
    /**
     * The order of the values is the order of the enum's ordinals.
     */
    EXTERNAL, INTERNAL;
}
