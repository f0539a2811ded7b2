/*
 * Runs the main installer screen. It is an AppCompat activity that hosts a two-page pager (map and
 * trackable list), a hidden beacon configuration fragment, an unlock fragment, a right-hand
 * navigation drawer and a set of control panels, and it acts as the view for MainController and
 * the beacon configuration manager. onCreate builds the layout, pager and dialogs and binds the
 * service. Only when the map fragment reports ready does initControllers create MainController and
 * wire the views, panels, drawer and window, so anything reading mainController before then finds
 * it null. Controller callbacks come back through the interface methods, and several of them post
 * dialogs and toasts to the UI thread and skip them once the activity is finishing.
 */
package com.telmeno.naologger.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.telmeno.d.contract.LoginView;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.TrackLog;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.MainController;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.tracking.sync.ResultListener;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.ToastCompat;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.adapters.StringFilterAdapter;
import com.telmeno.naologger.views.adapters.TwoPageAdapter;
import com.telmeno.naologger.views.beaconconfig.EnvironmentInfoDialog;
import com.telmeno.naologger.views.beaconconfig.BeaconInfoDialog;
import com.telmeno.naologger.views.beaconconfig.BeaconSettingsDialog;
import com.telmeno.naologger.views.beaconconfig.BeaconTabsFragment;
import com.telmeno.naologger.views.beaconconfig.BluespotInfosDialog;
import com.telmeno.naologger.views.beaconconfig.BluespotUnlockFragment;
import com.telmeno.naologger.views.beaconconfig.MapViewFragment;
import com.telmeno.naologger.views.beaconconfig.MissionListDialog;
import com.telmeno.naologger.views.beaconconfig.ServicesSettingsFragment;
import com.telmeno.naologger.views.beaconconfig.SettingsDialog;
import com.telmeno.naologger.views.beaconconfig.TrackablesFragment;
import com.telmeno.naologger.views.panel.BasePanel;
import com.telmeno.naologger.views.panel.BluespotControlPanel;
import com.telmeno.naologger.views.panel.BuildingPanel;
import com.telmeno.naologger.views.panel.GraphPanel;
import com.telmeno.naologger.views.panel.LogPanel;
import com.telmeno.naologger.views.panel.MapControlsPanel;
import com.telmeno.naologger.views.panel.RefreshPanel;
import com.telmeno.naologger.views.panel.SignalCountsPanel;
import com.telmeno.naologger.views.panel.TrackableListPresenter;
import com.telmeno.naologger.views.panel.TrackableMainView;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorProxyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides the navigation listener, it serves as the beacon configuration view, the controller's
 * main view and the map fragment listener. getHostActivity returns the activity itself, so callers
 * holding any of these roles can also reach it as an Activity.
 */
