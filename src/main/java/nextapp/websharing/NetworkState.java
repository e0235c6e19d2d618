/*
 * Takes a snapshot of the device's active connection at construction: its type (none, Wi-Fi or
 * mobile), its IP address and, for Wi-Fi, the network name. The constructor picks the handler from
 * the active network's type, and the getters return the stored values. The one exception is
 * getGateway, which queries the Wi-Fi DHCP information again on each call.
 */
package nextapp.websharing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkState {

    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE = 2;

    private Context context;
    /**
     * Stays NONE when there is no active network or its type is neither mobile nor Wi-Fi;
     * ipAddress and ssid then remain null.
     */
    private int state = NONE;

    private String ipAddress;
    private String ssid;

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns null if listing the interfaces fails or no such address exists.
     */
    private InetAddress getInetAddress() {
        try {
            for (Enumeration<NetworkInterface> enumer = NetworkInterface.getNetworkInterfaces();
            enumer.hasMoreElements();) {
                NetworkInterface networkInterface = enumer.nextElement();
                for (Enumeration<InetAddress> addrEnumer = networkInterface.getInetAddresses();
                addrEnumer.hasMoreElements();) {
                    InetAddress addr = addrEnumer.nextElement();
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    return addr;
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getGateway() {
        String gateway = null;
        
        if (state == WIFI) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wm.getDhcpInfo();
            if (info != null) {
                // A zero gateway means DHCP reported none, so null is returned.
                if (info.gateway != 0) {
                    gateway = Formatter.formatIpAddress(info.gateway);
                }
            }
        }
        return gateway;
    }

    public String getSSID() {
        return ssid;
    }

    public int getState() {
        return state;
    }

    public NetworkState(Context context) {
        this.context = context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    processMobile(context);
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    processWifi(context);
                    break;
            }
        }
    }

    /**
     * Mobile networks leave ssid null and take their address from the interface scan.
     */
    private void processMobile(Context context) {
        state = MOBILE;
        InetAddress addr = getInetAddress();
        if (addr != null) {
            ipAddress = addr.getHostAddress();
        }
    }

    private void processWifi(Context context) {
        state = WIFI;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        ssid = info.getSSID();
        // WifiInfo gives the address as an int, which Formatter turns into a dotted IPv4 string.
        ipAddress = Formatter.formatIpAddress(info.getIpAddress());
    }
}
