/*
 * Extends Video with the video's file path, which stays null until the code building the video
 * sets it.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.Video;

class VideoImpl extends Video {

    public VideoImpl(int id, int bucketId, String contentType, String title) {
        super(id, bucketId, contentType, title);
    }

    private String videoLocation = null;
        
    public String getVideoLocation() {
        return videoLocation;
    }

    public void setVideoLocation(String videoLocation) {
        this.videoLocation = videoLocation;
    }
}
