package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Creates the sensors the engine asks for and applies the engine's settings to them.
 */
public abstract class ISensorProxyFactory {
    public abstract ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer);

    public abstract void bleResetEnabled(boolean reset);

    public abstract void releaseWakelock(boolean checkGeofence);

    public abstract void requestWakelock(boolean checkGeofence);

    public abstract void setBLEDevicesScanFilter(ArrayList<String> addresses);

    public abstract void setUuidMap(UuidMap map);
}
