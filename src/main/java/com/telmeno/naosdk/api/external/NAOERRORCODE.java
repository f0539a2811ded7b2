package com.telmeno.naosdk.api.external;

/**
 * Error code passed with every onError and synchronization failure.
 */
public enum NAOERRORCODE {
    GENERIC_ERROR
}
