package com.telmeno.naosdk.api;

/**
 * Receives the number of Wi-Fi access points and BLE beacons in each new scan.
 */
public interface LoggerNaoLocationListener {
    void NotifyWifiAPsNumberUpdate(int count);

    void NotifyBleBeaconsNumberUpdate(int count);
}
