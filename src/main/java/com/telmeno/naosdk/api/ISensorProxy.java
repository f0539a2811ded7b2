/*
 * An abstract control for one sensor, made by ISensorProxyFactory.create together with the
 * observer that then receives the sensor's data.
 */
package com.telmeno.naosdk.api;

/**
 * Control surface the engine uses to drive one sensor.
 */
public abstract class ISensorProxy {
    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isActive();

    public abstract boolean isRunning();

    public abstract void setConfigParam(SensorConfigParam param);

    public abstract void setPowerMode(TSENSORPOWERMODE mode);
}
