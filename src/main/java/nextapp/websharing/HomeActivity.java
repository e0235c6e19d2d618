/*
 * Runs the main screen of the sharing app. It builds its whole view tree in code, starts and stops
 * SharingService, and talks to the running service through a bound SharingInterface to show
 * status, URL, access labels and data rates. updateState is the one place that redraws the status,
 * and it is reached from the service connection, the binder listener callbacks, connectivity
 * broadcasts, onResume and the interrupted-connectivity controls. It reads service state through
 * ServiceManager, which answers false or null while nothing is bound. onResume and onPause pair up
 * binding, receiver registration, the NetMonitor polling thread and the screen wake lock.
 */
package nextapp.websharing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.controlmenu.NewLineModel;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.util.Proc;

/**
 * Overrides onMenuKey from BaseActivity so the hardware menu key toggles the sub-menu of the
 * on-screen ControlMenu instead of a standard options menu.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Intent action that onCreate and onNewIntent check for. When it is present, sharing starts at
     * once with the direct-access configuration instead of waiting for the user.
     */
    private static final String ACTION_START_DIRECT = "nextapp.websharing.action.START_DIRECT";
    
    /**
     * Deadline in epoch milliseconds, compared against System.currentTimeMillis in
     * checkExpiration. Zero means there is no deadline, so with the value assigned below
     * checkExpiration never reports expiry.
     */
    private static final long EXPIRATION;
    static {
        EXPIRATION = 0;
    }
    
    /**
     * Current polling task, or null when no monitor runs. startNetMonitor and stopNetMonitor
     * replace and clear it while holding the activity lock.
     */
    private NetMonitor netMonitor;
    private ServiceManager serviceManager = new ServiceManager();
    /**
     * Set while an update to the rate displays is posted but has not yet run. updateRates uses it
     * so that at most one such Runnable waits in the handler queue.
     */
    private boolean rateUpdateQueued = false;
    /**
     * Screen-dim wake lock, held only while power is connected and the power display setting is
     * on. It is null whenever no lock is held, and stopPowerControl relies on that.
     */
    private PowerManager.WakeLock activityWakeLock;
    /**
     * Last plug state seen by batteryReceiver. It outlives onPause, so onResume can take the wake
     * lock again without waiting for a new battery broadcast.
     */
    private boolean powerConnected = false; 
    
    /**
     * Created in createContentView on the main thread, so every Runnable posted to it runs there.
     * The receivers and the listener post to it, and they are only registered after onCreate has
     * created it.
     */
    private Handler handler;
    /**
     * The start/stop menu item. Its title and icon follow isSharingActive, and it is disabled
     * while a start or stop request is still being handled.
     */
    private DefaultActionModel startStopAction;
    private ControlMenu controlMenu;
    private DefaultMenuModel subMenu;
    private ImageView titleIcon;
    private TextView titleText;
    private TextView networkStateText;
    private LinearLayout permissionsLayout;
    private DataRateDisplay rxRate;
    private DataRateDisplay txRate;
    private TextView statusDescriptionPrefixText;
    private TextView statusDescriptionSuffixText;
    private TextView statusDescriptionUrlText;
    
    /**
     * Area for state-specific controls. updateState empties it on every pass, and it is refilled
     * only while connectivity is interrupted.
     */
    private LinearLayout internalControlsLayout;

    /**
     * Callback the service reaches over binder. Binder callbacks do not arrive on the main thread,
     * so each one posts updateState to the handler instead of touching views directly.
     */
    private SharingListener sharingListener = new SharingListener.Stub() {
        public void connectivityInterrupted() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }

        public void connectivityRestored() throws RemoteException {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }
    };
    
    /**
     * The system sends this broadcast on every network change. The redraw is posted to the handler
     * rather than done inline, so it runs on a later turn of the main loop.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                public void run() {
                    updateState();
                }
            });
        }
    };
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers the
     * current state at once. A "plugged" value of zero means the device runs on battery, and any
     * other value counts as connected. Only a change from the stored powerConnected starts or
     * stops the wake lock, so repeated battery updates with the same plug state cost nothing.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newValue = intent.getExtras().getInt("plugged") != 0;
            if (newValue != powerConnected) {
                powerConnected = newValue;
                if (powerConnected) {
                    startPowerControl();
                } else {
                    stopPowerControl();
                }
            }
        };
    };
    
    /**
     * Shows the expiry dialog as a side effect and returns true when the deadline has passed.
     * doStart and doStartDirect refuse to start in that case, while onCreate only calls it to show
     * the dialog.
     */
    private boolean checkExpiration() {
        boolean expired = EXPIRATION != 0 && System.currentTimeMillis() >= EXPIRATION;
        if (expired) {
            Resources res = getResources();
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.dialog_expired_title))
                .setMessage(res.getString(R.string.dialog_expired_message))
                .setPositiveButton(res.getString(R.string.ok), null)
                .create();
            
            dialog.show();
        }
        
        return expired;
    }
    
    /**
     * Builds one access label for the owner or the guest side. When the service has no generated
     * password, meaning a custom one is configured, the label shows a fixed string. Otherwise the
     * generated password is put into the format string with String.format, and the result is read
     * as HTML by Html.fromHtml. Binder failures are passed on to updateState, which catches them.
     */
    private View createAccessLabel(SharingInterface sharingInterface, boolean owner) throws RemoteException {
        Resources res = getResources();
        
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        
        String generatedPassword = owner ? 
                sharingInterface.getGeneratedOwnerPassword() 
                : sharingInterface.getGeneratedGuestPassword();
        
        if (generatedPassword == null) {
            t.setText(res.getString(owner ? R.string.status_access_owner_enabled_custom : R.string.status_access_guest_enabled_custom));
        } else {
            String textFormat = res.getString(owner ? R.string.status_access_owner_enabled_generated : R.string.status_access_guest_enabled_generated);
            String resultsText = String.format(textFormat, generatedPassword);
            Spanned text = Html.fromHtml(resultsText);
            t.setText(text);
        }
        
        return t;
    }
    
    /**
     * Create the content view for the Activity.
     * 
     * @return The view.
     */
    private View createContentView() {
        // Layout is chosen once from the orientation at creation time. In landscape, mainLayout is
        // horizontal with the icon and rate column on the left and the status column on the right.
        // In portrait, everything stacks vertically and the rates sit under the status.
        int padding = LayoutUtil.spToPx(this, 10);
        Resources res = getResources();
        // The handler must exist before onResume registers the receivers and binds the service,
        // because their callbacks post to it.
        handler = new Handler();
        
        boolean landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE; 
        
        LinearLayout outerLayout = new LinearLayout(this);
        outerLayout.setBackgroundResource(R.drawable.moonlight);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(LayoutUtil.linear(true, true, 1));
        outerLayout.addView(mainLayout);
        
        LinearLayout firstLayout = new LinearLayout(this);
        firstLayout.setOrientation(LinearLayout.VERTICAL);
        if (landscape) {
            LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, true);
            linearParams.rightMargin = padding;
            firstLayout.setLayoutParams(linearParams);
        }
        mainLayout.addView(firstLayout);
        
        titleIcon = new ImageView(this);
        if (landscape) {
            titleIcon.setLayoutParams(LayoutUtil.linear(false, true, 1));
        }
        firstLayout.addView(titleIcon);
        
        LinearLayout secondLayout = new LinearLayout(this);
        secondLayout.setLayoutParams(LayoutUtil.linear(true, true, 1));
        secondLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(secondLayout);

        titleText = new TextView(this);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
        if (!landscape) {
            linearParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        linearParams.bottomMargin = padding;
        titleText.setLayoutParams(linearParams);
        secondLayout.addView(titleText);
        
        // Only the middle section scrolls. The title above it and the rate displays and
        // ControlMenu below it stay fixed.
        ScrollView mainScroll = new ScrollView(this);
        mainScroll.setLayoutParams(LayoutUtil.linear(true, true, 1));
        secondLayout.addView(mainScroll);
        
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        mainScroll.addView(column);
        
        internalControlsLayout = new LinearLayout(this);
        internalControlsLayout.setOrientation(LinearLayout.VERTICAL);
        internalControlsLayout.setLayoutParams(LayoutUtil.linear(true, false));
        column.addView(internalControlsLayout);
        
        networkStateText = new TextView(this);
        networkStateText.setPadding(padding / 2, 0, padding / 2, 0);
        column.addView(networkStateText);
        
        // The prefix, URL and suffix views are drawn as one framed block: the three backgrounds
        // are the above, middle and below pieces of the same fill. updateState swaps all three
        // together between the inactive, active and error sets.
        statusDescriptionPrefixText = new TextView(this);
        statusDescriptionPrefixText.setPadding(padding, 0, padding / 2, 0);
        statusDescriptionPrefixText.setBackgroundResource(R.drawable.fill_url_inactive_above);
        statusDescriptionPrefixText.setTextColor(res.getColor(R.color.description_url_fg));
        linearParams = LayoutUtil.linear(true, false);
        linearParams.topMargin = padding / 2;
        statusDescriptionPrefixText.setLayoutParams(linearParams);
        column.addView(statusDescriptionPrefixText);
        
        statusDescriptionUrlText = new TextView(this);
        statusDescriptionUrlText.setPadding(padding, 0, padding / 2, 0);
        statusDescriptionUrlText.setTypeface(null, Typeface.BOLD);
        statusDescriptionUrlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        statusDescriptionUrlText.setTextColor(res.getColor(R.color.description_url_fg));
        statusDescriptionUrlText.setBackgroundResource(R.drawable.fill_url_inactive);
        column.addView(statusDescriptionUrlText);
        
        statusDescriptionSuffixText = new TextView(this);
        statusDescriptionSuffixText.setPadding(padding, 0, padding / 2, 0);
        statusDescriptionSuffixText.setBackgroundResource(R.drawable.fill_url_inactive_below);
        statusDescriptionSuffixText.setTextColor(res.getColor(R.color.description_url_fg));
        linearParams = LayoutUtil.linear(true, false);
        linearParams.bottomMargin = padding / 2;
        statusDescriptionSuffixText.setLayoutParams(linearParams);
        column.addView(statusDescriptionSuffixText);
        
        permissionsLayout = new LinearLayout(this);
        column.addView(permissionsLayout);
        
        LinearLayout statsLayout = new LinearLayout(this);
        statsLayout.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            
        rxRate = new DataRateDisplay(this, !landscape);
        rxRate.setLabelText(res.getString(R.string.network_indicator_receive));
        LinearLayout.LayoutParams rxRateParams 
        	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (!landscape) {
            rxRateParams.setMargins(5, 5, 5, 5);
        }
        rxRate.setLayoutParams(rxRateParams);
        statsLayout.addView(rxRate);

        txRate = new DataRateDisplay(this, true);
        txRate.setLabelText(res.getString(R.string.network_indicator_transmit));
        LinearLayout.LayoutParams txRateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (!landscape) {
            txRateParams.setMargins(5, 5, 5, 5);
        }
        txRate.setLayoutParams(txRateParams);
        statsLayout.addView(txRate);
        
        // The same statsLayout goes under the icon in landscape and at the bottom of the status
        // column in portrait.
        if (landscape) firstLayout.addView(statsLayout);
        else secondLayout.addView(statsLayout);
        
        controlMenu = new ControlMenu(this);
        controlMenu.setButtonBackgroundResource(R.drawable.control_button);
        controlMenu.setPopupAnimationStyle(R.style.animation_popup_menu);
        
        DefaultMenuModel mainMenu = new DefaultMenuModel();
        
        startStopAction = new DefaultActionModel(res.getString(R.string.menu_item_start), res.getDrawable(R.drawable.icon_play),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doStartStop();
                    }
        });
        // The item stays disabled until the first updateState runs, from onResume or once the
        // service connects. That pass calls updateStartStop(true), which sets the right title and
        // enables it.
        startStopAction.setEnabled(false); // Kept disabled until initial state is verified.
        mainMenu.addItem(startStopAction);
        
        DefaultActionModel helpAction = new DefaultActionModel(res.getString(R.string.help), res.getDrawable(R.drawable.icon_help),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doHelp();
                    }
        });
        mainMenu.addItem(helpAction);
        
        // The sub-menu is both an item in the main bar and the target of onMenuKey, which opens or
        // closes it directly.
        subMenu = new DefaultMenuModel(res.getString(R.string.menu_item_menu_open), res.getDrawable(R.drawable.icon_arrow_up));
        mainMenu.addItem(subMenu);
        
        subMenu.addItem(new DefaultActionModel(res.getString(R.string.menu_item_about), res.getDrawable(R.drawable.icon_about),
        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAbout();
                    }
        }));

        subMenu.addItem(new DefaultActionModel(res.getString(R.string.menu_item_email), res.getDrawable(R.drawable.icon_email),
        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doEmail();
                    }
        }));
        subMenu.addItem(new NewLineModel());
        
        subMenu.addItem(new DefaultActionModel(res.getString(R.string.menu_item_settings), res.getDrawable(R.drawable.icon_settings),
        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doOpenSettings();
                    }
        }));

        subMenu.addItem(new DefaultActionModel(res.getString(R.string.diag), res.getDrawable(R.drawable.icon_diag),
        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDiagnostics();
                    }
        }));
        
        controlMenu.setModel(mainMenu);
        outerLayout.addView(controlMenu);
        return outerLayout;
    }
    
    private void displayAccessAlert() {
        Resources res = getResources();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.dialog_noaccess_title))
            .setMessage(res.getString(R.string.dialog_noaccess_message))
            .setPositiveButton(res.getString(R.string.ok), null)
            .create();
        
        dialog.show();
    }
    
    private void displaySharingNotPossibleAlert() {
        Resources res = getResources();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.dialog_sharingnotpossible_title))
            .setMessage(res.getString(R.string.dialog_sharingnotpossible_message))
            .setPositiveButton(res.getString(R.string.ok), null)
            .create();
        
        dialog.show();
    }
    
    /**
     * Open the About screen.
     */
    private void doAbout() {
        Intent aboutActivity = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(aboutActivity);
    }
    
    /**
     * When no service is bound, the URL is built from the device IP address and the configured
     * port, the same way updateState builds the ready URL. With a bound service, the service's own
     * URL, network flag and generated passwords are passed. If a binder call fails partway, the
     * extras already added stay and the email screen still opens.
     */
    private void doEmail() {
        SharingInterface sharingInterface = this.serviceManager.getSharingInterface();
        
        Intent intent = new Intent(getBaseContext(), EmailActivity.class);
        
        if (sharingInterface == null) {
            NetworkState networkState = new NetworkState(this);
            Settings settings = new Settings(this);
            intent.putExtra("url", WebSharing.getUrl(networkState.getIpAddress(), settings.getConfiguredPort()));
        } else {        
            try {
                intent.putExtra("url", sharingInterface.getUrl());
                intent.putExtra("internal", sharingInterface.isInternalNetwork());
                intent.putExtra("ownerPassword", sharingInterface.getGeneratedOwnerPassword());
                intent.putExtra("guestPassword", sharingInterface.getGeneratedGuestPassword());
            } catch (RemoteException e) {
            }
        }
        startActivity(intent);
    }
    
    /**
     * Display Diagnostics
     */
    private void doDiagnostics() {
        // The URL extra is only added while a service is bound. Otherwise DiagnosticsActivity
        // starts without it.
        Intent intent = new Intent(getBaseContext(), DiagnosticsActivity.class);
        SharingInterface sharingInterface = this.serviceManager.getSharingInterface();
        if (sharingInterface != null) {
            try {
                intent.putExtra("url", sharingInterface.getUrl());
            } catch (RemoteException e) {
            }
        }
        
        startActivity(intent);
    }
    
    /**
     * Open the Help screen.
     */
    private void doHelp() {
        Intent intent = new Intent(getBaseContext(), HelpContentsActivity.class);
        SharingInterface sharingInterface = this.serviceManager.getSharingInterface();
        if (sharingInterface != null) {
            try {
                intent.putExtra("url", sharingInterface.getUrl());
            } catch (RemoteException e) {
            }
        }
        
        startActivity(intent);
    }
    
    /**
     * Open the settings screen
     */
    private void doOpenSettings() {
        // While sharing is active, the settings screen opens only from the dialog's OK button, so
        // dismissing the dialog leaves the user on the home screen.
        if (serviceManager.isSharingActive()) {
            Resources res = getResources();
            
            // Sharing is active. Alert the user before opening the settings.
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.dialog_settings_while_active_title))
                .setMessage(res.getString(R.string.dialog_settings_while_active_message))
                .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                        startActivity(intent);
                    }
                })
                .create();
            
            dialog.show();
        } else {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Start sharing using the current configuration.
     * 
     */
    private void doStart() {
        
        // Each early return calls updateStartStop(true), because doStartStop disabled the
        // start/stop item before calling here and nothing else would enable it again.
        if (checkExpiration()) {
            updateStartStop(true);
            return;
        }
        
        if (!isSharingPossible()) {
            displaySharingNotPossibleAlert();
            updateStartStop(true);
            return;
        }
    
        NetworkState networkState = new NetworkState(this);
        Settings settings = new Settings(this);
        
        // The argument picks owner (true) or guest (false) access. Starting is refused only when
        // both are off.
        boolean ownerAccessEnabled = settings.isAccessEnabled(true);
        boolean guestAccessEnabled = settings.isAccessEnabled(false);

        if (!ownerAccessEnabled && !guestAccessEnabled) {
            // Guest and Owner access disabled.
            displayAccessAlert();
            // Not starting, so reenable button.
            updateStartStop(true);
            return;
        }

        // A null configuration ends the start without showing anything.
        Configuration configuration = settings.createConfiguration();
        if (configuration == null) {
            return;
        }
        
        // A mobile connection needs an explicit confirmation first. isSharingPossible has already
        // ensured cellular sharing is enabled in settings at this point.
        if (networkState.getState() == NetworkState.MOBILE) {
            verifyCellularStart(configuration);
        } else {
        
            doStartImpl(configuration);
        }
    }
    
    /**
     * Start using the direct access configuration. 
     */
    private void doStartDirect() {
        // The direct-access start skips the network, access and cellular checks that doStart
        // makes. It does nothing if sharing already runs, so a repeated START_DIRECT intent does
        // not restart the service.
        if (checkExpiration() || serviceManager.isSharingActive()) {
            return;
        }
        
        Settings settings = new Settings(this);
        Configuration configuration = settings.createConfigurationDirect();
        if (configuration == null) {
            return;
        }
        
        doStartImpl(configuration);
    }
    
    /**
     * Start the service with the given configuration.
     */
    private void doStartImpl(Configuration configuration) {
        // The item is left disabled on purpose. At this moment the service is usually not bound,
        // so isSharingActive is still false. The item is enabled again and shows the stop title
        // once onServiceConnected runs updateState.
        serviceManager.start(configuration);
        updateStartStop(false);
    }
    
    private void doStartStop() {
        // Disabling first and pushing the change to the menu with update keeps a second tap from
        // sending another request while this one is handled.
        startStopAction.setEnabled(false);
        controlMenu.update();
        if (serviceManager.isSharingActive()) {
            doStop();
        } else {
            doStart();
        }
    }
    
    private void doStop() {
        Settings settings = new Settings(this);
        
        boolean activeTransfers = false;
        try {
            // An active transfer forces the confirmation even when the confirm-stop setting is
            // off, and the dialog then uses its active-transfer message. A binder failure is
            // treated as having no transfers.
            activeTransfers = this.serviceManager.getSharingInterface().isTransferActive();
        } catch (RemoteException e) {
        }
        
        if (settings.isConfirmStopEnabled() || activeTransfers) {
            doStopConfirm(activeTransfers);
        } else {
            doStopImpl();
        }
    }
    
    /**
     * Stopping happens only on the positive button. Cancel re-enables the item without changing
     * its title, so sharing keeps running.
     */
    private void doStopConfirm(boolean activeTransfers) {
        Resources res = getResources();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.dialog_confirm_stop_title))
            .setMessage(res.getString(activeTransfers ? R.string.dialog_confirm_stop_message_active_transfers : R.string.dialog_confirm_stop_message))
            .setPositiveButton(res.getString(R.string.menu_item_stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doStopImpl();
                }
            })
            .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restore menu to original state.
                    updateStartStop(true);
                }
            })
            .create();
        
        dialog.show();
    }
    
    private void doStopImpl() {
        // stopService ends the service. The item stays disabled here and is refreshed when the
        // disconnect or the next updateState arrives.
        serviceManager.stop();
        updateStartStop(false);
    }
    
    /**
     * A fresh NetworkState is read on each call, so the answer follows the current connection.
     * updateState and doStart both depend on it.
     */
    private boolean isSharingPossible() {
        NetworkState networkState = new NetworkState(this);
        boolean connectionValid = false;
        // Cellular is allowed only when enabled in settings, and any other state than Wi-Fi never
        // allows sharing.
        switch (networkState.getState()) {
        case NetworkState.WIFI:
            connectionValid = true;
            break;
        case NetworkState.MOBILE:
            Settings settings = new Settings(this);
            connectionValid = settings.isCellularAccessEnabled();
            break;
        default:
            break;
        }

        return connectionValid; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mainView = createContentView();
        setContentView(mainView);
        // Called only to show the expiry dialog on launch. The result is ignored here.
        checkExpiration();
        
        // An activity launched with the direct-start action begins sharing at once, before
        // onResume binds the service. doStartDirect then sees isSharingActive as false and starts
        // through ServiceManager.start, which also binds.
        if (ACTION_START_DIRECT.equals(getIntent().getAction())) {
            doStartDirect();
        }
    }
    
    @Override
    protected void onDestroy() {
        // onPause normally has already released these. Repeating the calls is harmless, because
        // both methods check for null first.
        stopPowerControl();
        stopNetMonitor();
        super.onDestroy();
    }
    
    @Override
    protected void onMenuKey(int keyCode, KeyEvent event) {
        controlMenu.openCloseMenu(subMenu);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // bindService is called again with the same connection. onServiceConnected ignores a
        // second connection while it already holds an interface.
        serviceManager.bind();
        if (ACTION_START_DIRECT.equals(intent.getAction())) {
            doStartDirect();
        }
    }
    
    @Override
    protected void onPause() {
        stopNetMonitor();
        stopPowerControl();
        // Unregistering here matches the registration in onResume, so the receivers never fire
        // while the activity is in the background.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(connectivityChangeReceiver);
        serviceManager.unbind();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        serviceManager.bind();
        // Binding comes before the first updateState. The call made at the end of onResume may
        // still see no interface, and the later onServiceConnected redraws again.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        startNetMonitor();
        // onPause released the lock; it is taken again only while power is still connected. The
        // receiver acts only on a change, so it does not do this itself.
        if (powerConnected) {
            startPowerControl();
        }
        updateState();
    }
    
    /**
     * Any earlier monitor is told to stop before the new one is created, so only the newest thread
     * keeps calling updateRates. The old thread ends after its current sleep.
     */
    private synchronized void startNetMonitor() {
        stopNetMonitor();
        netMonitor = new NetMonitor();
        Thread t = new Thread(netMonitor);
        t.start();
    } 
    
    /**
     * The lock is released first, so calling this twice never leaves an older lock held. The
     * method returns holding no lock when the power display setting is off.
     */
    private synchronized void startPowerControl() {
        stopPowerControl();
        
        Settings settings = new Settings(this);
        if (!settings.isPowerDisplayActive()) {
            // Power display not enabled.
            return;
        }
        
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        activityWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, HomeActivity.class.getName());
        activityWakeLock.acquire();
    }
    
    private synchronized void stopNetMonitor() {
        if (netMonitor != null) {
            // The thread checks this flag once per loop, so it ends after its current sleep. The
            // field is cleared right away so that a new monitor can be started.
            netMonitor.completed = true;
            netMonitor = null;
        }
    }

    private synchronized void stopPowerControl() {
        if (activityWakeLock != null) {
            activityWakeLock.release();
            activityWakeLock = null;
        }
    }
    
    /**
     * Runs on the NetMonitor thread. Locking on handler makes the check and set of
     * rateUpdateQueued atomic, so changes that arrive while an update is pending are merged into
     * it. The posted Runnable reads the latest Proc values when it runs, not the ones seen here.
     * Rates are multiplied by 8 before display, so a Proc rate of 1,250 reaches DataRateDisplay as
     * 10,000.
     */
    private void updateRates() {
        synchronized (handler) {
            if (rateUpdateQueued) {
                return;
            }
            rateUpdateQueued = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rxRate.setRate(Proc.netReceiveRate * 8);
                    txRate.setRate(Proc.netTransmitRate * 8);
                    rateUpdateQueued = false;
                }
            });
        }
    }
    
    /**
     * Update the start/stop button.
     * 
     * @param reenable true if menu should be re-enabled.
     */
    private void updateStartStop(boolean reenable) {
        Resources res = getResources();
        // The title shows the action the user can take next: start while no active service is
        // bound, stop otherwise.
        boolean start = !serviceManager.isSharingActive();
        
        if (start) {
            startStopAction.setTitle(res.getText(R.string.menu_item_start));
            startStopAction.setIcon(res.getDrawable(R.drawable.icon_play));
        } else {
            startStopAction.setTitle(res.getText(R.string.menu_item_stop));
            startStopAction.setIcon(res.getDrawable(R.drawable.icon_stop));
        }
        
        // The reenable flag only ever turns the item on. When false, the item stays in whatever
        // enabled state it had before.
        if (reenable) {
            if (!startStopAction.isEnabled()) {
                startStopAction.setEnabled(true);
            }
        }
        controlMenu.update();
    }
    
    /**
     * Update the overall state of the display.
     */
    private synchronized void updateState() {
        
        // Redraws every status element from one snapshot of service, settings and network state.
        // The method is synchronized on the activity, so calls arriving from the connection
        // callbacks and from handler posts cannot interleave. A RemoteException leaves the views
        // half updated, but updateStartStop(true) still runs afterwards.
        boolean sharingActive;
        
        boolean error;
        
        try {
            Resources res = getResources();
            SharingInterface sharingInterface = serviceManager.getSharingInterface();
            Settings settings = new Settings(this);
            NetworkState networkState = new NetworkState(this);
            String ssid = networkState.getSSID();
            sharingActive = serviceManager.isSharingActive();
            boolean connectivityInterrupted = serviceManager.isConnectivityInterrupted();
            boolean sharingPossible = isSharingPossible();
            
            // Both flags are false while no service is bound, so an unbound activity always draws
            // as inactive or ready.
            boolean startFailed = sharingInterface != null && sharingInterface.isStartFailed();
            boolean directAccess = sharingInterface != null && sharingInterface.isDirectAccess();
            
            // Error only matters while sharing is active. When not active, the inactive branch is
            // taken whatever these flags say.
            error = startFailed | connectivityInterrupted;
            
            Drawable titleDrawable;
            int titleTextSize = 22;
            boolean statusDescriptionVisible = true;
            int statusDescriptionPrefixBackground;
            int statusDescriptionUrlBackground;
            int statusDescriptionSuffixBackground;
            int statusDescriptionPrefixMessage;
            String statusDescriptionUrl;
            int statusDescriptionSuffixMessage;

            // Both dynamic areas are emptied on every pass, so the access labels and the
            // interrupted controls never pile up between redraws.
            permissionsLayout.removeAllViews();
            internalControlsLayout.removeAllViews();
            
            // Direct access replaces the network description completely. On Wi-Fi without an SSID
            // the screen shows disconnected. On mobile it shows cellular only when cellular
            // sharing is allowed.
            if (directAccess) {
                networkStateText.setText(R.string.network_state_usb_text);
            } else {
                switch (networkState.getState()) {
                case NetworkState.WIFI:
                    if (networkState.getSSID() == null) {
                        networkStateText.setText(R.string.network_state_disconnected_text);
                    } else {
                        String textFormat = res.getString(R.string.network_state_wifi_text);
                        Spanned text = Html.fromHtml(String.format(textFormat, ssid));
                        networkStateText.setText(text);
                    }
                    break;
                case NetworkState.MOBILE:
                    networkStateText.setText(sharingPossible ? R.string.network_state_cellular_text 
                            : R.string.network_state_disconnected_text);
                    break;
                default:
                    networkStateText.setText(R.string.network_state_disconnected_text);
                    break;
                }
            }
    
            int titleTextId;
            int titleTextColorId;
            
            if (sharingActive) {
                // A start failure alone shows the failed frame without a URL. Interrupted
                // connectivity also hides the whole description block, shrinks the title to 18sp,
                // and adds the retry, help and ignore controls.
                if (error) {
                    titleDrawable = res.getDrawable(R.anim.sharing_fail);
                    titleTextId = R.string.status_state_failed_text;
                    titleTextColorId = R.color.status_state_failed;
                    statusDescriptionPrefixBackground = R.drawable.fill_url_error_above;
                    statusDescriptionUrlBackground = R.drawable.fill_url_error;
                    statusDescriptionSuffixBackground = R.drawable.fill_url_error_below;
                    statusDescriptionPrefixMessage = R.string.status_description_failed_prefix;
                    statusDescriptionUrl = null;
                    statusDescriptionSuffixMessage = R.string.status_description_failed_suffix;

                    if (connectivityInterrupted) {
                        titleTextSize = 18;
                        titleTextId = R.string.status_state_connectivity_interrupted_text;
                        statusDescriptionVisible = false;
                        statusDescriptionPrefixMessage = R.string.empty;
                        statusDescriptionUrl = null;
                        statusDescriptionSuffixMessage = R.string.empty;
                        updateStateRenderConnectivityInterruptedInformation();
                    }
                } else {
                    titleTextId = R.string.status_state_active_text;
                    titleTextColorId = R.color.status_state_active;
                    titleDrawable = res.getDrawable(R.drawable.sharing_active);
                    
                    statusDescriptionPrefixBackground = R.drawable.fill_url_active_above;
                    statusDescriptionUrlBackground = R.drawable.fill_url_active;
                    statusDescriptionSuffixBackground = R.drawable.fill_url_active_below;
                    statusDescriptionPrefixMessage = R.string.status_description_active_prefix;
                    // In this branch sharing is active, which ServiceManager reports only while an
                    // interface is bound, so sharingInterface is not null here.
                    statusDescriptionUrl = sharingInterface.getUrl();  
                    statusDescriptionSuffixMessage = R.string.status_description_active_suffix;
                    updateStateRenderAccessInformation(sharingInterface);
                }
            } else {
                titleTextId = R.string.status_state_inactive_text;
                titleTextColorId = R.color.status_state_inactive;
                titleDrawable = res.getDrawable(R.drawable.sharing_inactive);
                
                statusDescriptionPrefixBackground = R.drawable.fill_url_inactive_above;
                statusDescriptionUrlBackground = R.drawable.fill_url_inactive;
                statusDescriptionSuffixBackground = R.drawable.fill_url_inactive_below;
                // The ready URL is a preview built from the current IP address and the configured
                // port. It is the same address doEmail sends when no service is bound.
                if (sharingPossible) {
                    statusDescriptionPrefixMessage = R.string.status_description_ready_prefix;
                    statusDescriptionUrl = WebSharing.getUrl(networkState.getIpAddress(), settings.getConfiguredPort());
                    statusDescriptionSuffixMessage = R.string.status_description_ready_suffix;
                } else {
                    statusDescriptionPrefixMessage = R.string.empty;
                    statusDescriptionUrl = null;
                    statusDescriptionSuffixMessage = R.string.empty;
                }
    
                updateStateRenderAccessControls(settings);
            }
            
            statusDescriptionPrefixText.setVisibility(statusDescriptionVisible ? View.VISIBLE : View.GONE);
            statusDescriptionUrlText.setVisibility(statusDescriptionVisible ? View.VISIBLE : View.GONE);
            statusDescriptionSuffixText.setVisibility(statusDescriptionVisible ? View.VISIBLE : View.GONE);
            titleText.setText(titleTextId);
            titleText.setTextColor(res.getColor(titleTextColorId));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);

            titleIcon.setImageDrawable(titleDrawable);
            // The failure drawable is loaded from an animation resource. An AnimationDrawable
            // shows only its first frame until start is called, so it is started after being set
            // on the view.
            if (titleDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) titleDrawable).start();
            }
            
            statusDescriptionPrefixText.setBackgroundResource(statusDescriptionPrefixBackground);
            statusDescriptionUrlText.setBackgroundResource(statusDescriptionUrlBackground);
            statusDescriptionSuffixText.setBackgroundResource(statusDescriptionSuffixBackground);
            statusDescriptionPrefixText.setText(statusDescriptionPrefixMessage);
            statusDescriptionUrlText.setText(statusDescriptionUrl);
            statusDescriptionSuffixText.setText(statusDescriptionSuffixMessage);            
        } catch (RemoteException ex) {
            Log.e("WebSharing", "Failed operation on service interface.", ex);
        }
        
        updateStartStop(true);
    }
    
    /**
     * Fills internalControlsLayout with a warning, a full-width retry button and a row with the
     * help and ignore buttons. It is called only from updateState, after the layout has been
     * emptied.
     */
    private void updateStateRenderConnectivityInterruptedInformation() {
        int padding = LayoutUtil.spToPx(this, 10);
        
        TextView warn = new TextView(this);
        warn.setText(R.string.status_state_connectivity_interrupted_detail);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
        linearParams.bottomMargin = padding / 2;
        warn.setLayoutParams(linearParams);
        internalControlsLayout.addView(warn); 
        
        final Button button = new Button(this);
        button.setBackgroundResource(R.drawable.control_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setTextColor(Color.WHITE);        
        button.setText(R.string.status_control_retry);
        linearParams = LayoutUtil.linear(true, true, 1);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(linearParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button disables itself to show that a retest is running. It comes back
                // enabled, with its normal text, only when the next updateState rebuilds these
                // controls.
                button.setEnabled(false);
                button.setText(R.string.status_control_retry_in_progress);
                serviceManager.retestConnectivity();
            }
        });
        
        internalControlsLayout.addView(button);
        
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setLayoutParams(LayoutUtil.linear(true, false));
        internalControlsLayout.addView(buttonRow);
        
        Button helpButton = new Button(this);
        helpButton.setBackgroundResource(R.drawable.control_button);
        helpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        helpButton.setTextColor(Color.WHITE);        
        helpButton.setText(R.string.status_control_more_information);
        linearParams = LayoutUtil.linear(true, true, 2);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        helpButton.setLayoutParams(linearParams);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), HelpTopicActivity.class);
                intent.putExtra(HelpTopicActivity.TOPIC_LOCATION, HelpTopicActivity.LOCATION_CONNECTIVITY);
                startActivity(intent);                
            }
        });
        buttonRow.addView(helpButton);
        
        Button ignoreButton = new Button(this);
        ignoreButton.setBackgroundResource(R.drawable.control_button);
        ignoreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ignoreButton.setTextColor(Color.WHITE);        
        ignoreButton.setText(R.string.status_control_ignore);
        linearParams = LayoutUtil.linear(true, true, 3);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        ignoreButton.setLayoutParams(linearParams);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the monitor is turned off, updateState redraws at once, so the interrupted
                // view goes away before the dialog appears.
                serviceManager.disableConnectivityMonitor();
                updateState();
                
                Resources res = getResources();
                AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(res.getString(R.string.dialog_connectivity_monitor_disabled_title))
                    .setMessage(res.getString(R.string.dialog_connectivity_monitor_disabled_message))
                    .setPositiveButton(res.getString(R.string.ok), null)
                    .create();
                
                dialog.show();
            }
        });
        
        buttonRow.addView(ignoreButton);
    }
    
    private void updateStateRenderAccessControls(Settings settings) {
    }
    
    /**
     * Adds one label for each enabled access level, both with weight 1 so they share the row. When
     * both are shown, each gets 10 pixels of padding on its inner side so the texts do not touch.
     */
    private void updateStateRenderAccessInformation(SharingInterface sharingInterface) throws RemoteException {
        LinearLayout.LayoutParams permissionsLayoutParams 
            = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        permissionsLayoutParams.setMargins(5,0,5,0);
        
        if (sharingInterface.isOwnerEnabled()) {
            View v = createAccessLabel(sharingInterface, true);
            permissionsLayout.addView(v, permissionsLayoutParams);
            if (sharingInterface.isGuestEnabled()) {
                v.setPadding(0, 0, 10, 0);
            }
        }
        
        if (sharingInterface.isGuestEnabled()) {
            View v = createAccessLabel(sharingInterface, false);
            permissionsLayout.addView(v, permissionsLayoutParams);
            if (sharingInterface.isOwnerEnabled()) {
                v.setPadding(10, 0, 0, 0);
            }
        }
    }
    
    /**
     * Only the positive button starts sharing. Cancel re-enables the start/stop item, which
     * doStartStop disabled, and leaves sharing stopped.
     */
    private void verifyCellularStart(final Configuration configuration) {
        // Ask the user to confirm starting over a cellular connection.
        
        final Resources res = getResources();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.dialog_cellular_verify_title))
            .setMessage(res.getString(R.string.dialog_cellular_verify_message))
            .setPositiveButton(res.getString(R.string.dialog_cellular_verify_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doStartImpl(configuration);
                }
            })
            .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restore menu to original state.
                    updateStartStop(true);
                }
            })
            .create();
        
        dialog.show();

    }
    
    /*
     * Inner Classes
     */
    
    private class NetMonitor implements Runnable {
        /**
         * Last rates seen, both starting at zero. A first reading that differs from zero triggers
         * an update at once, while readings of zero draw nothing until a rate changes.
         */
        private int lastRx;
        private int lastTx;
        private boolean completed = false;
        
        @Override
        public void run() {
            // The loop polls every NET_MONITOR_INTERVAL ms until stopNetMonitor sets completed. The
            // flag is a plain field, so the change may not be seen at once by this thread; stopping
            // takes at least one sleep interval.
            while (!completed) {
                // Proc.getNetUsage refreshes the static rate fields read just below and inside
                // updateRates.
                Proc.getNetUsage();
                
                // updateRates is called only when a rate changes, so an idle link does not post to
                // the main thread on every interval.
                if (Proc.netReceiveRate != lastRx 
                    || Proc.netTransmitRate != lastTx) {
                    lastRx = Proc.netReceiveRate;
                    lastTx = Proc.netTransmitRate;
                    updateRates();
                }
                
                try {
                    Thread.sleep(WebSharing.NET_MONITOR_INTERVAL);
                } catch (InterruptedException e) {
                    
                }
            }
            completed = true;
        }
    }
    
    /**
     * Wraps the connection to SharingService. Every query is synchronized on this object and
     * answers false or null while no interface is bound. RemoteExceptions are logged and treated
     * as false, so callers never see them from these queries.
     */
    private class ServiceManager {
        private SharingInterface sharingInterface = null;        
        
        private ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (ServiceManager.this) {
                    // Only the first connection is kept. A second onServiceConnected from a
                    // repeated bind leaves the existing interface and its listener registration in
                    // place.
                    if (sharingInterface == null) {
                        sharingInterface = SharingInterface.Stub.asInterface(service);
                        try {
                            sharingInterface.registerListener(sharingListener);
                        } catch (RemoteException ex) {
                            // Nothing to do.
                        }
                        updateState();
                    }
                }
            }
            
            @Override public void onServiceDisconnected(ComponentName name) {
                synchronized (ServiceManager.this) {
                    try {
                        // Unregistering goes through the dead binder, so it usually throws. The
                        // exception is printed, and the interface is still cleared so that later
                        // queries report inactive.
                        sharingInterface.unregisterListener(sharingListener);
                    } catch (RemoteException ignored) {
                        ignored.printStackTrace();
                    }
                    sharingInterface = null;
                    updateState();
                }
            }
        };
        
        synchronized void bind() {
            // Flag 0 means no BIND_AUTO_CREATE, so binding never starts the service itself. It
            // connects only once startService has created it or the service is already running.
            bindService(new Intent(HomeActivity.this, SharingService.class), connection, 0);
        }
        
        synchronized void disableConnectivityMonitor() {
            try {
                if (sharingInterface != null) {
                    sharingInterface.disableConnectivityMonitor();
                }
            } catch (RemoteException ex) {
                Log.e("WebSharing", "Failed operation on service interface.", ex);
            }
        }

        synchronized SharingInterface getSharingInterface() {
            return sharingInterface;
        }
        
        synchronized boolean isConnectivityInterrupted() {
            try {
                // Interruption is reported only while sharing is active, so a stale flag from a
                // stopped service has no effect.
                if (sharingInterface != null && sharingInterface.isActive()) {
                    if (sharingInterface.isConnectivityInterrupted()) return true;
                }
            } catch (RemoteException ex) {
                Log.e("WebSharing", "Failed operation on service interface.", ex);
            }
            
            return false;
        }
        
        synchronized boolean isSharingActive() {
            try {
                if (sharingInterface != null) {
                    if (sharingInterface.isActive()) return true;
                }
            } catch (RemoteException ex) {
                Log.e("WebSharing", "Failed operation on service interface.", ex);
            }
            
            return false;
        }
        
        private synchronized void retestConnectivity() {
            try {
                if (this.sharingInterface != null) {
                    sharingInterface.retestConnectivity();
                }
            } catch (RemoteException ex) {
                Log.e("WebSharing", "Failed operation on service interface.", ex);
            }
        }
        
        synchronized void stop() {
            Intent i = new Intent(HomeActivity.this, SharingService.class);
            stopService(i);
        }
        
        /**
         * The configuration travels to the service as an intent extra. Binding right after
         * startService lets the connection complete and bring the new state into updateState.
         */
        synchronized void start(Configuration configuration) {
            Intent i = new Intent(HomeActivity.this, SharingService.class);
            i.putExtra("configuration", configuration);
            startService(i);
            bind();
        }
        
        synchronized void unbind() {
            // Matches the bind in onResume. It is also reached after onNewIntent or start bound
            // again with the same connection object.
            unbindService(connection);
        }
    }
}
