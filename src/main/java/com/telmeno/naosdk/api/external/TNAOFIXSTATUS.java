package com.telmeno.naosdk.api.external;

/**
 * Availability of the location fix.
 */
public enum TNAOFIXSTATUS {
    NAO_FIX_AVAILABLE, NAO_FIX_UNAVAILABLE, NAO_TEMPORARY_UNAVAILABLE, NAO_OUT_OF_SERVICE, NAO_COARSE_LOCATION
}
