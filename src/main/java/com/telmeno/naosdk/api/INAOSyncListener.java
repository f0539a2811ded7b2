package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

/**
 * Receives the result of a synchronization.
 */
public abstract class INAOSyncListener {
    public abstract void onSyncFailure(NAOERRORCODE error, String description);

    public abstract void onSyncSuccess();
}
