/*
 * Builds a diagnostic report about the app, the device, its networks and storage, then runs live
 * connectivity tests, writing everything to a DiagnosticsOutput. The constructor takes the server
 * port from the sharing URL. start() then calls the print sections and the tests in a fixed order.
 * Each section catches its own runtime errors, so one failing section still lets the rest run. The
 * tests record their outcomes in the failure fields, and the isFailure getters report them only
 * after start() has run. getUrl and testUrl carry all HTTP traffic for the internet, server and
 * cellular tests.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.af.util.MD5;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.VideoQuery;
import nextapp.websharing.hostimpl.AudioManagerImpl;
import nextapp.websharing.hostimpl.ImageManagerImpl;
import nextapp.websharing.hostimpl.VideoManagerImpl;
import nextapp.websharing.util.Ping;
import nextapp.websharing.util.StringUtil;

public class DiagnosticsProcess {
    
    /**
     * Query URL for the cellular test. testCellularAccess appends the port number and counts the
     * test as passed only when the response body starts with "ok".
     */
    private static final String CELLULAR_TEST_URL = "http://diagnostics.example/WebSharingCellTest/?port=";
    private static final Pattern PORT_PATTERN = Pattern.compile(":(\\d{4,5})");
    /**
     * testInternetAccess fetches each of these in order, and every failed fetch adds one to
     * failureInternet.
     */
    private static final String[] TEST_URLS = new String[] {
        "http://diagnostics.example/test/test.txt",
        "http://www.android.com",
        "http://www.google.com"
    };
    
    private Context context;
    private DiagnosticsOutput out;
    private String wsUrl;
    private boolean failureCellular = false;
    private boolean failureGateway = false;
    /**
     * A count rather than a flag, so isFailureInternet can tolerate a single unreachable URL.
     */
    private int failureInternet = 0;
    private boolean failureServer = false;
    /**
     * Stays 0 when wsUrl is null or has no matching port, and 0 keeps the cellular test from
     * running.
     */
    private int port = 0;
    
    /**
     * Keeps the output sink for every later section and derives port once, here; the tests only
     * read it later.
     */
    public DiagnosticsProcess(Context context, DiagnosticsOutput out, String wsUrl) {
        this.context = context;
        this.out = out;
        this.wsUrl = wsUrl;
        if (wsUrl != null) {
            Matcher matcher = PORT_PATTERN.matcher(wsUrl);
            if (matcher.find()) {
                port = Integer.parseInt(matcher.group(1));
            }
        }
    }
    
    /**
     * Sends a GET and returns the whole body with a newline after each line, or prints the
     * exception and returns null when the URL is malformed or the request fails. Every test treats
     * null as failure.
     */
    private String getUrl(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Caps each wait for data at 5 seconds and the connection attempt at 10 seconds, so a
            // dead host fails within these limits instead of blocking the report.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(10000);
            conn.connect();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line endings, so each line gets "\n" added back; a two-line body
            // comes back as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (MalformedURLException ex) {
            out.printException("MalformedURLException", ex);
        } catch (IOException ex) {
            out.printException("RuntimeException", ex);
        } finally {
            // Disconnecting also closes the response stream, after a failure as well.
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        // Reached only after a caught exception, because the try block returns on success.
        return null;
    }
    
    /**
     * True only when the cellular test ran and the response was null or did not start with "ok".
     */
    public boolean isFailureCellular() {
        return failureCellular;
    }
    
    /**
     * Set only when the gateway was pinged and found unreachable. A zero gateway or a ping error
     * leaves it false.
     */
    public boolean isFailureGateway() {
        return failureGateway;
    }
    
    /**
     * With three test URLs, one failure gives a count of 1 and returns false; two or three
     * failures return true.
     */
    public boolean isFailureInternet() {
        // One failure does not cause total catastrophe
        // Since internet tests could be any of a number of sites
        // there is a tolerance of one failure.
        return failureInternet > 1;
    }
    
    /**
     * Set when wsUrl was given but fetching it returned null. A null wsUrl leaves it false.
     */
    public boolean isFailureServer() {
        return failureServer;
    }
    
    /**
     * Prints the server state, then the installed package's version, package name, install path
     * and an MD5 of the package file. A lookup or runtime error is printed and ends the section at
     * that point.
     */
    private void printApplicationInfo() {
        try {
            out.printHeader("WebSharing Lite Edition");
            
            if (wsUrl == null) {
                out.printProperty("State", "Not Active");
            } else {
                out.printProperty("State", "Active" + " @ " + wsUrl);
            }

            PackageManager pm = context.getPackageManager();
            // Flags of 0 request no optional package details; only versionName, versionCode,
            // packageName and applicationInfo are read below.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            out.printProperty("Version", info.versionName + " (" + info.versionCode + ")");
            out.printProperty("Package", info.packageName);
            out.printProperty("Install Location", info.applicationInfo.sourceDir);
            out.printProperty("MD5", MD5.generate(new File(info.applicationInfo.sourceDir)));
        } catch (PackageManager.NameNotFoundException ex) {
            out.printException("Exception", ex);
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Copies the Build constants one property each, without network or storage access.
     */
    private void printDeviceInfo() {
        try {
            out.printHeader("Device Information");
            out.printProperty("Build Id", Build.DISPLAY);
            out.printProperty("Device", Build.DEVICE);
            out.printProperty("Board", Build.BOARD);
            out.printProperty("Brand", Build.BRAND);
            out.printProperty("Fingerprint", Build.FINGERPRINT);
            out.printProperty("Model", Build.MODEL);
            out.printProperty("Product", Build.PRODUCT);
            out.printProperty("Host", Build.HOST);
            out.printProperty("Id", Build.ID);
            out.printProperty("Tags", Build.TAGS);
            // Build.TIME is in milliseconds since the epoch, which Date accepts directly, and
            // toGMTString prints it in GMT.
            out.printProperty("Time", new Date(Build.TIME).toGMTString());
            out.printProperty("Type", Build.TYPE);
            out.printProperty("User", Build.USER);
            out.printProperty("Version", Build.VERSION.INCREMENTAL);
            out.printProperty("Release", Build.VERSION.RELEASE);
            out.printProperty("SDK", Build.VERSION.SDK);
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Counts media for each available storage base, using one loop per media type. All storage
     * bases are therefore listed under audio before any image entries appear.
     */
    private void printMediaInfo() {
        try {
            out.printHeader("Media Database");
            AudioManagerImpl audioManager = new AudioManagerImpl(context);
            ImageManagerImpl imageManager = new ImageManagerImpl(context);
            VideoManagerImpl videoManager = new VideoManagerImpl(context);
            
            StorageBase[] storageBases = Storage.getAvailableStorage();
            
            for (StorageBase storageBase : storageBases) {
                out.printSubheader("Audio (" + storageBase + ")");
                // Only the count of each result is printed. Every query here passes 0, 0 as its
                // first numeric arguments.
                out.printProperty("Tracks", audioManager.getTracks(storageBase, 0, 0, null).getCount());
                out.printProperty("Albums", audioManager.getAlbums(storageBase, 0, 0).getCount());
                out.printProperty("Artists", audioManager.getArtists(storageBase, 0, 0).getCount());
                out.printProperty("Playlists", audioManager.getPlaylists(storageBase, 0, 0).getCount());
            }

            for (StorageBase storageBase : storageBases) {
                out.printSubheader("Images (" + storageBase + ")");
                out.printProperty("Camera Roll", imageManager.getImages(storageBase, 0, 0, ImageQuery.forCameraRoll()).getCount());
                out.printProperty("Total", imageManager.getImages(storageBase, 0, 0, ImageQuery.forAll()).getCount());
                out.printProperty("Folder Count", imageManager.getImageFolders(storageBase, 0, 0).getCount());
            }

            for (StorageBase storageBase : storageBases) {
                out.printSubheader("Videos (" + storageBase + ")");
                out.printProperty("Camera Roll", videoManager.getVideos(storageBase, 0, 0, VideoQuery.forCameraRoll()).getCount());
                out.printProperty("Total", videoManager.getVideos(storageBase, 0, 0, VideoQuery.forAll()).getCount());
            }
        } catch (RuntimeException ex) {
            // Unlike the other sections, this one also prints the stack trace to standard error
            // before reporting the exception.
            ex.printStackTrace();
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Reports the active connection type, Wi-Fi and DHCP details when that connection is Wi-Fi,
     * then the addresses of all network interfaces.
     */
    private void printNetworkInterfaces() {
        Enumeration<NetworkInterface> interfaces;
        
        try {
            out.printHeader("Network Interfaces");

            // Print Wireless Info
            boolean wifi = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // A type other than Wi-Fi or mobile prints no Connection line and leaves wifi
                // false, so the Wi-Fi block is skipped.
                switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    wifi = true;
                    out.printProperty("Connection", "Wi-Fi Network");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    out.printProperty("Connection", "Mobile Network");
                    break;
                }
            }
            if (wifi) {
                out.printSubheader("Wi-Fi Network Information");
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                out.printProperty("SSID", wifiInfo.getSSID());
                out.printProperty("SSID Hidden", wifiInfo.getHiddenSSID() ? "Yes" : "No");
                out.printProperty("BSSID", wifiInfo.getBSSID());
                out.printProperty("Device MAC", wifiInfo.getMacAddress());
                out.printProperty("Link Speed", wifiInfo.getLinkSpeed() + "Mbps");
                // formatIpAddress turns the int address into dotted form. The DHCP fields below
                // are formatted the same way.
                out.printProperty("IP Address", Formatter.formatIpAddress(wifiInfo.getIpAddress()));

                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                out.printProperty("Gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
                out.printProperty("DNS 1", Formatter.formatIpAddress(dhcpInfo.dns1));
                out.printProperty("DNS 2", Formatter.formatIpAddress(dhcpInfo.dns2));
                out.printProperty("Netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
                out.printProperty("DHCP Server", Formatter.formatIpAddress(dhcpInfo.serverAddress));
                out.printProperty("Lease Duration", StringUtil.formatHMS(dhcpInfo.leaseDuration));
            }

            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException ex) {
                out.printException("Cannot retrieve network interfaces.", ex);
                // Without the interface list there is nothing more to print, so the section ends
                // here.
                return;
            }

            // One subheader is printed per address rather than per interface, so an interface with
            // both an IPv4 and an IPv6 address appears twice.
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    String interfaceName = ni.getDisplayName();
                    if (address.isLoopbackAddress()) {
                        interfaceName += " (Loopback)";
                    }
                    out.printSubheader("Network Interface: " + interfaceName);
                    out.printProperty("IP Address", address.getHostAddress());
                    // getHostName may perform a reverse DNS lookup, which can slow this section.
                    out.printProperty("Host Name", address.getHostName());
                }
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Reports the IP address and state as NetworkState gives them. SSID is printed only in the
     * WIFI case, and an unknown state is printed as its raw number.
     */
    private void printNetworkState() {
        try {
            out.printHeader("Network State");

            NetworkState networkState = new NetworkState(context);

            out.printProperty("IP Address", networkState.getIpAddress());
            int state = networkState.getState();

            switch (state) {
                
            case NetworkState.NONE:
                out.printInfo("Disconnected from network.");
                break;

            case NetworkState.WIFI:
                out.printInfo("Connected to WIFI network.");
                out.printProperty("SSID", networkState.getSSID());
                break;

            case NetworkState.MOBILE:
                out.printInfo("Connected to MOBILE network.");
                break;
                
            default:
                out.printInfo("Undefined state: " + state);
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Prints each stored setting as Yes or No. Guest access is printed as No without reading
     * settings.
     */
    private void printSettings() {
        try {
            Settings settings = new Settings(context);
            out.printHeader("Settings");
            out.printProperty("WebDAV Enabled", settings.isWebDavEnabled() ? "Yes" : "No");
            out.printProperty("Owner Access", settings.isAccessEnabled(true) ? "Yes" : "No");
            out.printProperty("Guest Access", "No");
            out.printProperty("Foreground Service", settings.isServiceForegroundEnabled() ? "Yes" : "No");
            out.printProperty("Cellular Access", settings.isCellularAccessEnabled() ? "Yes" : "No");
            out.printProperty("Connectivity Monitor", settings.isConnectivityMonitorEnabled() ? "Yes" : "No");
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Checks internal storage, then external, and skips any base that Storage reports as
     * unavailable.
     */
    private void printStorageInfo() {
        try {
            StorageBase[] storageBases = new StorageBase[] {
                    StorageBase.INTERNAL,
                    StorageBase.EXTERNAL
            };
            
            out.printHeader("Storage Information");
            
            for (StorageBase storageBase : storageBases) {
                
                if (Storage.isAvailable(storageBase)) {
                    File storageFile = Storage.getDirectory(storageBase);
                    String storagePath = storageFile.getAbsolutePath();
                    StatFs statFs = new StatFs(storagePath);
                    int blockSize = statFs.getBlockSize();
                    
                    out.printSubheader(storageBase + ": " + storagePath);
                    out.printProperty("Path", storagePath);
                    // The block count is cast to long before multiplying. For example, 1000000
                    // blocks of 4096 bytes gives 4096000000, which is above the int maximum of
                    // 2147483647.
                    out.printProperty("Capacity", ((long) statFs.getBlockCount() * blockSize) + " bytes");
                    out.printProperty("Available", ((long) statFs.getAvailableBlocks() * blockSize) + " bytes");
                    out.printProperty("Block Size", blockSize + " bytes");
                    out.printProperty("Path Exists", String.valueOf(storageFile.exists()));
                    out.printProperty("Read Allowed", String.valueOf(storageFile.canRead()));
                    out.printProperty("Write Allowed", String.valueOf(storageFile.canWrite()));
                    // Lists the root only if it exists and is readable. listFiles can still return
                    // null, which is reported instead of being dereferenced.
                    if (storageFile.exists() && storageFile.canRead()) {
                        File[] files = storageFile.listFiles();
                        if (files == null) {
                            out.printProperty("(Root Folder) Total Items", "Does not exist");
                        } else {
                            out.printProperty("(Root Folder) Total Items", files.length);
                        }
                    }
                    
                    // A zero block count is reported as an unmounted file system. This result is
                    // only printed and sets no failure field.
                    if (statFs.getBlockCount() == 0) {
                        out.printTestResult(false, "File system is not mounted.");
                    }
                }
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * When no telephony service is returned, the carrier section is left out entirely, header
     * included.
     */
    private void printTelephonyInfo() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            if (tm != null) {
                out.printHeader("Carrier Information");
                // Data state and network type are printed as raw int codes, not names.
                out.printProperty("Data State", tm.getDataState());
                out.printProperty("Software Version", tm.getDeviceSoftwareVersion());
                out.printProperty("Operator", tm.getNetworkOperatorName() + " / " + tm.getNetworkOperator());
                out.printProperty("Type", tm.getNetworkType());
                out.printProperty("Country", tm.getNetworkCountryIso());
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }

    /**
     * Runs all print sections first, then the tests: Wi-Fi gateway, internet, server, then
     * cellular. Every step catches its own runtime errors, and this outer catch is a last guard
     * around the whole run.
     */
    public void start() {
        try {
            printApplicationInfo();
            printSettings();
            printDeviceInfo();
            printTelephonyInfo();
            printNetworkState();
            printNetworkInterfaces();
            printStorageInfo();
            printMediaInfo();
            testWifiNetworkAccess();
            testInternetAccess();
            testWebSharingServer();
            testCellularAccess();
        
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }

    /**
     * Fetches CELLULAR_TEST_URL with the port appended. The test passes when the body starts with
     * "ok" and sets failureCellular otherwise, including when the fetch returns null.
     */
    private void testCellularAccess() {
        try {
            NetworkState networkState = new NetworkState(context);
            // Runs only when a port was found and the active network is mobile. Otherwise no
            // header is printed.
            if (port == 0 || networkState.getState() != NetworkState.MOBILE) {
                return;
            }
            
            out.printHeader("Cellular Access Test");
            out.printTestHeader("Testing remote access to port: " + port);
            // Passing false suppresses testUrl's own header and result lines, so only the result
            // below is printed. For port 8080 the request ends in "?port=8080".
            String response = testUrl(CELLULAR_TEST_URL + port, false);
            if (response != null && response.startsWith("ok")) {
                out.printTestResult(true, "Remote Access Test Completed");
            } else {
                failureCellular = true;
                // A null response appears as the text "null" at the end of this message.
                out.printTestResult(false, "Remote Access Test Failed.  Your cellular provider may be " +
                "blocking inbound internet connections to your phone.  Check with " +
                "your provider for details.  Server response message: " + response);
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Every test URL is tried even after a failure, so failureInternet ends between 0 and the
     * number of URLs.
     */
    private void testInternetAccess() {
        try {
            out.printHeader("Internet Access Test");
            for (String url : TEST_URLS) {
                if (testUrl(url, true) == null) {
                    failureInternet++;
                }
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Times getUrl with the wall clock and returns its body or null. printResponseInfo decides
     * only whether the header and the size and time result are printed; the request is always
     * made.
     */
    private String testUrl(String url, boolean printResponseInfo) {
        if (printResponseInfo) {
            out.printTestHeader("Testing URL: " + url);
        }
        long time = System.currentTimeMillis();
        String response = getUrl(url);
        // The elapsed time covers connecting and reading the whole body; a start at 1000 and an
        // end at 1250 prints time:250ms.
        time = System.currentTimeMillis() - time;
        if (printResponseInfo) {
            if (response == null) {
                out.printTestResult(false, "Cannot retrieve URL: " + url);
            } else {
                // size is the character count of the body, including the newlines getUrl added
                // back.
                out.printTestResult(true, "Retrieved URL: " + url + " size:" + response.length() + " time:" + time + "ms");
            }
        }
        return response;
    }
    
    /**
     * Fetches the server's own URL. A null wsUrl is printed as a failed result but does not set
     * failureServer.
     */
    private void testWebSharingServer() {
        try {
            out.printHeader("WebSharing Access Test");
            if (wsUrl == null) {
                out.printTestResult(false, "WebSharing is not online.  Please turn it on to test access.");
            } else {
                if (testUrl(wsUrl, true) == null) {
                    failureServer = true;
                }
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
    
    /**
     * Pings the gateway reported by DHCP. The test is skipped when there is no active network or
     * the active network is not Wi-Fi.
     */
    private void testWifiNetworkAccess() {
        try {
            out.printHeader("Network Access Test");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                out.printTestSkip("Wi-Fi not enabled.");
                return;
            }
            
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
            out.printTestHeader("Pinging gateway: " + gateway);
            // A zero gateway is reported as failed without pinging and without setting
            // failureGateway.
            if (dhcpInfo.gateway == 0) {
                out.printTestResult(false, "Gateway is 0.0.0.0");
            } else {
                try {
                    if (Ping.isReachable(gateway)) {
                        out.printTestResult(true, "Gateway is reachable.");
                    } else {
                        failureGateway = true;
                        out.printTestResult(false, "Gateway is not reachable.  Recommendation: restart Wi-Fi on your device (phone).  " +
                        "If the problem is not corrected, reboot both your Wi-Fi router and your device.");
                    }
                } catch (IOException ex) {
                    // A ping error is printed but does not set failureGateway.
                    out.printException("Ping Error", ex);
                }
            }
        } catch (RuntimeException ex) {
            out.printException("RuntimeException", ex);
        }
    }
}
