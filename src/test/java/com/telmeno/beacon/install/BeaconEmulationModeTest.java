/*
 * Tests beacon emulation from start to finish. A Robolectric shadow replaces the BLE advertiser
 * with a table of four slots. The test unlocks the hidden switch, turns on Bluetooth LE, enters
 * Beacon Emulation, centres the map on the beacons and presses emulate. It then compares the
 * frames left in the shadow's static map, as hex strings, with frames built from the busy packs'
 * previous identities. That map is static state shared by every advertiser instance, and the
 * shadow's resetter clears it. Start callbacks reach the app only when the main looper is idled.
 */
package com.telmeno.beacon.install;

import static com.telmeno.AppSupport.*;
import static com.telmeno.beacon.install.BeaconConfModeTest.*;
import static com.telmeno.beacon.install.InfraModesTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.BeaconIdentity;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stub.cloud.CloudStub;

/** Beacon Emulation: after the hidden switch, the phone advertises the nearest installed beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconEmulationModeTest.Advertiser.class)
public class BeaconEmulationModeTest {

    /** The phone's advertiser: a few slots, as a device's controller has; one more start fails with TOO_MANY_ADVERTISERS. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser {
        /**
         * A start is accepted only while fewer than this many advertisers are on, so the fifth
         * concurrent start fails.
         */
        static final int SLOTS = 4;
        /**
         * Keyed by callback and kept in start order; it holds only accepted starts, and
         * stopAdvertising removes them.
         */
        static final Map<AdvertiseCallback, AdvertiseData> on = new LinkedHashMap<>();

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            // Capacity is decided at call time, before the callback is posted. A callback already
            // in the map that starts again with four on still fails, and its old entry stays.
            boolean room = on.size() < SLOTS;
            if (room) on.put(callback, data);
            // The result goes to the main looper rather than straight back, so callers see it only
            // after that looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (room) callback.onStartSuccess(settings);
                else callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
            });
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            // Removing a callback that never got a slot leaves the map unchanged.
            on.remove(callback);
        }

        @Resetter
        public static void reset() {
            on.clear();
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned
     * value, so {0x02, (byte) 0xAB} gives "02ab".
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void advertisesTheNearestInstalledBeaconsAfterTheHiddenSwitch() throws Exception {
        CloudStub cloud = start();
        try {
            AuthenticationView a = launch(cloud);
            // Eight taps on the version label raise the dialog that enables emulation.
            for (int i = 0; i < 8; i++) a.findViewById(R.id.software_version).performClick();
            answer("enable beacon emulation", DialogInterface.BUTTON_POSITIVE);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone that can advertise
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Beacon Emulation");
            BluespotController c = main.getMainController().getBluespotController();
            // The check passes once hasEmulationError is true. With this shadow, a start fails
            // only when four advertisers are already on.
            run("advertiser count", () -> c.hasEmulationError);
            assertTrue(Advertiser.on.isEmpty()); // the probe's advertisers are stopped again
            var map = main.getMapView().getCurrentBaseLayer(); // the user pans the map centre onto the ground floor's beacons
            float[] at = map.projectPoint(new GeoPoint(2.3502, 48.8501, 79));
            map.setCenter(at[0], at[1]);
            click(main, R.id.bluespot_emulate_button);
            // Delivers the posted start results and any further starts they lead to, so the map
            // below is final.
            shadowOf(Looper.getMainLooper()).idle();
            Set<String> expected = new TreeSet<>(), sent = new TreeSet<>();
            for (BeaconDevice p : c.getBeaconList().getPacks())
                if (p.isBusy()) {
                    BeaconIdentity id = p.getPreviousIdentity();
                    // %32s pads the UUID on the left with spaces, which replace turns into zeros.
                    // Major and minor take four hex digits each, so major 1, minor 10 gives
                    // "0001000a".
                    expected.add(String.format("0215%32s%04x%04xab", id.getUuid(), id.getMajor(), id.getMinor()).replace(' ', '0').toLowerCase());
                }
            // Reads the manufacturer data stored under the same 0x4c key that the expected frames
            // were built for.
            for (AdvertiseData d : Advertiser.on.values()) sent.add(hex(d.getManufacturerSpecificData().get(0x4c)));
            // TreeSets ignore order and fold duplicates, so this demands at least two distinct
            // beacons and no more than the slots can hold.
            assertTrue(expected.size() > 1 && expected.size() <= Advertiser.SLOTS);
            assertEquals(expected, sent);
        } finally {
            cloud.stop();
        }
    }
}
