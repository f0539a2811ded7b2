package com.telmeno.naosdk.api;

/**
 * Kind of sensor: the factory creates one per kind, and each sensor tags its data stream with it.
 */
public enum TSENSORTYPE {
    WIFI, BLE, MEMS, LOCOS, MEMS_MAGNETO, CELLID, CELLINFO
}