public class MainView extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        BeaconConfManager.ConfigView, MainController.MainView2,
        MapViewFragment.NaoMapListener {

    static {
        // Runs once when the class is loaded, before onCreate inflates any layout, so AppCompat
        // can resolve vector drawables referenced from resources while the views are being built.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled ( true );
    }

    /**
     * Created in setupTabs with the map fragment as its first page. showListFragment later gives
     * it the list fragment for the second page.
     */
    private TwoPageAdapter pagerAdapter;
    /**
     * Stays null until onMapFragmentReady runs initControllers. For that reason onPause, onResume,
     * onDestroy and onBackPressed check it before use.
     */
    private MainController mainController = null;
    /**
     * The mode selector. hideModeSpinner and showModeSpinner flip its visibility,
     * isModeSpinnerVisible reads it back, and refreshState sets its enabled state.
     */
    private CustomSpinner modeSpinner;
    private ArrayAdapter<String> modeAdapter;
    /**
     * Holds the single progress dialog built by updateStatus. Each new call dismisses a showing
     * one and replaces it, and setProgressValue, setProgressMessage and hideLoading act on
     * whichever dialog is current.
     */
    public ProgressDialog progressDialog;
    private ViewPager viewPager;

    /**
     * The four alert dialogs are built once in createDialogs and reused. Their show methods check
     * isShowing so that a dialog already on screen is not shown a second time.
     */
    private AlertDialog noLocationDialog;
    private AlertDialog noPdbDialog;
    private AlertDialog geofencingDialog;
    private AlertDialog wifiDialog;

    /**
     * Holds two tabs, Map at position 0 and Data list at position 1. It is hidden in setupTabs
     * until hideMap makes it visible, and showMapPage hides it again.
     */
    private TabLayout tabLayout;
    /**
     * Toggled by showActionBar and hideMenu. hideMenu uses INVISIBLE, so the bar keeps its space
     * in the layout while hidden.
     */
    private RelativeLayout actionBarBox;

    /**
     * Buttons of the bluespot bar. bindViews wires each click to a bluespotPanel method, and
     * UiStateCallback switches their visibility.
     */
    private ImageButton listModeButton;
    private ImageButton menuSearchButton;
    private ImageButton emulateButton;
    private ImageButton addButton;
    private ImageButton editButton;
    private ImageButton barcodeButton;
    private ImageButton validButton;
    private ImageButton cancelButton;
    private ImageButton moveButton;
    private ImageButton menuButton;
    private ImageButton garbageButton;
    private ImageButton dropDownButton;
    private Button helpButton;
    private TextView checkedCountText;
    private ImageView checkedLogo;

    /**
     * Label entry with autocomplete. Its focus, item-click and editor-action listeners are set in
     * bindViews, and its suggestions are replaced by setLabelChoices.
     */
    private AutoCompleteTextView bluespotLabelBox;
    private ImageView labelSearchIcon;
    private ImageView labelEditIcon;
    /**
     * Set by toggleKeyPopup and nulled by dismissPopup. onBackPressed checks whether it is
     * non-null to decide whether back resets the bluespot view.
     */
    private PopupWindow keyPopup;

    /**
     * The last dialog created by showBeaconInfoDialog. updateBeaconInfo and hideBeaconInfoDialog
     * act on it, and a later call replaces the reference.
     */
    private BluespotInfosDialog beaconInfoDialog;

    /**
     * Added hidden into fragment_top by addUnlockFragment. showModeName fills it with instructions
     * and shows it, and hideUnlockFragment hides it again.
     */
    private BluespotUnlockFragment unlockBeaconFragment;
    /**
     * Created in onCreate. When it signals readiness through onMapFragmentReady, the rest of the
     * screen is initialised.
     */
    private MapViewFragment mapFragment;
    /**
     * Added hidden by addBeaconConfFragment. The beacon callbacks near the end forward to it, so
     * they rely on initControllers having run.
     */
    private BeaconTabsFragment beaconConfFragment;
    /**
     * Created in onCreate and connected to its presenter in setupControlPanels through setHost.
     */
    private TrackablesFragment listFragment;

    /**
     * Passed as the mask to setFlags in setupWindow. The code shown here only ever gives it the
     * value 0.
     */
    private int windowFlags = 0;
    /**
     * Assigned in setupControlPanels. Every bluespot button listener and both label box submit
     * paths forward to it.
     */
    private BluespotControlPanel bluespotPanel;
    /**
     * Null until setupControlPanels runs. The loops that forward activity results, permission
     * results, refreshes and configuration changes walk it in insertion order.
     */
    private List<BasePanel> controlPanels;

    /**
     * Looked up in setupNavigation. The drawer opens and closes on the right edge, both from the
     * search button and from back.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Parsed from the ENVIRONMENT intent extra in onCreate and handed to MainController. The sync
     * listeners in switchEnvironment compare against this launch value, not against the
     * controller's current environment.
     */
    private DeploymentEnvironmentController.Environment2 environment;
    /**
     * Counts header taps for this activity instance. It only resets when it reaches 8, so taps
     * spread over several drawer openings still add up.
     */
    private int tapCount = 0;
    public boolean mapShown = true;

    // Eight taps on the navigation header enable the hidden features
    private View.OnClickListener headerTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // For example, the eighth tap brings the count to 8, enables the features and sets the
            // count back to 0, so sixteen taps trigger the unlock twice.
            tapCount++;
            if (tapCount == 8) {
                enableHiddenFeatures();
                tapCount = 0;
            }
        }
    };

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * Keeps the display awake while this window is visible. The flag belongs to the window, so it
     * stops applying once the activity is no longer shown.
     */
    private void addKeepScreenOnFlag(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Gives the pager adapter its second page. hideMap calls this before showing the tabs.
     */
    private void showListFragment(){
        pagerAdapter.setListFragment(listFragment);
    }

    /**
     * Adds the configuration fragment into fragment_container under the tag beacon_conf_fragment.
     * It shares that container with the map fragment, and the two are swapped by hiding and
     * showing.
     */
    private void addBeaconConfFragment(){
        beaconConfFragment = new BeaconTabsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, beaconConfFragment, "beacon_conf_fragment");
        // The fragment is added hidden. onScanStarted and onScanStopped toggle it against the
        // map fragment.
        fragmentTransaction.hide ( beaconConfFragment );
        fragmentTransaction.commit();
    }

    /**
     * The order matters. The beacon and unlock fragments must exist before panels and callbacks
     * touch them. setupControlPanels needs mainController and listFragment. setupMenuSearch shows
     * the action bar. setupNavigation ends in refreshViews, which reads the controller.
     * setupWindow starts the controller last, after every panel is attached.
     */
    private void initControllers(){
        this.mainController = new MainController(this, this, environment);
        bindViews();
        addBeaconConfFragment();
        addUnlockFragment();
        setupControlPanels();
        setupMenuSearch();
        setupNavigation();
        setupWindow();
    }

    /**
     * Builds the reusable dialogs once in onCreate. The click listeners read mainController when
     * clicked rather than when built, so the dialogs can be created before initControllers assigns
     * the controller.
     */
    private void createDialogs() {
        // No Location Dialog
        this.noLocationDialog = new AlertDialog.Builder(this)
                .setTitle("Require Location")
                .setMessage("Please turn location on.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .create();

        // No BLE Dialog
        new AlertDialog.Builder(this)
                .setTitle("Require Ble")
                .setMessage("Please turn BLE on.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .create();

        //No Wifi Dialog
        wifiDialog = new AlertDialog.Builder(this)
                .setTitle("Require Wifi")
                .setMessage("Please turn Wifi on.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .create();

        // Yes refreshes the mode display and No opens the categories dialog. The geofencing dialog
        // cannot be cancelled, so one of the two always runs.
        DialogInterface.OnClickListener geofenceListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        mainController.updateModeDisplay();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mainController.showCategoriesOnly();
                        break;
                }
                // Runs after either button, so the controller is flagged as awaiting a stop check
                // whichever answer is chosen.
                mainController.setAwaitingStopCheck(true);
            }
        };
        // Geofencing Dialog
        this.geofencingDialog = new AlertDialog.Builder(MainView.this)
                .setCancelable(false)
                .setMessage(R.string.mainviewalert_activate_geofencing)
                .setPositiveButton(R.string.allviews_yes, geofenceListener)
                .setNegativeButton(R.string.allviews_no, geofenceListener)
                .create();

        // No Pdb Dialog
        this.noPdbDialog = new AlertDialog.Builder(MainView.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.no_pdb_warning_title))
                .setMessage(getString(R.string.no_pdb_warning_message))
                .setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
                    // Cancel sends the controller back to environment mode with true and an empty
                    // string. The positive button has no listener and only closes the dialog.
                    public void onClick(DialogInterface dialogInterface, int id) {
                        mainController.returnToEnvironmentMode(true, "");
                    }
                })
                .setPositiveButton(R.string.allviews_ok, null)
                .setCancelable(false)
                .create();

    }

    /**
     * Adds the unlock fragment hidden into fragment_top. The commit allows state loss, so it does
     * not throw if the activity state has already been saved.
     */
    private void addUnlockFragment(){
        unlockBeaconFragment = new BluespotUnlockFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_top, unlockBeaconFragment, "unlock_beacon_fragment");
        fragmentTransaction.hide ( unlockBeaconFragment );
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Copies the collection into a new list before sorting, so the caller's collection keeps its
     * order. Strings sort in natural order, where upper case comes first: b, A, a become A, a, b.
     */
    private StringFilterAdapter createSiteAdapter ( Context context, Collection<String> sites ) {
        List<String> sorted = new ArrayList<> ( sites );
        Collections.sort( sorted );
        return new StringFilterAdapter(
            context,
            R.layout.main_label_dropdown,
            sorted );
    }

    /**
     * Looks up the bluespot bar and label box views and attaches their listeners. It must run
     * after setContentView in onCreate.
     */
    private void bindViews() {
        // View references
        this.helpButton = findViewById(R.id.main_view_help_button);
        this.addButton = findViewById(R.id.bluespot_add_button);
        this.validButton = findViewById(R.id.bluespot_valid_button);
        this.cancelButton = findViewById(R.id.bluespot_cancel_button);
        this.moveButton = findViewById(R.id.bluespot_move_button);
        this.garbageButton = findViewById(R.id.bluespot_garbage_button);
        this.editButton = findViewById(R.id.bluespot_edit_button);
        this.menuButton = findViewById(R.id.bluespot_menu_button);
        this.emulateButton = findViewById(R.id.bluespot_emulate_button);
        this.bluespotLabelBox = findViewById(R.id.main_view_bluespotLabelBox);
        this.labelSearchIcon = findViewById(R.id.main_view_bluespotLabel_search);
        this.labelEditIcon = findViewById(R.id.main_view_bluespotLabel_edit);
        this.barcodeButton = findViewById(R.id.main_view_bluespotLabel_barcode);
        this.listModeButton = findViewById( R.id.main_view_map_list_mode );
        // Sets the list-mode button's icon when the views are bound. toggleBatteryMode on the
        // panel takes over from there.
        this.listModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_view_list_black));
        this.checkedCountText = (TextView) findViewById(R.id.nb_checked);
        this.checkedLogo = (ImageView) findViewById(R.id.logo_checked);

        // ListMode/BatteryMode Button
        this.listModeButton.setOnClickListener(new View.OnClickListener() {
            // Every button listener below only forwards to bluespotPanel. That field is assigned
            // in setupControlPanels, which initControllers runs right after bindViews and before
            // any click can arrive.
            public void onClick(View view) {
                bluespotPanel.toggleBatteryMode();
            }
        });

        // Help shows the beacon list. The same button also anchors the key popup in
        // toggleKeyPopup.
        this.helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bluespotPanel.showBeaconList();
            }
        });

        // Move Button
        this.moveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onContinueSearch();
            }
        });

        // Cancel Button
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onBatteriesChanged();
            }
        });

        // Valid Button
        this.validButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onConfirm();
            }
        });

        // Add Button
        this.addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onBeaconInstall();
            }
        });

        // Garbage Button
        this.garbageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onNewBeacon();
            }
        });

        //Edit Button
        this.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bluespotPanel.onDeleteBeacon();
            }
        });

        this.menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bluespotPanel.onSynchronize();
            }
        });

        this.emulateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bluespotPanel.onBatteryCheck();
            }
        });

        this.barcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bluespotPanel.onBeaconCapture();
            }
        });

        // The cursor stays hidden until the box gains focus, where the focus listener turns it on.
        bluespotLabelBox.setCursorVisible(false);

        // Focus drives the edit cycle: gaining focus starts a fresh entry, and losing it, through
        // clearLabelFocus or an item click, ends it.
        bluespotLabelBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus empties the box, so whatever label was shown is replaced by what
                // the user types, and only then does the cursor appear.
                if (hasFocus)
                {
                    bluespotLabelBox.setText("");
                    bluespotLabelBox.setCursorVisible(true);
                }
                else {
                    // Losing focus hides the soft keyboard for this view's window and brings the
                    // barcode button back.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    barcodeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Picking a suggestion submits it at once, without waiting for the keyboard action.
        bluespotLabelBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads the text from the clicked row view, which must therefore be a TextView as
                // laid out by main_label_dropdown. Clearing focus afterwards runs the focus-lost
                // branch above and hides the keyboard.
                String item = ((TextView)v).getText().toString();
                bluespotPanel.submitLabel(item);
                bluespotLabelBox.clearFocus();
            }
        });

        // Handles the keyboard submit. Returning true consumes the event, so the default editor
        // action does not also run.
        bluespotLabelBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // setImeActionLabel registers KEYCODE_ENTER as the custom action id, so a tap on
                // that action arrives with actionId equal to it. The last clause catches a
                // hardware Enter key press, and because && binds tighter than ||, it applies only
                // when event is not null.
                if (actionId == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Unlike an item click, a submit from the keyboard leaves focus in the box, so
                    // the keyboard stays up.
                    bluespotPanel.submitLabel(bluespotLabelBox.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds each panel around the part of the controller it shows, collects them in
     * controlPanels, then attaches them all. Several panels also register back with their source
     * so updates reach them.
     */
    private void setupControlPanels(){
        controlPanels = new ArrayList<>();
        // The building panel becomes the beacon manager's view, so manager updates go straight to
        // it.
        BuildingPanel buildingPanel = new BuildingPanel(mainController.getBeaconManager());
        this.mainController.getBeaconManager ().setView(buildingPanel);
        controlPanels.add(buildingPanel);

        LogPanel logPanel = new LogPanel(this.mainController.getLoggingController());
        // The log panel and, below, the signal counts panel are registered with the
        // LogSessionController singleton, which then drives them during logging.
        LogSessionController.getInstance().setLogControls(logPanel);
        controlPanels.add(logPanel);

        RefreshPanel refreshPanel = new RefreshPanel(this.mainController);
        controlPanels.add(refreshPanel);

        GraphPanel graphPanel = new GraphPanel(this.mainController.getDataManager());
        controlPanels.add(graphPanel);

        SignalCountsPanel signalCountsPanel = new SignalCountsPanel();
        LogSessionController.getInstance().setOverlayView(signalCountsPanel);
        controlPanels.add(signalCountsPanel);

        // The bluespot panel receives a UiStateCallback, through which it sets the buttons, label
        // box and popup of this activity.
        bluespotPanel =  new BluespotControlPanel(this.mainController.getBluespotController(), new UiStateCallback());
        controlPanels.add(bluespotPanel);

        TrackableMainView trackablePanel;
        trackablePanel = new TrackableMainView(this.mainController.getTrackableManager());
        controlPanels.add(trackablePanel);

        // This presenter is not added to controlPanels, so attach, refresh and the forwarded
        // callbacks never reach it. listFragment keeps hold of it through setHost.
        TrackableListPresenter trackableListPanel;
        trackableListPanel = new TrackableListPresenter(this.mainController.getTrackableManager(), listFragment);
        listFragment.setHost(trackableListPanel);

        MapControlsPanel mapControlsPanel;
        mapControlsPanel = new MapControlsPanel(this.mainController.getTrackingManager());
        // The tracking manager is given the map controls panel so it can update them directly.
        this.mainController.getTrackingManager().setMapControls(mapControlsPanel);
        controlPanels.add(mapControlsPanel);

        // Attach runs only after every panel has been built. Each panel receives this activity
        // twice, once as host and once as view.
        for(int i=0; i< controlPanels.size(); i++){
            controlPanels.get(i).attach( this, this);
        }

        // The signal logos follow the BLE and Wi-Fi flags of the current site.
        // setupModeSpinner(false) then fills the mode list and selects the current mode name.
        PositioningConfig conf = SiteRegistry.getInstance().getCurrentSite();
        signalCountsPanel.setSignalLogos(conf.isBleEnabled(),conf.isWifiEnabled());
        this.setupModeSpinner(false);

        // The drop-down button opens the mode spinner, unless logging is active on a deployment
        // that is not idle.
        dropDownButton = (ImageButton) findViewById(R.id.main_view_drop_down_mode);
        dropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeSpinner();
                // showModeSpinner runs before the check, so the spinner becomes visible, and
                // isModeSpinnerVisible turns true, even when the mode change is refused.
                if (mainController.getLoggingController().isLogging() && !mainController.getDeployment().isIdle()) {
                    mainController.getView().showToast("Please stop logging before changing mode");
                } else {
                    // Opening the spinner through performClick also resets the bluespot search
                    // state and disables trackable search.
                    modeSpinner.performClick();
                    bluespotPanel.resetSearchState();
                    trackablePanel.disableSearch();
                }
            }
        });
    }

    /**
     * Finds the drawer and its menu, fills the header with the site details, and attaches the
     * hidden-feature tap counter.
     */
    private void setupNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Handle navigation item clicks
        navigationView.setNavigationItemSelectedListener(this);
        TextView envTextView;
        // The header is taken at index 0. The site fields are filled only when that header
        // contains the site name view.
        TextView siteName = navigationView.getHeaderView(0).findViewById(R.id.nav_header_site_name);

        if( siteName!= null) {
            envTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.site_region_type);
            // The badge shows the app uuid in upper case on a blue fill. Its background must be a
            // GradientDrawable for the cast and setColor to work.
            envTextView.setText(mainController.getAppUuid().toUpperCase());
            ( (GradientDrawable) envTextView.getBackground() ).setColor( getResources().getColor( R.color.ps_xl_blue ) );


            siteName.setText( SiteRegistry.getInstance().getCurrentSite().getEndpoint());
            // The encryption icon appears only when the site carries client info. Otherwise it
            // keeps the visibility from the layout.
            if(mainController.getSiteData().getSite().getClientInfo()!=null){
                ImageView encryption = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.site_encryption_enabled);
                encryption.setVisibility(View.VISIBLE);
            }
        }
        // The listener is set on the whole header view, so a tap anywhere on it counts toward the
        // eight taps.
        navigationView.getHeaderView(0).setOnClickListener(headerTapListener);

        // refreshViews reads mainController, so this call relies on initControllers having created
        // the controller already.
        refreshViews();
    }

    /**
     * Builds the two tabs and the pager, and links them both ways. Because it passes mapFragment
     * to the adapter, onCreate must create that fragment first.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tabOne = tabLayout.newTab();
        tabOne.setText("Map");
        tabLayout.addTab(tabOne);
        TabLayout.Tab tabTwo = tabLayout.newTab();
        tabTwo.setText("Data list");
        tabLayout.addTab(tabTwo);
        // The tabs start hidden, so only the map page is reachable until hideMap shows them.
        tabLayout.setVisibility( View.GONE );

        //Initializing viewPager
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The adapter starts with only the map fragment. showListFragment supplies the second page
        // later.
        pagerAdapter = new TwoPageAdapter(getSupportFragmentManager(), mapFragment);
        viewPager.setAdapter(pagerAdapter);
        // Keep the tabs in sync with page swipes
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Selecting a tab moves the pager, and the page listener above moves the tab, so either
        // control keeps the other in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /**
     * Starts the controller once the panels are attached, then keeps the screen on through
     * addKeepScreenOnFlag.
     */
    private void setupWindow(){
        mainController.start();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                windowFlags);
        addKeepScreenOnFlag();
    }

    /**
     * Makes the search button toggle the right-hand drawer, then shows the action bar.
     */
    private void setupMenuSearch(){
        menuSearchButton = findViewById(R.id.main_view_menu_search);
        menuSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Does nothing until setupNavigation has found the drawer. After that it toggles
                // the drawer on the right edge.
                if(drawerLayout!=null){
                    if(drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                    else {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
            }
        });
        showActionBar();
    }



    /**
     * advancedInstallEnabled is a static field, so once set it stays enabled for any
     * SettingsDialog created later in the same process, even after this activity finishes.
     */
    private void enableHiddenFeatures(){
        SettingsDialog.advancedInstallEnabled = Boolean.TRUE;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage( "You have enabled hidden features.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create();
        showDialog(dialog);
    }

    /**
     * Posts to the UI thread, so any thread may call it. It uses the application context, so the
     * toast is not tied to this activity, and it does nothing once the activity is finishing.
     */
    private void showToastOnUi(final String message, final int length){
        if(isFinishing()==false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.showCompatToast(MainView.this.getApplicationContext(), message, length);
                }
            });
        }
    }


    /**
     * Vibrates for 500 milliseconds. It is used before the Wi-Fi, location and info dialogs.
     */
    private void vibrate(){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    // region ---basic views stuff---
    @Override
    public void refreshViews() {
        // Only the first third of the production key is shown: a 30-character key shows its first
        // 10 characters followed by two dots. A null key leaves the badge text null.
        String appApiKey = NaoApplication.current.getProductionKey();
        if (appApiKey != null) {
            appApiKey = appApiKey.substring(0, appApiKey.length() / 3) + "..";
        }

        TextView appNumberView = (TextView) navigationView.getMenu()
                .findItem(R.id.nav_apikey_info).getActionView().findViewById(R.id.badge);
        ((GradientDrawable) appNumberView.getBackground()).setColor(getResources().getColor(R.color.fota_gray));
        appNumberView.setText(appApiKey);
        // Switching keys is enabled only when more than one application name is registered, which
        // matches the early return in showApiKeySelection.
        navigationView.getMenu().findItem(R.id.nav_switch_apikey).setEnabled(NaoApplication.getAppNames().length > 1);

        TextView envView = (TextView) navigationView.getMenu()
                .findItem(R.id.nav_env_switch).getActionView().findViewById(R.id.badge);
        // The environment badge reads BETA on dark blue or PROD on red, both taken from the
        // controller's current environment.
        envView.setText(mainController.isBetaEnvironment() ? "BETA" : "PROD");
        boolean isBeta = mainController.isBetaEnvironment();
        ( (GradientDrawable) envView.getBackground() ).setColor(
                getResources().getColor(isBeta ? R.color.ps_dark_blue : R.color.red_naocloud));
   }

    @Override
    public void showDialog(AlertDialog dialog) {
        // The show is posted to the UI thread, so the dialog appears after this method returns,
        // and nothing is posted once the activity is finishing.
        if(isFinishing()==false) {
            final AlertDialog innerDialog = dialog;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    innerDialog.show();
                }
            });
        }
    }

    @Override
    public void showWifiDialog() {
        // Skipped while the Wi-Fi dialog is already up. Otherwise the phone vibrates and the
        // dialog is posted.
        if (isFinishing()==false && !wifiDialog.isShowing() ) {
            vibrate();
            showDialog(wifiDialog);
        }
    }

    @Override
    public void refreshState() {
        // Runs on the UI thread. It refreshes every panel in list order, then enables or disables
        // the mode spinner.
        if(isFinishing()==false){
            runOnUiThread ( new Runnable () {
                @Override
                public void run() {
                    for(int i = 0; i< controlPanels.size(); i++){
                        controlPanels.get(i).refresh();
                    }
                    // Panels are refreshed before the spinner's enabled state is read from
                    // NaoSettings, all on the UI thread.
                    modeSpinner.setEnabled ( NaoSettings.getInstance ().modeSpinnerEnabled );
                }
            });
        }
    }

    @Override
    public void showNoLocationDialog() {
        // Like the Wi-Fi prompt, it vibrates and shows only when the location dialog is not
        // already up.
        if (isFinishing()==false && !noLocationDialog.isShowing()) {
            vibrate();
            showDialog(noLocationDialog);
        }
    }

    // endregion

    // region Log Controller

    @Override
    public void showActionBar() {
        // Called from setupMenuSearch. actionBarBox is found in onCreate, so it is available by
        // then.
        actionBarBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMenu() {
        // Hides the action bar box but keeps its space, so the layout does not shift.
        actionBarBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMissionsLoaded(){
        // Shown only while the activity is not finishing. This dialog goes through the framework
        // getFragmentManager rather than the support manager.
        if(isFinishing()==false){
            MissionListDialog dialog = new MissionListDialog();
            dialog.show(getFragmentManager(), "missions_dialog");
        }
    }

    @Override
    public void showNoMissions() {
        // Selects the Learning entry in the mode spinner through showStatus. That name must be in
        // the current mode list.
        showStatus("Learning");
    }

    @Override
    public void showDatabaseUpdateProgress() {
        // Non-cancelable spinner-style progress dialog. It stays until hideLoading or the next
        // updateStatus replaces it.
        updateStatus(getString(R.string.progress_dialog_updating_database),
                getString(R.string.progress_dialog_wait), false, false);
    }


    @Override
    public void hideModeSpinner() {
        // Hides the mode spinner and keeps its space. showModeSpinner brings it back.
        modeSpinner.setVisibility(View.INVISIBLE);
    }
    // endregion

    // region ---Map controller stuff----


    @Override
    public void showMapPage() {
        // Returns to page 0 and hides the tabs, so the data list can no longer be reached until
        // hideMap runs again.
        viewPager.setCurrentItem(0);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void showCompassPrompt() {
        // Long toast asking the user to calibrate the heading, posted through showToastOnUi.
        showToastOnUi(getString(R.string.mapcontrollertoast_need_calibrate_heading), Toast.LENGTH_LONG);
    }

    @Override
    public void hideMap() {
        // The list fragment becomes the second page and the tabs appear, so the user can switch
        // between the map and the data list.
        showListFragment ();
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBeaconProcessed(){
        // Refreshes the overview list of the configuration fragment, which must already have been
        // added by initControllers.
        this.beaconConfFragment.refreshOverviewList();
    }

    @Override
    public boolean isMapVisible() {
        // Reports the flag kept by onScanStarted and onScanStopped, not the actual visibility of
        // the fragment.
        return this.mapShown;
    }

    @Override
     public void showNoPdbDialog() {
        // Unlike the Wi-Fi and location prompts, this one does not vibrate.
        if (isFinishing()==false && !noPdbDialog.isShowing()) {
            showDialog(noPdbDialog);
        }
    }

    @Override
    public void showAlertDialog(AlertDialog dialog, int xOffset, int yOffset) {
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left of the screen. The
        // attributes are changed before showDialog posts the show.
        Window wind = dialog.getWindow();
        WindowManager.LayoutParams wmlp = wind.getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = xOffset;   //x position
        wmlp.y = yOffset;   //y position
        showDialog(dialog);
    }

    /**
     * Switch to map view
     */
    @Override
    public void onScanStopped() {
        // Sets mapShown before swapping the fragments, so isMapVisible already reports true while
        // the transaction is still pending.
        this.mapShown = true;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(beaconConfFragment);
        fragmentTransaction.show(mapFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showGeofencingDialog() {
        // Shown only if not already visible. The dialog cannot be cancelled, so its listener runs
        // for every dismissal.
        if (isFinishing()==false && !geofencingDialog.isShowing()) {
            showDialog(geofencingDialog);
        }
    }

    @Override
    public void resetUi() {
        // Moves the pager back to the map page but leaves the tab visibility unchanged.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void showDataPage() {
        // Goes to the data page only when the tabs are visible, which means only after hideMap has
        // put the list fragment in place.
        if (tabLayout.getVisibility() == View.VISIBLE) {
            viewPager.setCurrentItem(1);
        }
    }


    // endregion


    // region ---BeaconConfView stuff---

    @Override
    public void showBeaconInfoDialog(int count){
        // Creates a new dialog for the given beacon number and keeps it in beaconInfoDialog, so
        // updateBeaconInfo can later push telemetry into it.
        beaconInfoDialog = BluespotInfosDialog.newInstance(count);
        beaconInfoDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // The fragment tag is the beacon number as a string, for example 12 becomes the tag "12".
        beaconInfoDialog.show(this.getSupportFragmentManager(), String.valueOf(count));
    }

    @Override
    public void onMissionStopped(){
        // Forwards to the configuration fragment, which must already exist.
        this.beaconConfFragment.refreshOverview();
    }

    @Override
    public void updateBeaconInfo(Map<Long, String> names) {
        // Does nothing unless the controller has a beacon list and a dialog has been opened by
        // showBeaconInfoDialog. The beacon is found by the number that dialog was created with.
        if (mainController.getBluespotController() != null && mainController.getBluespotController().getBeaconList() != null
                && beaconInfoDialog != null) {
            BeaconDevice beacon = mainController.getBluespotController().getBeaconList()
                    .findPackById(beaconInfoDialog.getNumber());
            // Only the entry whose key equals the beacon's babId is applied. For example, with
            // names {7: a, 9: b} and babId 9, the dialog receives b, while a map without key 9
            // leaves the dialog unchanged.
            if (beacon != null && names.containsKey(beacon.getBabId())) {
                for (Map.Entry<Long, String> entry : names.entrySet()) {
                    if (beacon.getBabId().equals(entry.getKey())) {
                        beaconInfoDialog.updateTelemetry(entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged() {
        // Each call shows a new settings dialog under the tag beacon_conf_settings.
        FragmentManager fragmentManager = getSupportFragmentManager();
        new BeaconSettingsDialog().show(fragmentManager, "beacon_conf_settings");
    }

    @Override
    public void hideUnlockFragment() {
        // Hides the unlock panel that showModeName revealed. The commit allows state loss, so it
        // can run after the state has been saved.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(unlockBeaconFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // endregion

    // region ---other---

    @Override
    public void showSyncing() {
        // Replaces any current progress dialog with a non-cancelable one showing the
        // update-checking title.
        updateStatus(getString(R.string.mapviewtoast_update_checking_title), getString(R.string.progress_dialog_wait), false, false);
    }

    @Override
    public void hideBeaconInfoDialog() {
        // Only the beacon info dialog is closed here, and only while it is showing. The progress
        // dialog is closed by hideLoading.
        if(this.beaconInfoDialog != null && this.beaconInfoDialog.getDialog() != null && this.beaconInfoDialog.getDialog().isShowing())
            this.beaconInfoDialog.dismiss();
    }

    @Override
    public void hideLoading() {
        // Dismisses only while the activity is not finishing. Any exception from dismiss is
        // printed and swallowed, so callers such as the sync listeners carry on.
        try {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showMessage(final String label){
        // label must not be null. An empty label goes straight to the pending mode switch;
        // otherwise the user must choose between going back to tracking and detaching the named
        // trackables first.
        if (label.isEmpty()){
            mainController.switchMode(mainController.getSwitchTarget());
        } else {
            String alertTitle = getString(R.string.not_enabled_trackables_warning_title);
            // The message lists the label on its own tab-indented line, followed by two platform
            // line separators and the detached explanation.
            String alertMessage = getString(R.string.not_enabled_trackables_warning_message) + "\n"
                    + "\t- " + label + System.getProperty("line.separator")
                    + System.getProperty("line.separator");
            alertMessage += getString(R.string.not_enabled_trackables_detached_message);

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainView.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(alertTitle).setMessage(alertMessage)
                    .setNegativeButton(R.string.go_back_to_tracking_mode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Going back calls switchToTracking(true), and the pending mode switch
                            // is not made.
                            mainController.switchToTracking(true);
                        }
                    })
                    .setPositiveButton(R.string.allviews_detached, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Detaching removes the trackables matching label before the mode
                            // switch to getSwitchTarget goes ahead.
                            mainController.getTrackableManager().removeByNames(label);
                            mainController.switchMode(mainController.getSwitchTarget());
                        }
                    })
                    .setCancelable(false);
            showDialogBuilder(dialog);
        }
    }

    @Override
    public void showLogFailure() {
        showToastOnUi(getString(R.string.log_saving_failed), Toast.LENGTH_SHORT);
    }

    @Override
    public void showToast(String message) {
        showToastOnUi(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showLongToast(String message) {
        showToastOnUi(message, Toast.LENGTH_LONG);
    }

    @Override
    public void showNotice(String message) { showToastOnUi(message, Toast.LENGTH_LONG); }

    @Override
    public void clearTrackables() { mainController.getTrackableManager().clearAll(); }

    @Override
    public void showPdbUpdated() {
        showToastOnUi(getString(R.string.mapviewtoast_pdb_updated), Toast.LENGTH_LONG);
    }

    @Override
    public void onPdbResult(boolean queued) {
        // A queued request shows the in-queue message, and anything else shows the generation
        // failure text.
        String failure = getString(R.string.cloud_pdb_generation_failure);
        showToastOnUi(queued ? getString(R.string.cloud_pdb_generation_inqueue) : failure, Toast.LENGTH_LONG);
    }

    @Override
    public void showPdbGenerationFailure() {
        showToastOnUi(getString(R.string.cloud_pdb_generation_failure), Toast.LENGTH_LONG);
    }

    @Override
    public void setProgressValue(int fixes) {
        // This is meaningful for the horizontal dialog built by updateStatus with updatable true,
        // whose range runs from 0 to 100. If no progress dialog exists yet, the value is dropped.
        if(progressDialog!=null){
            progressDialog.setProgress(fixes);
        }
    }

    @Override
    public void onScanStarted(){
        // The mirror of onScanStopped: it clears mapShown, hides the map and shows the
        // configuration fragment in the same container.
        this.mapShown = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(mapFragment);
        fragmentTransaction.show(beaconConfFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showDatabaseGenerationProgress () {
        updateStatus(getString(R.string.progress_dialog_generating_database),
                getString(R.string.progress_dialog_wait), false, false);
    }

    @Override
    public void onBeaconLost() {
        // A lost beacon refreshes only the beacon list of the configuration fragment.
        beaconConfFragment.refreshBeacons();
    }

    @Override
    public void refreshUi(){
        // Refreshes both fragments in turn. Both must already exist, so this relies on
        // initControllers having run.
        this.beaconConfFragment.refreshAll();
        this.mapFragment.refresh();
    }


    @Override
    public void onMissionSelected(String name) {
        this.beaconConfFragment.setMissionName(name);
    }

    /**
     * Public access to the controller for code outside this activity. It returns null before
     * onMapFragmentReady.
     */
    public MainController getMainController(){
        return this.mainController;
    }

    public void showAbout(){
        // The logger id is the device name followed directly by getDeviceImei, with no separator
        // between them.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainView.this)
                .setTitle (getApplicationContext ().getString (R.string.mainviewmenu_about_title))
                .setMessage("App Version: V3.0.1-R6c735769\nLogger ID: "
                        + mainController.getDeviceName () + mainController.getDeviceImei())
                .setNeutralButton(getString(R.string.allviews_close), null)
                .setIcon(R.drawable.ic_application);

        showDialogBuilder(alertDialog);
    }

    @Override
    public String getCurrentModeName() {
        // Delegates to the deployment, which is also what the mode adapter compares rows against
        // for highlighting.
        return mainController.getDeployment().getCurrentModeName();
    }

    @Override
    public View getRootView() {
        // Returns the content frame rather than the window's decor view.
        return findViewById(android.R.id.content);
    }

    @Override
    public void showAlert(String title, String text, int id) {
        // Posts a notification that reopens this activity when tapped, under the given id.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainView.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainView to the front instead of
        // stacking a new instance on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct action on each call makes the intent differ under Intent.filterEquals.
        // PendingIntent.getActivity with request code 0 therefore yields a new pending intent
        // instead of matching an earlier one.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // The pending intent is immutable, so the notification cannot change the intent it
        // launches.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification;
        // On Android O and later a channel is required. Creating the same channel id again on each
        // call does not add another channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id),
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            nm.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channel.getId())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setContentText(text)
                    .setAutoCancel(false)
                    .build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(title);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(text);
            builder.setAutoCancel(false);
            // Before O there are no channels, so sound, vibration and lights are requested through
            // the builder defaults instead.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notification = builder.build();
        }
        // Posting again with the same id replaces the earlier notification. Because autoCancel is
        // false, the notification stays after a tap until showStartPrompt clears all of them.
        nm.notify(id, notification);
    }

    // endregion

    // region ---Creational stuff---


    public void setupModeSpinner ( Boolean setDefault ) {
        // Rebuilds the adapter from the deployment's available modes, then installs a listener
        // that reports each selection to the controller.
        setupModeAdapter ( getMainController().getDeployment().getAvailableModes (), setDefault );
        modeSpinner.setOnItemSelectedEvenIfUnchangedListener ( new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected ( AdapterView<?> arg0, View arg1, int pos, long id ) {
                // Both callbacks forward the selected mode's text, and only when the spinner
                // actually holds a selection.
                if ( modeSpinner.getSelectedItem () != null ) {
                    mainController.onModeSelected ( modeSpinner.getSelectedItem ().toString () );
                }
            }

            @Override
            public void onNothingSelected ( AdapterView<?> arg0 ) {
                if ( modeSpinner.getSelectedItem () != null ) {
                    mainController.onModeSelected ( modeSpinner.getSelectedItem ().toString () );
                }
            }
        } );
    }

    @Override
    public void showStatus ( String mode ) {
        // mode must be one of the adapter's entries, because getPosition returns -1 for a name
        // that is not in the list.
        modeSpinner.setSelection ( modeAdapter.getPosition ( mode ) );
    }

    @Override
    public void onMapFragmentReady(){
        // All controller-dependent setup is deferred to this callback, so the map fragment exists
        // before the panels and the controller use it.
        initControllers();
    }

    // endregion

    // region ---Navigation menu---

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Items that only open a dialog return straight away and leave the drawer open. About,
        // environment switch, exit and share fall through and close it.
        switch (item.getItemId()) {
            case R.id.nav_about:
                showAbout();
                break;
            case R.id.nav_apikey_info:
                showApiKeyInfo();
                // The drawer stays open behind the info dialog.
                return true;
            case R.id.nav_env_switch:
                switchEnvironment();
                break;
            case R.id.nav_exit:
                showExitDialog();
                break;
            case R.id.nav_sensors:
                showSensors();
                return true;
            case R.id.nav_services:
                showServices();
                return true;
            case R.id.nav_settings:
                showSettings();
                return true;
            case R.id.nav_share:
                shareApplication();
                break;
            case R.id.nav_switch_apikey:
                showApiKeySelection();
                return true;
            default:
                return true;
        }
        // Reached only after the break cases: about, environment switch, exit and share.
        drawer.closeDrawer(Gravity.RIGHT);
        return true;
    }

    public void showApiKeySelection() {
        // Allowed when logging is off or the deployment is idle, and only while no emulation is
        // running. Otherwise the toast at the end is shown.
        if ((!mainController.getLoggingController().isLogging() || mainController.getDeployment().isIdle())
                && !mainController.getBluespotController().emulationRunning) {
            String[] appNames = NaoApplication.getAppNames();
            // With one application or none there is nothing to switch to, so the method returns
            // without any message.
            if (appNames.length <= 1) {
                return;
            }
            Map<String, String> labels = new HashMap<>();
            for (String appName : appNames) {
                String key;
                // A missing production key is treated as empty, so the label becomes the name
                // followed by a colon, a space and two dots.
                if (NaoApplication.findByName(appName).getProductionKey() == null) {
                    key = "";
                } else {
                    key = NaoApplication.findByName(appName).getProductionKey();
                }
                // Labels show the first half of the key. For example, an application named site
                // with a 20-character key is listed as "site: " followed by 10 characters and two
                // dots, and each label maps back to its application name.
                labels.put(appName + ": " + key.substring(0, key.length() / 2) + "..", appName);
            }
            // Labels that come out identical collapse into one entry, keeping the later
            // application.
            final HashMap<String, String> appsByLabel = new HashMap<>(labels);
            Set<String> labelSet = appsByLabel.keySet();
            // The spinner order follows the HashMap's key order, which is not sorted.
            String[] entries = labelSet.toArray(new String[labelSet.size()]);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.siteselection_enable_geofencing_dialog, null);
            final Spinner keySpinner = (Spinner) dialogView.findViewById(R.id.key_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Rows whose label contains the current application's name followed by a colon
                    // are greyed out here, and isEnabled below makes them unselectable.
                    View dropDownView = super.getDropDownView(position, convertView, parent);
                    // The current application is shown greyed out
                    if (getItem(position).contains(NaoApplication.current.getName() + ":")) {
                        ((TextView) dropDownView).setTextColor(Color.GRAY);
                    } else {
                        ((TextView) dropDownView).setTextColor(Color.WHITE);
                    }
                    return dropDownView;
                }

                @Override
                public boolean isEnabled(int position) {
                    if (getItem(position).contains(NaoApplication.current.getName() + ":")) {
                        return false;
                    }
                    return super.isEnabled(position);
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            keySpinner.setAdapter(adapter);
            // Preselects the first entry that belongs to an application other than the current
            // one, so OK by default points at a different key.
            for (int i = 0; i < entries.length; i++) {
                if (!appsByLabel.get(adapter.getItem(i)).equalsIgnoreCase(NaoApplication.current.getName())) {
                    keySpinner.setSelection(i);
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select apiKey");
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.allviews_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The environment changes only when the chosen application differs from the
                    // current one, compared without regard to case. Either way the drawer closes.
                    if (!NaoApplication.current.getName()
                            .equalsIgnoreCase(appsByLabel.get((String) keySpinner.getSelectedItem()))) {
                        mainController.setEnvironment(appsByLabel.get((String) keySpinner.getSelectedItem()), true);
                    }
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
            });
            builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            showDialogBuilder(builder);
            return;
        }
        // Reached only when the guard above fails.
        mainController.getView().showToast("Please stop logging before changing key");
    }

    public void showApiKeyInfo() {
        // The info dialog receives the controller together with the deployment description taken
        // from the environment singleton.
        DialogFragment dialog = new EnvironmentInfoDialog(mainController,
                DeploymentEnvironmentController.getInstance().describeDeployment());
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "Settings");
    }

    public void switchEnvironment() {
        // Because && binds before ||, a running emulation blocks the switch even when nothing is
        // being logged.
        if (mainController.getLoggingController().isLogging() && !mainController.getDeployment().isIdle()
                || mainController.getBluespotController().emulationRunning) {
            mainController.getView().showToast("Please stop logging before changing environment");
        } else {
            DeploymentEnvironmentController.Environment2 target;
            AsyncTaskRunner syncTask;
            // The branch depends on the controller's current environment. The online branches
            // break to runAsync at the end, and every other path returns first.
            switch (mainController.getEnvironment().getEnvironment()) {
                case BETA:
                    // In offline mode the switch is offered without syncing, but only when the
                    // site already holds the other environment's package.
                    if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
                        target = DeploymentEnvironmentController.Environment2.PRODUCTION;
                        if (mainController.getSiteData().hasPackage(target)) {
                            mainController.getView().showLongToast("Environment switch without synchronization");
                            confirmEnvironmentSwitch(target, "Environment switch without synchronization.");
                            return;
                        }
                    }
                    if (!ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
                        // In online mode the listener is attached before the sync is started. The
                        // task itself is started only after the switch, at syncTask.runAsync(), which
                        // is reachable only through the two online branches.
                        showLoading();
                        mainController.getSiteData().getProductionSync().setListener(new ResultListener() {
                            @Override
                            public void onItemFailed(String message, AsyncTaskRunner task) {
                                hideLoading();
                                // The check compares the launch environment from onCreate. If that
                                // is BETA, the user is told there is no other environment;
                                // otherwise a failed sync still offers the switch, with a retry
                                // button.
                                if (environment.equals(DeploymentEnvironmentController.Environment2.BETA)) {
                                    mainController.getView().showLongToast("No other environment");
                                } else {
                                    confirmEnvironmentSwitch(DeploymentEnvironmentController.Environment2.PRODUCTION, "Synchro failed.");
                                }
                            }

                            @Override
                            public void onItemDone(String message, AsyncTaskRunner task) {
                                hideLoading();
                                confirmEnvironmentSwitch(DeploymentEnvironmentController.Environment2.PRODUCTION, "Synchro succeeded.");
                            }
                        });
                        syncTask = mainController.getSiteData().getProductionSync();
                        break;
                    }
                    // Offline without a production package, the switch cannot happen, and this
                    // toast explains why.
                    mainController.getView().showLongToast("Offline mode or no production release version");
                    return;
                case PRODUCTION:
                    if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
                        target = DeploymentEnvironmentController.Environment2.BETA;
                        if (mainController.getSiteData().hasPackage(target)) {
                            mainController.getView().showLongToast("Environment switch without synchronization");
                            confirmEnvironmentSwitch(target, "Environment switch without synchronization.");
                            return;
                        }
                    }
                    if (!ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
                        showLoading();
                        mainController.getSiteData().getOnlineTask().setListener(new ResultListener() {
                            @Override
                            public void onItemFailed(String message, AsyncTaskRunner task) {
                                hideLoading();
                                if (environment.equals(DeploymentEnvironmentController.Environment2.PRODUCTION)) {
                                    mainController.getView().showLongToast("No other environment");
                                } else {
                                    confirmEnvironmentSwitch(DeploymentEnvironmentController.Environment2.BETA, "Synchro failed.");
                                }
                            }

                            @Override
                            public void onItemDone(String message, AsyncTaskRunner task) {
                                hideLoading();
                                confirmEnvironmentSwitch(DeploymentEnvironmentController.Environment2.BETA, "Synchro succeeded.");
                            }
                        });
                        syncTask = mainController.getSiteData().getOnlineTask();
                        break;
                    }
                    // Offline without a beta package, the method returns silently, unlike the BETA
                    // branch, which shows a toast.
                    return;
                default:
                    return;
            }
            // Starts the sync task whose listener was attached above. That listener hides the
            // loading dialog and opens the confirmation.
            syncTask.runAsync();
        }
    }

    public void showExitDialog() {
        // Yes shuts the controller down with the reason Exit and then finishes with result 1. No
        // only closes the dialog.
        showDialogBuilder(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.mainview_exit))
                .setMessage(getString(R.string.mainviewalert_sure_quit))
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setPositiveButton(getString(R.string.allviews_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainController.shutdown("Exit");
                        finishWithResultCode();
                    }
                })
                .setNegativeButton(getString(R.string.allviews_no), null));
    }

    public void showSensors() {
        // Reads each sensor state from the running service's sensor manager and marks two cells
        // for it: available and in use.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Sensors")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher);
        View sensorsView = getLayoutInflater().inflate(R.layout.sensors_table_layout, null);
        // The map must hold an entry for each of the seven names from the string resources,
        // because each lookup below is followed by equals.
        Map<String, SensorProxyManager.SensorState> states = NaoServiceManager.getService().getNaoContext()
                .getSensorsManager().getSensorStates();
        SensorProxyManager.SensorState notAvailable = SensorProxyManager.SensorState.NOT_AVAILABLE;
        SensorProxyManager.SensorState running = SensorProxyManager.SensorState.RUNNING;

        String osLocation = getString(R.string.sensor_os_location);
        // Available means any state other than NOT_AVAILABLE, and used means exactly RUNNING. A
        // RUNNING sensor therefore marks both cells.
        sensorsView.findViewById(R.id.sensor_os_loc_available).setSelected(!states.get(osLocation).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_os_loc_used).setSelected(states.get(osLocation).equals(running));

        String wifi = getString(R.string.sensor_wifi);
        sensorsView.findViewById(R.id.sensor_wifi_available).setSelected(!states.get(wifi).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_wifi_used).setSelected(states.get(wifi).equals(running));

        String wifiCellId = getString(R.string.sensor_wifi_cell_id);
        sensorsView.findViewById(R.id.sensor_wifi_cell_id_available).setSelected(!states.get(wifiCellId).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_wifi_cell_id_used).setSelected(states.get(wifiCellId).equals(running));

        String ble = getString(R.string.sensor_ble);
        sensorsView.findViewById(R.id.sensor_ble_available).setSelected(!states.get(ble).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_ble_used).setSelected(states.get(ble).equals(running));

        String mems = getString(R.string.sensor_mems);
        sensorsView.findViewById(R.id.sensor_mems_available).setSelected(!states.get(mems).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_mems_used).setSelected(states.get(mems).equals(running));

        String compass = getString(R.string.sensor_mems_compass);
        sensorsView.findViewById(R.id.sensor_mems_compass_available).setSelected(!states.get(compass).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_mems_compass_used).setSelected(states.get(compass).equals(running));

        String gyroscope = getString(R.string.sensor_mems_gyroscope);
        sensorsView.findViewById(R.id.sensor_mems_gyroscope_available).setSelected(!states.get(gyroscope).equals(notAvailable));
        sensorsView.findViewById(R.id.sensor_mems_gyroscope_used).setSelected(states.get(gyroscope).equals(running));

        builder.setView(sensorsView);
        showDialogBuilder(builder);
    }

    public void showServices() {
        // The services dialog shares the fragment tag Settings with the settings and info dialogs.
        DialogFragment dialog = new ServicesSettingsFragment(mainController);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "Settings");
    }

    public void showSettings() {
        // Posted to the UI thread and skipped while the activity is finishing, just like
        // showDialog.
        if (isFinishing()==false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogFragment dialog = new SettingsDialog(mainController);
                    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                    dialog.show(getSupportFragmentManager(), "Settings");
                }
            });
        }
    }

    public void shareApplication() {
        // Opens a chooser for a plain-text send intent. No text or subject is put into the intent
        // here.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.mapview_share_application)));
    }

    // endregion

    private class UiStateCallback implements LoginView {

        /**
         * Created once in setupControlPanels and handed to BluespotControlPanel, which drives the
         * bluespot bar through these setters. As an inner class, it writes straight to the
         * activity's view fields.
         */
        public UiStateCallback() {}

        /**
         * Returns true when a popup was open and has now been closed, so toggleKeyPopup can tell
         * whether to close it or open it.
         */
        private boolean dismissPopup() {
            boolean consumed = false;
            if(keyPopup!=null){
                keyPopup.dismiss();
                keyPopup = null;
                consumed = true;
            }
            return consumed;
        }

        @Override
        public void setLabelText ( String message ) {
            bluespotLabelBox.setText ( message );
        }

        @Override
        public void setListModeButtonVisible ( boolean available ) {
            // The visibility setters use INVISIBLE rather than GONE, so hidden buttons keep their
            // space and the bar does not reflow.
            listModeButton.setVisibility( available ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setCheckedCountVisible ( boolean enabled ) {
            checkedCountText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Only ever shows the menu button. Hiding it again is left to setMenuButtonVisible.
         */
        @Override
        public void setNeedsAttention ( boolean enabled ) {
            // Out of install mode, a beacon needing attention brings the menu (its actions) too.
            if (enabled) menuButton.setVisibility( View.VISIBLE );
        }

        @Override
        public void setLabelError ( String message ) {
            bluespotLabelBox.setError ( message );
        }

        @Override
        public void showColoredLabel ( String message, int color ) {
            // Besides setting the text and colour, it also clears any error set earlier by
            // setLabelError.
            bluespotLabelBox.setText ( message );
            bluespotLabelBox.setTextColor ( color );
            bluespotLabelBox.setError ( null );
        }

        @Override
        public void setMoveButtonVisible ( boolean visible ) {
            moveButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setAddButtonVisible ( boolean enabled ) {
            addButton.setVisibility( enabled ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setMenuButtonVisible ( boolean visible ) {
            menuButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setValidButtonVisible ( boolean visible ) {
            validButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setEditButtonVisible ( boolean enabled ) {
            editButton.setVisibility( enabled ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setLabelBoxVisible ( boolean enabled ) {
            bluespotLabelBox.setVisibility( enabled ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void toggleKeyPopup () {
            // A second call closes the open popup. Otherwise a new popup is inflated and shown
            // below the help button.
            if (!dismissPopup ()) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.bluespot_install_key_popup, null);
                keyPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The vertical offset is the status bar's bottom minus the help button's bottom.
                // For example, 150 and 120 give 30, which moves the popup down to the status bar's
                // edge when both views share a parent.
                keyPopup.showAsDropDown ( helpButton, 0, findViewById ( R.id.main_status_bar ).getBottom () - helpButton.getBottom () );
            }
        }

        @Override
        public void setCheckedLogoVisible ( boolean visible ) {
            checkedLogo.setVisibility ( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setSearchIconVisible ( boolean visible ) {
            labelSearchIcon.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setHelpButtonVisible ( boolean visible ) {
            helpButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setGarbageButtonVisible ( boolean visible ) {
            garbageButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setEmulateButtonVisible ( boolean enabled ) {
            emulateButton.setVisibility( enabled ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void setLabelChoices ( Collection<String> collection ) {
            // Each call installs a new adapter with a sorted copy of the choices.
            bluespotLabelBox.setAdapter ( createSiteAdapter ( MainView.this, collection ) );
        }

        @Override
        public void setEditIconVisible ( boolean visible ) {
            labelEditIcon.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void showCheckedCount ( int progress, int total ) {
            // For example, progress 3 of total 10 shows "3 / 10" in dark grey.
            checkedCountText.setText(progress + " / " + total);
            checkedCountText.setTextColor(Color.DKGRAY);
        }

        @Override
        public void clearLabelFocus () {
            // Clearing focus triggers the focus-lost branch in bindViews, which hides the keyboard
            // and shows the barcode button.
            bluespotLabelBox.clearFocus ();
        }

        @Override
        public void setBarcodeButtonVisible ( boolean visible ) {
            barcodeButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }

        @Override
        public void dismissKeyPopup () {
            dismissPopup ();
        }

        @Override
        public void setImeActionLabel ( String title ) {
            // Uses KEYCODE_ENTER as the action id, which is the value the editor action listener
            // in bindViews checks for.
            bluespotLabelBox.setImeActionLabel ( title, KeyEvent.KEYCODE_ENTER );
        }

        @Override
        public void setCancelButtonVisible ( boolean visible ) {
            cancelButton.setVisibility( visible ? View.VISIBLE:View.INVISIBLE );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to every panel in list order. If initControllers never ran, the
        // result is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        if (controlPanels == null) {
            Log.e(getClass().getSimpleName (), "No control panels. Activity has been destroyed ?");
        }
        else {
            for (int i = 0; i < controlPanels.size(); i++) {
                controlPanels.get(i).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back closes the right drawer first, then the key popup, and only then asks the
        // controller to exit. It never finishes the activity directly.
        if (drawerLayout!=null&&drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (keyPopup != null) {
            // With the key popup open, back resets the bluespot view instead of exiting.
            bluespotPanel.resetView();
        } else if (mainController != null) {
            this.mainController.requestExit();
        }
    }

    @Override
    public void onBeaconDfuProgress ( int beaconNumber, int progress ) {
        // The three beacon callbacks forward unchanged to the configuration fragment.
        beaconConfFragment.onBeaconDfuProgress( beaconNumber, progress );
    }

    @Override
    public void onBeaconRssiChanged ( int beaconNumber, int rssi ) {
        beaconConfFragment.onBeaconRssiChanged( beaconNumber, rssi );
    }

    @Override
    public void onBeaconVersion ( int beaconNumber, BluespotVersion bluespotVersion ) {
        beaconConfFragment.onBeaconVersion( beaconNumber, bluespotVersion );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Inflates main_activity again, then passes the new configuration to every panel in order.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.main_activity);

        for (int i = 0; i < controlPanels.size(); i++) {
            controlPanels.get(i).onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // A restored instance is not rebuilt here. It opens SiteSelectionView with is_recreated
        // set to true and finishes, so initControllers never runs for it.
        super.onCreate ( savedInstanceState );

        //test if the application is restarted by OS for other reasons (eg: screen rotation)
        if (savedInstanceState != null) {
            Intent intent = new Intent(MainView.this, SiteSelectionView.class);
            intent.putExtra("is_recreated", true);
            startActivity(intent);
            finish();
            return;
        } else if (ConnectionConfigHolder.getInstance().getConfig() == null) {
            // Without a connection config, the user is sent to AuthenticationView and this
            // activity finishes.
            Intent intent = new Intent(MainView.this, AuthenticationView.class);
            startActivity(intent);
            finish();
            return;
        }

        //remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before this call, because Android rejects new window
        // features once content has been set.
        setContentView(R.layout.main_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar ( toolbar );

        // The preferences store is initialised with this activity before the controllers are built
        // in initControllers.
        PrefsStore.getInstance().init(this);

        // The launching intent must carry ENVIRONMENT holding an exact constant name. valueOf
        // throws for a missing or unknown value.
        this.environment = DeploymentEnvironmentController.Environment2.valueOf( getIntent().getStringExtra("ENVIRONMENT"));
        this.modeSpinner = (CustomSpinner) findViewById(R.id.main_view_mode_spinner);
        this.actionBarBox = (RelativeLayout) findViewById(R.id.action_bar_main_Box);
        // The map fragment's ready callback, onMapFragmentReady, is what later starts
        // initControllers.
        this.mapFragment = new MapViewFragment();
        this.listFragment = new TrackablesFragment();
        // setupTabs passes mapFragment to the pager adapter, so it must follow the fragment's
        // creation.
        setupTabs();
        createDialogs();

        // Starts and binds the service with this activity as the context.
        NaoServiceController.startAndBind(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Logs the destroy, and ends the controller's session if a controller was ever created.
        com.telmeno.helpers.Log.alwaysWarn(this.getClass().getSimpleName(), "MainView >> onDestroy");
        if(mainController!=null){
            this.mainController.finishSession();
        }
    }

    @Override
    public void onPause(){
        // Moving to the background is reported to the controller, but only once it exists.
        super.onPause();
        if(mainController!=null){
            this.mainController.onEnterBackground();
        }
    }

    @Override
    public void onRequestPermissionsResult(
                    int requestCode,
                    String permissions[],
                    int[] grantResults) {
        // Forwards permission results to every panel. Before initControllers runs, it only logs
        // and returns.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (controlPanels == null) {
            Log.e(getClass().getSimpleName (), "No control panels. Activity has been destroyed ?");
            return;
        }
        for (int i = 0; i < controlPanels.size(); i++) {
            controlPanels.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mainController!=null){
            // The counterpart of onPause: the controller is told the app is back in the
            // foreground.
            this.mainController.onExitBackground();
        }
    }

    @Override
    public void updateStatus(String title, String message, boolean cancelable, boolean updatable){
        // A showing progress dialog is dismissed first, so at most one progress dialog from this
        // method is on screen and the field always points at the newest one.
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss ();
        }
        this.progressDialog = new ProgressDialog(MainView.this);
        this.progressDialog.setTitle(title);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(cancelable);

        // Updatable dialogs use a horizontal bar from 0 to 100, which setProgressValue updates. Others
        // use the default spinner style.
        if(updatable){
            this.progressDialog.setProgressStyle ( ProgressDialog.STYLE_HORIZONTAL );
            this.progressDialog.setProgress (0 );
            this.progressDialog.setMax (100 );
        }
        // The new dialog is shown through showDialog, so it appears on the UI thread after this
        // method returns.
        showDialog(progressDialog);
    }


    @Override
    public void showOutOfService() {
        showToastOnUi(getString(R.string.mapview_nao_unavailable), Toast.LENGTH_SHORT);
    }

    public void finishWithResultCode(){
        // Result 1 marks a user exit. finishWithResult uses 2, so the caller can tell the two
        // apart.
        this.setResult(1);
        this.finish();
    }

    @Override
    public void finishWithResult() {
        // Result 2 is set and finish is called on the UI thread, and nothing happens once the
        // activity is already finishing.
        if (isFinishing()==false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(2);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBeaconSeen(){
        // Refreshes the action set of the configuration fragment whenever a beacon is seen.
        this.beaconConfFragment.refreshActions();
    }

    @Override
    public void showEnvironmentChanged(){}

    public void setupModeAdapter ( List<String>modes, Boolean showNow ) {
        // Builds a new adapter whose drop-down rows highlight the current mode, installs it, and
        // selects either a computed mode or the current mode.
        modeAdapter = new ArrayAdapter<String > ( this, R.layout.main_custom_spinner_item, modes ) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);

                // The current mode name is read for each row, so the highlight follows mode
                // changes without rebuilding the adapter.
                String sitename = mainController.getDeployment().getCurrentModeName();
                String dropdown = v.getText().toString();

                // Names are compared ignoring case. Non-matching rows are built again from a null
                // convertView, so a recycled row keeps no grey background from earlier.
                if ( sitename.equalsIgnoreCase( dropdown ) ) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Set as automatic
                    v = (TextView) super.getDropDownView(position, null, parent);
                }
                return v;
            }
        };
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter ( modeAdapter );
        // showNow true computes the mode from the site data, while false keeps the deployment's
        // current mode name.
        showStatus( showNow ? mainController.getDeployment ().computeModeName (mainController.getSiteData ()):getCurrentModeName () );
    }

    @Override
    public void showFixLost() {
        showToastOnUi(getString(R.string.mapview_nao_out_of_service), Toast.LENGTH_SHORT);
    }

    public void showDialogBuilder(AlertDialog.Builder dialogBuilder) {
        // The builder's create also runs on the UI thread, so any thread may pass a builder. Each
        // call produces a new dialog, unlike the stored dialogs from createDialogs.
        if(isFinishing()==false) {
            final AlertDialog.Builder innerDialogBuilder = dialogBuilder;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = innerDialogBuilder.create();
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void showStartPrompt() {
        if (isFinishing()==false ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears every notification posted by this app, including ones from
                    // showAlert.
                    nm.cancelAll();
                }
            });
        }
    }

    @Override
    public void confirmExit() {
        // Only the positive button acts, calling proceed. Cancel and a back dismissal both leave
        // the controller untouched.
        DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mainController.proceed();
                }
            }
        };
        showDialogBuilder(new AlertDialog.Builder(this)
                .setMessage(R.string.mainviewalert_sure_exit)
                .setPositiveButton(R.string.mainview_exit, exitListener)
                .setNegativeButton(R.string.allviews_cancel, exitListener));
    }

    @Override
    public void showOfflineWarning() {
        // Retry calls proceed and quit calls the controller's quit. The dialog stays cancelable,
        // so back closes it and neither is called.
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mainController.proceed();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mainController.quit();
                        break;
                }
            }
        };
        showDialogBuilder(new AlertDialog.Builder(this)
                .setMessage("Unable to synchronize current deployment. Please check your connection and retry.")
                .setPositiveButton("retry", retryListener)
                .setNegativeButton("quit", retryListener));
    }

    @Override
    public void onMissionStateChanged(){ this.beaconConfFragment.refreshOverviewStatus();}

    /**
     * Asks before switching to environment. OK passes the target to onEnvironmentChanged, and
     * CANCEL does nothing.
     */
    public void confirmEnvironmentSwitch(DeploymentEnvironmentController.Environment2 environment, String status) {

        final DeploymentEnvironmentController.Environment2 targetEnvironment = environment;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Switch environment?");
        // The message is the status line followed by the target's string form. For example:
        // "Synchro failed." then "Change working environment to : BETA".
        builder.setMessage(status + "\nChange working environment to : " + targetEnvironment);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mainController.onEnvironmentChanged(targetEnvironment);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        // A RETRY button appears only for the status "Synchro failed.", compared without regard to
        // case. That status comes only from the sync listeners in switchEnvironment.
        if (status.equalsIgnoreCase("Synchro failed."))
        {
            builder.setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Retry runs switchEnvironment again from the top, including its logging guard
                    // and a fresh sync.
                    switchEnvironment();
                    dialog.dismiss();
                }
            });
        }
        showDialogBuilder(builder);
    }

    @Override
    public void onSelectionChanged(int number){
        // Each selection shows a new beacon info dialog under the tag beacon_conf_info_dialog.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        BeaconInfoDialog dialog = BeaconInfoDialog.newInstance(number);
        dialog.show(fragmentManager, "beacon_conf_info_dialog");
    }

    @Override
    public void showFinished() {
        showToastOnUi(getString(R.string.log_saving_success), Toast.LENGTH_SHORT);
    }

    @Override
    public void showLogging() {
        // Updatable is true here, so this progress dialog uses the 0 to 100 bar that
        // setProgressValue drives.
        updateStatus(getString(R.string.mapviewtoast_synchro_title),
                getString(R.string.progress_dialog_wait), false, true);
    }

    @Override
    public boolean isModeSpinnerVisible () {
        // hideModeSpinner hides the spinner and showModeSpinner shows it.
        return modeSpinner.getVisibility ()==View.VISIBLE;
    }

    /**
     * Makes the spinner visible, which isModeSpinnerVisible then reports.
     */
    public void showModeSpinner() {
        modeSpinner.setVisibility( View.VISIBLE );
    }

    @Override
    public void showModeName ( String mode ) {
        // Maps the mode name to an instruction case, fills the unlock fragment and shows it. mode
        // must not be null, because the string switch calls hashCode on it.
        int n = 0;
        // Unlock is enabled at the start of each call, so only the replace-beacon case leaves it
        // disabled.
        unlockBeaconFragment.setUnlockEnabled ( true );
        switch (mode) {
            case "Replace battery":
                n = 1;
                break;
            case "Synchronize Adv ID":
                n = 0;
                break;
            case "Replace beacon":
                n = 2;
                break;
            case "Remove beacon":
                n = 3;
                break;
            // An unknown name gives -1. No instructions are set, yet the fragment is still shown
            // with unlock enabled.
            default: n = -1;
        }
        switch( n ) {
            case 0:
                unlockBeaconFragment.setInstructions("Scan the beacon to be updated", "");
                break;
            case 1:
                unlockBeaconFragment.setInstructions("Replace the batteries and scan the beacon", "");
                break;
            case 2:
                // For example, "Replace beacon" gives n = 2, which disables unlock before the
                // replacement instruction is set.
                unlockBeaconFragment.setUnlockEnabled( false );
                unlockBeaconFragment.setInstructions("Scan the beacon scheduled for replacement", "");
                break;
            case 3:
                unlockBeaconFragment.setInstructions("Scan the beacon to be removed", "");
                break;
        }
        // The fragment is shown in every case, including the default one.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(unlockBeaconFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showSyncFailures ( List<String> items ) {
        // The header line is always present. For example, items [a, b] add " - Some measurements
        // did not get uploaded ( a b )", while an empty list leaves only the header.
        String message = "The following did not get synced. Do you want to retry?\n";
        if ( items.size () > 0 ) {
            message += " - Some measurements did not get uploaded ( ";
            for (String item : items ) {
                message += item + " ";
            }
            message += ")\n";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder ( this );
        builder.setTitle(R.string.mapviewtoast_synchro_title);
        builder.setMessage ( message );
        // The button labelled no sits in the positive slot and goes on with the mode switch. The
        // one labelled yes sits in the negative slot and runs synchronizeDeployment.
        builder.setPositiveButton(R.string.allviews_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mainController.switchMode(mainController.getSwitchTarget());
            }
        });
        builder.setNegativeButton(R.string.allviews_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mainController.synchronizeDeployment();
            }
        });
        showDialogBuilder(builder);
    }

    @Override
    public void showSyncOptions (
        boolean routeOutdated,
        boolean strongRssi,
        List<String> devices,
        boolean defaultUuid,
        boolean deploymentPlanOutdated,
        boolean deploymentRouteOutdated ) {

        // Lists what a sync would do. For example, devices [d1, d2] add " - All local measurements
        // will be uploaded ( d1 / d2 / )". With every flag false and no devices, the message is
        // empty.
        String options = "";
        if ( devices.size () > 0 ) {
            options += " - All local measurements will be uploaded ( ";
            for (String device : devices ) {
                options += device + " / ";
            }
            options += ")\n";
        }

        // When both route flags are set, only the combined line is shown. When just one is set,
        // only its own line appears.
        if ( routeOutdated && deploymentRouteOutdated ) {
            options += " - Local route will be updated (LOCAL WALKWAYS ARE ALSO MODIFIED) \n";
        } else if ( deploymentRouteOutdated ) {
            options += " - New walkable route will be uploaded \n";
        } else if ( routeOutdated ) {
            options += " - Local route will be updated \n";
        }

        if ( strongRssi ) {
            options += " - coverage will be updated \n";
        }

        if ( deploymentPlanOutdated ) {
            options += " - Deployment plan will be uploaded \n";
        }

        if ( defaultUuid ) {
            options += " - Beacons status will be uploaded \n";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder ( this );
        // The dialog cannot be cancelled, so the user must either switch mode without syncing or
        // synchronize.
        builder.setCancelable ( false );
        builder.setTitle(R.string.mapviewtoast_synchro_title);
        builder.setMessage ( options );
        // As in showSyncFailures, the no label goes on with the mode switch and the yes label
        // synchronizes.
        builder.setPositiveButton(R.string.allviews_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mainController.switchMode(mainController.getSwitchTarget());
            }
        });
        builder.setNegativeButton(R.string.allviews_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mainController.synchronizeDeployment();
            }
        });
        showDialogBuilder(builder);
    }

    public void showLoading() {
        // Shows a non-cancelable spinner that uses the wait string as both title and message.
        // hideLoading removes it.
        updateStatus (
            getString(R.string.progress_dialog_wait),
            getString(R.string.progress_dialog_wait),
            false,
            false );
    }

    @Override
    public NaoMapView getMapView(){
        // Delegates to the map fragment, so it needs the fragment's view to exist.
        return mapFragment.getMapView ();
    }

    @Override
    public void showTrackingTotals ( ) {
        // Rebuilds the mode spinner with setDefault true, so the selection is computed from the
        // site data.
        setupModeSpinner ( true );
    }

    @Override
    public void showCategoriesOnly() {
        // Builds the log upload dialog. For an evaluation deployment it adds a bug-type spinner
        // and three checkboxes; otherwise it shows a text message. A comment field is always
        // present.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setTitle(R.string.log_upload_alert_title);
        builder.setIcon(android.R.drawable.ic_menu_upload);
        LinearLayout layout = new LinearLayout(MainView.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner bugSpinner = new Spinner(MainView.this);
        final CheckBox startingProblemBox = new CheckBox(MainView.this);
        final CheckBox farFromPositionBox = new CheckBox(MainView.this);
        final CheckBox wrongFloorBox = new CheckBox(MainView.this);
        // The evaluation check runs both when the dialog is built and again inside Save, so the
        // extra fields are read only when they were added.
        if(mainController.getDeployment().isEvaluation()){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(MainView.this,
                    R.array.ml_bugs, R.layout.main_custom_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bugSpinner.setAdapter(adapter);
            layout.addView(bugSpinner);
            startingProblemBox.setText("Starting problem");
            layout.addView(startingProblemBox);
            farFromPositionBox.setText("Too far from real position");
            layout.addView(farFromPositionBox);
            wrongFloorBox.setText("On a wrong floor");
            layout.addView(wrongFloorBox);
        } else {
            builder.setMessage(R.string.log_upload_alert_text);
        }
        final EditText commentField = new EditText(MainView.this);

        // The comment field starts with the trackables' existing comments joined by TrackLog.
        final String initialValue = TrackLog.joinEntries(mainController.getTrackableManager().getCommentsByName());
        commentField.setHint(R.string.log_upload_alert_hint);
        layout.addView(commentField);
        commentField.setText(initialValue);
        builder.setView(layout);
        // Save appears only while a log session is current. Without one, Delete is the only
        // button.
        if(LogSessionController.getInstance().getCurrentSession()!=null) {
            builder.setNeutralButton(R.string.allviews_save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String comments = commentField.getText().toString();
                            int bug = 0;
                            if(mainController.getDeployment().isEvaluation()) {
                                // The controller's bug type only rises: a selection at or below
                                // the stored value leaves it unchanged.
                                if (bugSpinner.getSelectedItemPosition() > mainController.getBugType()) {
                                    mainController.setBugType(bugSpinner.getSelectedItemPosition());
                                }
                                // Each checked box is prepended, so they end up in reverse order.
                                // Starting problem and wrong floor checked with comment x give "On
                                // a wrong floor|Starting problem|x".
                                if (startingProblemBox.isChecked()) {
                                    comments = startingProblemBox.getText().toString() + "|" + comments;
                                }
                                if (farFromPositionBox.isChecked()) {
                                    comments = farFromPositionBox.getText().toString() + "|" + comments;
                                }
                                if (wrongFloorBox.isChecked()) {
                                    comments = wrongFloorBox.getText().toString() + "|" + comments;
                                }
                                String bugText = bugSpinner.getSelectedItem().toString();
                                // The bug prefix goes on last, so it comes first: Major bug turns
                                // the example above into "M|On a wrong floor|Starting problem|x".
                                // Any other spinner text adds no prefix.
                                if(bugText.equalsIgnoreCase("Minor bug")){
                                    comments = "m|" + comments;
                                } else if(bugText.equalsIgnoreCase("Major bug")){
                                    comments = "M|" + comments;
                                }
                                // The logged bug is the spinner position. Outside evaluation it
                                // stays 0.
                                bug = bugSpinner.getSelectedItemPosition();
                            }
                            mainController.logTrackable(comments, bug);
                        }
                    });
        }

        // Delete discards the comments and only updates the logging statistics.
        builder.setNegativeButton(R.string.allviews_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainController.updateLoggingStats();
                    }
                });
        // The dialog cannot be cancelled, so leaving it always goes through Save or Delete.
        builder.setCancelable(false);
        showDialogBuilder(builder);
    }

    @Override
    public boolean isLoggingVisible() {
        // The logging view counts as visible exactly when the pager is on page 1, the data list.
        return viewPager.getCurrentItem()==1;
    }

    @Override
    public void setProgressMessage(String version){
        // Changes the message of the current progress dialog. If no progress dialog exists yet,
        // the text is dropped.
        if(progressDialog!=null){
            progressDialog.setMessage(version);
        }
    }

    @Override
    public void showInfoDialog(String name, String id) {
        // Vibrates, then shows the name as the title and the id as the message with a single OK
        // button.
        vibrate();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(id)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher);
        showDialogBuilder(dialog);
    }
}
