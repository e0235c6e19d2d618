package nextapp.websharing.hostimpl;

import nextapp.websharing.host.Video;

/**
 * Video with a local file path, null until it is set.
 */
class VideoImpl extends Video {

    public VideoImpl(int id, int bucketId, String contentType, String fileName) {
        super(id, bucketId, contentType, fileName);
    }

    private String videoLocation = null;
        
    public String getVideoLocation() {
        return videoLocation;
    }

    public void setVideoLocation(String imageLocation) {
        this.videoLocation = imageLocation;
    }
}
