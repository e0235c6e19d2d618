/*
 * Android service that runs one sharing session from onStart until onDestroy. onStart reads a
 * ServerConfiguration from the intent, passes it to notificationHelper.start, posts a status
 * notification and may start a connectivity tester thread and a port check thread. A SharingState
 * field drives the lifecycle. It is INACTIVE before a start, then ACTIVE or ACTIVE_START_FAILED. A
 * reported connectivity loss moves ACTIVE to ACTIVE_CONNECTIVITY_INTERRUPTED, and
 * retestConnectivity passes through ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST on the way back. Each
 * transition refreshes the notification and broadcasts to the registered SharingCallback
 * listeners; onDestroy undoes the start and returns the service to INACTIVE.
 */
package nextapp.websharing.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import nextapp.core.base.util.InitRegistry;
import nextapp.websharing.PortMonitor;
import nextapp.websharing.R;
import nextapp.websharing.StorageUtil;
import nextapp.websharing.ui.HomeActivity;
import nextapp.websharing.util.NetworkState;
import nextapp.websharing.web.host.ServerConfiguration;
import nextapp.websharing.web.net.ReachabilityTest;

public class SharingService extends Service {

    /**
     * Set once when the class loads, by the static block below, and used for every Wi-Fi lock this
     * class creates.
     */
    private static final int wifiLockMode;

    static {
        // WIFI_MODE_FULL_HIGH_PERF is looked up reflectively; falls back to WIFI_MODE_FULL.
        int value = WifiManager.WIFI_MODE_FULL;
        try {
            Field wifiLockModeField = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
            value = (Integer) wifiLockModeField.get(null);
        } catch (NoSuchFieldException nsf) {
            // NOOP
        } catch (IllegalArgumentException e) {
            // NOOP
        } catch (IllegalAccessException e) {
            // NOOP
        } catch (RuntimeException re) {
            Log.d("WebSharing", "Reflection error.", re);
        }
        wifiLockMode = value;
        
        // Runs once at class load, so the initializer is registered before any instance exists.
        InitRegistry.register(new SharingInitializer());
    }

    /**
     * Starts as INACTIVE so the first onStart goes ahead; later onStart calls are ignored until
     * onDestroy resets this field.
     */
    SharingState state = SharingState.INACTIVE;
    /**
     * Built in onStart and substituted into the notification text; onDestroy sets it back to null.
     */
    String url = null;
    ServerConfiguration configuration;
    
    /**
     * Non-null only while a connectivity tester runs; only startServerThread and stopServerThread
     * assign it.
     */
    private ConnectivityTester serverThread;
    private PortThread portThread;

    private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
    private BroadcastReceiver umsReceiver = new UmsReceiver(this);

    private PendingIntent contentIntent;
    private Notification notification;
    private NotificationHelper notificationHelper;
    private NotificationManager notificationManager;

    private final SharingBinder binder = new SharingBinderImpl(this);
    private WifiManager.WifiLock wifiLock;

    /**
     * Once resume sets this, startServerThread no longer creates testers; no method in this class
     * clears it.
     */
    private boolean foregroundRequested = false;
    
    /**
     * Listeners told about interruption and restore; killed in onDestroy.
     */
    final RemoteCallbackList<SharingCallback> callbacks = new RemoteCallbackList<SharingCallback>();

    /**
     * Deletes the direct children of the upload cache directory at the start of each session.
     * File.delete does not recurse, so a subdirectory is removed only if it is empty. Any
     * exception is logged so that onStart can carry on.
     */
    private static void emptyUploadCache(Context context) {
        try {
            File cacheDir = StorageUtil.getDirectory(context, "UploadCache");
            if (cacheDir == null || !cacheDir.exists()) {
                return;
            }
            
            File[] children = cacheDir.listFiles();
            for (File child : children) {
                Log.d("WebSharing", "Deleting upload cache file: " + child.getAbsolutePath());
                child.delete();
            }
            
        } catch (Exception e) {
            Log.e("WebSharing", "Failure emptying upload cache.", e);
        }
    }
    
    /**
     * Chooses a format string by state and fills its placeholder with url, then parses the result
     * as HTML. Both interrupted states share one message, and INACTIVE returns null.
     */
    private CharSequence buildNotificationText() {
        String t = null;
        switch (state) {
        case ACTIVE:
            t = getResources().getString(R.string.notification_sharing_active);
            break;
        case ACTIVE_START_FAILED:
            t = getResources().getString(R.string.notification_sharing_failed);
            break;
        case ACTIVE_CONNECTIVITY_INTERRUPTED:
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST:
            t = getResources().getString(R.string.notification_sharing_network_interrupt);
            break;
        default:
            return null;
        }
        
        return Html.fromHtml(String.format(t, this.url));
    }
    
