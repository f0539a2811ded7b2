/*
 * Runs the stack end to end. Signing in to CloudStub binds NaoServiceController, a key sync
 * fetches the site data, and fed BLE results must yield a fix and analytics records, which are
 * then uploaded. iBeacon builds the advertisements, a dynamic proxy logs every
 * ServiceEventListener call by name, and recorded reads a handle's pending records by reflection.
 * The steps depend on order: the sync comes before the handles start, scan callbacks are
 * registered before results are fed, and handles stop before the upload directories are checked.
 */
package com.telmeno.naologger.service;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.storage.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cloud.CloudStub;

/**
 * The SDK core driven by the app's NaoServiceController: key synchronization, location handle, a fix from BLE
 * scan results; the analytics, beacon-reporting and tracking handles send to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NaoLocationTest {
    /**
     * KEY.substring(0, 16) names the key's data directory; UUID is the data set's beacon UUID as
     * 32 hex digits.
     */
    static final String KEY = "5f2a9c1e7b3d4a6f8e0c2b1a9d7f3e5c", UUID = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

    /** What the scanner hears of an iBeacon of the data set (factory identity, major 1). */
    public static ScanResult iBeacon(String mac, int minor, int rssi) {
        // The 9-byte head, the 16 UUID bytes, major and minor as big-endian shorts and one
        // tx-power byte fill the 30 bytes exactly.
        ByteBuffer adv = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // Two hex digits per byte: i runs 0, 2, …, 30, giving 16 bytes.
        for (int i = 0; i < 32; i += 2) adv.put((byte) Integer.parseInt(UUID.substring(i, i + 2), 16));
        // Tx power is -59, so a reading of RSSI -59 counts as the beacon's 1 m level.
        adv.putShort((short) 1).putShort((short) minor).put((byte) -59);
        // Stamped with the elapsed-realtime clock, the clock ScanResult timestamps use.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(adv.array()),
                rssi, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void synchronizesAKeyAndLocatesFromScannedBeacons() throws Exception {
        CloudStub cloud = start();
        try {
            // BLE must be reported as supported and the adapter switched on before the service can
            // scan.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            AuthenticationView a = launch(cloud);
            signIn(a, EMAIL, PASSWORD);
            follow(a, SiteSelectionView.class); // binds the NaoServiceController
            HttpHelperHolder.getInstance().getHttpHelper()
                    .postText(ApiUrls.generatePdbUrl(SiteRegistry.getInstance().getSites().get(0).getPrimarySite()));
            await("service binding", () -> NaoServiceController.getInstance() != null);

            List<String> events = new CopyOnWriteArrayList<>();
            // A one-element array lets the proxy's lambda store the latest fix.
            PositionFix[] fix = {null};
            NaoServiceController service = NaoServiceController.getInstance();
            service.init(RuntimeEnvironment.getApplication());
            service.configureRootUrl("-eu");
            // Every listener method returns null and is logged as its name plus its first
            // argument, for example "onFixStatusChanged NAO_FIX_AVAILABLE"; calls without
            // arguments log the name only.
            service.setListener((ServiceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ServiceEventListener.class}, (p, m, args) -> {
                        if (m.getName().equals("onLocationUpdated")) fix[0] = (PositionFix) args[0];
                        events.add(m.getName() + (args == null ? "" : " " + args[0]));
                        return null;
                    }));
            // The service is passed as its own sync listener, and success shows up in events as
            // onSynchronizationSuccess.
            service.synchronize(KEY, service);
            await("synchronization", () -> events.contains("onSynchronizationSuccess"));

            service.startLocation(KEY);
            service.startAnalytics(KEY);
            service.startBeaconReporting(KEY);
            service.startTracking(KEY);
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // Results are fed to registered callbacks directly, so the wait is only for the first
            // callback to appear.
            await("BLE scan", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
            // BS0001 heard at its 1 m RSSI, BS0002 (30 m east) at 10 m: the centroid weighs them 1 : 1/100
            ScanResult near = iBeacon("C0:5A:11:00:00:01", 1, -59), far = iBeacon("C0:5A:11:00:00:02", 2, -79);
            // A weighted mean of the two beacon longitudes with weights 1 and 0.01, divided by
            // their sum 1.01: about 2.35007239.
            double lon = (2.35006833 + 0.01 * 2.35047834) / 1.01;
            // Each round feeds both results to every callback again and advances the main looper 2
            // s, until the fix is within 1e-7° and analytics holds a record.
            await("fix from both beacons", () -> {
                for (ScanCallback c : shadowOf(scanner).getScanCallbacks()) {
                    c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, near);
                    c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, far);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return fix[0] != null && Math.abs(fix[0].getLongitude() - lon) < 1e-7 && !recorded(service, "analyticsHandle").isEmpty();
            });
            assertEquals(48.85004497, fix[0].getLatitude(), 1e-7);
            assertTrue(events.toString(), events.contains("onFixStatusChanged NAO_FIX_AVAILABLE"));

            // at stop, the fixes and the beacons seen go to the distribution root; a sent file is deleted
            service.stopAnalytics();
            service.stopBeaconReporting();
            File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(".nao"), KEY.substring(0, 16));
            // Stopping the two handles starts their uploads; the wait passes once both directories
            // exist and are empty.
            await("uploads", () -> new File(dir, "analytics").list() != null && new File(dir, "analytics").list().length == 0
                    && new File(dir, "beacon_reports").list() != null && new File(dir, "beacon_reports").list().length == 0);
            // No listener call may have reported an error at any point in the run.
            assertFalse(events.toString(), events.toString().contains("onErrorMessage"));
        } finally {
            cloud.stop();
        }
    }

    /** What a handle of the service has recorded and not yet uploaded (its engine listener may start after the fix). */
    private static java.util.List<?> recorded(NaoServiceController service, String handle) {
        // Reads the controller's private handle field, then the records field declared on
        // NAOServiceHandle; any reflection failure becomes an AssertionError, so the test fails
        // with its cause.
        try {
            java.lang.reflect.Field h = NaoServiceController.class.getDeclaredField(handle);
            h.setAccessible(true);
            java.lang.reflect.Field r = com.telmeno.naosdk.api.external.NAOServiceHandle.class.getDeclaredField("records");
            r.setAccessible(true);
            return (java.util.List<?>) r.get(h.get(service));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
