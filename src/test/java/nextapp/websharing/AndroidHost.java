package nextapp.websharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Host part: Robolectric stands in for Android here, and this class does what Android would for
 * the app. It sets the network (Wi-Fi with this machine's address), the external storage folder,
 * the battery, and registers the MediaStore stand-in. It runs SharingService as Android does:
 * started by startService, destroyed by stopService, and bound (with flag 0) only while it runs;
 * a connection is told when the service goes away. Robolectric itself would connect every bind at
 * once with a null binder.
 */
public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ComponentName serviceName = new ComponentName(app, SharingService.class);
    /**
     * Connections already handed a binder; insertion order keeps the disconnect calls in the order
     * they connected.
     */
    private final Set<ServiceConnection> connected = new LinkedHashSet<ServiceConnection>();
    private ServiceController<SharingService> service;
    /**
     * Never reset, so each onStartCommand gets a new start id, even after the service has been
     * stopped and built again.
     */
    private int startId = 0;

    /**
     * Sets up the device: Wi-Fi "WebSharingTest" with the given address and gateway, the storage
     * folder, a charging battery at 80%, and the media store, which indexes the folder's files at
     * once (as at boot; files written later are indexed when a media scan names them).
     */
    public AndroidHost(File storage, String address, String gateway) {
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The storage figures are this machine's, for the file system that holds the folder.
        int block = ShadowStatFs.BLOCK_SIZE;
        // StatFs takes int block counts, so byte figures are divided by the block size and capped
        // at Integer.MAX_VALUE; with 4096-byte blocks, 500 GiB is 131 072 000 blocks.
        ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, storage.getFreeSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / block));
        setWifi(address, gateway);
        setBattery(80, true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Binds get no answer from Robolectric; serviceRequests() answers them as Android would.
        shadowApp.declareComponentUnbindable(serviceName);
        // Android does not call onServiceDisconnected on unbind.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Returning true keeps the handler, so every idle of this thread's looper carries out
        // pending service requests.
        Looper.myQueue().addIdleHandler(() -> {
            serviceRequests();
            return true;
        });
    }

    public void setWifi(String address, String gateway) {
        try {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID("WebSharingTest");
            shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address));
            DhcpInfo dhcpInfo = new DhcpInfo();
            dhcpInfo.gateway = toInt(InetAddress.getByName(gateway));
            WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
            shadowOf(wifiManager).setConnectionInfo(wifiInfo);
            shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        } catch (java.net.UnknownHostException ex) {
            // An address that cannot be resolved fails the setup instead of leaving Wi-Fi half
            // set.
            throw new IllegalArgumentException(ex);
        }
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets the active network; null means no network.
     */
    public void setNetwork(NetworkInfo networkInfo) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
    }

    public void setBattery(int level, boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100).putExtra("plugged", plugged ? 1 : 0));
    }

    /** Android's int form of an IPv4 address: the first byte lowest. */
    private static int toInt(InetAddress address) {
        byte[] b = address.getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public SharingService getService() {
        return service == null ? null : service.get();
    }

    /**
     * Carries out the service starts, stops and binds the app asked for; runs whenever the main
     * looper is idle.
     */
    public void serviceRequests() {
        // Starts are handled before stops, so when both are queued in one pass the service always
        // ends up destroyed.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            // Later starts reuse the running instance, so create runs once per instance.
            if (service == null) {
                service = Robolectric.buildService(SharingService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop with no running service does nothing; one stop destroys the service however many
        // starts came before.
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            if (service != null) {
                service.destroy();
                service = null;
                // Every connected client is told and then forgotten; those still bound are
                // connected again by the loop below once a new start creates the service.
                for (ServiceConnection connection : connected) {
                    connection.onServiceDisconnected(serviceName);
                }
                connected.clear();
            }
        }
        // Still-bound connections are those bound and not unbound; the unbound ones leave
        // connected with no disconnect call.
        List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowApp.getBoundServiceConnections());
        bound.removeAll(shadowApp.getUnboundServiceConnections());
        connected.retainAll(bound);
        if (service != null) {
            for (ServiceConnection connection : bound) {
                if (connected.add(connection)) {
                    // Each connection is connected once per service instance, with the binder from
                    // the service's own onBind.
                    connection.onServiceConnected(serviceName, service.get().onBind(new Intent(app, SharingService.class)));
                }
            }
        }
    }

    /** Idles the main looper, so posted work, broadcasts and service requests are carried out. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds the first view under the root (depth first) that passes the test, or null. */
    public static View findView(View root, Predicate<View> test) {
        // The root is tested before its children, and children in index order.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View found = findView(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Finds the first view under the root that shows the given text, or null. */
    public static View findViewByText(View root, CharSequence text) {
        // Whole-text, exact match on what is shown; buttons match too, as they are TextViews.
        return findView(root, v -> v instanceof TextView && text.toString().equals(((TextView) v).getText().toString()));
    }

    /** Clicks the view showing the given text, as a user would, and lets the app react. */
    public static void click(View root, CharSequence text) {
        View view = findViewByText(root, text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        // A tap on a plain label reaches the nearest ancestor that takes clicks.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
