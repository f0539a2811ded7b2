package com.telmeno.naosdk.api.external;

/**
 * Errors of the analytics service.
 */
public interface NAOAnalyticsListener {
    void onError(NAOERRORCODE error, String message);
}
