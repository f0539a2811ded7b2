package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.replay.GeofenceReplay;


import stub.engine.PositioningEngine;

/**
 * The geofencing service of an API key: the alerts the engine fires go to the listener, and so do
 * the regions entered and left when the listener is also a NAOGeofenceListener. With an
 * alerts_emulator.json in the ".nao" folder, its alerts are replayed instead.
 */
public class NAOGeofencingHandle extends NAOServiceHandle {

    private final NAOGeofencingListener listener;

    public NAOGeofencingHandle(Context context, Class serviceClass, String apiKey, NAOGeofencingListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.listener = listener;
        this.engineListener = new PositioningEngine.Listener() {
            @Override
            public void onAlert(NaoAlert alert) {
                post(() -> listener.onFireNaoAlert(alert));
            }

            @Override
            public void onEnterRegion(int regionId, String name) {
                if (listener instanceof NAOGeofenceListener) {
                    post(() -> ((NAOGeofenceListener) listener).onEnterGeofence(regionId, name));
                }
            }

            @Override
            public void onExitRegion(int regionId, String name) {
                if (listener instanceof NAOGeofenceListener) {
                    post(() -> ((NAOGeofenceListener) listener).onExitGeofence(regionId, name));
                }
            }
        };
    }

    @Override
    protected GeofenceReplay createReplay(ContextWrapper appContext) {
        return new GeofenceReplay(listener, appContext);
    }

    @Override
    protected void reportError(String message) {
        post(() -> listener.onError(NAOERRORCODE.GENERIC_ERROR, message));
    }
}
