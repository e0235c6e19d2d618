/*
 * Maps the two StorageBase values to directories and MediaStore content URIs. Internal storage
 * counts as present only if /emmc exists and was readable when the class loaded. External storage
 * is always treated as available. When internal storage is absent, getAvailableStorage lists only
 * EXTERNAL and the INTERNAL URI getters return null.
 */
package nextapp.websharing;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import nextapp.websharing.host.StorageBase;

public class Storage {
    
    /**
     * Volume names passed to MediaStore getContentUri; the internal volume is addressed as
     * "phoneStorage".
     */
    private static final String VOLUME_NAME_EXTERNAL = "external";
    private static final String VOLUME_NAME_PHONE_STORAGE = "phoneStorage";

    /**
     * Fixed once at class initialization; a card at /emmc that appears later is not noticed.
     */
    private static File INTERNAL_DIRECTORY;
    
    static {
        File emmc = new File("/emmc");
        if (emmc.exists() && emmc.canRead()) {
            INTERNAL_DIRECTORY = emmc;
        } else {
            INTERNAL_DIRECTORY = null;
        }
    }

    /**
     * Lists INTERNAL first when present, so callers see it ahead of external storage.
     */
    public static StorageBase[] getAvailableStorage() {
        if (isAvailable(StorageBase.INTERNAL)) {
            return new StorageBase[]{StorageBase.INTERNAL, StorageBase.EXTERNAL};
        } else {
            return new StorageBase[]{StorageBase.EXTERNAL};
        }
    }

    /**
     * Matches by path prefix and checks external storage first. For example, if external storage
     * is /mnt/sdcard, "/mnt/sdcard/DCIM/a.jpg" gives EXTERNAL. A path under neither root gives
     * null.
     */
    public static StorageBase getStorageBase(File file) {
        String filePath = file.getAbsolutePath();
        if (filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return StorageBase.EXTERNAL;
        }
        if (INTERNAL_DIRECTORY != null && filePath.startsWith(INTERNAL_DIRECTORY.getAbsolutePath())) {
            return StorageBase.INTERNAL;
        }
        return null;
    }

    /**
     * Every value other than INTERNAL, null included, counts as available.
     */
    public static boolean isAvailable(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            return INTERNAL_DIRECTORY != null;
        } else {
            return true;
        }
    }

    /**
     * Unlike isAvailable, this also checks read permission on the directory at call time.
     */
    public static boolean isReadable(StorageBase storageBase) {
        if (!isAvailable(storageBase)) {
            return false;
        }
        File file = getDirectory(storageBase);
        if (file == null) {
            return false;
        }
        return file.canRead();
    }

    /**
     * A null argument makes the switch throw NullPointerException before any case is reached.
     */
    public static String getVolumeName(StorageBase storageBase) {
        switch (storageBase) {
        case EXTERNAL:
            return VOLUME_NAME_EXTERNAL;
        case INTERNAL:
            return VOLUME_NAME_PHONE_STORAGE;
        default:
            throw new IllegalArgumentException("Invalid StorageBase: " + storageBase);
        }
    }

    public static File getDirectory(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            return INTERNAL_DIRECTORY;
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Each INTERNAL getter returns null without /emmc and builds the URI from the internal volume
     * name. External requests use MediaStore's fixed external URI.
     */
    public static Uri getAudioAlbumsUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Audio.Albums.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        }
    }

    public static Uri getAudioArtistsUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Audio.Artists.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        }
    }

    public static Uri getAudioMediaUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Audio.Media.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    public static Uri getAudioPlaylistsUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Playlist members need the playlist id, so both branches build the URI from a volume name
     * rather than a fixed constant.
     */
    public static Uri getAudioPlaylistsMembersUri(StorageBase storageBase, int playListId) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Audio.Playlists.Members.getContentUri(VOLUME_NAME_PHONE_STORAGE, 
                    playListId);
        } else {
            return MediaStore.Audio.Playlists.Members.getContentUri(VOLUME_NAME_EXTERNAL, 
                    playListId);
        }
    }

    public static Uri getImagesMediaUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Images.Media.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Adds distinct=true to the images URI. It requires that URI to exist: for INTERNAL without
     * /emmc it is null and buildUpon throws NullPointerException.
     */
    public static Uri getImagesBucketsUri(StorageBase storageBase) {
        return getImagesMediaUri(storageBase).buildUpon().appendQueryParameter("distinct", "true").build();
    }

    public static Uri getVideoMediaUri(StorageBase storageBase) {
        if (storageBase == StorageBase.INTERNAL) {
            if (INTERNAL_DIRECTORY == null) {
                return null;
            }
            return MediaStore.Video.Media.getContentUri(VOLUME_NAME_PHONE_STORAGE);
        } else {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

}
