/*
 * Receives the events NaoServiceController forwards from its SDK callbacks: sensor and beacon list
 * updates, location fixes and fix-status changes, requests to turn on BLE, Wi-Fi or location or to
 * calibrate the compass, errors, alerts and synchronization results. The controller calls it only
 * while a listener is set.
 */
package com.telmeno.naologger.service;

import com.telmeno.beacon.PositionFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.ArrayList;

public interface ServiceEventListener
{

    void requiresCompassCalibration();

    void onBleListUpdated(ArrayList<LoggerBeaconData> digests);

    void onWifiAPsNumberChanged(int n);

    void onFilteredBleList(ArrayList<LoggerBeaconData> digests);

    /**
     * The same PositionFix object arrives on every update, because the controller updates it in
     * place.
     */
    void onLocationUpdated(PositionFix loc);

    void onBleBeaconsCountChanged(int n);

    void onBleRequired();

    void onWifiRequired();

    void onLocationRequired();

    void onFixStatusChanged(TNAOFIXSTATUS status);

    void onErrorMessage(String msg);

    void onLimitedAccuracy();

    void onFireNaoAlert(NaoAlert naoAlert);

    /**
     * Receives the SDK's error code and message unchanged from onSynchronizationFailure.
     */
    void onSynchronizationFailure(NAOERRORCODE arg0,String arg1);

    void onSynchronizationSuccess();
}
