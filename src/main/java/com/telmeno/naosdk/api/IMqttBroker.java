/*
 * An abstract MQTT transport: subclasses connect to a broker by URL, then publish, subscribe and
 * unsubscribe per session and topic.
 */
package com.telmeno.naosdk.api;

/**
 * MQTT transport the engine publishes through.
 */
public abstract class IMqttBroker {
    public abstract boolean send(String sessionId, String topic, byte[] msg);

    /**
     * Connection events reach this callback as the event strings IMqttCallback names.
     */
    public abstract void setCallback(IMqttCallback callback);

    public abstract void subsrcibe(String sessionId, String topic);

    public abstract void unsubsrcibe(String sessionId, String topic);

    public abstract void connect(String url, String user, String pwd);

    public abstract void disconnect(String url);

    public abstract boolean isConnected(String url);
}
