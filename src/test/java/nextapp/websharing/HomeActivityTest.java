package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startSharingServesOnTheUrl() throws Exception {
        AndroidHost host = new AndroidHost(folder.newFolder("sdcard"), "127.0.0.1", "127.0.0.1");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("port", Integer.toString(port)).putBoolean("connectivityMonitor", false).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        assertTrue(AndroidHost.findViewByText(root, "Sharing Is Off") != null);
        AndroidHost.click(root, "Start");
        assertTrue(AndroidHost.findViewByText(root, "Sharing Is On") != null);
        assertTrue(AndroidHost.findViewByText(root, "http://127.0.0.1:" + port + "/") != null);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/?c=1").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("<r id=\"1\"><auth id=\"1\"><load/></auth></r>".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        System.out.println(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        AndroidHost.click(root, "Stop");
        assertTrue(AndroidHost.findViewByText(root, "Sharing Is Off") != null);
    }
}
