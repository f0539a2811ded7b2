package com.telmeno.naosdk.api.external;

/**
 * Callbacks of the geofencing service: the alerts it fires.
 */
public interface NAOGeofencingListener {
    void onFireNaoAlert(NaoAlert alert);

    void onError(NAOERRORCODE error, String message);
}
