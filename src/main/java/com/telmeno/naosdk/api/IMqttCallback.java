package com.telmeno.naosdk.api;

/**
 * Told of MQTT connection events: "connectionComplete", "connectionLost", "deliveryComplete".
 */
public interface IMqttCallback {
    void onConnectionChanged(String event);
}
