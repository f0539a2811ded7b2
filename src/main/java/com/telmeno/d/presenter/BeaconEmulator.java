/*
 * Starts BLE advertisers through BeaconAdvertiser and reports the outcomes to a
 * BluespotController. startAdvertising() keeps opening advertisers with a fixed iBeacon payload.
 * Each success increments beaconCount and starts another, until one fails. Then all of them are
 * stopped, and the count remains readable through getBeaconCount(). emulate() and emulateBeacon()
 * advertise a given iBeacon, and stopAll() stops and clears the shared list.
 */
package com.telmeno.d.presenter;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.util.Log;

import com.telmeno.beacon.BeaconIdentity;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.storage.BeaconAdvertiser;

import java.util.ArrayList;

/**
 * Main class for the emulation mechanism
 *
 */
public class BeaconEmulator {

    private final BluespotController listener;
    /**
     * Holds the advertisers for stopAll(). The probe adds each one before starting it, while
     * emulateBeacon adds one only after it has started.
     */
    private ArrayList<BeaconAdvertiser> advertisers = new ArrayList<>();
    private int beaconCount = 0;
    private Context context;

    public BeaconEmulator(BluespotController listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void startAdvertising() {
        final int errorCode = BeaconAdvertiser.checkSupport(context);
        // Any nonzero result from checkSupport skips advertising entirely and tells the listener
        // that the device cannot emulate.
        if (errorCode != 0) {
            listener.onDeviceCannotEmulate();
            return;
        }

        final BeaconAdvertiser advertiser = new BeaconAdvertiser(context);
        // Added before starting, so the stopAll() in the failure callback reaches this advertiser
        // and every earlier probe advertiser.
        advertisers.add(advertiser);

        advertiser.setIBeacon("0", 0, 0);
        advertiser.startAdvertising(new AdvertiseCallback() {
            @Override
            public void onStartFailure(final int errorCode) {
                stopAll();
                // Only errors other than too-many-advertisers go to onAdvertisingFailed, while
                // onNotEnoughEmulators() follows every failure, including that one.
                if(errorCode!=ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
                    listener.onAdvertisingFailed(errorCode);
                listener.onNotEnoughEmulators();
            }

            @Override
            public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                beaconCount++;
                // Each success launches the next probe, so the count ends at the number of
                // advertisers started before the first failure.
                startAdvertising();
            }
        });
    }

    public void emulate(final BeaconIdentity identity, final int transmitPower) {
        // Identities that are not iBeacons are ignored without any report.
        if (identity.isIBeacon()) {
            try {
                emulateBeacon(identity.getUuid(), identity.getMajor(), identity.getMinor(), transmitPower);
            } catch (final Exception e) {
                Log.w(BeaconEmulator.class.getSimpleName(), "Error emulating beacon " + identity.getIdentity());
            }
        }
    }

    public void emulateBeacon(final String uuid, final int major, final int minor, final int txPower) {
        final BeaconAdvertiser advertiser = new BeaconAdvertiser(context);
        advertiser.setIBeacon(uuid, major, minor);
        advertiser.setTxPower(txPower);
        advertiser.startAdvertising(new AdvertiseCallback() {
            @Override
            public void onStartFailure(final int errorCode) {
                Log.w(BeaconEmulator.class.getSimpleName(), "Error emulating beacon");
                listener.onAdvertisingFailed(errorCode);
            }

            @Override
            public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                // Kept only once started, so stopAll() never touches advertisers whose start
                // failed.
                advertisers.add(advertiser);
                Log.d(BeaconEmulator.class.getSimpleName(), "Beacon emulation success");
            }
        });
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public void stopAll() {
        for (final BeaconAdvertiser advertiser : advertisers) advertiser.stopAdvertising();
        advertisers.clear();
    }

    public void stop() {
        stopAll();
    }
}
