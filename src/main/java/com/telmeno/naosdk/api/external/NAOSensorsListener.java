package com.telmeno.naosdk.api.external;

/**
 * Told when a sensor the SDK needs is off or needs calibration.
 */
public interface NAOSensorsListener {
    void requiresBLEOn();

    void requiresWifiOn();

    void requiresLocationOn();

    void requiresCompassCalibration();
}
