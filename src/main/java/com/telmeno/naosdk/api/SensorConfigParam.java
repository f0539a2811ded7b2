package com.telmeno.naosdk.api;

/**
 * Configuration the engine passes to a sensor. No sensor reads any value from it.
 */
public class SensorConfigParam {
}
