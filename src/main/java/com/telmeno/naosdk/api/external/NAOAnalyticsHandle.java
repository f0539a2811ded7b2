package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.managers.NaoContext;

import stub.engine.PositioningEngine;

/**
 * The analytics service of an API key: the engine's fixes are recorded as
 * "time;lon;lat;alt;accuracy" lines and uploaded to <root><key>/analytics. Only errors reach the
 * listener.
 */
public class NAOAnalyticsHandle extends NAOServiceHandle {

    private final NAOAnalyticsListener listener;

    public NAOAnalyticsHandle(Context context, Class serviceClass, String apiKey, NAOAnalyticsListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.listener = listener;
        this.engineListener = new PositioningEngine.Listener() {
            @Override
            public void onFix(LocationFix fix) {
                record("analytics", fix.getTime() + ";" + fix.getLongitude() + ";" + fix.getLatitude() + ";" + fix.getAltitude() + ";" + fix.getAccuracy());
            }
        };
    }

    /** What is recorded is uploaded at stop. */
    @Override
    protected void onStop(NaoContext ctx) {
        super.onStop(ctx);
        flush("analytics");
    }

    @Override
    protected void reportError(String message) {
        post(() -> listener.onError(NAOERRORCODE.GENERIC_ERROR, message));
    }
}
