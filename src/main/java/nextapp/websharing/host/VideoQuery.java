/*
 * Filter whose mode can be set only through forCameraRoll or forAll, since the constructor is
 * private; getMode then reads it back.
 */
package nextapp.websharing.host;

/**
 * <p>Used to filter video queries.</p>
 */
public class VideoQuery {
    public static final int MODE_CAMERA = 0;
    public static final int MODE_ALL = 2;

    private int mode;
    

    public static VideoQuery forCameraRoll() {
        VideoQuery ret = new VideoQuery();
        ret.mode = MODE_CAMERA;
        return ret;
    }

    public static VideoQuery forAll() {
        VideoQuery ret = new VideoQuery();
        ret.mode = MODE_ALL;
        return ret;
    }
    
    private VideoQuery() {
    }
    
    public int getMode() {
        return mode;
    }
}
