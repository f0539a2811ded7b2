package com.telmeno.naosdk.api;

/**
 * Identity of the device the logger runs on.
 */
public abstract class DeviceInfo {
    public abstract String getDeviceName();

    public abstract String getDeviceIMEI();
}
