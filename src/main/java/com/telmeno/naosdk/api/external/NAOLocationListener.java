/*
 * Callbacks that NAOLocationHandle posts on the main thread: fixes as "nao" Locations, fix status,
 * sites entered and left, and errors.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

/**
 * Callbacks of the location service.
 */
public interface NAOLocationListener {
    void onLocationChanged(Location location);

    void onLocationStatusChanged(TNAOFIXSTATUS status);

    void onEnterSite(String name);

    void onExitSite(String name);

    void deviceHasLimitedAccuracy();

    void onError(NAOERRORCODE error, String message);
}
