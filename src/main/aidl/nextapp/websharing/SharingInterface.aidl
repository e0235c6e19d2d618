package nextapp.websharing;

import nextapp.websharing.SharingListener;

/**
 * The interface SharingService gives to bound clients such as HomeActivity.
 */
interface SharingInterface {
    void disableConnectivityMonitor();
    String getGeneratedGuestPassword();
    String getGeneratedOwnerPassword();
    String getUrl();
    boolean isActive();
    boolean isConnectivityInterrupted();
    boolean isDirectAccess();
    boolean isGuestEnabled();
    boolean isInternalNetwork();
    boolean isOwnerEnabled();
    boolean isStartFailed();
    boolean isTransferActive();
    void registerListener(SharingListener l);
    void retestConnectivity();
    void unregisterListener(SharingListener l);
}
