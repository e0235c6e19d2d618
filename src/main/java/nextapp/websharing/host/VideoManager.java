package nextapp.websharing.host;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>An interface for manipulating access to the stored videos on a particular device.</p>
 */
public interface VideoManager {

    /**
     * <p>Retrieves a video's thumbnail image.</p>
     * 
     * @param storageBase specifies the storage base for this request
     * @param id the requested video id
     * @return an InputStream representing the requested video thumbnail
     * @throws IOException
     */
    public InputStream getThumbnailStream(StorageBase storageBase, int id) throws IOException;

    
    /**
     * <p>Retrieves a video descriptor.</p>
     * 
     * @param id the requested video id
     * @return a descriptor for the requested video.
     */
    public Video getVideo(StorageBase storageBase, int id);
    
    
    /**
     * <p>Retrieves an absolute filename on the system for the given video.</p>
     * 
     * @param id the requested video id
     * @return an absolute filename for the requested video
     */
    public String getVideoFileName(StorageBase storageBase, int id);
    
    
    /**
     * <p>Retrieves a list of video descriptors.</p>
     * 
     * @param start the starting result number to return (inclusive)
     * @param end the ending result number to return (non-inclusive)
     * @param query an {@link VideoQuery} for filtering, or null
     * @return a {@link QueryResult}<{@link Video}> representing the request
     */
    public QueryResult<Video> getVideos(StorageBase storageBase, int start, int end, VideoQuery query);
    
    /**
     * <p>Indicates whether or not thumbnail images are available on this platform.</p>
     * 
     * @return true if this platform supports thumbnail images
     */
    public boolean hasThumbnailSupport();
}
