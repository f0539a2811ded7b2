package com.telmeno.naosdk.api;

/**
 * How a UUID of the BLE scan configuration is filtered: as a GATT service UUID, or as the UUID in
 * the manufacturer data (iBeacon proximity UUID).
 */
public enum TSENSORBLEUUID {
    SERVICE, MANUFACTURER
}
