package com.telmeno.naosdk.api.external;

/**
 * Errors of the tracking service.
 */
public interface NAOTrackingListener {
    void onError(NAOERRORCODE error, String message);
}