    /**
     * Acquire a Wifi Lock if the network interface is Wifi-based.
     */
    private void acquireWifiLock() {
        NetworkState ns = new NetworkState(this);
        int interfaceType = ns.getConnectionType();
        if (interfaceType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            // The class name serves as the lock's tag.
            wifiLock = wifiManager.createWifiLock(wifiLockMode, SharingService.class.getName());
            wifiLock.acquire();
        }
    }

    /**
     * Marks foreground as requested and returns any interrupted state straight to ACTIVE, with no
     * retest. It then stops the tester. Because startServerThread returns early once
     * foregroundRequested is true, no new tester is started afterwards.
     */
    final void resume() {
        this.foregroundRequested = true;
        
        switch (this.state) {
        case ACTIVE_CONNECTIVITY_INTERRUPTED:
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST:
            this.state = SharingState.ACTIVE;
            break;
        default:
            break;
        }
        
        stopServerThread();
        updateNotification();
    }
    
    private String getLocalAddress() {
        NetworkState ns = new NetworkState(this);
        // Gives an address only on Wi-Fi; callers treat null as having no local address to test.
        return ns.getConnectionType() != ConnectivityManager.TYPE_WIFI ? null : ns.getAddress();
    }
    
    /**
     * Release the Wifi Lock if held.
     */
    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Acts only from ACTIVE_CONNECTIVITY_INTERRUPTED. Moving to the RETEST state first is what
     * lets onConnectivityRestored and onConnectivityInterrupted accept the outcome, since each one
     * checks for that state. The method is synchronized, so the reachability probe holds the lock
     * and blocks other synchronized transitions until it ends.
     */
    final synchronized void retestConnectivity() {
        if (state != SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED) {
            return;
        }
        state = SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST;
        
        String localAddress = getLocalAddress();
        // Not on Wi-Fi, so the state drops back to INTERRUPTED, which allows a later retest.
        if (localAddress == null) {
            onConnectivityInterrupted();
            return;
        }
        
        boolean result;
        try {
            result = ReachabilityTest.isReachable(localAddress);
        } catch (IOException ioe) {
            Log.d("WebSharing", "Connectivity retest failed.", ioe);
            // A retest that cannot run counts as still interrupted, so a later retest can try
            // again.
            onConnectivityInterrupted();
            return;
        }

        if (result) {
            onConnectivityRestored();
            // A fresh tester starts only after a restore, and startServerThread still skips it if
            // testing is disabled or foreground was requested.
            startServerThread();
        } else {
            onConnectivityInterrupted();
        }
    }
    
    private synchronized void onConnectivityRestored() {
        // Restores only from an interrupted state, so a restore report while ACTIVE neither
        // renotifies nor rebroadcasts.
        if (state != SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED && state != SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) return;
        state = SharingState.ACTIVE;
        updateNotification();

        // beginBroadcast must be paired with finishBroadcast. A RemoteException from a dead
        // listener is swallowed so the remaining listeners still hear the event.
        int l = callbacks.beginBroadcast();
        for (int i = 0; i < l; i++) {
            try {
                callbacks.getBroadcastItem(i).onConnectivityRestored();
            } catch (RemoteException e) { }
        }
        callbacks.finishBroadcast();
    }
    
    private synchronized void startPortThread() {
        // Cancels any earlier checker first, so at most one runs.
        stopPortThread();
        int interval = configuration.getPortCheckInterval();
        // Intervals below 180 disable port checking. For example, 120 leaves no thread running,
        // while 300 starts one that gets the same interval.
        if (interval < 180) return;
        portThread = new PortThread(interval, new PortMonitorListener(this, interval));
        portThread.start();
    }

    private synchronized void startServerThread() {
        // Cancels any previous tester, so at most one is alive.
        stopServerThread();
        if (!configuration.isConnectivityTestEnabled() || foregroundRequested) return;
        String localAddress = getLocalAddress();
        // No Wi-Fi address means there is nothing to test.
        if (localAddress == null) return;
        serverThread = new ConnectivityTester(localAddress, new ConnectivityListener(this));
        serverThread.start();
    }
    
