package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

/**
 * Receives the fixes of a location source, its status and its errors.
 */
public interface INAOLocationClient {
    void onNewLocation(LocationFix fix);

    void onStatusChanged(TNAOFIXSTATUS status);

    void onError(NAOERRORCODE error, String message);
}
