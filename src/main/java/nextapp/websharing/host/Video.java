/*
 * Holds one video's id, bucket id, content type and title, all fixed by the constructor and read
 * back through getters. The class has no setters, so an instance does not change after
 * construction.
 */
package nextapp.websharing.host;

/**
 * <p>Host-agnostic representation of a video.</p>
 */
public class Video {
    
    public Video(int id, int bucketId, String contentType, String title) {
        this.id = id;
        this.bucketId = bucketId;
        this.contentType = contentType;
        this.title = title;
    }

    private String contentType;
    private int id;
    private int bucketId;
    private String bucketDisplayName;
    private String title;
    
    public String getContentType() {
        return contentType;
    }
    
    public int getId() {
        return id;
    }
    
    public int getBucketId() {
        return bucketId;
    }
    
    public String getBucketDisplayName() {
        return bucketDisplayName;
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * Fixed at false here for every video.
     */
    public boolean isCamera() {
        return false;
    }

}