    private synchronized void stopServerThread() {
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
    }
    
    private synchronized void stopPortThread() {
        if (portThread != null) {
            portThread.cancel();
            portThread = null;
        }
    }
    
    private void updateNotification() {
        // Does nothing before onStart builds the notification or after onDestroy clears it.
        if (notification == null) return;
        notification.setLatestEventInfo(this, getText(R.string.app_name), buildNotificationText(), contentIntent);
        // Reuses the same id, so the existing entry is replaced instead of a second one being
        // added.
        notificationManager.notify(R.string.notification_sharing_active, notification);
    }
    
    synchronized void onConnectivityInterrupted() {
        // Accepts only ACTIVE and the RETEST state, so repeated reports while already INTERRUPTED
        // do nothing.
        if  (state != SharingState.ACTIVE && state != SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) return;

        state = SharingState.ACTIVE_CONNECTIVITY_INTERRUPTED;
        updateNotification();
        
        int l = callbacks.beginBroadcast();
        for (int i = 0; i < l; i++) {
            try {
                callbacks.getBroadcastItem(i).onConnectivityInterrupted();
            } catch (RemoteException e) { }
        }
        callbacks.finishBroadcast();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationHelper = new NotificationHelper(this);
    }

    @Override
    public synchronized void onDestroy() {
        // Threads, the lock, the notification and the callbacks are torn down whatever the state.
        stopPortThread();
        stopServerThread();
        releaseWifiLock();
        notificationManager.cancel(R.string.notification_sharing_active);
        callbacks.kill();
        
        // Receivers were registered only by a start that got past the INACTIVE check.
        // Unregistration mirrors onStart: the battery receiver always, and the UMS receiver only
        // for localhost-only configurations.
        if (state != SharingState.INACTIVE) {
            notificationHelper.stop();
            unregisterReceiver(batteryReceiver);
            if (configuration.isLocalhostOnly()) {
                unregisterReceiver(umsReceiver);
            }
            url = null;
            state = SharingState.INACTIVE;
            notification = null;
        }
        super.onDestroy();
        Log.d("WebSharing", "Sharing stopped.");
    }

    @Override
    public synchronized void onStart(Intent intent, int startId) {
        boolean error = false;
        // Ignores start requests while a session is already running.
        if (state != SharingState.INACTIVE) return;

        emptyUploadCache(this);
        
        PortMonitor portMonitor = new PortMonitor(this);
        // Expects the intent to carry extras with a ServerConfiguration under the key
        // "configuration".
        this.configuration = (ServerConfiguration) intent.getExtras().get("configuration");
        acquireWifiLock();

        // Localhost-only sessions advertise "localhost" instead of the configured host.
        url = StorageUtil.buildUrl(this.configuration.isLocalhostOnly() ? "localhost" : this.configuration.getHost(), this.configuration.getPort());
        error = !notificationHelper.start(this.configuration);
        // A false return from the helper leaves the session in ACTIVE_START_FAILED, which shows
        // the failure message.
        state = error ? SharingState.ACTIVE_START_FAILED : SharingState.ACTIVE;
        
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (this.configuration.isLocalhostOnly()) {
            registerReceiver(umsReceiver, new IntentFilter(Intent.ACTION_UMS_DISCONNECTED));
        }
        
        CharSequence notificationText = buildNotificationText();
        Intent contentIntentIntent = new Intent(this, HomeActivity.class);
        contentIntent = PendingIntent.getActivity(this, 0, contentIntentIntent, 0);
        notification = new Notification(R.drawable.icon, notificationText, 0L);
       
        if (!error) {
            // Only a successful start is ongoing; the user can dismiss a failure notification.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        
        notification.setLatestEventInfo(this, getText(R.string.app_name), notificationText, contentIntent);
        
        // Either path uses the same id that updateNotification and onDestroy use, so later updates
        // and the cancel reach the same entry.
        boolean foreground = portMonitor.isForeground();
        if (foreground) {
            ForegroundCompat.startForeground(this, R.string.notification_sharing_active, notification);
        } else {
            notificationManager.notify(R.string.notification_sharing_active, notification);
        }

        // Started last, once configuration and foregroundRequested are in place, because both
        // start methods read them.
        startServerThread();
        startPortThread();
        Log.d("WebSharing", "Sharing started, port: " + configuration.getPort() + ", id:" + hashCode() + ", foreground: " + portMonitor.isForeground());
    }
}
