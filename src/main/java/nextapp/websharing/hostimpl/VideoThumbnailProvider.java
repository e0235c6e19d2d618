/*
 * Produces PNG thumbnail streams for media-store videos and keeps them as files under the
 * application's storage. The static initializer looks up MediaStore.Video.Thumbnails.getThumbnail
 * and MICRO_KIND by reflection; if that fails, every request gets the default white PNG.
 * getThumbnail takes a per-ContentId lock, reuses an existing file or calls generateThumbnail to
 * write one, and falls back to the default image when no non-empty file results. Callers receive
 * an open stream and must close it.
 */
package nextapp.websharing.hostimpl;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.ImageUtil;

public class VideoThumbnailProvider {
    private final static String THUMBNAIL_CACHE_PATH = "VideoThumbnail";
    /**
     * One lock object per ContentId lets different videos generate at the same time, while two
     * requests for the same video wait on each other instead of writing one file together; entries
     * are never removed.
     */
    private static final Map<ContentId, Object> thumbnailGenerationLockMap = new HashMap<ContentId, Object>();
    
    /**
     * Indicates whether the device supports generation of thumbnails
     * for videos. 
     */
    public static boolean DEVICE_THUMBNAIL_SUPPORT;
    
    /**
     * Non-null only when DEVICE_THUMBNAIL_SUPPORT is true, so getThumbnail checks that flag before
     * anything reaches this method.
     */
    private static Method GET_THUMBNAIL_METHOD;
    private static int MICRO_KIND;
    
    static {
        // Try to get reflective access to the MICRO_KIND thumbnail generation
        // option.  Initialize DEVICE_THUMBNAIL_SUPPORT based on whether this
        // attempt was successful.
        int microKind = -1;
        // Results stay in locals and reach the static fields only after all three lookups succeed,
        // so a partial result, such as the class found but the method missing, leaves every field
        // at its unsupported value.
        Method getThumbnailMethod = null;
        boolean success = false;
        try {
            Class<?> c = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            // getInt(null) reads a static field, which needs no instance.
            microKind = c.getField("MICRO_KIND").getInt(null);
            getThumbnailMethod = c.getMethod("getThumbnail", 
                    ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
            success = true;
        } catch (ClassNotFoundException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false
        } catch (IllegalArgumentException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false
        } catch (SecurityException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false
        } catch (IllegalAccessException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false
        } catch (NoSuchFieldException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false;
        } catch (NoSuchMethodException e) {
            // Leave DEVICE_THUMBNAIL_SUPPORT == false;
        }
        
        if (success) {
            DEVICE_THUMBNAIL_SUPPORT = true;
            GET_THUMBNAIL_METHOD = getThumbnailMethod;
            MICRO_KIND = microKind;
        } else {
            DEVICE_THUMBNAIL_SUPPORT = false;
            GET_THUMBNAIL_METHOD = null;
            MICRO_KIND = -1;
        }
    }
    
    private static void generateThumbnail(Context context, ContentId contentId, File file) throws IOException {
        try {
            // Internal-storage videos get no file, so getThumbnail serves the default image and
            // takes this path again on each request.
            if (contentId.getStorageBase() == StorageBase.INTERNAL) {
                return;
            }
            // A static method is invoked with a null receiver, and null options mean default
            // decoding; a null bitmap writes no file, which leads to the default image.
            Bitmap bitmap = (Bitmap) GET_THUMBNAIL_METHOD.invoke(null, 
                    context.getContentResolver(), contentId.getId(), MICRO_KIND, null);
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(file);
                boolean written = false;
                try {
                    // PNG is lossless, so Android ignores the quality value for this format.
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                } finally {
                    out.close();
                    // A partial file would be served later as the thumbnail.
                    if (!written) {
                        file.delete();
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("Internal exception: " + ex);
        } catch (IllegalAccessException ex) {
            throw new IOException("Internal exception: " + ex);
        } catch (InvocationTargetException ex) {
            throw new IOException("Internal exception: " + ex);
        }
    }
    
    private final static InputStream getDefaultThumbnail() {
        return ImageUtil.getWhitePng();
    }
    
    public static InputStream getThumbnail(Context context, ContentId contentId) throws IOException {
        if (!DEVICE_THUMBNAIL_SUPPORT) {
            return getDefaultThumbnail();
        }
        // The lock is fetched before synchronizing, so the map's monitor is not held while a
        // thumbnail is generated.
        Object lock = getThumbnailGenerationLock(contentId);
        synchronized(lock) {
            // Null when the application storage path is unavailable for this storage base.
            File file = getThumbnailFile(contentId);
            if (file == null) {
                return getDefaultThumbnail();
            }
            if (!file.exists()) {
                generateThumbnail(context, contentId, file);
                file = getThumbnailFile(contentId);
            }
            // An empty file counts as missing here; because exists() passes on later calls, such a
            // file is not regenerated and keeps yielding the default image.
            if (file == null || !file.exists() || file.length() == 0) {
                return getDefaultThumbnail();
            } else {
                return new FileInputStream(file);
            }
        }
    }
    
    private static File getThumbnailFile(ContentId contentId) {
        File videoThumbnailPath = HostImpl.getApplicationStoragePath(contentId.getStorageBase(), THUMBNAIL_CACHE_PATH);
        if (videoThumbnailPath == null) {
            return null;
        } else {
            // For example, id 42 maps to 42.png in the VideoThumbnail directory of that storage
            // base.
            return new File(videoThumbnailPath, contentId.getId() + ".png");
        }
    }
    
    /**
     * Lookup and creation happen under the map's monitor, so two threads asking for the same
     * ContentId always get the same object.
     */
    private static Object getThumbnailGenerationLock(ContentId contentId) {
        synchronized(thumbnailGenerationLockMap) {
            Object lock = thumbnailGenerationLockMap.get(contentId);
            if (lock == null) {
                lock = new Object(){};
            }
            thumbnailGenerationLockMap.put(contentId, lock);
            return lock;
        }
    }
}
