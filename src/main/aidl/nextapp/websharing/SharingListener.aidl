package nextapp.websharing;

/**
 * Callbacks from SharingService to a bound client about the Wi-Fi connectivity monitor.
 */
interface SharingListener {
    void connectivityInterrupted();
    void connectivityRestored();
}
