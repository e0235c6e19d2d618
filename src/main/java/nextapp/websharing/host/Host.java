/*
 * Contract between the sharing server and its hosting device. It provides configuration, user
 * state, device status, and the audio, image and video managers. It maps storage-relative paths to
 * files, triggers media rescans after changes, logs errors, and registers running uploads and
 * downloads through OperationHandle tokens.
 */
package nextapp.websharing.host;

import java.io.File;
import java.io.IOException;

public interface Host {
    public static final int CONNECTION_TROUBLE_TIMEOUT = 2000;
    public static final boolean LITE = true;
    static final int OPERATION_DOWNLOAD = 2;
    static final int OPERATION_UPLOAD = 1;
    static final String UPLOAD_CACHE_FOLDER = "UploadCache";

    void deauthenticate() throws HostException;
    
    AudioManager getAudioManager();

    StorageBase[] getAvailableStorage();

    Configuration getConfiguration();

    DeviceStatus getDeviceStatus();

    File getDirectory(StorageBase storageBase);

    ImageManager getImageManager();

    File getSystemStoragePath(StorageBase base, String path);

    String getUid();

    File getUploadCachePath(StorageBase storageBase);

    /**
     * FileOperations passes client paths through here and then works on the returned file.
     */
    File getUserPath(StorageBase base, String path) throws HostException;

    UserState getUserState();

    VideoManager getVideoManager();

    void log(String message, Throwable t);

    void notifyConnectionTrouble();

    /**
     * Returns a handle that identifies the operation when it is later passed to
     * unregisterOperation.
     */
    OperationHandle registerOperation(int type);

    void scanMedia(StorageBase storageBase);

    void scanMedia(File files[]);

    void scanMediaDelete(File files[]);

    void unregisterOperation(OperationHandle handle);

    boolean verifyAccess(File file) throws IOException;
    
    
    /**
     * Token that holds only the operation type given at construction.
     */
    static class OperationHandle {
        protected int type;

        public OperationHandle(int type) {
            this.type = type;
        }
    }
}
