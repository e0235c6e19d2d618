/*
 * Runs the sharing web server as an Android service. onStart reads a Configuration from the start
 * intent, starts HttpServer with it, registers battery and (for direct access) USB-disconnect
 * receivers, posts a notification and starts a monitor that pings the Wi-Fi gateway. The State
 * field is shared by the binder, the monitor callback and the notification text. It records
 * whether sharing is off, running, failed to start, or cut off from the network. Bound clients
 * read status through the stub, register SharingListener callbacks for interruptions and
 * restorations, ask for a retest or turn monitoring off. onDestroy undoes what onStart set up.
 */
package nextapp.websharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import nextapp.echo.filetransfer.receiver.UploadProcessorFactory;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.hostimpl.BatteryState;
import nextapp.websharing.hostimpl.HostImpl;
import nextapp.websharing.service.EchoUploadProcessorImpl;
import nextapp.websharing.util.Ping;

public class SharingService extends Service {
    
    /**
     * State leaves INACTIVE only in onStart and returns to it only in onDestroy. The interrupted
     * states are entered only from ACTIVE and lead back to ACTIVE. ACTIVE_START_FAILED is left
     * only by onDestroy, because the connectivity methods ignore it.
     */
    private static enum State {
        INACTIVE, ACTIVE, ACTIVE_START_FAILED, 
        ACTIVE_CONNECTIVITY_INTERRUPTED,
        ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST
    };
    
    static {
        // Runs once when the class loads and installs the processor through the static factory for
        // the whole process. Any caller that asks this processor for a disk cache location gets
        // UnsupportedOperationException, and uploads report no size limit.
        UploadProcessorFactory.setUploadProcessor(new EchoUploadProcessorImpl() {
            /**
             * @see nextapp.websharing.service.EchoUploadProcessorImpl#getDiskCacheLocation()
             */
            @Override
            public File getDiskCacheLocation() {
                throw new UnsupportedOperationException();
            }
            /**
             * @see nextapp.websharing.service.EchoUploadProcessorImpl#getFileUploadSizeLimit()
             */
            @Override
            public long getFileUploadSizeLimit() {
                return NO_SIZE_LIMIT;
            }
        });
    }
    
