/*
 * Serves video listings and details from the Android media store for one storage base. getVideos
 * queries the video content URI, optionally limited to paths under DCIM, and turns one page of
 * cursor rows into VideoImpl objects while refilling a cache keyed by ContentId. getVideo and
 * getVideoFileName look in that cache first and fall back to a single-row query by id. Thumbnail
 * streams and the thumbnail-support flag come from VideoThumbnailProvider.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.websharing.Storage;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.host.VideoQuery;

public class VideoManagerImpl 
implements VideoManager {
    /**
     * createVideoFromCursorRow reads columns by index 0 to 4, so reordering this array changes
     * which value lands in each field.
     */
    private final static String[] VIDEO_DATA_PROJECTION = { 
        "_id", 
        "bucket_id", 
        "mime_type", 
        "title", 
        "_data",
    };
    
    private Context context;
    /**
     * Holds only the videos of the most recent getVideos page, because every getVideos call clears
     * it; access is guarded by synchronizing on the map itself.
     */
    private Map<ContentId, VideoImpl> videoCache;
    
    public VideoManagerImpl(Context context) {
        this.context = context;
        videoCache = new HashMap<ContentId, VideoImpl>();
    }
    
    private VideoImpl createVideoFromCursorRow(Cursor cursor) {
        VideoImpl video = new VideoImpl(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
        video.setVideoLocation(cursor.getString(4));
        return video;
    }
    
    /**
     * Returns null when the resolver gives no cursor or no row matches the id; the finally block
     * closes the cursor on every path, including exceptions.
     */
    private VideoImpl fetchSingleVideo(StorageBase storageBase, int id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Storage.getVideoMediaUri(storageBase), 
                    VIDEO_DATA_PROJECTION, "_id=?", new String[]{Integer.toString(id)}, null);
            if (cursor == null) {
                return null;
            }
            
            // Process cursors
            if (cursor.moveToFirst()) {
                return createVideoFromCursorRow(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public InputStream getThumbnailStream(StorageBase storageBase, int id)
    throws IOException {
        return VideoThumbnailProvider.getThumbnail(context, new ContentId(storageBase, id));
    }
    
    /**
     * Goes through getVideo, so a video from the last listed page is answered from the cache
     * without a query.
     */
    public String getVideoFileName(StorageBase storageBase, int id) {
        VideoImpl video = (VideoImpl) getVideo(storageBase, id);
        return video.getVideoLocation();
    }
    
    /**
     * startIndex is inclusive and endIndex exclusive: over 45 rows, 0..20 gives count 45 and 20
     * videos, while 40..60 gives 5 videos because moveToNext fails after row 44, yet the result
     * still reports 40 and 60.
     */
    public QueryResult<Video> getVideos(StorageBase storageBase, int startIndex, int endIndex, VideoQuery query) {
        synchronized(videoCache) {
            // The cache is cleared before the readability check, so a request for unreadable
            // storage also empties it.
            videoCache.clear();
            List<Video> videoList = new ArrayList<Video>();
            Cursor cursor = null;
            if (!Storage.isReadable(storageBase)) {
                return new QueryResult<Video>(0, new Video[0], 0, 0);
            }
            try {
                String where;
                String[] whereArgs;
                switch(query.getMode()) {
                case VideoQuery.MODE_CAMERA:
                    // Videos in the DCIM directory only
                    where = "_data LIKE ?";
                    // The trailing % wildcard matches every path below the DCIM directory of this
                    // storage base, subdirectories included.
                    whereArgs = new String[]{new File(Storage.getDirectory(storageBase), "DCIM").getAbsolutePath() + "/%"};
                    break;
                case VideoQuery.MODE_ALL:
                    // All videos
                    where = null;
                    whereArgs = null;
                    break;
                default:
                    // Thrown before any cursor is opened, so the finally block sees a null cursor.
                    throw new IllegalArgumentException("Invalid query.");
                }
                cursor = context.getContentResolver().query(Storage.getVideoMediaUri(storageBase), 
                        VIDEO_DATA_PROJECTION, where, whereArgs, "bucket_display_name");
                if (cursor == null) {
                    return new QueryResult<Video>(0, new Video[0], 0, 0);
                }
                
                int count = cursor.getCount();
                
                // Process cursors
                if (!cursor.moveToPosition(startIndex)) {
                    // A start position past the last row still reports the total count, with an
                    // empty page.
                    return new QueryResult<Video>(count, new Video[0], 0, 0);
                }
                
                for (int i = startIndex; i < endIndex; i++) {
                    VideoImpl video = createVideoFromCursorRow(cursor);
                    videoList.add(video);
                    videoCache.put(new ContentId(storageBase, video.getId()), video);
                    // The move happens after the read, so the loop stops at endIndex or after the
                    // last row, whichever comes first.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                
                return new QueryResult<Video>(count, videoList.toArray(new Video[videoList.size()]), startIndex, endIndex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Only the cache lookup holds the lock, so a slow fallback query does not block getVideos;
     * videos fetched by id are not added to the cache.
     */
    public Video getVideo(StorageBase storageBase, int id) {
        VideoImpl video;
        synchronized(videoCache) {
            video = videoCache.get(new ContentId(storageBase, id));
        }
        if (video == null) {
            video = fetchSingleVideo(storageBase, id);
        }
        return video;
    }

    public boolean hasThumbnailSupport() {
        return VideoThumbnailProvider.DEVICE_THUMBNAIL_SUPPORT;
    }
}
