package com.telmeno.beacon.install;

import static com.telmeno.AppSupport.*;
import static com.telmeno.beacon.install.BeaconConfModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.material.navigation.NavigationView;
import com.telmeno.beacon.BeaconMenuAction;
import com.telmeno.naologger.views.CaptureView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.beaconconfig.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import stub.beacon.StandInBeacon;
import stub.cloud.CloudStub;

/** Infra. Install and Infra. Check on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfraModesTest.Radio.class)
public class InfraModesTest {
    /** The radio of an Android 13+ phone: an app targeting 33+ can't switch it (enable/disable return false); the user can. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return false;
        }

        @Implementation
        protected boolean disable() {
            return false;
        }

        @Override
        public void setEnabled(boolean on) {
            setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        }
    }

    static final long BS0010 = 177785876316170L, BS0001 = 177785876316161L;

    /** Types a label in the label box and ends it with Done. */
    static void label(MainView main, String label) {
        TextView box = main.findViewById(R.id.main_view_bluespotLabelBox);
        box.setText(label);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final String UUID_DATA_SET = "A1B2C3D4E5F60718293A4B5C6D7E8F90"; // the data set's factory identity, major 1

    /** The radio: the app's BLE scan hears the stand-in beacon's advertisement. */
    static void heard(StandInBeacon b) {
        for (ScanCallback c : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, b.getScanResult(-50));
    }

    /** Taps the refresh button, accepts the upload and returns the site's plan as the cloud then has it. */
    static String synced(MainView main, CloudStub cloud) throws Exception {
        click(main, R.id.main_view_refresh_button);
        answer("Deployment plan will be uploaded", DialogInterface.BUTTON_NEGATIVE);
        await("sync", () -> ShadowToast.showedToast("Everything synchronized"));
        return get(root(cloud) + "sites/10/plan_bluespots.json?building_id=1000&remember_token=" + ConnectionConfigHolder.getInstance().getToken());
    }

    static boolean shown(MainView main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(MainView main, int id) {
        assertTrue("shown: " + main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the map at (x, y) pixels. */
    static void tap(MainView main, float x, float y) {
        assertTrue("map shown", main.getMapView().isShown());
        long t = android.os.SystemClock.uptimeMillis();
        main.getMapView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        main.getMapView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the beacon-type question (asked on sites that track assets) with BEACON. */
    static void beaconType() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing() && "Select beacon type".contentEquals(shadowOf(d).getTitle()))
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void installsABeaconByItsLabelResetsItOverBleAndChecksItByScan() throws Exception {
        CloudStub cloud = start(); // its own cloud: a beacon gets installed on its site
        try {
            StandInBeacon b = beacons("C0:5A:11:00:00:0A").get(0).identity(UUID_DATA_SET, 1, 10);
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Infra. Install");
            click(main, R.id.bluespot_add_button);
            click(main, R.id.bluespot_valid_button);
            beaconType();
            label(main, "BS0010"); // shipped to no site: the cloud's beacon search finds it
            answer("Insert batteries", DialogInterface.BUTTON_POSITIVE);
            run("install", () -> {
                heard(b);
                return ShadowToast.showedToast("Beacon checked. Install succeeded");
            });
            assertNotNull(b.getWrites().get(UUID.fromString("aaaaaaaa-bbbb-cccc-ffff-000000000001"))); // factory reset
            assertEquals("0F1E2D3C4B5A69788796A5B4C3D2E1F0", // the site's key, written as text (STRING128)
                    new String(b.getWrites().get(UUID.fromString("aaaaaaaa-bbbb-cccc-dddd-000000000001")), StandardCharsets.UTF_8));
            assertEquals(BS0010, (long) main.getMainController().getBluespotController().getBeaconList().findPackByName("BS0010").getBabId());
            assertTrue(shown(main, R.id.bluespot_menu_button)); // the installed beacon stays chosen, its menu at hand
            assertFalse(shown(main, R.id.bluespot_add_button));
            for (int i = 0; i < 3; i++) com.telmeno.deployment.mode.ModeJobsTest.pan(main, 300, 200);
            tap(main, 160, 100); // a tap on the map away from every beacon drops the choice: add is back for the next one
            assertNull(main.getMainController().getBluespotController().getCurrentBeacon());
            assertTrue(shown(main, R.id.bluespot_add_button));
            assertTrue(synced(main, cloud).contains("BS0010"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aBeaconNotHeardAfterItsResetIsSavedAndSyncedWithoutStatus() throws Exception {
        CloudStub cloud = start();
        try {
            beacons("C0:5A:11:00:00:0A"); // BS0010: reached over GATT, never heard by the app's scan
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Infra. Install");
            click(main, R.id.bluespot_add_button);
            click(main, R.id.bluespot_valid_button);
            beaconType();
            label(main, "BS0010");
            answer("Insert batteries", DialogInterface.BUTTON_POSITIVE);
            run("failure", () -> ShadowToast.showedToast("Beacon not seen after reset!"));
            answer("BS0010 failed", DialogInterface.BUTTON_NEGATIVE);
            assertTrue(synced(main, cloud).contains("BS0010")); // the encrypted beacon, with no status, goes in the plan

        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aScannedLabelUnknownToTheCloudIsRefusedUnlessAdvancedInstallIsOn() throws Exception {
        BeaconConfModeTest.beacons(); // the configuration service that Install and Check bind
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Infra. Install");
        for (boolean advanced : new boolean[]{false, true}) {
            if (advanced) { // the user's own unlock (8 taps on the drawer header), then the settings box
                NavigationView nav = main.findViewById(R.id.nav_view);
                for (int i = 0; i < 8; i++) nav.getHeaderView(0).performClick();
                answer("You have enabled hidden features.", DialogInterface.BUTTON_POSITIVE);
                nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
                settings.getDialog().findViewById(R.id.allowunshipped_checkBox).performClick();
                settings.dismiss();
                SettingsDialog.advancedInstallEnabled = false; // the unlock lasts the process; the other tests start locked
                for (int i = 0; i < 3; i++) com.telmeno.deployment.mode.ModeJobsTest.pan(main, 300, 200);
                tap(main, 160, 100); // away from every beacon: the refused one's choice drops, add is back
            }
            click(main, R.id.bluespot_add_button);
            click(main, R.id.bluespot_valid_button);
            beaconType();
            click(main, R.id.main_view_bluespotLabel_barcode);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent scan = started(main, CaptureView.class);
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR:BS:9999"));
            run("refusal", () -> ShadowToast.showedToast(advanced ? "Unknown beacon installation"
                    : "Label not shipped on Cloud.\nAllow 'Advanced beacons installation' in settings if necessary"));
        }
        assertNotNull(main.getMainController().getBluespotController().getBeaconList().findPackByName("BS9999"));
    }

    @Test
    public void checksAnInstalledBeaconThroughItsDialogAndCountsTheBeaconsSeen() throws Exception {
        StandInBeacon b = beacons("C0:5A:11:00:00:01").get(0).identity(UUID_DATA_SET, 1, 1); // BS0001, installed on the site
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Infra. Check");
        run("seen", () -> {
            heard(b);
            return main.getMainController().getBluespotController().getBeaconList().findPackByName("BS0001").isManual();
        });
        label(main, "BS0001");
        assertEquals("BS0001", main.getMainController().getBluespotController().getCurrentBeacon().getCustomAdvId());
        assertTrue(shown(main, R.id.bluespot_menu_button)); // the site's beacons need attention (identity not yet synchronized)
        click(main, R.id.bluespot_menu_button);
        List<String> seen = texts(main.getWindow().getDecorView());
        run("dialog", () -> main.getSupportFragmentManager().findFragmentByTag("501") != null);
        View dialog = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("501")).getDialog().getWindow().getDecorView();
        List<String> shown = texts(dialog);
        assertTrue(shown.toString(), shown.containsAll(List.of("Actions", "Infos", "Telemetry", "Replace battery")));
        assertTrue(seen.toString(), seen.contains("1"));
        ListView actions = dialog.findViewById(R.id.actionsListView);
        for (int i = 0; i < actions.getCount(); i++)
            if (((BeaconMenuAction) actions.getItemAtPosition(i)).getLabel().equals("Replace battery")) actions.performItemClick(null, i, i);
        label(main, "BS0001"); // the label read again unlocks the beacon: its action runs
        answer("Insert batteries", DialogInterface.BUTTON_POSITIVE);
        run("reset", () -> {
            heard(b);
            return ShadowToast.showedToast("Beacon reset task done.");
        });
        assertNotNull(b.getWrites().get(UUID.fromString("aaaaaaaa-bbbb-cccc-ffff-000000000009"))); // the plain reset,
        assertNull(b.getWrites().get(UUID.fromString("aaaaaaaa-bbbb-cccc-ffff-000000000001"))); // not the factory reset
    }
}