    /**
     * Deletes each entry directly inside the upload cache folder of one storage base, skipping
     * storage that is absent. File.delete returns false on a non-empty subdirectory, so such
     * entries stay. Any exception is logged and swallowed so that onStart carries on.
     */
    private static void clearUploadCache(StorageBase storageBase) {
        try {
            if (Storage.isAvailable(storageBase)) {
                File uploadCacheFolder = HostImpl.getApplicationStoragePath(storageBase, Host.UPLOAD_CACHE_FOLDER);
                if (uploadCacheFolder != null && uploadCacheFolder.exists()) {
                    File[] files = uploadCacheFolder.listFiles();
                    for (File file: files) {
                        Log.d(WebSharing.LOG_TAG, "Deleting upload cache file: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(WebSharing.LOG_TAG, "Failure emptying upload cache.", ex);
        }
    }
    
    /**
     * Null until the first onStart, which is why every binder getter checks it before use.
     */
    private Configuration configuration;
    private ConnectivityMonitor connectivityMonitorThread;
    /**
     * Once disableConnectivityMonitor sets this, nothing in this class clears it, so no monitor
     * starts again for this service instance.
     */
    private boolean connectivityMonitorDisabled;
    private HttpServer httpServer;
    private PendingIntent launchIntent;
    private NotificationManager notificationManager;
    private Notification notification;
    private State state = State.INACTIVE;
    /**
     * Non-null exactly while state is not INACTIVE, including after a failed start, so isActive
     * reports true in that case too.
     */
    private String activeUrl = null;
    /**
     * Held only when onStart found the device on Wi-Fi; otherwise null.
     */
    private WifiManager.WifiLock wifiLock;
    
    /**
     * Copies the battery extras into the static BatteryState fields; any nonzero plugged value
     * counts as plugged in. ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
     * values at once.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BatteryState.scale = extras.getInt("scale");
            BatteryState.plugged = extras.getInt("plugged") != 0;
            BatteryState.level = extras.getInt("level");
        }
    };
    
    /**
     * Registered only for direct access; stopSelf ends the service, which leads to onDestroy and
     * stops the server.
     */
    private BroadcastReceiver usbDisconnectReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }};
    
    /**
     * Binder calls arrive on binder threads. The two that change state go through synchronized
     * service methods, and the rest only read fields.
     */
    private final SharingInterface.Stub binder = new SharingInterface.Stub() {

        public void disableConnectivityMonitor() throws RemoteException {
            SharingService.this.disableConnectivityMonitor();
        }

        // Returns the password only if the configuration generated it, so a password the user
        // chose is not handed out here; null before start.
        public String getGeneratedGuestPassword() throws RemoteException {
            return SharingService.this.configuration == null ? null :
                SharingService.this.configuration.isGuestPasswordGenerated() ?
                        SharingService.this.configuration.getGuestPassword() : null;
        }

        public String getGeneratedOwnerPassword() throws RemoteException {
            return SharingService.this.configuration == null ? null :
                SharingService.this.configuration.isOwnerPasswordGenerated() ?
                        SharingService.this.configuration.getOwnerPassword() : null;
        }
        
        public String getUrl() throws RemoteException {
            return SharingService.this.activeUrl;
        }

        public boolean isActive() throws RemoteException {
            return SharingService.this.activeUrl != null;
        }

        public boolean isConnectivityInterrupted() throws RemoteException {
            return SharingService.this.state == State.ACTIVE_CONNECTIVITY_INTERRUPTED
            || SharingService.this.state == State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST;
        }

        public boolean isDirectAccess() throws RemoteException {
            return SharingService.this.configuration != null
                && SharingService.this.configuration.isDirectAccess();
        }

        public boolean isGuestEnabled() throws RemoteException {
            return SharingService.this.configuration != null
                && SharingService.this.configuration.getGuestPassword() != null;
        }

        public boolean isInternalNetwork() throws RemoteException {
            return SharingService.this.configuration != null
                && SharingService.this.configuration.isInternalNetwork();
        }

        public boolean isOwnerEnabled() throws RemoteException {
            return SharingService.this.configuration != null
                && SharingService.this.configuration.getOwnerPassword() != null;
        }

        public boolean isStartFailed() throws RemoteException {
            return SharingService.this.state == State.ACTIVE_START_FAILED;
        }

        public boolean isTransferActive() throws RemoteException {
            return HostImpl.isTransferActive();
        }

        // Listeners stay in the callback list until unregistered, or until their process dies or
        // onDestroy kills the list.
        public void registerListener(SharingListener listener) 
        throws RemoteException {
            SharingService.this.sharingListeners.register(listener);
        }

        public void retestConnectivity() throws RemoteException {
            SharingService.this.retestConnectivity();
        }

        public void unregisterListener(SharingListener listener) 
        throws RemoteException {
            SharingService.this.sharingListeners.unregister(listener);
        }
    };
    
    private CharSequence createNotificationText() {
        String textFormat;
        switch (state) {
        case ACTIVE:
            textFormat =  getResources().getString(R.string.notification_sharing_active);
            break;
        case ACTIVE_START_FAILED:
            textFormat = getResources().getString(R.string.notification_sharing_failed);
            break;
        case ACTIVE_CONNECTIVITY_INTERRUPTED:
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST:
            textFormat = getResources().getString(R.string.notification_sharing_network_interrupt);
            break;
        default:            
            return null;
        }
        
        return Html.fromHtml(String.format(textFormat, activeUrl));

    }
    
    /**
     * Acquires the lock only when NetworkState reports Wi-Fi. It uses the class name as its tag
     * and is released by releaseWifiLock in onDestroy.
     */
    private void createWifiLock() {
        NetworkState networkState = new NetworkState(this);
        if (networkState.getState() == NetworkState.WIFI) {
            //Acquire a Wifi lock, because we are running by Wifi.
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(SharingService.class.getName());
            wifiLock.acquire();
        }
    }
    
    /**
     * Moves either interrupted state straight back to ACTIVE without telling listeners that
     * connectivity was restored. It then stops the monitor thread and refreshes the notification
     * text.
     */
    private synchronized void disableConnectivityMonitor() {
        connectivityMonitorDisabled = true;
        
        switch (state) {
        case ACTIVE_CONNECTIVITY_INTERRUPTED:
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST:
            state = State.ACTIVE;
            break;
        }
        
        stopConnectivityMonitor();
        updateNotification();
    }
    
    /**
     * Null when not on Wi-Fi. startConnectivityMonitor then starts nothing, and retestConnectivity
     * treats this as still interrupted.
     */
    private String getWifiGateway() {
        NetworkState networkState = new NetworkState(this);
        return networkState.getState() == NetworkState.WIFI ? networkState.getGateway() : null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both objects exist before any onStart, so onStart and onDestroy can use them without
        // null checks.
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.httpServer = new HttpServer(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public synchronized void onDestroy() {
        // Stopping the monitor and releasing the lock are safe even if onStart never ran, since
        // both check for null first.
        stopConnectivityMonitor();
        releaseWifiLock();
        // Uses the same id as notify and startForeground, so this removes the one sharing
        // notification.
        this.notificationManager.cancel(R.string.notification_sharing_active);
        // After kill the list accepts no registrations, and broadcasts find no listeners.
        this.sharingListeners.kill();
        // Receivers were registered only when onStart left INACTIVE. Unregistering one that was
        // never registered throws IllegalArgumentException, hence this guard and the direct-access
        // check that mirrors onStart.
        if (this.state != State.INACTIVE) {
            this.httpServer.stop();
            this.unregisterReceiver(this.batteryReceiver);
            if (this.configuration.isDirectAccess()) {
                this.unregisterReceiver(this.usbDisconnectReceiver);
            }
            this.activeUrl = null;
            this.state = State.INACTIVE;
            this.notification = null;
        }
        super.onDestroy();
        
        Log.d(WebSharing.LOG_TAG, "Sharing stopped.");
    }

    /**
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public synchronized void onStart(Intent intent, int startId) {
        // Only the first start does any work. Later start intents while sharing is up are ignored,
        // so a new configuration takes effect only after the service stops.
        if (this.state == State.INACTIVE) {
            //Clear the upload cache when we start; it may have unprocessed files from a prior run.
            clearUploadCache(StorageBase.INTERNAL);
            clearUploadCache(StorageBase.EXTERNAL);
            Settings settings = new Settings(this);
            createWifiLock();
            this.configuration = (Configuration) intent.getExtras().get("configuration");
            this.activeUrl = WebSharing.getUrl(
                    this.configuration.isDirectAccess() ? 
                            "localhost" : this.configuration.getIpAddress(), 
                            this.configuration.getPort());
            boolean startFailed = !this.httpServer.start(this.configuration);
            // A failed start still registers receivers, posts a notification and starts the
            // monitor. onDestroy therefore cleans up after either outcome.
            this.state = startFailed ? State.ACTIVE_START_FAILED : State.ACTIVE;
            this.registerReceiver(this.batteryReceiver, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (this.configuration.isDirectAccess()) {
                this.registerReceiver(this.usbDisconnectReceiver, 
                        new IntentFilter(Intent.ACTION_UMS_DISCONNECTED));
            }
            
            CharSequence text = createNotificationText();
    
            this.launchIntent = PendingIntent.getActivity(
                    this, 0, 
                    new Intent(this, HomeActivity.class), 0);
    
            this.notification = new Notification(R.drawable.icon, text, 0);
            // Held in notification drawer if sharing is successfully started.
            // FLAG_ONGOING_EVENT
            if (!startFailed) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
    
            notification.setLatestEventInfo(
                    this, getText(R.string.app_name), text, this.launchIntent);
    
            // Both branches post under the same id, so updateNotification's notify later replaces
            // this entry in place.
            if (settings.isServiceForegroundEnabled()) {
                ForegroundServiceUtil.startForeground(
                        this, 
                        R.string.notification_sharing_active, 
                        notification);
            } else {
                this.notificationManager.notify(
                        R.string.notification_sharing_active, 
                        notification);
            }
            // Also runs after a failed start. Any interruption it reports is then ignored, because
            // setConnectivityInterrupted accepts only ACTIVE or RETEST.
            startConnectivityMonitor();
            
            Log.d(WebSharing.LOG_TAG, "Sharing started, port: " + 
                    this.configuration.getPort() + ", id:" + this.hashCode() +
                    ", foreground: " + settings.isServiceForegroundEnabled());
        }
    }
    
    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }
    
    /**
     * Runs only from ACTIVE_CONNECTIVITY_INTERRUPTED. The RETEST state keeps
     * isConnectivityInterrupted true while the ping runs. Failure returns to INTERRUPTED through
     * setConnectivityInterrupted and notifies listeners again. Success restores ACTIVE and starts
     * a fresh monitor. The ping runs under the service lock, so other synchronized calls wait for
     * it.
     */
    private synchronized void retestConnectivity() {
        if (this.state == State.ACTIVE_CONNECTIVITY_INTERRUPTED) {
            this.state = State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST;
            String gateway = getWifiGateway();
            if (gateway == null) {
                setConnectivityInterrupted();
            } else {
                try {
                    if (Ping.isReachable(gateway)) {
                        setConnectivityRestored();
                        startConnectivityMonitor();
                    } else {
                        setConnectivityInterrupted();
                    }
                } catch (IOException ex) {
                    // A retest that cannot run counts as still interrupted, so a later retest
                    // can try again.
                    Log.d(WebSharing.LOG_TAG, "Connectivity retest failed.", ex);
                    setConnectivityInterrupted();
                }
            }
        }
    }
    
    /**
     * Package-visible so the monitor's listener can call it from the monitor thread. Calls while
     * already interrupted or start-failed are ignored, so listeners hear once per interruption.
     */
    synchronized void setConnectivityInterrupted() {
        if (this.state != State.ACTIVE &&
                this.state != State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) {
            return;
        }
        this.state = State.ACTIVE_CONNECTIVITY_INTERRUPTED;
        updateNotification();

        // beginBroadcast and finishBroadcast must pair. Both broadcast methods hold the service
        // lock, so two broadcasts never overlap.
        int count = this.sharingListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                this.sharingListeners.getBroadcastItem(i).connectivityInterrupted();
            } catch (RemoteException ex) {
                // The caller is dead; there is nothing we can do.
            }
        }
        this.sharingListeners.finishBroadcast();
    }
    
    /**
     * Valid only from an interrupted state; a call from any other state does nothing.
     */
    private synchronized void setConnectivityRestored() {
        if (this.state != State.ACTIVE_CONNECTIVITY_INTERRUPTED &&
                this.state != State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) {
            return;
        }
        this.state = State.ACTIVE;
        updateNotification();

        int count = this.sharingListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                this.sharingListeners.getBroadcastItem(i).connectivityRestored();
            } catch (RemoteException ex) {
                // The caller is dead; there is nothing we can do.
            }
        }
        this.sharingListeners.finishBroadcast();
    }
    
