package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.NaoContext;

import java.util.List;

import stub.engine.PositioningEngine;

/**
 * The beacon reporting service of an API key: each sighting of a beacon of the key's PDBs is
 * recorded as "time;babId;mac;rssi" and uploaded to <root><key>/beacon_reports. Only errors reach
 * the listener.
 */
public class NAOBeaconReportingHandle extends NAOServiceHandle {

    private final NAOBeaconReportingListener listener;

    public NAOBeaconReportingHandle(Context context, Class serviceClass, String apiKey, NAOBeaconReportingListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.listener = listener;
        this.engineListener = new PositioningEngine.Listener() {
            @Override
            public void onBeacons(List<PositioningEngine.Advert> adverts) {
                for (PositioningEngine.Advert a : adverts) {
                    record("beacon_reports", a.time + ";" + a.babId() + ";" + a.mac + ";" + a.rssi);
                }
            }
        };
    }

    /** What is recorded is uploaded at stop. */
    @Override
    protected void onStop(NaoContext ctx) {
        super.onStop(ctx);
        flush("beacon_reports");
    }

    @Override
    protected void reportError(String message) {
        post(() -> listener.onError(NAOERRORCODE.GENERIC_ERROR, message));
    }
}
