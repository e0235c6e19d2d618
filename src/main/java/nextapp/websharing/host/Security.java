package nextapp.websharing.host;

import java.io.File;
import java.io.IOException;

import nextapp.websharing.service.Connection;
import nextapp.websharing.util.FileUtil;

public class Security {

    /**
     * True only if test, once made canonical, is minimum or lies below it; a null minimum or a
     * failure to resolve the path denies access.
     */
    private static boolean testFileAccess(File minimum, File test) {
        if (minimum == null) {
            return false;
        }
        try {
            // Canonical form resolves ".." and links, so a path cannot climb out of minimum by
            // name alone.
            test = FileUtil.getCanonicalFile(test);
            while (test != null) {
                if (test.equals(minimum)) {
                    return true;
                }
                test = test.getParentFile();
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A file is reachable if it lies under the user path of any available storage base; a
     * HostException denies access.
     */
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
            return false;
        }
    }

    /**
     * Checks apply only when bit 0x1 is set; with that bit clear every request is allowed.
     */
    public static boolean verifyPermissions(Host host, Connection conn, Permissions permissions) {
        int mode = permissions.getPermissions();
        if ((mode & 0x1) != 0) {
            Configuration configuration = host.getConfiguration();
            if (!host.getUserState().isAuthenticated()) {
                return false;
            }
            // A null connection skips the hash check but not the other checks.
            if (conn != null &&
                    !conn.isHashVerified() && configuration.isHashVerificationEnabled()) {
                return false;
            }
            // Owners skip the guest checks. For guests, each bit asks for one capability: 0x100
            // file access, 0x1000 file update, 0x200 music access, 0x2000 music update, 0x400
            // photo access, 0x800 video access.
            if (!host.getUserState().isOwner()) {
                if (!configuration.isGuestFileAccessEnabled() &&
                        (mode & 0x100) != 0) {
                    return false;
                }
                if (!configuration.isGuestFileUpdateEnabled() &&
                        (mode & 0x1000) != 0) {
                    return false;
                }
                if (!configuration.isGuestMusicAccessEnabled() &&
                        (mode & 0x200) != 0) {
                    return false;
                }
                if (!configuration.isGuestMusicUpdateEnabled() &&
                        (mode & 0x2000) != 0) {
                    return false;
                }
                if (!configuration.isGuestPhotoAccessEnabled() &&
                        (mode & 0x400) != 0) {
                    return false;
                }
                if (!configuration.isGuestVideoAccessEnabled() &&
                        (mode & 0x800) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
