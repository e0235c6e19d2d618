/*
 * Drives the screens HomeActivity opens through Robolectric, the way a user reaches them. Each
 * test gets a fresh Sharing over a temporary storage folder and switches the connectivity monitor
 * off. It then opens the popup sub-menu with the menu key or the Menu button and clicks an item.
 * The Intent the activity recorded is checked for its target class and built into a real activity.
 * The tests then inspect that screen's views, its dialogs and the intents it starts, and tearDown
 * stops sharing after every test.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.IOException;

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

/**
 * The screens HomeActivity opens through its control menu, each opened as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit gives each test its own folder and deletes it afterwards, so files written by one test
     * never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Sharing sharing;

    @Before
    public void setUp() throws IOException {
        // A new "sdcard" folder under the temporary root serves as storage, and the loopback
        // address is the one the host reports.
        sharing = new Sharing(folder.newFolder("sdcard"), "127.0.0.1");
        // commit() writes at once, so the monitor is already off when a test later calls launch()
        // or start().
        Sharing.prefs().putBoolean("connectivityMonitor", false).commit();
    }

    @After
    public void tearDown() {
        sharing.stop();
    }

    /**
     * Sends a full press of the menu key to the current activity: the down event, then the same
     * event turned into an up event by changeAction.
     */
    private void menuKey() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        sharing.activity.get().onKeyDown(KeyEvent.KEYCODE_MENU, event);
        sharing.activity.get().onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
        // Idling the main looper lets the popup's show or dismiss take effect before the caller
        // inspects it. Two calls in a row toggle the sub-menu open and then closed.
        AndroidHost.idle();
    }

    private PopupWindow subMenu() {
        // Robolectric keeps the PopupWindow the application showed last; after menuKey() that is
        // the sub-menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the sub-menu, presses the item, and launches the screen the app asked for. */
    private <T extends Activity> T open(String item, Class<T> screen) {
        menuKey();
        AndroidHost.click(subMenu().getContentView(), item);
        // The click only asks Android to start the screen. Robolectric records that Intent instead
        // of running it, so the screen has to be built here.
        return launchStarted(sharing.activity.get(), screen);
    }

    private static <T extends Activity> T launchStarted(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the oldest Intent recorded for this activity, so each click
        // is matched with exactly one call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from the same Intent gives it any extras the app set, and setup()
        // takes it through create, start and resume, so its views exist.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void menuKeyOpensAndClosesTheSubMenu() {
        sharing.launch();
        menuKey();
        PopupWindow popup = subMenu();
        assertTrue(popup.isShowing());
        for (String item : new String[] { "About", "Email", "Settings", "Diagnostics" }) {
            assertNotNull(item, AndroidHost.findViewByText(popup.getContentView(), item));
        }
        // A second press must dismiss the very popup the first press showed.
        menuKey();
        assertFalse(popup.isShowing());
        // The menu button toggles it too.
        AndroidHost.click(sharing.root(), "Menu");
        // subMenu() is read again rather than reusing popup, so the window checked is whichever
        // one the button showed.
        assertTrue(subMenu().isShowing());
    }

    @Test
    public void settingsListPreferencesWithLiteLimits() {
        sharing.launch();
        PreferenceActivity settings = open("Settings", SettingsActivity.class);
        for (String key : new String[] { "port", "ownerPassword", "cellular", "connectivityMonitor",
                "serviceForeground", "confirmStop", "powerDisplayActive", "emailAddress" }) {
            // Each of these keys must exist in the settings screen and be enabled.
            Preference preference = settings.findPreference(key);
            assertNotNull(key, preference);
            assertTrue(key, preference.isEnabled());
        }
        Preference owner = settings.findPreference("ownerEnabled");
        // The owner switch is present but disabled, and its summary gives the fixed reason.
        assertFalse(owner.isEnabled());
        assertEquals("Always on in the Lite edition", owner.getSummary().toString());
        for (String key : new String[] { "guestEnabled", "guestPassword", "guestPrivileges", "webdavEnabled" }) {
            assertFalse(key, settings.findPreference(key).isEnabled());
            assertEquals("Not available in the Lite edition", settings.findPreference(key).getSummary().toString());
        }
        // Calls the cellular preference's change listener directly with true, as ticking the box
        // would. The test expects it to show a dialog titled "Cellular networks".
        settings.findPreference("cellular").getOnPreferenceChangeListener()
                .onPreferenceChange(settings.findPreference("cellular"), Boolean.TRUE);
        assertEquals("Cellular networks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        sharing.launch();
        AboutActivity about = open("About", AboutActivity.class);
        assertNotNull(AndroidHost.findViewByText(root(about), "Version:"));
        assertNotNull(AndroidHost.findViewByText(root(about), "1.0"));
        assertNotNull(AndroidHost.findViewByText(root(about), "Lite Edition"));
    }

    @Test
    public void helpOpensATopicPage() throws IOException {
        sharing.launch();
        // Help is a button on the home screen, not a sub-menu item, so launchStarted is called
        // directly. Each hop takes one Intent from the activity that started it.
        AndroidHost.click(sharing.root(), "Help");
        HelpContentsActivity contents = launchStarted(sharing.activity.get(), HelpContentsActivity.class);
        AndroidHost.click(root(contents), "Quick Start");
        HelpTopicActivity topic = launchStarted(contents, HelpTopicActivity.class);
        // The WebView is found by type, and its shadow reports the last URL passed to it, which
        // must be the quickstart page among the assets.
        String url = shadowOf((WebView) AndroidHost.findView(root(topic), v -> v instanceof WebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/quickstart/index.html", url);
        // Reading the same asset through AssetManager shows that the page really exists and names
        // its topic.
        String html = new String(topic.getAssets().open("help/quickstart/index.html").readAllBytes(), "UTF-8");
        assertTrue(html.contains("Quick Start"));
    }

    @Test
    public void emailSendsTheUrlAndConfirmedPassword() {
        // The address is stored before start(), so EmailActivity can prefill its field from it.
        Sharing.prefs().putString("emailAddress", "me@example.com").commit();
        sharing.start();
        EmailActivity email = open("Email", EmailActivity.class);
        EditText address = (EditText) email.findViewById(R.id.email_address);
        assertEquals("me@example.com", address.getText().toString());
        CheckBox owner = (CheckBox) email.findViewById(R.id.email_check_owner);
        // The owner password box starts enabled and ticked.
        assertTrue(owner.isEnabled() && owner.isChecked());

        // Another address asks before the owner password goes to it.
        address.setText("friend@example.com");
        // The address now differs from the stored one, so Send must first ask for confirmation.
        // The positive button approves, and idling lets the send that follows run.
        AndroidHost.click(root(email), "Send");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send owner password?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();

        Intent send = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("friend@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text must hold the sharing URL followed by a "?p=" query, and the screen must
        // finish once the Intent is sent.
        assertTrue(text, text.contains(sharing.url() + "?p="));
        assertTrue(email.isFinishing());
    }

    @Test
    public void diagnosticsRunAndSendAReport() throws Exception {
        sharing.launch();
        DiagnosticsActivity diagnostics = open("Diagnostics", DiagnosticsActivity.class);
        // Polls at most 600 times with 100 ms sleeps, about one minute. Each round idles the main
        // looper so results posted by the diagnostics can reach the screen, and the loop stops as
        // soon as "Diagnostics Complete" shows.
        for (int i = 0; i < 600 && AndroidHost.findViewByText(root(diagnostics), "Diagnostics Complete") == null; ++i) {
            AndroidHost.idle();
            Thread.sleep(100);
        }
        assertNotNull(AndroidHost.findViewByText(root(diagnostics), "Diagnostics Complete"));
        assertNotNull(AndroidHost.findViewByText(root(diagnostics), "Storage Information"));
        // The send button must be enabled once the diagnostics are done.
        assertTrue(diagnostics.findViewById(R.id.send).isEnabled());

        AndroidHost.click(root(diagnostics), "Send Report");
        // The report dialog holds an issue field. The text typed into it must appear in the sent
        // report, together with the storage section heading.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.issue_field)).setText("Browser cannot connect");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        Intent send = shadowOf(diagnostics).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Browser cannot connect"));
        assertTrue(text.contains("*** Storage Information ***"));
    }
}
