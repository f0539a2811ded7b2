package com.telmeno.naosdk.api.external;

/**
 * Result of a synchronization of an API key's data.
 */
public interface NAOSyncListener {
    void onSynchronizationSuccess();

    void onSynchronizationFailure(NAOERRORCODE error, String message);
}
