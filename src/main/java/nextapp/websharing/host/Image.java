/*
 * Metadata for one library image: its id, its bucket id, content types for the image and its
 * thumbnail, a date, and the thumbnail size. Everything except the thumbnail size is fixed at
 * construction.
 */
package nextapp.websharing.host;

public class Image {
    private String bucketDisplayName;
    private int bucketId;
    private String contentType;
    private long date;
    private int id;
    private String thumbnailContentType;
    private int thumbnailHeight;
    private int thumbnailWidth;
    
    public Image(int id, int bucketId, String contentType, String thumbnailContentType, long date) {
        this.id = id;
        this.bucketId = bucketId;
        this.contentType = contentType;
        this.thumbnailContentType = thumbnailContentType;
        this.date = date;
    }
    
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
    
    public long getDate() {
        return date;
    }
    
    public String getThumbnailContentType() {
        return thumbnailContentType;
    }
    
    public int getThumbnailHeight() {
        return thumbnailHeight;
    }
    
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }
    
    public void setThumbnailHeight(int thumbnailHeight) {
        // Negative sizes are stored as zero; for example, -5 becomes 0 and 120 stays 120.
        this.thumbnailHeight = thumbnailHeight > 0 ? thumbnailHeight : 0;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        // Negative sizes are stored as zero, as for the height.
        this.thumbnailWidth = thumbnailWidth > 0 ? thumbnailWidth : 0;
    }
    
    public boolean isCamera() {
        return false;
    }
}
