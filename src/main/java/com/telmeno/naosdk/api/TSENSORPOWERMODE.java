package com.telmeno.naosdk.api;

/**
 * Power mode the engine asks a sensor to run in.
 */
public enum TSENSORPOWERMODE {
    HIGH, LOW
}
