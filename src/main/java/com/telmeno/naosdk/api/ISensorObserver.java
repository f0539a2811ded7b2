package com.telmeno.naosdk.api;

/**
 * Receives the serialized measurements of every sensor, tagged with the sensor kind.
 */
public interface ISensorObserver {
    void notifyOfNewData(TSENSORTYPE sensorType, byte[] data);
}
