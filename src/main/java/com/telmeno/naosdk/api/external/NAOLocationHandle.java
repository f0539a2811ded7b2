package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Bundle;

import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.replay.LocationReplay;


import stub.engine.PositioningEngine;

/**
 * The location service of an API key: the engine's fixes, fix status and sites entered and left
 * go to the NAOLocationListener. With a nao.kml in the ".nao" folder, its locations are replayed
 * instead.
 */
public class NAOLocationHandle extends NAOServiceHandle implements INAOLocationClient {

    private final NAOLocationListener listener;

    public NAOLocationHandle(Context context, Class serviceClass, String apiKey, NAOLocationListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.listener = listener;
        this.engineListener = new PositioningEngine.Listener() {
            @Override
            public void onFix(LocationFix fix) {
                onNewLocation(fix);
            }

            @Override
            public void onStatus(TNAOFIXSTATUS status) {
                onStatusChanged(status);
            }

            @Override
            public void onEnterSite(String name) {
                post(() -> listener.onEnterSite(name));
            }

            @Override
            public void onExitSite(String name) {
                post(() -> listener.onExitSite(name));
            }
        };
    }

    @Override
    protected LocationReplay createReplay(ContextWrapper appContext) {
        return new LocationReplay(this, appContext);
    }

    /**
     * The fix as a Location of provider "nao". Its extras stay empty: the engine gives no heading
     * or vertical accuracy.
     */
    @Override
    public void onNewLocation(LocationFix fix) {
        Location location = new Location("nao");
        location.setTime(fix.getTime());
        location.setLongitude(fix.getLongitude());
        location.setLatitude(fix.getLatitude());
        if (fix.hasAltitude()) {
            location.setAltitude(fix.getAltitude());
        }
        location.setAccuracy(fix.getAccuracy());
        location.setBearing(fix.getBearing());
        location.setExtras(new Bundle());
        post(() -> listener.onLocationChanged(location));
    }

    @Override
    public void onStatusChanged(TNAOFIXSTATUS status) {
        post(() -> listener.onLocationStatusChanged(status));
    }

    @Override
    public void onError(NAOERRORCODE error, String message) {
        post(() -> listener.onError(error, message));
    }

    @Override
    protected void reportError(String message) {
        onError(NAOERRORCODE.GENERIC_ERROR, message);
    }

    /**
     * A location from the site's own provider; the engine takes it while it has no beacon fix.
     */
    public void setExternaLocation(Location location) {
        PositioningEngine engine = naoContext == null ? null : naoContext.getEngine(apiKey);
        if (engine != null && location != null) {
            engine.setExternalLocation(new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(),
                    location.getAltitude(), location.getAccuracy(), location.getBearing(), location.hasAltitude(), false));
        }
    }

    /**
     * "id:generation" of each PDB the engine uses, or null while it does not run.
     */
    public String getDatabaseVersions() {
        PositioningEngine engine = naoContext == null ? null : naoContext.getEngine(apiKey);
        return engine == null ? null : engine.getDatabaseVersions();
    }
}
