package com.telmeno.naosdk.api;

/**
 * Receives the one fix asked for through IOSLocationRequester, with the API key it is for.
 */
public interface IOSLocationRequestListener {
    void onLocationResponse(LocationFix locationFix, String appKey);
}
