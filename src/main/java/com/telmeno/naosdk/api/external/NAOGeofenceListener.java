package com.telmeno.naosdk.api.external;

/**
 * Told when the device enters or leaves a geofence region.
 */
public interface NAOGeofenceListener {
    void onEnterGeofence(int regionId, String name);

    void onExitGeofence(int regionId, String name);

    void onError(NAOERRORCODE error, String message);
}