    /**
     * Always stops any existing thread first, so at most one monitor runs at a time. It starts a
     * new one only if the configuration enables monitoring, the monitor was not disabled and a
     * Wi-Fi gateway is known. It needs configuration to be set, so onStart must have run.
     */
    private synchronized void startConnectivityMonitor() {
        stopConnectivityMonitor();
        if (this.configuration.isConnectivityMonitorEnabled() && !this.connectivityMonitorDisabled) {
            String gateway = getWifiGateway();
            if (gateway != null) {
                this.connectivityMonitorThread = new ConnectivityMonitor(gateway, new ConnectivityMonitor.Listener() {
                    /**
                     * @see nextapp.websharing.ConnectivityMonitor.Listener#connectivityInterrupted()
                     */
                    public void connectivityInterrupted() {
                        setConnectivityInterrupted();
                    }
                });
                this.connectivityMonitorThread.start();
            }
        }
    }
    
    /**
     * complete is called before dropping the reference. The nulled field lets repeated calls and
     * onDestroy run harmlessly.
     */
    private synchronized void stopConnectivityMonitor() {
        if (this.connectivityMonitorThread != null) {
            this.connectivityMonitorThread.complete();
            this.connectivityMonitorThread = null;
        }
    }
    
    /**
     * Does nothing before onStart or after onDestroy, because notification is null then. Otherwise
     * it rebuilds the text from the current state and reposts under the same id, replacing the
     * entry.
     */
    private void updateNotification() {
        if (this.notification != null) {
            this.notification.setLatestEventInfo(
                    this, 
                    getText(R.string.app_name), 
                    createNotificationText(), 
                    this.launchIntent
            );
            this.notificationManager.notify(R.string.notification_sharing_active, this.notification);
        }
    }
    
    /**
     * Shared by the binder's register and unregister calls and by both broadcast methods.
     */
    final RemoteCallbackList<SharingListener> sharingListeners = new RemoteCallbackList<SharingListener>();
}
