package nextapp.websharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches HomeActivity under Robolectric, presses Start as a user would, prints what
 * the screen shows and keeps serving until the process is stopped or the optional time runs out,
 * then presses Stop. Run it with (all settings optional):
 *
 * <pre>mvn -q test -Dtest=Launch -Dwebsharing.address=127.0.0.1 -Dwebsharing.gateway=127.0.0.1
 *     -Dwebsharing.storage=target/storage -Dwebsharing.port=8080 -Dwebsharing.password=secret
 *     -Dwebsharing.seconds=60</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        String address = System.getProperty("websharing.address", "127.0.0.1");
        File storage = new File(System.getProperty("websharing.storage", "target/storage")).getAbsoluteFile();
        // The host is built only for what its constructor does; the instance is not kept. The
        // gateway falls back to the address when it is not given.
        new AndroidHost(storage, address, System.getProperty("websharing.gateway", address));
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (System.getProperty("websharing.port") != null) {
            editor.putString("port", System.getProperty("websharing.port"));
        }
        if (System.getProperty("websharing.password") != null) {
            editor.putString("ownerPassword", System.getProperty("websharing.password"));
        }
        // Committed before the activity is built, so its setup already sees the port and password.
        editor.commit();

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AndroidHost.click(root, "Start");
        // A cellular network asks first; Launch answers as a user who wants to share.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AndroidHost.idle();
        }
        System.out.println("Storage: " + storage);
        printScreen(root);

        long seconds = Long.parseLong(System.getProperty("websharing.seconds", "0"));
        // Zero or a negative count serves until the process is stopped; 60 ends 60 000 ms from
        // now.
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            // Runs the UI work the server posts, so the screen keeps up while Launch only waits.
            AndroidHost.idle();
            Thread.sleep(100);
        }
        AndroidHost.click(root, "Stop");
        printScreen(root);
    }

    /** Prints each text the screen shows, buttons aside. */
    private static void printScreen(View view) {
        // Buttons are left out, as are hidden views and empty texts, so only what the screen says
        // is printed.
        if (view instanceof TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printScreen(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
