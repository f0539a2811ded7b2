package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Logger-mode callbacks: scan counts, the beacons seen and the end of a replay.
 */
public interface NAOInternalListener {
    void onWifiAPsNumberChanged(int count);

    void onBleBeaconsNumberChanged(int count);

    void onBleListChanged(ArrayList<LoggerBeaconData> beacons);

    void onFilteredBleListChanged(ArrayList<LoggerBeaconData> beacons);

    void onReplayComplete();
}
