/*
 * Drives the SDK's beacon wake-up under Robolectric: a background BLE scan delivered through a
 * PendingIntent, the coverage service it starts, the alarm that declares a beacon lost, the
 * Bluetooth state receiver and registration during a paused sync. setUpSite, also used by
 * GeofenceJobsTest, writes a site's app.json and the logger preferences the SDK reads, then clears
 * calls. The test Notifier appends one name per callback to calls, and tests compare that list as
 * a string. deliver and runStartedService act for the OS: the first needs an active scan, and the
 * second pops the next started service and keeps its controller so tearDown can destroy it.
 */
package com.telmeno.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telmeno.AppSupport;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.api.NAOLoggerManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.AndroidCoverageService;
import com.telmeno.naosdk.controllers.WakeUpController;
import com.telmeno.storage.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stub.cloud.CloudStub;

/** The wake-up scan near a site, the beacon-lost alarm and the Bluetooth re-arm. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpJobsTest {

    /**
     * setUpSite names the directory after the first half of this key: 19 characters, 19 / 2 = 9,
     * so the folder is "NAOLogger".
     */
    static final String KEY = "NAOLogger_wakeupkey";
    /**
     * The site UUID as 32 hex digits without dashes; iBeacon copies its 16 bytes into the
     * advertisement, and the alarm test keys its timestamp preference by it.
     */
    static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    /** Calls the SDK made on the application's notifier. */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Each callback appends a fixed name to the static calls list; tests compare its toString, for
     * example "[enterBeacon, exitCoverage]".
     */
    public static class Notifier extends NAOWakeUpNotifier {
        @Override public void onEnterGPSArea() { calls.add("enterGPS"); }
        @Override public void onExitGPSArea() { calls.add("exitGPS"); }
        @Override public void onEnterBeaconArea() { calls.add("enterBeacon"); }
        @Override public void onExitCoverage() { calls.add("exitCoverage"); }
    }

    Application app;
    BluetoothLeScanner scanner;
    /**
     * Every service run by runStartedService, kept so tearDown can destroy it.
     */
    final List<ServiceController<?>> services = new ArrayList<>();

    /** The site's app.json where the sync stores it, the notifier and key as enableOnSiteWakeUp records them. */
    static void setUpSite(Context ctx, String appJson) throws Exception {
        // The directory sits under the app's external .nao folder; mkdirs creates it on first use
        // and does nothing if it already exists.
        File dir = new File(ctx.getExternalFilesDir(".nao"), KEY.substring(0, KEY.length() / 2));
        dir.mkdirs();
        // Any earlier app.json is overwritten, so each test sees only the sites passed in.
        Files.write(new File(dir, "app.json").toPath(), appJson.getBytes());
        PrefHelper.put(ctx, "[logger]wake_up_notifier", Notifier.class.getName());
        PrefHelper.put(ctx, "[logger]logs_app_key", KEY);
        // Cleared last, because calls is static and outlives each test.
        calls.clear();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only fine location is granted here; GeofenceJobsTest also grants background location.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = adapter.getBluetoothLeScanner();
        // Here the UUID is written with dashes while scans carry its raw bytes, so the tests that
        // expect a match depend on the two forms being treated as equal.
        setUpSite(app, "{\"sites\":[{\"id\":10,\"lat\":48.85,\"lon\":2.35,\"uuids\":[\"E2C56DB5-DFFB-48D2-B060-D0F5A71096E0\"]}]}");
    }

    @After
    public void tearDown() {
        // WakeUpController.listeners is static and would otherwise carry over into the next test.
        for (ServiceController<?> s : services) s.destroy();
        WakeUpController.listeners.clear();
    }

    /** An iBeacon advertisement of the site's UUID. */
    static ScanResult iBeacon(String uuid) {
        // Thirty bytes: the nine-byte head, the 16 UUID bytes at offset 9, and five bytes after
        // them left at zero.
        byte[] rec = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        System.arraycopy(WakeUpController.hexToBytes(uuid), 0, rec, 9, 16);
        // RSSI -60 and timestamp 0 from a fixed address, so every call yields the same sender.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"),
                ScanRecord.parseFromBytes(rec), -60, 0);
    }

    /** Delivers a scan batch the way the OS does: through the scan's PendingIntent. */
    void deliver(ScanResult result) throws Exception {
        ArrayList<ScanResult> list = new ArrayList<>();
        list.add(result);
        // Callback type 1 and a one-element result list are the extras a PendingIntent-based scan
        // delivery carries.
        Intent fill = new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, list);
        // Uses the first active scan, so it throws if no scan is running; idling afterwards lets
        // the receiver handle the delivery.
        shadowOf(scanner).getActiveScans().get(0).pendingIntent().send(app, 0, fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the SDK started last, as the OS would. */
    Intent runStartedService(Class<?> expected) {
        // Takes the next queued start, so any earlier start that was not popped comes first and
        // fails the class check.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The start id is the number of services run so far, 0 for the first.
        ServiceController<AndroidCoverageService> s = Robolectric.buildService(AndroidCoverageService.class, started);
        services.add(s.create().startCommand(0, services.size()));
        return started;
    }

    @Test
    public void siteBeaconStartsCoverageAndLostAlarmFiresExit() throws Exception {
        // With one site holding one UUID in app.json, the scan carries exactly one filter.
        assertTrue(new WakeUpController(app).startWakeUpBackgroundScan(null));
        assertEquals(1, shadowOf(scanner).getActiveScans().get(0).scanFilters().size());

        deliver(iBeacon(UUID));
        // The inside flag is already set by the delivery, before the coverage service runs.
        assertTrue(WakeUpController.isInsideBeaconRegion(app));
        runStartedService(AndroidCoverageService.class);
        assertEquals("[enterBeacon]", calls.toString());

        // last heard past the scan duration (600 s), the alarm finds the beacon lost and fires the region exit
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The enter scheduled this alarm; its PendingIntent is fired by hand below.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // 700 000 ms is 700 s ago, past the 600 s scan duration; commit writes synchronously, so
        // the alarm reads the new value.
        app.getSharedPreferences("beacon_area_timestamp", 0).edit().putLong(UUID, System.currentTimeMillis() - 700_000).commit();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WakeUpController.isInsideBeaconRegion(app));
        // The exit starts the coverage service again, this time with action_check_exit, and the
        // notifier receives exitCoverage.
        Intent exit = runStartedService(AndroidCoverageService.class);
        assertEquals("action_check_exit", exit.getAction());
        assertEquals("[enterBeacon, exitCoverage]", calls.toString());
    }

    @Test
    public void recordsWithoutIBeaconAreSkippedAndEnterFiresOnce() throws Exception {
        new WakeUpController(app).startWakeUpBackgroundScan(null);
        // A short record from another address, without the iBeacon head and UUID that iBeacon
        // builds.
        byte[] plain = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE};
        deliver(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"), ScanRecord.parseFromBytes(plain), -60, 0));
        assertFalse(WakeUpController.isInsideBeaconRegion(app));
        deliver(iBeacon(UUID));
        deliver(iBeacon(UUID));
        // One started service in all: the plain record starts none, and the second iBeacon
        // delivery does not start another.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void bluetoothOffStopsTheScanAndOnRearmsIt() throws Exception {
        new WakeUpController(app).startWakeUpBackgroundScan(null);
        // TURNING_OFF is enough to stop the scan; the test does not wait for STATE_OFF.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        // After stopping, the preference holds an empty string rather than being absent, since an
        // absent key would return the null default.
        assertEquals("", PrefHelper.get(app, "background_scan_receiver", null));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        // Re-arming records BeaconScanner as the receiver of the background scan.
        assertEquals(BeaconScanner.class.getName(), PrefHelper.get(app, "background_scan_receiver", null));
    }

    @Test
    public void wakeUpDuringASlowSecondSyncFindsTheSitesOfTheFirst() throws Exception {
        String key = "5f2a9c1e7b3d4a6f8e0c2b1a9d7f3e5c"; // service_key of the stand-in's application
        CloudStub cloud = AppSupport.start(); // its own: a PDB is generated on it
        // paused completes once the server is inside the second app.json body; resume releases it.
        CompletableFuture<Void> paused = new CompletableFuture<>(), resume = new CompletableFuture<>();
        // Written by SDK callbacks while the test thread polls it, hence the copy-on-write list.
        List<String> heard = new CopyOnWriteArrayList<>();
        NAOSyncListener listener = new NAOSyncListener() {
            @Override public void onSynchronizationSuccess() { heard.add("synced"); }
            @Override public void onSynchronizationFailure(NAOERRORCODE error, String message) { heard.add(message); }
        };
        try {
            AuthenticationView a = AppSupport.launch(cloud);
            AppSupport.signIn(a, AppSupport.EMAIL, AppSupport.PASSWORD);
            AppSupport.follow(a, SiteSelectionView.class);
            NAOServicesConfig.setRootURL(AppSupport.root(cloud) + "dist/");
            // Built with MyNaoService and two null arguments; the same instance runs both
            // synchronizations.
            NAOLoggerManager sdk = new NAOLoggerManager(app, MyNaoService.class, null, null);
            sdk.synchronize(key, listener);
            // Waits for either outcome, so a failure shows up as heard's first entry rather than
            // as a timeout.
            AppSupport.await("first sync", () -> !heard.isEmpty());
            // a new PDB makes the second app.json a new one, whose second half waits for the registration
            HttpHelperHolder.getInstance().getHttpHelper().postText(ApiUrls.generatePdbUrl(SiteRegistry.getInstance().getSites().get(0).getPrimarySite()));
            // Runs on the cloud's thread in the middle of the app.json body: it signals paused and
            // then blocks until resume completes.
            cloud.appJsonMidBody = () -> {
                paused.complete(null);
                resume.join();
            };
            sdk.synchronize(key, listener);
            // Waits up to 30 s for the second download to reach the pause; a TimeoutException
            // fails the test.
            paused.get(30, TimeUnit.SECONDS);
            Thread.sleep(500); // the SDK has its file open once the headers are in
            // Registration runs while the second app.json is only half sent, so it can use only
            // the sites stored by the first sync.
            NAOServicesConfig.enableOnSiteWakeUp(app, key, Notifier.class, (status, message) -> heard.add(status + ": " + message));
            AppSupport.await("registration", () -> heard.size() > 1);
            assertEquals("[synced, REGISTERED: geofences_provider registered! - site events registered!]", heard.toString());
            assertEquals(1, shadowOf(scanner).getActiveScans().size());
            resume.complete(null);
            AppSupport.await("second sync", () -> heard.size() > 2);
            // Index 2: the second synchronization succeeds once the pause is released.
            assertEquals("synced", heard.get(2));
        } finally {
            // Completing again is a no-op when already done; here it keeps a failing test from
            // leaving the cloud thread blocked before stop.
            resume.complete(null);
            cloud.stop();
        }
    }

    @Test
    public void noWakeUpNotifierNoScan() throws Exception {
        // With no notifier name stored, startWakeUpBackgroundScan returns false and starts no
        // scan.
        PrefHelper.put(app, "[logger]wake_up_notifier", (String) null);
        assertFalse(new WakeUpController(app).startWakeUpBackgroundScan(null));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }
}
