package com.telmeno.naosdk.fota;

/**
 * Firmware generation of a beacon, read from the major number of its firmware revision string
 * (Device Information service), e.g. "2.1.0" is V2.
 */
public enum BluespotVersion {
    UNKNOWN, V1, V2, V3;

    public static BluespotVersion fromRevision(String revision) {
        try {
            return valueOf("V" + revision.substring(0, revision.indexOf('.')));
        } catch (RuntimeException e) {
            return UNKNOWN;
        }
    }
}
