package com.telmeno.sdk.engine;

import com.telmeno.beacon.PositionFix;
import com.telmeno.d.presenter.LocationProvider;
import com.telmeno.naosdk.api.LocationFix;

import stub.engine.PositioningEngine;

/**
 * The position the positioning engine last computed from beacons, for the map's delta overlay.
 * One PositionFix is updated in place, so what its holders set on it stays.
 */
public class BlueSpotSingleton implements LocationProvider {

    private static final BlueSpotSingleton INSTANCE = new BlueSpotSingleton();
    private PositionFix location = null;

    public static BlueSpotSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the engine's first beacon fix.
     */
    @Override
    public synchronized PositionFix getLocation() {
        LocationFix fix = PositioningEngine.getLastBeaconFix();
        if (fix == null) {
            return null;
        }
        if (location == null) {
            location = new PositionFix(fix.getLongitude(), fix.getLatitude(), fix.getAltitude(), fix.getAccuracy(), fix.getAccuracy(), fix.getBearing(), fix.isIndoor());
        } else {
            location.updatePositionIndoor(fix.getLongitude(), fix.getLatitude(), fix.getAltitude(), fix.getAccuracy(), fix.getAccuracy(), fix.getBearing(), fix.isIndoor());
        }
        return location;
    }
}
