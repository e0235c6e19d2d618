/*
 * Extends Image with the full-size file path and the thumbnail file path, both null until the
 * image manager sets them from media store data or a custom thumbnail.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.Image;

class ImageImpl extends Image {

    public ImageImpl(int id, int bucketId, String contentType, String thumbnailContentType, long timestamp) {
        super(id, bucketId, contentType, thumbnailContentType, timestamp);
    }

    private String imageLocation = null;
    
    /**
     * Reset to null when thumbnail generation fails.
     */
    private String thumbnailImageLocation = null;
    
    public String getImageLocation() {
        return imageLocation;
    }

    public String getThumbnailImageLocation() {
        return thumbnailImageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }
    
    public void setThumbnailImageLocation(String thumbnailImageLocation) {
        this.thumbnailImageLocation = thumbnailImageLocation;
    }
}
