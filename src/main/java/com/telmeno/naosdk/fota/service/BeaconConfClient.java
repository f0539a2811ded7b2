package com.telmeno.naosdk.fota.service;

/**
 * Told how the firmware update of a beacon, named by its MAC address, goes (see DfuController).
 */
public interface BeaconConfClient {
    void onDfuProgress(String macAddress, int percent);

    void onDfuComplete(String macAddress);

    void onDfuError(String macAddress);
}
