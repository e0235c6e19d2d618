/*
 * Bit flags for a session's rights. Each is a distinct power of two, so they combine with bitwise
 * OR into the value getPermissions returns; for example, owner plus file access is 2 | 256 = 258.
 */
package nextapp.websharing.host;

public interface Permissions {
    static final int PERMISSION_AUTHENTICATED = 1;
    static final int PERMISSION_FILE_ACCESS = 256;
    static final int PERMISSION_FILE_UPDATE = 4096;
    static final int PERMISSION_MUSIC_ACCESS = 512;
    static final int PERMISSION_MUSIC_UPDATE = 8192;
    static final int PERMISSION_NEW_SESSION = 4;
    static final int PERMISSION_OWNER = 2;
    static final int PERMISSION_PHOTO_ACCESS = 1024;
    static final int PERMISSION_VIDEO_ACCESS = 2048;

    int getPermissions();
}
