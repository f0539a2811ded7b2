/*
 * Adds the magnetometer and gyroscope to a shared MemsSensor, whose listener and batching then
 * handle their events; this class only registers and unregisters those two sensors and tracks its
 * own state. The constructor looks up both default sensors and starts a looper thread.
 * startSensing and stopSensing call MemsSensor.registerSensor and unregisterSensor, so MemsSensor
 * must have been started first. sensorType is -1 without a context, 1 when idle and 2 once the
 * magnetometer is registered, while magnetoState follows the gyroscope alone.
 */
package com.telmeno.sensor;

import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

public class MagnetoSensor extends AbstractSensor {

    protected int magnetoState;
    private MemsSensor memsSensor;
    private Sensor magneticSensor,gyroSensor;

    public MagnetoSensor(ContextWrapper context, MemsSensor memsSensor)
    {

        tag = "[MemsMagneto]";
        this.memsSensor = memsSensor;
        // Without a context, or when no sensor service is returned, both sensors stay null and
        // startSensing registers nothing.
        SensorManager sm = context == null ? null : (SensorManager) context.getSystemService(context.SENSOR_SERVICE);

        if (sm != null) {
            magneticSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            gyroSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }

        thread = new Thread(this);
        thread.setName("MS_Magneto_Thread");
        thread.start();

        if (context == null) {
            sensorType = -1;
        } else {
            this.context = context;

            sensorType = 1;
        }
    }

    @Override
    protected void finalize() {
        stopSensing();
    }

    @Override
    public boolean isActive() {
        return isSensorServiceAvailable();
    }

    @Override
    public boolean isRunning() {
        return (sensorType == 2);
    }

    @Override
    public boolean startSensing() {
        // Each sensor is registered only if it exists, and sensorType becomes 2 only for the
        // magnetometer. A device with a gyroscope but no magnetometer therefore reports isRunning
        // false yet isMagnetoOn true. The result is true in every case.
        if(memsSensor!=null && magneticSensor!=null) {
            memsSensor.registerSensor(magneticSensor);
            sensorType = 2;
            currentState = 0;
        }
        if(memsSensor!=null && gyroSensor!=null) {
            memsSensor.registerSensor(gyroSensor);
            magnetoState=2;
            currentState = 0;

        }

        return true;
    }

    @Override
    public void stopSensing() {
        // unregisterSensor ignores a null sensor, so the magnetometer needs no separate check
        // here.
        if (memsSensor != null ) memsSensor.unregisterSensor(magneticSensor);

        if (memsSensor != null && gyroSensor != null) {
            memsSensor.unregisterSensor(gyroSensor);
            magnetoState = 1;
        }
        sensorType = 1;
        currentState = 1;
    }


    public boolean isMagneticAvailable()
    {
        // The MemsSensor flags are set only while MemsSensor.registerSensors scans the sensor
        // list, so this stays false until that sensor has been started.
        return isSensorServiceAvailable() && memsSensor != null && memsSensor.hasMagneticSensorAvailable();
    }

    public boolean isGyroAvailable()
    {
        return isSensorServiceAvailable() && memsSensor != null && memsSensor.hasGyroSensorAvailable();
    }

    public boolean isMagnetoOn()
    {
        return magnetoState==2;
    }

    public boolean isSensorServiceAvailable()
    {
        return context != null && context.getSystemService(context.SENSOR_SERVICE)!=null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void reset() {
        super.reset();
        // Only a running sensor is restarted: it gets the stop code 1 and then the start code 0,
        // the same codes that stop() and start() send.
        if( (sensorType==2)&&(currentState==0)) {
            onNativeEvent(1,0);
            onNativeEvent(0,0);

        }

    }

    @Override
    public void resume() {

    }

    @Override
    public void run() {

        Looper.prepare();
        looper = Looper.myLooper();
        currentState = 1;

        Looper.loop();
    }

    @Override
    public void setConfigParam(SensorConfigParam param) {

    }

    @Override
    public void setPowerMode(TSENSORPOWERMODE param) {

    }

    @Override
    public void start()
    {
        super.start();
        Log.alwaysWarn(MagnetoSensor.class.getName(), "Starting Mems Magneto sensors from native .....");
        onNativeEvent(0,0);
    }

    @Override
    public void stop()
    {
        super.stop();
        Log.alwaysWarn(MagnetoSensor.class.getName(), "Stoping Mems Magneto sensors from native .....");
        onNativeEvent(1,0);
    }

}
