package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Registers GPS circles with the OS geofencing, replacing those registered before under the same
 * provider name.
 */
public abstract class IGPSGeofencingManager {
    public abstract void registerGPSGeofences(ArrayList<GeofenceOS> geofenceList, String provider);
}
