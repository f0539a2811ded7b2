/*
 * Runs the SDK's sensors under Robolectric, through NaoServiceController as the logger drives it,
 * with shadowed Bluetooth, Wi-Fi, telephony, location and sensor services. startLogger sets up the
 * phone and starts the controller, then waits until the location, MEMS and BLE sensors run and a
 * BLE scan is active. The tests feed signals through the shadows and check the .gwl log, the
 * listener's counters, the observer's sensor types and the stub engine's fixes. Because the
 * sensors work on their own threads and loopers, each wait mixes real sleeps with moves of the
 * shadowed main-looper clock, capped by a counter. Two nested shadows supply what Robolectric
 * lacks: refusing unknown location providers, and keeping armed trigger listeners.
 */
package com.telmeno.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.os.Looper;

import com.telmeno.AppSupport;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.service.ServiceEventListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.engine.PositioningEngine;

/** The sensors the SDK's factory creates feed the logger's .gwl log, the signal counters and the engine. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

    /**
     * The first test puts the engine's site files in a folder named after the first half of this
     * key.
     */
    static final String KEY = "NAOLogger_sensorkey";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counter callbacks as "methodName=value", filled by the proxy listener in startLogger.
     */
    final List<String> heard = new ArrayList<>();

    /** The phone: Bluetooth on, an accelerometer, the services created; the logger listening to every sensor. */
    NaoServiceController startLogger(boolean wifi, boolean ble) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The accelerometer gives the MEMS sensor something to register with.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the Wi-Fi access point the phone is joined to, the cell it is camped on
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // Tests later set scan results with the same BSSID, so the joined access point is among
        // them.
        shadowOf(joined).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc("01").setCi(4711).build()).build()));
        AppSupport.device(true);
        // get returns the service instance Robolectric created, which init then ties to the
        // application.
        NaoServiceController c = Robolectric.buildService(NaoServiceController.class).create().get();
        c.init(app);
        // The proxy answers every ServiceEventListener method; it records only those whose names
        // end in "Changed" and whose first argument is an Integer.
        c.setListener((ServiceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServiceEventListener.class}, (p, m, a) -> {
            if (m.getName().endsWith("Changed") && a[0] instanceof Integer) heard.add(m.getName() + "=" + a[0]);
            return null;
        }));
        // Mostly zeros and nulls; only the site name and the chosen technologies matter here.
        PositioningConfig cfg = new PositioningConfig(0, null, "1", 0, 0, 0, null, "site", true, 0, 0, 0, "", "", null, null);
        cfg.setTechnologies(wifi, ble);
        c.updateSensors(wifi, ble, true, true); // the program's order (MainController.releaseSiteLock)
        idle(100); // the sensors start on their threads (a stop sent before they have is dropped)
        c.startSensorListening("sensorkey", cfg);
        idle(100);
        SensorProxyManager m = NaoServiceManager.getService().getNaoContext().getSensorsManager(); // they start on their threads
        // waited grows by 300 a round because each idle(100) sleeps 300 ms of real time, capping
        // the wait near 30 s; after the cap the method returns anyway and later assertions fail.
        for (int waited = 0; waited < 30000 && !(m.getSensorStates().get(app.getString(com.telmeno.StringResources.LOCOS_LABEL))
                == SensorProxyManager.SensorState.RUNNING && m.getSensorStates().get(app.getString(com.telmeno.StringResources.MEMS_LABEL))
                == SensorProxyManager.SensorState.RUNNING && m.getBleSensor().isRunning()
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty()); waited += 300)
            idle(100); // counted; the sensors' loopers run delayed work only as the shadowed clock moves
        return c;
    }

    /**
     * Ten steps of ms/10 shadowed time, each followed by 30 ms real sleep so other threads can
     * run; the real time is always about 300 ms. For example, idle(6000) moves the clock 600 ms at
     * a time, and below 10 ms the clock does not move.
     */
    void idle(long ms) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
            Thread.sleep(30);
        }
    }

    /**
     * The byte table is copied as given into a 30-byte record, with the rest left zero; only the
     * low 8 bits of minor are kept. The result has an RSSI of -60 and a timestamp of 0.
     */
    static ScanResult iBeacon(String mac, int minor) {
        byte[] rec = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5,
                (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2, (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0, 0, 1, 0, (byte) minor};
        System.arraycopy(head, 0, rec, 0, head.length);
        // getRemoteDevice accepts only a well-formed upper-case MAC address.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(rec), -60, 0);
    }

    /** An advertisement as the OS reports it to the sensor's scan callback. */
    static void advertise(ScanResult r) {
        // Scans registered without a callback are skipped; every scan with a callback gets the
        // same result.
        for (ShadowBluetoothLeScanner.ScanParams s : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())
            if (s.scanCallback() != null) s.scanCallback().onScanResult(1, r);
    }

    /** Two access points in the Wi-Fi scan results. */
    public static void scanTwoAccessPoints(WifiManager wifi) {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.SSID = "caf\u00e9";
        ap.level = -50;
        ap.frequency = 2412;
        // Starts from ap, so both share SSID, level and frequency and differ only by BSSID; the
        // first is the one the phone is joined to.
        android.net.wifi.ScanResult ap2 = new android.net.wifi.ScanResult(ap);
        ap2.BSSID = "00:11:22:33:44:66";
        shadowOf(wifi).setScanResults(List.of(ap, ap2));
    }

    @Test
    public void everySensorReachesTheLogTheCountersAndTheEngine() throws Exception {
        NaoServiceController c = startLogger(true, true);
        File gwl = new File(app.getExternalFilesDir(null), "logs/test.gwl");
        c.startLogging(gwl.getPath(), false);

        // the engine of a site with one beacon, started as a handle starts it
        File dir = new File(app.getExternalFilesDir(".nao"), KEY.substring(0, KEY.length() / 2));
        new File(dir, "pdbs").mkdirs();
        Files.writeString(new File(dir, "app.json").toPath(), "{\"sites\":[{\"id\":7,\"name\":\"Quay\"}]}");
        // The site's one beacon has the advertised address and sits at the OS location's
        // coordinates, where the first fix is expected.
        Files.writeString(new File(dir, "pdbs/7.jscx").toPath(), "{\"id\":7,\"beacons\":[{\"mac_address\":\"AA:BB:CC:DD:EE:01\",\"lon\":2.35,\"lat\":48.85}]}");
        // onFix may run on another thread while the test thread reads the list.
        List<LocationFix> fixes = new java.util.concurrent.CopyOnWriteArrayList<>();
        NaoServiceManager.getService().getNaoContext().startEngine(KEY, new PositioningEngine.Listener() {
            @Override public void onFix(LocationFix fix) { fixes.add(fix); }
        });

        // Wi-Fi scan results, a BLE advertisement, accelerometer events over a second, an OS location
        Set<TSENSORTYPE> seen = ConcurrentHashMap.newKeySet(); // told after the logger
        NaoServiceManager.getService().getNaoContext().addObserver((type, data) -> seen.add(type));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        scanTwoAccessPoints(wifi);
        Sensor acc = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A one-element array so the lambda can advance it: each event is 1.2 s after the last in
        // nanoseconds, so the first run stamps 1.2e9 and 2.4e9.
        long[] t = {0};
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.85);
        loc.setLongitude(2.35);
        loc.setAccuracy(5);
        // One round of every input: a scan broadcast that reads the two access points set above,
        // the beacon advertisement, two accelerometer events and a GPS location.
        Runnable signals = () -> {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            advertise(iBeacon("AA:BB:CC:DD:EE:01", 1));
            for (int i = 0; i < 2; i++)
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(t[0] += 1_200_000_000L).setValues(new float[]{0, 0, 9.8f}).build());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        };
        signals.run();
        idle(6000);
        // waited tracks the 50 ms sleeps, about 30 s in all; signals runs again at waited 0, 2000,
        // 4000 and so on.
        for (int waited = 0; waited < 30000 && !(seen.containsAll(EnumSet.of(TSENSORTYPE.WIFI, TSENSORTYPE.BLE, TSENSORTYPE.MEMS,
                TSENSORTYPE.LOCOS, TSENSORTYPE.CELLID, TSENSORTYPE.CELLINFO)) && !fixes.isEmpty() && heard.contains("onWifiAPsNumberChanged=2")
                && heard.contains("onBleBeaconsCountChanged=1")); waited += 50) { // counted: the sensors deliver on their own threads
            if (waited % 2000 == 0) signals.run(); // a sensor that registered on its thread after a signal hears the next one
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        c.stopLogging();

        String log = AppSupport.read(gwl);
        // Each type shows as a ;TYPE; field, and a failure prints the whole log.
        for (String type : new String[]{";WIFI;", ";BLE;", ";MEMS;", ";LOCOS;", ";CELLID;", ";CELLINFO;"})
            assertTrue(type + " in\n" + log, log.contains(type));
        assertTrue(log, log.contains("0005636166c3a9")); // the SSID's length and UTF-8 bytes
        // Checked again because the loop can end at its cap without these.
        assertTrue(heard.toString(), heard.contains("onWifiAPsNumberChanged=2"));
        assertTrue(heard.toString(), heard.contains("onBleBeaconsCountChanged=1"));
        assertEquals(48.85, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(2.35, fixes.get(0).getLongitude(), 1e-6);
    }

    @Test
    public void wifiCellIdGoesOnOnceThePhoneJoinsAnAccessPointAgain() throws Exception {
        // startLogger leaves the phone joined to 00:11:22:33:44:55.
        startLogger(true, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance()); // no access point: scans find no BSSID
        // Three seconds of shadowed time with no joined access point before it joins again.
        idle(3000);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // A different access point from the one joined at start.
        shadowOf(joined).setBSSID("00:11:22:33:44:66");
        shadowOf(wifi).setConnectionInfo(joined);
        // Added only after joining again, so only CELLID told from here on counts.
        Set<TSENSORTYPE> seen = ConcurrentHashMap.newKeySet();
        NaoServiceManager.getService().getNaoContext().addObserver((type, data) -> seen.add(type));
        // 300 a round for the real time each idle(100) sleeps.
        for (int waited = 0; waited < 30000 && !seen.contains(TSENSORTYPE.CELLID); waited += 300) idle(100);
        assertTrue(seen.toString(), seen.contains(TSENSORTYPE.CELLID));
    }

    /** As the platform does, an update request to a provider that the phone lacks is refused. */
    @Implements(LocationManager.class)
    public static class ExistingProviders extends org.robolectric.shadows.ShadowLocationManager {
        @Implementation @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, android.location.LocationListener listener) {
            // Names not among the shadow's providers throw before the request is passed on, so a
            // request for the removed network provider fails.
            if (!getAllProviders().contains(provider)) throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test @Config(shadows = ExistingProviders.class)
    public void whatThePhoneLacksIsReportedNotAvailableAndTheRestRuns() throws Exception {
        var location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.removeProvider(LocationManager.NETWORK_PROVIDER); // GPS alone
        startLogger(true, true);
        SensorProxyManager m = NaoServiceManager.getService().getNaoContext().getSensorsManager();
        // The location sensor still runs on GPS alone, and its GPS listener is registered.
        assertEquals(SensorProxyManager.SensorState.RUNNING, m.getSensorStates().get(app.getString(com.telmeno.StringResources.LOCOS_LABEL)));
        assertFalse(location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Bluetooth scanning refused: the service, started again, has no BLE sensor
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        // Creating MyNaoService again rebuilds the sensors now that BLUETOOTH_SCAN is denied, so
        // the states are read from the new context.
        Robolectric.buildService(com.telmeno.naologger.service.MyNaoService.class).create();
        Map<String, SensorProxyManager.SensorState> s = NaoServiceManager.getService().getNaoContext().getSensorsManager().getSensorStates();
        assertEquals(SensorProxyManager.SensorState.NOT_AVAILABLE, s.get(app.getString(com.telmeno.StringResources.BLE_LABEL)));
    }

    @Test
    public void loggerFlagsStartAndStopTheSensors() throws Exception {
        // Wi-Fi off, BLE on.
        NaoServiceController c = startLogger(false, true);
        SensorProxyManager m = NaoServiceManager.getService().getNaoContext().getSensorsManager();
        Map<String, SensorProxyManager.SensorState> s = m.getSensorStates();
        assertEquals(SensorProxyManager.SensorState.RUNNING, s.get(app.getString(com.telmeno.StringResources.BLE_LABEL)));
        assertEquals(SensorProxyManager.SensorState.RUNNING, s.get(app.getString(com.telmeno.StringResources.MEMS_LABEL)));

        // MEMS off but BLE on keeps the MEMS sensor running; all off stops it
        c.updateSensors(false, true, false, false);
        // Gives the sensor threads time to act on the new flags.
        idle(100);
        assertEquals(SensorProxyManager.SensorState.RUNNING, m.getSensorStates().get(app.getString(com.telmeno.StringResources.MEMS_LABEL)));
        c.updateSensors(false, false, false, false);
        idle(100);
        // BLE stops on its own thread, so poll until it has, with the same 30 s cap.
        for (int waited = 0; waited < 30000 && m.getBleSensor().isRunning(); waited += 300) idle(100); // on the sensor's thread
        assertEquals(SensorProxyManager.SensorState.NOT_RUNNING, m.getSensorStates().get(app.getString(com.telmeno.StringResources.MEMS_LABEL)));
        assertFalse(m.getBleSensor().isRunning());
    }

    /** Robolectric keeps no trigger listener (its own path ends in the sensor service's native queue): this keeps the armed ones. */
    @Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
    public static class TriggerSensors extends ShadowSensorManager {
        /**
         * Static because Robolectric makes the shadow instances; it lives across tests, so each
         * test clears it first.
         */
        static final Set<TriggerEventListener> armed = ConcurrentHashMap.newKeySet();
        /**
         * Returning true tells the caller that arming succeeded.
         */
        @Implementation protected boolean requestTriggerSensorImpl(TriggerEventListener listener, Sensor sensor) { armed.add(listener); return true; }
    }

    static boolean debugLine(String line) {
        // True only if a message logged under the NaoDebug tag equals the line exactly.
        return ShadowLog.getLogsForTag("NaoDebug").stream().anyMatch(item -> item.msg.equals(line));
    }

    @Test @Config(shadows = TriggerSensors.class)
    public void significantMotionStartsAndEndsAMinuteLater() throws Exception {
        TriggerSensors.armed.clear();
        // Added before the SDK context exists, so its sensor manager finds the sensor to arm.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        AppSupport.device(true); // the SDK's context and its sensor manager, which arms the trigger
        assertEquals(1, TriggerSensors.armed.size());
        TriggerEventListener sdk = TriggerSensors.armed.iterator().next();
        TriggerSensors.armed.remove(sdk); // the OS disarms a one-shot sensor as it delivers its trigger, on the main thread
        // TriggerEvent has no public constructor, so the event is built through its int
        // constructor by reflection.
        sdk.onTrigger(ReflectionHelpers.callConstructor(TriggerEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1)));
        assertTrue(TriggerSensors.armed.contains(sdk)); // re-armed
        assertTrue(debugLine("[MOTION] START"));
        // END must not appear before a full minute of shadowed time has passed, and must appear
        // once it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(debugLine("[MOTION] END"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(debugLine("[MOTION] END"));
    }
}
