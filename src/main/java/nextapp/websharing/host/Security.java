/*
 * Decides whether the current user may reach a file or perform a request. canAccess accepts a file
 * only if it lies at or below the user root path of one of the host's available storage bases,
 * found by walking the file's canonical path up through its parents. verifyPermissions checks the
 * request's permission bits against the user's authentication, the connection's hash verification
 * and the guest settings of the configuration, one setting per capability.
 */
package nextapp.websharing.host;

import java.io.File;
import java.io.IOException;

import nextapp.websharing.service.Connection;
import nextapp.websharing.util.FileUtil;

public class Security {

    /**
     * Returns true when minimum equals the canonical test path or one of its ancestors.
     * File.equals compares path strings, so minimum must be in the same canonical form to match.
     * For /sdcard/a/b the loop tries /sdcard/a/b, /sdcard/a, /sdcard and /, then stops at null.
     */
    private static boolean testFileAccess(File minimum, File test) {
        if (minimum == null) {
            return false;
        }
        try {
            test = FileUtil.getCanonicalFile(test);
            while (test != null) {
                if (test.equals(minimum)) {
                    return true;
                }
                test = test.getParentFile();
            }
            return false;
        } catch (IOException e) {
            // A path that cannot be canonicalized is refused rather than allowed.
            return false;
        }
    }

    public static boolean canAccess(Host host, File file) {
        try {
            StorageBase[] storageBases = host.getAvailableStorage();
            for (StorageBase base: storageBases) {
                File test = host.getUserPath(base, null);
                if (testFileAccess(test, file)) {
                    return true;
                }
            }
            return false;
        } catch (HostException e) {
            // Failing to list storage or to resolve a user path denies access.
            return false;
        }
    }

    /**
     * Checks apply only when PERMISSION_AUTHENTICATED is set; without it every request is allowed.
     */
    public static boolean verifyPermissions(Host host, Connection conn, Permissions permissions) {
        int mode = permissions.getPermissions();
        if ((mode & Permissions.PERMISSION_AUTHENTICATED) != 0) {
            Configuration configuration = host.getConfiguration();
            if (!host.getUserState().isAuthenticated()) {
                return false;
            }
            // Hash verification is only checked when a connection is supplied, so a null conn
            // passes this step.
            if (conn != null &&
                    !conn.isHashVerified() && configuration.isHashVerificationEnabled()) {
                return false;
            }
            // Owners skip the guest checks. For guests, each permission asks for one capability.
            if (!host.getUserState().isOwner()) {
                if (!configuration.isGuestFileAccessEnabled() &&
                        (mode & Permissions.PERMISSION_FILE_ACCESS) != 0) {
                    return false;
                }
                if (!configuration.isGuestFileUpdateEnabled() &&
                        (mode & Permissions.PERMISSION_FILE_UPDATE) != 0) {
                    return false;
                }
                if (!configuration.isGuestMusicAccessEnabled() &&
                        (mode & Permissions.PERMISSION_MUSIC_ACCESS) != 0) {
                    return false;
                }
                if (!configuration.isGuestMusicUpdateEnabled() &&
                        (mode & Permissions.PERMISSION_MUSIC_UPDATE) != 0) {
                    return false;
                }
                if (!configuration.isGuestPhotoAccessEnabled() &&
                        (mode & Permissions.PERMISSION_PHOTO_ACCESS) != 0) {
                    return false;
                }
                if (!configuration.isGuestVideoAccessEnabled() &&
                        (mode & Permissions.PERMISSION_VIDEO_ACCESS) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
