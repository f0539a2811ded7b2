/*
 * Robolectric tests drive the main screen (MainView) through its navigation drawer, its dialogs
 * and its mode spinner, after a sign-in and a site choice made with the AppSupport helpers. Small
 * helpers tap a drawer item and then idle the main looper, or read a dialog's text, a menu badge
 * or a dialog fragment's texts. The assertions then check controller singletons, Robolectric
 * shadows, toasts and logs. Where SDK services start after a delay, the await conditions call
 * idled() so each poll moves the main-looper clock forward. Statics such as DebugSettings,
 * SettingsDialog.advancedInstallEnabled and NaoApplication.current outlive a test, so the tests
 * that change them also restore them.
 */
package com.telmeno.naologger.views;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.material.navigation.NavigationView;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.MainController;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.NaoApplication;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.naologger.service.DebugSettings;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.service.NaoLocationTest;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.beaconconfig.SettingsDialog;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.storage.ApiUrls;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stub.cloud.CloudStub;
import stub.engine.PositioningEngine;

/** The main screen's drawer and the mode switch, from sign-in through site download. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    /** The stand-in's site 10 as its row on the site list shows it. */
    static final String SITE = "1 Demo Street, 75001 Paris";

    /** Taps a drawer item, as NavigationView delivers it. */
    static void drawer(MainView m, int item) {
        NavigationView nav = m.findViewById(R.id.nav_view);
        // The main looper is idled after the action because the dialog or fragment that an item
        // opens is posted to it; without this, the callers' dialog and fragment lookups would not
        // find it yet.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the title and the message with a space, so one contains() check covers both; a missing
     * title appears as "null".
     */
    static String message(AlertDialog d) {
        return shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
    }

    /**
     * Finds the dialog fragment that the screen added under the given tag, fails with the tag as
     * the message if there is none, and returns the texts that AppSupport.texts collects from the
     * dialog window's whole view tree.
     */
    static List<String> fragment(MainView m, String tag) {
        DialogFragment f = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return texts(f.getDialog().getWindow().getDecorView());
    }

    /**
     * Reads the TextView with the badge id inside the menu item's action view, which is where the
     * drawer shows the truncated key or the environment name.
     */
    static String badge(MainView m, int item) {
        NavigationView nav = m.findViewById(R.id.nav_view);
        return ((TextView) nav.getMenu().findItem(item).getActionView().findViewById(R.id.badge)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndLoggerId() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_about);
        String text = message(dialog("Logger ID"));
        assertTrue(text, text.contains("App Version: V3.0.1") && text.contains("Logger ID: " + m.getMainController().getDeviceName()));
    }

    @Test
    public void apiKeyInfoDescribesTheKeyAndTheSyncedAppJson() throws Exception {
        MainView m = mainView(cloud(), SITE);
        assertEquals("5f2a9c1e7b..", badge(m, R.id.nav_apikey_info));
        drawer(m, R.id.nav_apikey_info);
        String text = String.join("\n", fragment(m, "Settings"));
        assertTrue(text, text.contains("Demo app: 5f2a9c1e7b3d4a6f..") && text.contains("BETA") && text.contains("nb alerts: 1"));
    }

    @Test
    public void switchesTheApplicationAndRestartsTheServicesOnTheNewKey() throws Exception {
        // Starts a CloudStub of its own so that two applications can be chosen; the finally block
        // stops it even if an await fails.
        CloudStub cloud = start(OTHER_APP);
        try {
            AuthenticationView a = launch(cloud);
            signIn(a, EMAIL, PASSWORD);
            // Clears the process-wide current application before the site list is shown, so a
            // value left by an earlier test cannot satisfy the name checks below.
            NaoApplication.current = null;
            SiteSelectionView s = follow(a, SiteSelectionView.class);
            SiteSelectionTest.tap(s, SITE);
            pick(dialog("Select apiKey"), "Demo app");
            answer("Select apiKey", DialogInterface.BUTTON_POSITIVE);
            MainView m = follow(s, MainView.class);
            // Switching is tried only once the map has loaded, because the switch works through
            // the main screen's drawer.
            await("map", () -> m.getMapView().getNaoMapController() != null && m.getMapView().getNaoMapController().isLoaded());
            switchTo(m, "Other app");
            await("new key", () -> "Other app".equals(NaoApplication.current.getName()) && badge(m, R.id.nav_apikey_info).equals("0123456789.."));
            // idled() always returns true, so it only advances the clock by 1 s on each poll until
            // the services have written the new key into the logger preference.
            await("services on the new key", () -> idled() && "fedcba9876543210fedcba9876543210".equals(PrefHelper.get(m, "[logger]logs_app_key", "")));
            // back, and away again while the switch back's delayed (3 s) service starts wait: the reset in between clears their handles
            switchTo(m, "Demo app");
            await("key switched back", () -> badge(m, R.id.nav_apikey_info).equals("5f2a9c1e7b.."));
            switchTo(m, "Other app");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // while its sync runs
            await("new key again", () -> idled() && badge(m, R.id.nav_apikey_info).equals("0123456789.."));
        } finally {
            cloud.stop();
        }
    }

    /** Lets the SDK services' delayed (3 s) starts run. */
    static boolean idled() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return true;
    }

    /**
     * Opens the key chooser from the drawer, selects the application by name and confirms it; this
     * is the same sequence the first pick on the site list uses.
     */
    static void switchTo(MainView m, String app) throws InterruptedException {
        drawer(m, R.id.nav_switch_apikey);
        pick(dialog("Select apiKey"), app);
        answer("Select apiKey", DialogInterface.BUTTON_POSITIVE);
    }

    static void pick(AlertDialog d, String app) {
        // Every entry whose text starts with the name gets selected, so the last match wins; if
        // nothing matches, the spinner keeps its current selection and the confirmation uses that.
        Spinner keys = shadowOf(d).getView().findViewById(R.id.key_spinner);
        for (int i = 0; i < keys.getCount(); i++)
            if (keys.getItemAtPosition(i).toString().startsWith(app)) keys.setSelection(i);
    }

    @Test
    public void switchesToProductionAfterSyncingItsRelease() throws Exception {
        MainView m = mainView(cloud(), SITE);
        assertEquals("BETA", badge(m, R.id.nav_env_switch));
        // Opening the switch first syncs the other environment's release; the dialog reports that
        // result before it asks for confirmation.
        drawer(m, R.id.nav_env_switch);
        AlertDialog d = dialog("Switch environment?");
        assertTrue(message(d), message(d).contains("Synchro succeeded.") && message(d).contains("PRODUCTION"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click posts its work, so the main looper is idled before the environment
        // singleton and the badge are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeploymentEnvironmentController.Environment2.PRODUCTION, DeploymentEnvironmentController.getInstance().getEnvironment());
        assertEquals("PROD", badge(m, R.id.nav_env_switch));
    }

    @Test
    public void sensorsShowsWhatIsAvailableAndUsed() throws Exception {
        MainView m = mainView(cloud(), SITE);
        var sensors = NaoServiceManager.getService().getNaoContext().getSensorsManager();
        // the site allows "Use OS Loc": its first mode (Evaluation) starts OS location with Wi-Fi and BLE, on its thread
        await("OS location", () -> sensors.getSensorStates().get(m.getString(R.string.sensor_os_location)).name().equals("RUNNING"));
        // The sensor states are read only after OS location is RUNNING, so the table is compared
        // against settled states.
        drawer(m, R.id.nav_sensors);
        View table = shadowOf(dialog("Sensors")).getView();
        String ble = sensors.getSensorStates().get(m.getString(R.string.sensor_ble)).name();
        // The available box must be selected exactly when the BLE state is anything other than
        // NOT_AVAILABLE, and the used box exactly when it is RUNNING; this way the test holds
        // whether or not Robolectric reports BLE.
        assertEquals(!ble.equals("NOT_AVAILABLE"), table.findViewById(R.id.sensor_ble_available).isSelected());
        assertEquals(ble.equals("RUNNING"), table.findViewById(R.id.sensor_ble_used).isSelected());
        assertTrue(table.findViewById(R.id.sensor_os_loc_used).isSelected());
    }

    @Test
    public void servicesSettingsFollowTheSiteServicesAndStartTheChosenHandles() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_services);
        DialogFragment f = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("Settings");
        // The geofencing box starts enabled and unticked for this site; ticking it sets
        // DebugSettings.verbose, the same flag MainMapTest sets directly to turn geofencing on.
        CheckBox geofencing = f.getDialog().findViewById(R.id.geofencing_checkbox);
        assertTrue(geofencing.isEnabled() && !geofencing.isChecked());
        geofencing.performClick();
        assertTrue(DebugSettings.getInstance().verbose);
        f.dismiss();
        // Changing to Demo and reopening the services dialog applies the ticked box; the await
        // then polls until the SDK context holds an engine for the current environment's API key.
        m.getMainController().onModeSelected("Demo");
        drawer(m, R.id.nav_services);
        String key = DeploymentEnvironmentController.getInstance().getApiKey();
        await("geofencing engine", () -> idled() && NaoServiceManager.getService().getNaoContext().getEngine(key) != null);
    }

    /** Signs in as email and opens SITE; onSiteList runs while the site list shows. */
    static MainView open(CloudStub cloud, String email, String password, Runnable onSiteList) throws Exception {
        AuthenticationView a = launch(cloud);
        signIn(a, email, password);
        NaoApplication.current = null;
        SiteSelectionView s = follow(a, SiteSelectionView.class);
        // onSiteList runs after sign-in has filled the site registry and before the site is
        // tapped, so callers can prepare cloud-side data for the site about to open.
        onSiteList.run();
        SiteSelectionTest.tap(s, SITE);
        MainView m = follow(s, MainView.class);
        await("map", () -> m.getMapView().getNaoMapController() != null && m.getMapView().getNaoMapController().isLoaded());
        return m;
    }

    /**
     * Opens the services item and returns the Dialog of the "Settings" fragment it adds, so
     * callers can tick boxes on it directly.
     */
    static android.app.Dialog services(MainView m) {
        drawer(m, R.id.nav_services);
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("Settings")).getDialog();
    }

    @Test
    public void trackingSendsTheFixesToTheBrokerAndRecordLocationAndLocationUntickedStopsTheLocationService() throws Exception {
        // Robolectric reports no BLE by default; declaring the feature and enabling the adapter
        // lets the SDK register scan callbacks that scan() can then feed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        int mqtt = freePort();
        CloudStub cloud = CloudStub.start(freePort(), mqtt, new File("stubs/data")); // its own: the PDB stays out of the other tests
        // An in-memory MQTT client on the CloudStub's broker port stands in for the listener of
        // the site's device topic.
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + mqtt, "peer", new MemoryPersistence());
        try {
            // While the site list shows, a POST to the first site's PDB URL gives this CloudStub
            // the data that tracking needs.
            MainView m = open(cloud, EMAIL, PASSWORD, () -> HttpHelperHolder.getInstance().getHttpHelper()
                    .postText(ApiUrls.generatePdbUrl(SiteRegistry.getInstance().getSites().get(0).getPrimarySite())));
            android.app.Dialog d = services(m);
            d.findViewById(R.id.tracking_checkbox).performClick();
            d.dismiss();
            java.util.concurrent.atomic.AtomicInteger heard = new java.util.concurrent.atomic.AtomicInteger();
            peer.connect();
            // Each message on the site's device topic increments heard, so heard > 0 proves
            // tracking published at least one fix.
            peer.subscribe("sites/10/devices", (t, msg) -> heard.incrementAndGet());
            m.getMainController().onModeSelected("Demo");
            var scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            await("a fix at the broker and at record_location", () -> scan(scanner, -59, -79) && heard.get() > 0
                    && ShadowLog.getLogsForTag("TrackingManager").stream().anyMatch(l -> l.msg.endsWith("positions recorded\"}")));

            d = services(m);
            d.findViewById(R.id.location_checkbox).performClick();
            d.dismiss();
            services(m); // the services are set as the dialog opens
            // This is a weighted mean of the two beacon longitudes with weights 0.01 for BS0001
            // and 1 for BS0002, the inverse squares of the 10 m and 1 m distances in scan()'s doc;
            // the total weight is 1.01, so the fix should sit about 1% of the gap from BS0002
            // toward BS0001.
            double lon = (0.01 * 2.35006833 + 2.35047834) / 1.01; // BS0002 now the nearer: the tracking handle keeps the engine on
            await("the engine's fix near BS0002", () -> scan(scanner, -79, -59) && Math.abs(PositioningEngine.getLastBeaconFix().getLongitude() - lon) < 1e-7);
            // The sleep and the extra idle give background delivery one more chance, so the
            // inequality below does not pass just because the fix has not arrived yet.
            Thread.sleep(200);
            idled();
            assertNotEquals(lon, NaoServiceController.getInstance().getLocation().getLongitude(), 1e-7); // it reaches no location listener
        } finally {
            DebugSettings.getInstance().reset(); // the boxes' flags live as long as the process
            // The disconnect is guarded because connect() may not have succeeded when an earlier
            // step failed.
            if (peer.isConnected()) peer.disconnect();
            cloud.stop();
        }
    }

    /** The scanner hears BS0001 and BS0002 (30 m east) at these RSSIs (-59: 1 m, -79: 10 m). */
    static boolean scan(android.bluetooth.le.BluetoothLeScanner scanner, int rssi1, int rssi2) {
        // Every scan callback the SDK has registered gets both beacons, and each await poll
        // repeats the delivery; the trailing idled() lets the results be processed and makes the
        // method usable inside await conditions.
        for (var c : shadowOf(scanner).getScanCallbacks()) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, NaoLocationTest.iBeacon("C0:5A:11:00:00:01", 1, rssi1));
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, NaoLocationTest.iBeacon("C0:5A:11:00:00:02", 2, rssi2));
        }
        return idled();
    }

    @Test
    public void displaySettingsShowTheOsAndGpsPositionsAndUntickingRemovesTheirListeners() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_settings);
        android.app.Dialog d = ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("Settings")).getDialog();
        var layer = m.getMapView().getOverlayFactory().getLocationLayer();
        var gps = shadowOf(m.getSystemService(LocationManager.class));
        // The count is taken relative to its starting value because other parts of the screen may
        // already listen to GPS.
        int before = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        d.findViewById(R.id.gps_location_checkbox).performClick();
        assertEquals(before + 1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // The OS box is ticked before GPS is unticked; the assertions expect the GPS listener
        // count back at its start and the layer still enabled on the OS position alone.
        d.findViewById(R.id.os_location_checkbox).performClick();
        d.findViewById(R.id.gps_location_checkbox).performClick();
        assertEquals(before, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(layer.isEnabled()); // the OS position alone, from the fused location
        android.location.Location os = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        os.setLatitude(48.8566);
        os.setLongitude(2.3522);
        gps.simulateLocation(os);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The layer keeps the last network position in a private field, which is read through
        // reflection to show that the simulated fix reached it.
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(layer, "networkLocation"));
        d.findViewById(R.id.os_location_checkbox).performClick();
        assertFalse(layer.isEnabled());
    }

    @Test
    public void theGraphTypeBoxIsHiddenFromAUserOutsideTheGraphEditGroup() throws Exception {
        MainView m = open(cloud(), "checker@example.com", "Check-2024", () -> { });
        drawer(m, R.id.nav_settings);
        assertFalse(fragment(m, "Settings").contains("Show graph type"));
    }

    @Test
    public void displaySettingsFilterTheGeofenceCategories() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_settings);
        List<String> shown = fragment(m, "Settings");
        assertFalse(shown.toString(), shown.contains("Allow unshipped beacons"));
        assertTrue(shown.toString(), shown.contains("Show graph type")); // the installer is in the "Graph Edit" group
        MainController c = m.getMainController();
        assertFalse(c.getZones().isEmpty());
        DialogFragment f = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("Settings");
        android.widget.ExpandableListView list = f.getDialog().findViewById(R.id.geofences_list_view);
        // Once group 0 is expanded, flat position 0 is its header and position 1 is its first
        // child; the code treats that child as the entry that activates the zones, which the check
        // on zone 0 confirms.
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        View all = list.getChildAt(1);
        list.performItemClick(all, 1, list.getItemIdAtPosition(1));
        assertTrue(c.getZones().get(0).isActive());

        // the process restored while the dialog shows: the screen goes back to the site list
        android.os.Bundle state = new android.os.Bundle();
        // Saving the state through Activity's own hook and creating a fresh MainView from the same
        // intent and bundle imitates a process restore while the dialog is open.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, m, "performSaveInstanceState",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, state));
        MainView restored = org.robolectric.Robolectric.buildActivity(MainView.class, m.getIntent()).create(state).get();
        assertTrue(restored.isFinishing());
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_share);
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void exitLeavesTheSiteAndTearsTheSessionDown() throws Exception {
        MainView m = mainView(cloud(), SITE);
        drawer(m, R.id.nav_exit);
        answer(m.getString(R.string.mainviewalert_sure_quit), DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        // Exit ends with result code 1, while the back path below ends with 2; the site list tells
        // the two apart by this code.
        assertEquals(1, shadowOf(m).getResultCode());
        // onDestroy is called directly so that the teardown which clears the current application
        // runs before the check.
        m.onDestroy();
        assertNull(NaoApplication.current);
    }

    @Test
    public void backSyncsTheSiteThenConfirmsTheExit() throws Exception {
        MainView m = mainView(cloud(), SITE);
        m.onBackPressed();
        // Back first syncs the site; the exit confirmation is answered only after the "up to date"
        // toast appears.
        await("sync", () -> ShadowToast.showedToast("Everything up to date"));
        answer(m.getString(R.string.mainviewalert_sure_exit), DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        assertEquals(2, shadowOf(m).getResultCode()); // the site list stays
    }

    @Test
    public void backRefusesToLeaveWhileLogging() throws Exception {
        MainView m = mainView(cloud(), SITE);
        MainController c = m.getMainController();
        c.onModeSelected("Learning");
        // Logging is started in Learning mode; back must then show the toast and leave the
        // activity running.
        c.startLogging();
        m.onBackPressed();
        assertEquals("Please stop logging before exit current site", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }

    @Test
    public void eightTapsOnTheHeaderShowTheAdvancedInstallBox() throws Exception {
        MainView m = mainView(cloud(), SITE);
        // The flag is static, so it is cleared before the eight taps and again at the end;
        // otherwise this test could pass without the taps, or other tests could see the box.
        SettingsDialog.advancedInstallEnabled = false;
        View header = ((NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0);
        for (int i = 0; i < 8; i++) header.performClick();
        answer("You have enabled hidden features.", DialogInterface.BUTTON_POSITIVE);
        drawer(m, R.id.nav_settings);
        assertTrue(fragment(m, "Settings").contains("Allow unshipped beacons"));
        SettingsDialog.advancedInstallEnabled = false;
    }

    @Test
    public void switchesTheModeFromTheSpinnerAndRefusesWhileLogging() throws Exception {
        MainView m = mainView(cloud(), SITE);
        MainController c = m.getMainController();
        List<String> modes = c.getDeployment().getAvailableModes();
        assertTrue(modes.toString(), modes.containsAll(List.of("Learning", "Demo", "Evaluation", "Graph Edit", "Tracking")));
        m.findViewById(R.id.main_view_drop_down_mode).performClick();
        Spinner spinner = m.findViewById(R.id.main_view_mode_spinner);
        // The spinner's positions follow the order of getAvailableModes(), so the index of the
        // name in that list selects it.
        spinner.setSelection(modes.indexOf("Learning"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Learning", c.getDeployment().getActiveModeName());
        c.startLogging();
        // With logging running, tapping the drop-down only shows a toast, and the environment
        // switch is refused the same way.
        m.findViewById(R.id.main_view_drop_down_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please stop logging before changing mode", ShadowToast.getTextOfLatestToast());
        drawer(m, R.id.nav_env_switch);
        assertEquals("Please stop logging before changing environment", ShadowToast.getTextOfLatestToast());
        assertFalse(((NavigationView) m.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_switch_apikey).isEnabled()); // one application
    }
}
