/*
 * Lists image folders and paged images from the Android media store for one storage base, and
 * resolves each image's file path and thumbnail. getImages reads a page of rows, keeps them in
 * imageCache by id, and fills in thumbnail details through loadImage. The file-name lookups also
 * use loadImage, which queries the store by id when the cache misses. Thumbnails come from the
 * media store's mini thumbnail when one exists; otherwise they come from a JPEG in the app's
 * ImageThumbnail directory, which is written only when generation is requested. A static lock
 * serializes thumbnail lookup and generation across all instances.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.websharing.Storage;
import nextapp.websharing.host.Image;
import nextapp.websharing.host.ImageFolder;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.StorageBase;

public class ImageManagerImpl implements ImageManager {

    private static final String TAG = "WebSharing";

    /**
     * Column order matters: getImageFolders reads index 0 as the bucket id and index 1 as its
     * display name.
     */
    private static final String[] IMAGE_BUCKET_PROJECTION = new String[] {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };
    
    private static final String CUSTOM_THUMBNAIL_CACHE_PATH = "ImageThumbnail";
    
    /**
     * Rows are read by index: 0 id, 1 bucket id, 2 MIME type, 3 file path, 4 date added.
     */
    private static final String[] IMAGE_DATA_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
    };
    
    /**
     * Static, so thumbnail lookups and file writes from different manager instances are serialized
     * as well.
     */
    private static final Object IMAGE_RETRIEVE_LOCK = new Object();
    
    /**
     * loadThumbnailMediaStore reads indexes 3, 4 and 5 as width, height and file path.
     */
    private static final String[] THUMBNAIL_DATA_PROJECTION = new String[] {
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.KIND,
            MediaStore.Images.Thumbnails.WIDTH,
            MediaStore.Images.Thumbnails.HEIGHT,
            MediaStore.Images.Thumbnails.DATA
    };
    
    /**
     * Images wider than tall are scaled until their width fits 512, others until their height fits
     * 384; the aspect ratio of 1 separates the two cases.
     */
    private static final int THUMBNAIL_GENERATION_HEIGHT = 384;
    
    private static final double THUMBNAIL_GENERATION_AR = 1;
    
    private static final int THUMBNAIL_GENERATION_WIDTH = 512;
        
    /**
     * Builds "<app storage>/ImageThumbnail/<id>.jpeg". The directory is created as a side effect,
     * and null is returned when it cannot be.
     */
    private static File getCustomThumbnailFile(StorageBase storageBase, int imageId) {
        File thumbnailPath = HostImpl.getApplicationStoragePath(storageBase, CUSTOM_THUMBNAIL_CACHE_PATH);
        return thumbnailPath == null ? null : new File(thumbnailPath, imageId + ".jpeg");
    }

    private Context context;
    
    /**
     * Holds only the rows of the latest getImages page, keyed by media id, and is guarded by its
     * own monitor.
     */
    private Map<Integer, ImageImpl> imageCache;
    
    public ImageManagerImpl(Context context) {
        this.context = context;
        imageCache = new HashMap<Integer, ImageImpl>();
    }

    /**
     * The thumbnail type is fixed to JPEG, the format of the custom thumbnails this class writes;
     * only the full image path is set here, and the thumbnail fields are filled in later.
     */
    private ImageImpl createImageFromImageDataProjectionRow(Cursor cursor) {
        ImageImpl image = new ImageImpl(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                "image/jpeg",
                cursor.getLong(4));
        image.setImageLocation(cursor.getString(3));
        return image;
    }

    @Override
    public void delete(StorageBase storageBase, int imageId) {

        // Delete the image file
        String imageFileName = getImageFileName(storageBase, imageId);
        // The path is looked up before the media row is deleted below, because the lookup may need
        // to query that row.
        if (imageFileName != null) {
            File imageFile = new File(imageFileName);
            if (imageFile.exists() && imageFile.canWrite()) {
                imageFile.delete();
            }
        }
        
        // Delete from the media database
        try {
            // Provider failures are logged and not rethrown, so the cached thumbnail below is
            // still removed.
            Uri uri = Uri.withAppendedPath(Storage.getImagesMediaUri(storageBase), String.valueOf(imageId));
            int count = context.getContentResolver().delete(uri, null, null);
            Log.d(TAG, "Deleted " + count + " image(s) from media database.");
        } catch (UnsupportedOperationException ex) {
            Log.d(TAG, "Media database image delete failed: " + ex);
        } catch (RuntimeException ex) {
            Log.d(TAG, "Media database image delete failed: " + ex);
        }
        
        // Delete the cached thumbnail
        File customThumbnailFile = getCustomThumbnailFile(storageBase, imageId);
        // The thumbnail is removed only if it is present and writable; a failed delete is ignored.
        if (customThumbnailFile != null && customThumbnailFile.exists() && customThumbnailFile.canWrite()) {
            customThumbnailFile.delete();
        }
    }
    
    @Override
    public void delete(File[] imageFiles) {
        // Do Nothing
    }
    
    /**
     * Halves the governing side until it fits, records the resulting size and path on the image,
     * and writes the JPEG only when generateThumbnail is true. For 3000x2000 the ratio is 1.5, so
     * width is checked against 512: 3000, 1500, 750, 375 gives scale 8 and a 375x250 thumbnail.
     * For 1536x2048 the ratio is 0.75, so height is checked against 384: 2048, 1024, 512, 256
     * gives scale 8 and 192x256.
     */
    private void generateCustomThumbnail(StorageBase storageBase, ImageImpl image, boolean generateThumbnail) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getImageLocation(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            
            // A zero height avoids dividing by zero and falls into the height case.
            double ar = imageHeight == 0 ? 1 : (double) imageWidth / imageHeight;
            
            int targetDimension;
            int actualDimension;
            if (ar > THUMBNAIL_GENERATION_AR) {
                targetDimension = THUMBNAIL_GENERATION_WIDTH;
                actualDimension = imageWidth;
            } else {
                targetDimension = THUMBNAIL_GENERATION_HEIGHT;
                actualDimension = imageHeight;
            }
            
            int scaleFactor;
            for (scaleFactor = 1; (actualDimension / scaleFactor) > targetDimension; scaleFactor *= 2);
            
            int thumbnailWidth = imageWidth / scaleFactor;
            int thumbnailHeight = imageHeight / scaleFactor;
            
            image.setThumbnailWidth(thumbnailWidth);
            image.setThumbnailHeight(thumbnailHeight);
                    
            File customThumbnailFile = getCustomThumbnailFile(storageBase, image.getId());
            // The path is set before any file is written, so with generateThumbnail false the
            // image points at a thumbnail file that may not exist yet.
            image.setThumbnailImageLocation(customThumbnailFile.getPath());
            
            if (generateThumbnail) {
                options = new BitmapFactory.Options();
                // The power-of-two factor is passed as inSampleSize, so the decoder subsamples
                // straight to the computed size.
                options.inSampleSize = scaleFactor;
                Bitmap bitmap = BitmapFactory.decodeFile(image.getImageLocation(), options);
                if (bitmap == null) {
                    throw new IOException("Cannot decode " + image.getImageLocation());
                }
    
                // Write the thumbnail to disk
                FileOutputStream fos = new FileOutputStream(customThumbnailFile);
                try {
                    // Compresses as JPEG at quality 70; the stream is closed in finally even if
                    // compression throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                } finally {
                    fos.close();
                }
            }
            
            Log.d(TAG, "----genthumb, bitmap=" + image.getId());
            
        } catch (IOException ex) {
            Log.e(TAG, "Thumbnail generation failed.", ex);
            // No thumbnail file was written, so none is offered.
            image.setThumbnailImageLocation(null);
        }
        
    }

    @Override
    public String getImageFileName(StorageBase storageBase, int imageId) {
        // A plain path lookup never writes a thumbnail.
        ImageImpl image = loadImage(storageBase, imageId, false);
        return image == null ? null : image.getImageLocation();
    }
    
    @Override
    public String getImageFolderName(StorageBase storageBase, int folderId) {
        String ret;
                        
        if (!Storage.isReadable(storageBase)) {
            ret = null;
        } else {
            // The folder name comes from the parent directory of the first image in the bucket,
            // e.g. "/sdcard/DCIM/Camera/a.jpg" gives "Camera"; when no row matches, the result is
            // null.
            Cursor cursor = context.getContentResolver().query(
                    Storage.getImagesMediaUri(storageBase),
                    IMAGE_DATA_PROJECTION, "bucket_id=?", new String[] { Integer.toString(folderId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String fileName = cursor.getString(3);
                        File file = new File(fileName);
                        ret = file.getParentFile().getName();
                    } else {
                        ret = null;
                    }
                } finally {
                    cursor.close();
                }
            } else {
                ret = null;
            }
        }

        return ret;
    }
    
    @Override
    public QueryResult<ImageFolder> getImageFolders(StorageBase storageBase, int start, int finish) {

        QueryResult<ImageFolder> ret;
        
        // Unreadable storage yields an empty result with a zero total.
        if (!Storage.isReadable(storageBase)) {
            ret = new QueryResult<ImageFolder>(0, new ImageFolder[0], 0, 0);
        } else {
            List<ImageFolder> bucketList = new ArrayList<ImageFolder>();
            Cursor cursor = context.getContentResolver().query(
                    Storage.getImagesBucketsUri(storageBase), 
                    IMAGE_BUCKET_PROJECTION, null, null, 
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            try {
                // finish is exclusive, and the loop stops early at the last row. With 12 buckets,
                // start 10 and finish 20 return 2 folders and a total of 12. A start past the end
                // gives no items but still reports the total.
                if (cursor != null && cursor.moveToPosition(start)) {
                    int count = cursor.getCount();
                    for (int i = start; i < finish; i++) {
                        ImageFolder bucket = new ImageFolder(cursor.getInt(0), cursor.getString(1));
                        bucketList.add(bucket);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    ret = new QueryResult<ImageFolder>(count, bucketList.toArray(new ImageFolder[bucketList.size()]), start, finish);   
                } else {
                    ret = new QueryResult<ImageFolder>(cursor == null ? 0 : cursor.getCount(), new ImageFolder[0], 0, 0);
                }
    
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                
            }
        }

        return ret;
    }

    @Override
    public QueryResult<Image> getImages(StorageBase storageBase, int start, int finish, ImageQuery imageQuery) {
        synchronized (imageCache) {
            // The cache is cleared on every call so it holds only this page. Holding its lock
            // through the loop lets loadImage, which reenters the same monitor, find each row just
            // added.
            imageCache.clear();
            
            List<Image> imageList = new ArrayList<Image>();
            
            QueryResult<Image> ret;
            Cursor cursor = null;
            
            if (!Storage.isReadable(storageBase)) {
                
                // Not readable, or no storage present
                ret = new QueryResult<Image>(0, new Image[0], 0, 0);
                
            } else {
            
                try {
                    
                    String whereClause;
                    String[] whereParams;
                    switch (imageQuery.getMode()) {
                    // LIKE with "<root>/DCIM/%" matches every file below the DCIM directory,
                    // including nested folders.
                    case ImageQuery.MODE_CAMERA:
                        // Images under the DCIM directory
                        whereClause = MediaStore.Images.Media.DATA + " LIKE ?";
                        whereParams = new String[] { new File(Storage.getDirectory(storageBase), Environment.DIRECTORY_DCIM).getAbsolutePath() + "/%" };
                        break;
                    case ImageQuery.MODE_FOLDER:
                        // Images in a single folder
                        whereClause = MediaStore.Images.Media.BUCKET_ID + "=?";
                        whereParams = new String[] { Integer.toString(imageQuery.getFolderId()) };
                        break;
                    case ImageQuery.MODE_ALL:
                        // All images
                        whereClause = null;
                        whereParams = null;
                        break;
                    // An unknown mode throws before any query; the cursor is still null, so
                    // finally skips closing it.
                    default:
                        throw new IllegalArgumentException("Invalid query.");
                    }
                    
                    cursor = context.getContentResolver().query(
                            Storage.getImagesMediaUri(storageBase),
                            IMAGE_DATA_PROJECTION, whereClause, whereParams, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    if (cursor == null || !cursor.moveToPosition(start)) {
                        ret = new QueryResult<Image>(cursor == null ? 0 : cursor.getCount(), new Image[0], 0, 0);
                    } else {
                        
                        int totalCount = cursor.getCount();
        
                        for (int index = start; index < finish; index++) {
                    
                            ImageImpl image = createImageFromImageDataProjectionRow(cursor);
                            imageList.add(image);
                            
                            // The row is cached before loadImage runs, so loadImage fills the
                            // thumbnail fields on this same object instead of querying again; its
                            // return value is not needed.
                            imageCache.put(image.getId(), image);
                            
                            loadImage(storageBase, image.getId(), false);
                            
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                        
                        ret = new QueryResult<Image>(totalCount, imageList.toArray(new Image[imageList.size()]), start, finish);   
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            
            return ret;
        }
    }

    @Override
    public String getThumbnailFileName(StorageBase storageBase, int imageId) {
        // Passing true lets a missing custom thumbnail be written now.
        ImageImpl image = loadImage(storageBase, imageId, true);
        return image == null ? null : image.getThumbnailImageLocation();
    }

    /**
     * Uses the cached row when present, otherwise queries by id; returns null for an unknown id.
     * The media store thumbnail is preferred over the custom one. The cache is read under its own
     * lock, which getImages holds while it fills the cache, and released before IMAGE_RETRIEVE_LOCK
     * is taken, so the two locks are never taken in the opposite order to getImages.
     */
    private ImageImpl loadImage(StorageBase storageBase, int imageId, boolean generateThumbnail) {
        ImageImpl image;
        synchronized (imageCache) {
            image = imageCache.get(imageId);
        }
        synchronized (IMAGE_RETRIEVE_LOCK) {
            if (image == null) {
                Cursor cursor = null;
                
                try {
                    cursor = context.getContentResolver().query(
                            Storage.getImagesMediaUri(storageBase),
                            IMAGE_DATA_PROJECTION, MediaStore.Images.Media._ID + "=?",
                            new String[] { Integer.toString(imageId) }, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        // Invalid image id
                        return null;
                    } else {
                        image = createImageFromImageDataProjectionRow(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            
            // Media store thumbnail data overwrites any earlier thumbnail fields; the custom file
            // is used only when the store has no thumbnail.
            boolean success = loadThumbnailMediaStore(image);
            
            if (!success) {
                // Load or generate custom thumbnail
                loadThumbnailCustom(storageBase, image, generateThumbnail);
            }
            
            return image;
        }
    }
    
    private void loadThumbnailCustom(StorageBase storageBase, ImageImpl image, boolean generateThumbnail) {
        // Taking IMAGE_RETRIEVE_LOCK again is harmless because Java monitors are reentrant and
        // loadImage already holds it.
        synchronized (IMAGE_RETRIEVE_LOCK) {
            File thumbnailFile = getCustomThumbnailFile(storageBase, image.getId());
            if (thumbnailFile == null) {
                return;
            }
            image.setThumbnailImageLocation(thumbnailFile.getPath());
    
            // An existing file is reused with its stored dimensions. Otherwise the size and path
            // are computed, and the file is written only if generation was requested.
            if (thumbnailFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(thumbnailFile.getPath(), options);
                image.setThumbnailWidth(options.outWidth);
                image.setThumbnailHeight(options.outHeight);
                image.setThumbnailImageLocation(thumbnailFile.getPath());
            } else {
                generateCustomThumbnail(storageBase, image, generateThumbnail);
            }
        }
    }
    
    private boolean loadThumbnailMediaStore(ImageImpl image) {
        // Returns true only when the store has a mini thumbnail row for this id; otherwise the
        // image is left untouched.
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                context.getContentResolver(), image.getId(), MediaStore.Images.Thumbnails.MINI_KIND, THUMBNAIL_DATA_PROJECTION);
        boolean success = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    success = true;
                    image.setThumbnailWidth(cursor.getInt(3));
                    image.setThumbnailHeight(cursor.getInt(4));
                    image.setThumbnailImageLocation(cursor.getString(5));
                }
            } finally {
                cursor.close();
            }
        }
        return success;
    }
}
