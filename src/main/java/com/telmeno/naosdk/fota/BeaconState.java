package com.telmeno.naosdk.fota;

/**
 * Where a beacon is in a configuration run: seen in the scan, connected over GATT, written
 * (PROCESSED), flashed (FIRMWARE_UPGRADING), or failed. NOT_APPLICABLE means the beacon lacks a
 * characteristic of its configuration.
 */
public enum BeaconState {
    NOT_SEEN, SEEN, CONNECTABLE, CONNECTING, CONNECTED, AUTHENTICATING, AUTHENTICATED, PROCESSING,
    PROCESSED, DISCONNECTED, ERRORED, FIRMWARE_UPGRADING, NOT_APPLICABLE
}
