/*
 * Sets up one sharing run for a test: a fresh AndroidHost over the given storage folder, and a
 * free loopback port stored under "port" in the default shared preferences. The constructor must
 * run before launch(). launch() builds HomeActivity through Robolectric. root(), shows(), start()
 * and stop() then find and press views by their text on that activity's window.
 */
package nextapp.websharing;

import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the device (through AndroidHost) with a storage folder, and HomeActivity launched
 * on it as the start does.
 */
public class Sharing {
    public final File storage;
    public final AndroidHost host;
    public final int port;
    public ActivityController<HomeActivity> activity;

    public Sharing(File storage, String gateway) throws IOException {
        this.storage = storage;
        host = new AndroidHost(storage, "127.0.0.1", gateway);
        // Port 0 asks the system for any free port. The socket closes at the end of the block,
        // leaving that port number for the app's server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // commit() writes synchronously, so the port is saved before launch() creates the
        // activity.
        prefs().putString("port", Integer.toString(port)).commit();
    }

    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public HomeActivity launch() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup();
        return activity.get();
    }

    public View root() {
        // Works only after launch(); before that, activity is null and this throws
        // NullPointerException.
        return activity.get().getWindow().getDecorView();
    }

    public boolean shows(String text) {
        return AndroidHost.findViewByText(root(), text) != null;
    }

    /** Launches HomeActivity and presses Start. */
    public void start() {
        launch();
        AndroidHost.click(root(), "Start");
        // Pressing Start is checked through the host, so the test fails at once if no service was
        // registered there.
        assertNotNull("sharing started", host.getService());
    }

    /** Presses Stop, unless sharing is off already. */
    public void stop() {
        // The null check lets stop() run as cleanup even in tests that never launched the
        // activity.
        if (activity != null && shows("Stop")) {
            AndroidHost.click(root(), "Stop");
        }
    }

    public static File write(File storage, String path, byte[] data) throws IOException {
        File file = new File(storage, path);
        // Missing parent folders are made first, so path may be nested, as in "A/x.txt".
        // Files.write replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}
