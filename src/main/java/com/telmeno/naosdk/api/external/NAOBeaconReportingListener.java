package com.telmeno.naosdk.api.external;

/**
 * Errors of the beacon reporting service.
 */
public interface NAOBeaconReportingListener {
    void onError(NAOERRORCODE error, String message);
}
