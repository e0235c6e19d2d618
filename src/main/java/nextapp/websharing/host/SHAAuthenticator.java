/*
 * Checks a password hash against the configured passwords and records the result in the host's
 * UserState.
 */
package nextapp.websharing.host;

public class SHAAuthenticator {
    private static final int AUTH_FAIL_TIMEOUT = 3000;
    private static final Object AUTH_LOCK = new Object();
    private static int failedAuthCount = 0;

    /**
     * A single static lock makes attempts run one at a time. Authentication is cleared first.
     * Direct access grants owner rights; otherwise the guest password is tested before the owner
     * password, so equal passwords yield a guest. The failure counter is shared and never reset:
     * from the sixth failure onward, each failure sleeps three seconds while still holding the
     * lock.
     */
    public static void authenticate(Host host, String passHash)
            throws HostException {
        synchronized (AUTH_LOCK) {
            Configuration configuration = host.getConfiguration();
            UserState userState = host.getUserState();
            userState.setAuthenticated(false);
            if (configuration.isDirectAccess()) {
                userState.setOwner(true);
                userState.setAuthenticated(true);
            } else if (configuration.getGuestPassword() != null
                    && SHAVerify.testPassword(host, configuration.getGuestPassword(), passHash)) {
                userState.setOwner(false);
                userState.setAuthenticated(true);
            } else if (configuration.getOwnerPassword() != null
                    && SHAVerify.testPassword(host, configuration.getOwnerPassword(), passHash)) {
                userState.setOwner(true);
                userState.setAuthenticated(true);
            } else {
                failedAuthCount++;
                if (failedAuthCount > 5)
                    try {
                        Thread.sleep(AUTH_FAIL_TIMEOUT);
                    } catch (InterruptedException ex) {
                    }
            }
        }
    }
}
