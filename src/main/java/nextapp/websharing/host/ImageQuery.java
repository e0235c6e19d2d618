/*
 * Filter for image lists in one of three modes: one folder, the camera roll, or all images. Only
 * the folder factory sets folderId.
 */
package nextapp.websharing.host;

public class ImageQuery {
    public static final int MODE_ALL = 2;
    public static final int MODE_CAMERA = 0;
    public static final int MODE_FOLDER = 1;
    
    private int mode;
    private int folderId;
    
    public static ImageQuery forFolderId(int folderId) {
        ImageQuery q = new ImageQuery();
        q.mode = MODE_FOLDER;
        q.folderId = folderId;
        return q;
    }
    
    public static ImageQuery forCameraRoll() {
        ImageQuery q = new ImageQuery();
        q.mode = MODE_CAMERA;
        return q;
    }
    
    public static ImageQuery forAll() {
        ImageQuery q = new ImageQuery();
        q.mode = MODE_ALL;
        return q;
    }
    
    private ImageQuery() {
    }
    
    public int getMode() {
        return mode;
    }
    
    /**
     * Boxes the int field, so the result is never null; outside folder mode it is 0.
     */
    public Integer getFolderId() {
        return folderId;
    }
}
