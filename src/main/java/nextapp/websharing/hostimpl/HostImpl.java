/*
 * Implements the host services for an Android device: resolving user homes, checking file access,
 * reporting device status, requesting media scans, logging, and handing out lazily created audio,
 * image and video managers. Each instance has its own generated uid and UserState, and both
 * getUserPath and verifyAccess need that state to be authenticated first. Paths are resolved
 * through Storage; owners get the whole storage root, while other users are confined to a "Guest"
 * directory there. Registered operation handles live in a static set shared by every instance, so
 * isTransferActive reports operations from any host.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nextapp.websharing.Storage;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.DeviceStatus;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.UserState;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.util.FileUtil;
import nextapp.websharing.util.Proc;
import nextapp.websharing.util.Uid;

public class HostImpl implements Host {
    
    private static final String TAG = "WebSharing";
    
    private static final String GUEST_HOME_NAME = "Guest";
    
    /**
     * Holds storage and Wi-Fi handles gathered once at construction and hands out DeviceStatus
     * views that read them live. When internal storage is unavailable its fields stay null or
     * zero, and every storage query then falls back to external storage.
     */
    static class DeviceManager {
                
        int internalBlockSize;
        long internalCapacity;
        StatFs internalStatFs;

        int externalBlockSize;
        long externalCapacity; 
        String externalStoragePath;
        StatFs externalStatFs;
        String internalStoragePath;
        WifiManager wifiManager;
        
        DeviceManager(Context context)  {
              
            if (Storage.isAvailable(StorageBase.INTERNAL)) {
                File internalStorageRoot = Storage.getDirectory(StorageBase.INTERNAL);
                internalStoragePath = internalStorageRoot.getAbsolutePath();
                internalStatFs = new StatFs(internalStoragePath);
                internalBlockSize = internalStatFs.getBlockSize();
                // The block count is cast to long before multiplying so large volumes do not
                // overflow int, e.g. 4,000,000 blocks * 4096 bytes = 16,384,000,000.
                internalCapacity = (long) internalStatFs.getBlockCount() * internalBlockSize;
            }
            
            File externalStorageRoot = Storage.getDirectory(StorageBase.EXTERNAL);
            externalStoragePath = externalStorageRoot.getAbsolutePath();
            externalStatFs = new StatFs(externalStoragePath);
            externalBlockSize = externalStatFs.getBlockSize();
            externalCapacity = (long) externalStatFs.getBlockCount() * externalBlockSize;

            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        
        public DeviceStatus getDeviceStatus() {
            return new DeviceStatus() {

                @Override
                public int getBatteryState() {
                    // Converts to a percentage with integer division, e.g. level 45 of scale 50
                    // gives 4500 / 50 = 90; a zero scale returns 0 instead of dividing by zero.
                    return BatteryState.scale == 0 ? 0 : (BatteryState.level * 100) / BatteryState.scale;
                }

                @Override
                public int getProcessorUsage() {
                    // The result is read from the static field Proc.cpuUsage after the call, not
                    // from the call's return value.
                    Proc.getCpuUsage();
                    return Proc.cpuUsage;
                }
                
                @Override
                public long getStorageMemoryAvailable(StorageBase storageBase) {
                    // Internal stats are used only for INTERNAL requests, and only when internal
                    // storage was found; any other base, or INTERNAL without internal storage,
                    // reports external storage.
                    if (internalStatFs != null && storageBase == StorageBase.INTERNAL) {
                        // restat refreshes the figures so free space is current, while capacity
                        // below reuses the value computed at construction.
                        internalStatFs.restat(internalStoragePath);
                        return (long) internalStatFs.getAvailableBlocks() * internalBlockSize;
                    } else {
                        externalStatFs.restat(externalStoragePath);
                        return (long) externalStatFs.getAvailableBlocks() * externalBlockSize;
                    }
                }

                @Override
                public long getStorageMemoryCapacity(StorageBase storageBase) {
                    if (internalStatFs != null && storageBase == StorageBase.INTERNAL) {
                        return internalCapacity;
                    } else {
                        return externalCapacity;
                    }
                }

                @Override
                public int getWirelessSignal() {
                    // With 11 levels, calculateSignalLevel gives 0 to 10, and each step is worth
                    // 100 / 10 = 10 percent, so level 7 reports 70; Math.min keeps the result at
                    // most 100.
                    int levels = 11;
                    
                    //TODO Ensure getConnectionInfo() not null.
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int rssi = wifiInfo.getRssi();
                    return Math.min(WifiManager.calculateSignalLevel(rssi, levels) * (100 / (levels - 1)), 100);
                }

                @Override
                public boolean isCharging() {
                    return BatteryState.plugged;
                }
            };
        }
    }
    
    private Context context;
    
    private Configuration configuration;
    
    private AudioManager audioManager;
    
    private DeviceManager deviceManager;
    
    private ImageManager imageManager;
    
    private UserState userState;
    
    private VideoManager videoManager;
    
    private final String uid;
    
    /**
     * Shared by all instances and guarded by synchronizing on the set itself; it is non-empty
     * while any registered handle has not been unregistered.
     */
    private static final Set<Host.OperationHandle> activeOperations = new HashSet<Host.OperationHandle>();
    
    /**
     * Returns "<storage root>/.WebSharing/<name>", creating both levels as needed. Existence is
     * checked first because mkdirs returns false for a directory that already exists. Returns null
     * when the storage root is null or either directory cannot be created.
     */
    public static File getApplicationStoragePath(StorageBase storageBase, String name) {
        File ret;
        
        File storageRoot = Storage.getDirectory(storageBase);
        if (storageRoot == null) {
            ret = null;
        } else {
            File applicationStoragePath = new File(storageRoot, ".WebSharing");
            if (!applicationStoragePath.exists()) {
                boolean created = applicationStoragePath.mkdirs();
                if (!created) {
                    return null;
                }
            }
            File cacheDirectory = new File(applicationStoragePath, name);
            if (!cacheDirectory.exists()) {
                boolean created = cacheDirectory.mkdirs();
                if (!created) {
                    cacheDirectory = null;
                }
            }
            ret = cacheDirectory;
        }
        
        return ret;
    }
    
    /**
     * Matches "Guest" case-insensitively, so an existing "guest" or "GUEST" directory is reused;
     * plain files with that name are skipped. If no match exists, "Guest" is created, and a failed
     * creation throws. Returns null when the storage root is missing.
     */
    private static File getRootGuest(StorageBase storageBase) throws HostException {
        File rootDirectory = Storage.getDirectory(storageBase);
        if (rootDirectory == null || !rootDirectory.exists()) {
            return null;
        }

        File[] rootFiles = rootDirectory.listFiles();
        for (File file : rootFiles) {
            if (!file.isDirectory() || !GUEST_HOME_NAME.equalsIgnoreCase(file.getName())) {
                continue;
            }
            
            return file;
        }
        
        File guestDirectory = new File(rootDirectory, GUEST_HOME_NAME);
        boolean created = guestDirectory.mkdirs();
        if (!created) {
            throw new HostException("Could not create guest directory.", null);
        }
        
        return guestDirectory;
    }

    /**
     * Compares path text. The directory gets a trailing separator before the prefix test so a
     * sibling with a longer name does not match: "/sdcard/Guest2/a" is outside "/sdcard/Guest",
     * while "/sdcard/Guest/a" and "/sdcard/Guest" itself are inside.
     */
    private static boolean isWithinDirectory(String location, String directory) {
        if (location.equals(directory)) {
            return true;
        }
        String prefix = directory.endsWith(File.separator) ? directory : directory + File.separator;
        return location.startsWith(prefix);
    }

    public static boolean isTransferActive() {
        synchronized (activeOperations) {
            return activeOperations.size() > 0;
        }
    }
    
    public HostImpl(Context context, Configuration configuration) {
        this.uid = Uid.generateUidString();
        this.userState = new UserState();
        
        this.context = context;
        this.configuration = configuration;
    }
    
    @Override
    public void deauthenticate() throws HostException {
        // Only clears the flag; afterwards getUserPath throws and verifyAccess returns false until
        // the state is authenticated again.
        userState.setAuthenticated(false);
    }
    
    @Override
    public synchronized AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = new AudioManagerImpl(context);
        }
        
        return audioManager;
    }

    @Override
    public StorageBase[] getAvailableStorage() {
        return configuration.getAvailableStorage();
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized DeviceStatus getDeviceStatus() {
        // The manager is built on the first status request; synchronization keeps concurrent
        // callers from building two.
        if (deviceManager == null)  {
            deviceManager = new DeviceManager(context);
        }
        return deviceManager.getDeviceStatus();
    }

    @Override
    public File getDirectory(StorageBase storageBase) {
        return Storage.getDirectory(storageBase);
    }

    @Override
    public synchronized ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManagerImpl(context);
        }
        
        return imageManager;
    }

    @Override
    public File getSystemStoragePath(StorageBase storageBase, String name) {
        // Unlike getApplicationStoragePath, this creates no directory; it only joins the name to
        // the storage root, or returns null when there is no root.
        File root = Storage.getDirectory(storageBase);
        return root == null ? null : new File(root, name);
    }
    
    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public File getUploadCachePath(StorageBase storageBase) {
        return getApplicationStoragePath(storageBase, UPLOAD_CACHE_FOLDER);
    }
    
    @Override
    public File getUserPath(StorageBase storageBase, String name) throws HostException {
        
        if (!userState.isAuthenticated()) {
            throw new HostException("User not authenticated.", null);
        }
        
        File userHome;
        // Owners get the whole storage root and other users get the guest directory, which
        // getRootGuest may create during this call.
        if (userState.isOwner()) {
            userHome = getDirectory(storageBase);
        } else {
            userHome = getRootGuest(storageBase);
        }
        
        if (userHome == null) {
            throw new HostException("Cannot find user home directory: " + storageBase, null);
        }
        // A null name returns the home itself; any other name is joined under it without checking
        // whether it exists.
        return name == null ? userHome : new File(userHome, name);
    }

    @Override
    public UserState getUserState() {
        return userState;
    }
    
    @Override
    public synchronized VideoManager getVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManagerImpl(context);
        }
        
        return videoManager;
    }
    
    @Override
    public void log(String message, Throwable t) {
        if (t == null) {
            Log.d(TAG, message);
        } else {
            Log.d(TAG, message, t);
        }
    }
    
    @Override
    public synchronized void notifyConnectionTrouble() {
        // Work around power management issues by acquiring and immediately
        // releasing a wake lock.
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, HostImpl.class.getName());
            Log.w(TAG, "notifyConnectionTrouble: (power management issue workaround) momentarily acquiring wake lock to preserve network connectivity.");
            // The release is in finally so the lock is never left held, even if acquire throws.
            try {
                wl.acquire();
            } finally {
                wl.release();
            }
        } catch (Exception ex) {
            // Any exception while creating, acquiring or releasing the lock is logged as a warning
            // and not passed to the caller.
            Log.w(TAG, "notifyConnectionTrouble: error attempting to correct.", ex);
        }
    }

    @Override
    public Host.OperationHandle registerOperation(int operationType) {
        // The handle must later be passed to unregisterOperation; until then isTransferActive
        // returns true for every instance.
        Host.OperationHandle operationHandle = new Host.OperationHandle(operationType);
        synchronized (HostImpl.activeOperations) {
            HostImpl.activeOperations.add(operationHandle);
        }
        return operationHandle;
    }
    
    @Override
    public void scanMedia(File[] files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }
            context.sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
    }

    @Override
    public void scanMedia(StorageBase storageBase) {
        // Sends one media-mounted broadcast for the whole storage root instead of per-file scan
        // requests.
        context.sendBroadcast( new Intent(Intent.ACTION_MEDIA_MOUNTED , Uri.parse("file://" + Storage.getDirectory(storageBase))));
    }

    @Override
    public void scanMediaDelete(File[] files) {
        getImageManager().delete(files);
    }
    
    @Override
    public void unregisterOperation(Host.OperationHandle operationHandle) {
        synchronized (HostImpl.activeOperations) {
            // Removing a handle that was never registered, or was already removed, leaves the set
            // unchanged.
            HostImpl.activeOperations.remove(operationHandle);
        }
    }

    @Override
    public boolean verifyAccess(File file) throws IOException {
        // Access is denied while unauthenticated. Otherwise each available storage's user home is
        // tried in turn, and the search stops at the first home that contains the file's path. A
        // HostException from any storage, such as a guest home that cannot be created, ends the
        // search and denies access.
        boolean ret;
        if (!userState.isAuthenticated()) {
            ret = false;
        } else {
            ret = false;
            String location = FileUtil.getCanonicalFile(file).getPath();
            try {
                for (StorageBase storageBase : Storage.getAvailableStorage()) {
                    File path = getUserPath(storageBase, "/");
                    String prefix = path.getPath();
                    ret = isWithinDirectory(location, prefix);
                    if (ret) {
                        break;
                    }
                }
            } catch (HostException ex) {
                ret = false;
            }
        }
        
        return ret;
    }
}
