/*
 * Drives the home screen through the Sharing helper and AndroidHost, acting on screen text much as
 * a user would. Each test gets a fresh storage folder and the loopback address, so the HTTP server
 * started by sharing can be reached from the test over real sockets. Work posted to the main
 * looper runs only when a test idles it, directly, through click, or through press. Changes to
 * network, battery and preferences are therefore made before the idle or broadcast that should
 * pick them up. waitFor covers states reached on other threads, such as the connectivity monitor's
 * results.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The home screen jobs: its states, start, stop, direct start, the connectivity monitor and the
 * power display.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * JUnit creates and deletes this folder around every test, so files from one test never reach
     * the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Sharing sharing;

    @Before
    public void setUp() throws IOException {
        sharing = new Sharing(folder.newFolder("sdcard"), "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so sharing.stop happens each time.
        sharing.stop();
    }

    private static AlertDialog dialog() {
        // The latest dialog may be one that was already dismissed, so isShowing is checked as well
        // as null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's listener finish any work it posted and lets AndroidHost carry
        // out service starts and stops.
        AndroidHost.idle();
    }

    private static int get(String url) throws IOException {
        // Only the status code is returned. When nothing listens, the connection throws
        // ConnectException, which the stop test relies on.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Idles the main looper until the screen shows the text, for work done on other threads. */
    private void waitFor(String text) throws InterruptedException {
        // Waits at most 300 rounds of 100 ms, about 30 seconds. Each round idles the looper so
        // that results posted from background threads reach the screen.
        for (int i = 0; i < 300 && !sharing.shows(text); ++i) {
            AndroidHost.idle();
            Thread.sleep(100);
        }
        // Checked once more after the loop so that a timeout fails with the text named.
        assertTrue("screen shows " + text, sharing.shows(text));
    }

    private void connectivityChanged(NetworkInfo networkInfo) {
        sharing.host.setNetwork(networkInfo);
        // Changing the shadow alone notifies nobody; this broadcast is what makes registered
        // receivers read the new network state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.idle();
    }

    @Test
    public void homeScreenShowsReadyUrlNetworkAndMeters() {
        sharing.launch();
        assertTrue(sharing.shows("Sharing Is Off"));
        assertTrue(sharing.shows("Connected to Wi-Fi network \"WebSharingTest\""));
        assertTrue(sharing.shows("Press Start, then open this address in a web browser:"));
        assertTrue(sharing.shows(sharing.url()));
        assertTrue(sharing.shows("Receive") && sharing.shows("Transmit"));

        // A null active network stands for no connection, so the address is hidden.
        connectivityChanged(null);
        assertTrue(sharing.shows("Not connected to a Wi-Fi network"));
        assertFalse(sharing.shows(sharing.url()));

        NetworkInfo cellular = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The preference is committed before the broadcast, so the screen's re-read already sees
        // it.
        Sharing.prefs().putBoolean("cellular", true).commit();
        connectivityChanged(cellular);
        assertTrue(sharing.shows("Connected to a cellular network"));
    }

    @Test
    public void startSharingServesAndShowsPasswordAndNotification() throws Exception {
        sharing.start();
        assertTrue(sharing.shows("Sharing Is On"));
        assertTrue(sharing.shows(sharing.url()));
        assertEquals(200, get(sharing.url()));
        // No owner password is set, so one is generated and shown.
        android.view.View label = AndroidHost.findView(sharing.root(), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().startsWith("Password: "));
        assertNotNull(label);
        String password = ((android.widget.TextView) label).getText().toString().substring("Password: ".length());
        // An example with "Password: k3Xpq" gives the five-character substring "k3Xpq" that login
        // is then tried with.
        assertEquals(5, password.length());
        assertEquals("accept", new ServiceClient(sharing.url()).login(password));
        Notification notification = shadowOf(sharing.host.getService()).getLastForegroundNotification();
        assertNotNull(notification);
        // The ongoing flag marks the notification of a foreground service, which the user cannot
        // swipe away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void startChecksTheNetworkFirst() {
        sharing.host.setNetwork(null);
        sharing.launch();
        AndroidHost.click(sharing.root(), "Start");
        assertEquals("Sharing not possible", shadowOf(dialog()).getTitle().toString());
        // With no network the refusal happens before any start request, so AndroidHost never
        // creates the service.
        assertNull(sharing.host.getService());

        sharing.host.setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Sharing.prefs().putBoolean("cellular", true).commit();
        AndroidHost.click(sharing.root(), "Start");
        AlertDialog confirm = dialog();
        assertEquals("Cellular network", shadowOf(confirm).getTitle().toString());
        // Declining the cellular warning must leave sharing off, with the Start button still
        // offered.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(sharing.host.getService());
        assertTrue(sharing.shows("Start"));
    }

    @Test
    public void stopAsksWhenSetAndStopsTheServer() throws Exception {
        // Set before the start, so the Stop click shows the confirmation instead of stopping at
        // once.
        Sharing.prefs().putBoolean("confirmStop", true).commit();
        sharing.start();
        AndroidHost.click(sharing.root(), "Stop");
        AlertDialog confirm = dialog();
        assertEquals("Stop sharing now?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(sharing.host.getService());
        assertTrue(sharing.shows("Sharing Is Off"));
        assertTrue(sharing.shows("Start"));
        // The loop back to the server must now be refused, which shows the listening socket was
        // closed and not just the screen updated.
        try {
            get(sharing.url());
            throw new AssertionError("server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void directStartSharesOnLoopbackPort2112() throws Exception {
        Intent intent = new Intent("nextapp.websharing.action.START_DIRECT");
        // setup takes the activity through create, start and resume with the direct-start intent,
        // as a launch would.
        sharing.activity = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        AndroidHost.idle();
        assertTrue(sharing.shows("Connected by USB"));
        assertTrue(sharing.shows("http://localhost:2112/"));
        assertEquals(200, get("http://127.0.0.1:2112/"));
        // Direct access needs no password: any login is the owner.
        assertEquals("accept", new ServiceClient("http://127.0.0.1:2112/").login("any"));
    }

    @Test
    public void connectivityMonitorInterruptsRetriesAndIgnores() throws Exception {
        // A gateway that does not answer ping: ping refuses the broadcast address at once
        // (exit 2, no packet sent), so both pings fail without leaving this machine.
        sharing.host.setWifi("127.0.0.1", "255.255.255.255");
        sharing.start();
        waitFor("Network Connection Lost");
        assertTrue(sharing.shows("Retry") && sharing.shows("More Information") && sharing.shows("Ignore"));

        AndroidHost.click(sharing.root(), "More Information");
        // More Information starts a help activity; its intent is read from the shadow to check the
        // topic passed.
        Intent help = shadowOf(sharing.activity.get()).getNextStartedActivity();
        assertEquals("connectivity/index.html", help.getStringExtra("topicLocation"));

        // The gateway answers again: Retry restores sharing.
        sharing.host.setWifi("127.0.0.1", "127.0.0.1");
        AndroidHost.click(sharing.root(), "Retry");
        waitFor("Sharing Is On");

        // Ignore turns the monitor off.
        sharing.host.getService().setConnectivityInterrupted();
        waitFor("Network Connection Lost");
        AndroidHost.click(sharing.root(), "Ignore");
        assertTrue(sharing.shows("Sharing Is On"));
        // The dialog appears while sharing carries on, confirming that Ignore resumed sharing.
        assertEquals("Monitor turned off", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void powerDisplayKeepsTheScreenDimlyOnWhilePluggedIn() {
        sharing.launch();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        assertEquals(HomeActivity.class.getName(), shadowOf(lock).getTag());
        // The sticky battery broadcast with plugged set to 0 must release the lock once the looper
        // has delivered it.
        sharing.host.setBattery(80, false);
        AndroidHost.idle();
        assertFalse(lock.isHeld());

        // The preference is changed while the activity is paused so that the following resume
        // reads it.
        sharing.activity.pause();
        Sharing.prefs().putBoolean("powerDisplayActive", false).commit();
        // Clearing the shadow's record lets the null check below show that resume took no new
        // lock.
        ShadowPowerManager.clearWakeLocks();
        sharing.host.setBattery(80, true);
        sharing.activity.resume();
        AndroidHost.idle();
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
