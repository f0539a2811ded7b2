/*
 * Reads the accelerometer, gravity, linear acceleration, rotation vector and, when enabled,
 * gyroscope through one SensorEventListener, and merges events that share a timestamp into a
 * SensorSnapshot. Snapshots are appended to a MemsMeasurement batch. About once per second of
 * sensor time, the batch goes to the data sink and, as bytes, to the observer, and a new batch
 * begins. Readings are remapped to the display rotation, accelerations are turned into units of g,
 * and compass azimuths are derived from the magnetometer and rotation vector. MagnetoSensor adds
 * the magnetometer and gyroscope through registerSensor.
 */
package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.MemsMeasurement;
import com.telmeno.models.SensorSnapshot;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

public class MemsSensor extends AbstractSensor implements SensorEventListener{

    private SensorManager sensorManager;
    private List<Sensor> sensorList;
    private MeasurementListener dataSink = null;
    private SensorSnapshot currentMeas;
    private MemsMeasurement measBatch;

    /**
     * Sensor time in nanoseconds of the last batch delivery. baseTimestamp and baseMillis pair the
     * first event's sensor time with the wall clock, so later timestamps can be turned into
     * milliseconds.
     */
    private long deliveryTimestamp;
    private long baseTimestamp;
    private boolean firstEvent;
    private long lastTimestamp;

    private int displayRotation;
    private long baseMillis;
    private float[] rotatedValues;
    private float[] rotationMatrix, inclinationMatrix, orientationAngles, snapshotValues;
    private boolean hasGyroSensor=false, hasMagneticSensor=false;
    private boolean gyroEnabled = false;

    public MemsSensor(ContextWrapper context, ISensorObserver listener)
    {

        tag = "[Mems]";

        setObserver(listener);
        thread = new Thread(this);
        thread.setName("MS_Thread");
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
    }

    @Override
    public boolean isActive() {
        return isSensorServiceAvailable();
    }

    @Override
    public boolean isRunning() {
        return sensorType==2;
    }

    @Override
    public boolean startSensing() {
        // Starting is allowed only from state 1, so a sensor with no context (-1) or one already
        // running (2) is refused.
        if (sensorType != 1) {
            Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: previous state = " + sensorType);
            return(false);
        }

        if(registerSensors())
        {
            sensorType = 2;
            currentState = 0;

        }
        else
        {
            sensorType = -1;
            Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: not available = " + sensorType);
            return(false);
        }

        return true;
    }

    @Override
    public void stopSensing() {
        if (sensorType != 2) {
            Log.restricted(MemsSensor.class.getName(), "Cannot stop MEMS sensor: previous state = " + sensorType);
        }
        else {
            // unregisterListener(this) drops every sensor on this listener, including those
            // MagnetoSensor added.
            unregisterAll();
            sensorType = 1;
            currentState = 1;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if(event!=null) {

            // The first event after registerSensors fixes the time base. deliveryTimestamp starts
            // there too, so the first batch is sent about one second later.
            if (firstEvent) {
                baseTimestamp = deliveryTimestamp = event.timestamp;
                baseMillis = System.currentTimeMillis();
                firstEvent = false;
            }

            processEvent(event);

            // Deliver the collected batch once per second of sensor time
            if ((event.timestamp - deliveryTimestamp) > Math.pow(10.0, 9.0) * 1.0) {
                // Example: deliveryTimestamp 5,000,000,000 ns and an event at 6,000,000,001 ns
                // differ by more than 1e9. The batch goes out, and the next delivery is measured
                // from 6,000,000,001.
                deliveryTimestamp = event.timestamp;
                deliverBatch();
            }
        }
    }

    public boolean isSensorServiceAvailable()
    {
        return context != null && context.getSystemService(context.SENSOR_SERVICE)!=null;
    }

    @Override
    public void pause() {

    }

    public boolean hasMagneticSensorAvailable(){ return hasMagneticSensor;}
    public boolean hasGyroSensorAvailable(){ return hasGyroSensor;}

    @Override
    public void reset() {
        super.reset();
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
        Log.alwaysWarn(MemsSensor.class.getName(), "Starting Mems sensors from native .....");
        onNativeEvent(0,0);
    }

    @Override
    public void stop()
    {
        super.stop();
        Log.alwaysWarn(MemsSensor.class.getName(), "Stoping Mems sensors from native .....");
        onNativeEvent(1,0);
    }

    private synchronized void processEvent(SensorEvent event) {

        // Both objects exist only after registerSensors, so events arriving before a start are
        // dropped.
        if ((currentMeas == null ) || (measBatch == null )) return;

        // A timestamp more than 1 ns past the last one starts a new snapshot, and the accumulated
        // one is copied into the batch. On the first event lastTimestamp is still 0, so nothing is
        // copied. Events sharing a timestamp fill the same snapshot.
        if ((event.timestamp - lastTimestamp) > 1) {

            if (lastTimestamp > 0) {
                SensorSnapshot snap = new SensorSnapshot(currentMeas);
                measBatch.addMeasurement(snap);
                // The gyroscope reading, kept in linearAcceleration, is cleared after each copy,
                // so a later snapshot without a gyroscope event does not repeat it.
                currentMeas.linearAcceleration[0] = currentMeas.linearAcceleration[1] = currentMeas.linearAcceleration[2] = 0;
            }
            lastTimestamp = event.timestamp;
        }
        // Converts sensor nanoseconds to wall-clock milliseconds; for example, baseMillis
        // 1,000,000 and an event 2,500,000,000 ns after the base give 1,002,500.
        currentMeas.timestamp = baseMillis + (event.timestamp - baseTimestamp) / 1000000;

        if(sensorType==2) {

            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            // Surface rotation constants count quarter turns from 0 to 3; the value drives both
            // the axis remapping and the azimuth offset below.
            displayRotation = wm.getDefaultDisplay().getRotation();

            rotatedValues = event.values.clone();
            // This copy is taken before remapping, so getRotationMatrix later pairs device-frame
            // gravity with the unrotated magnetometer values.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                snapshotValues = rotatedValues.clone();

            // Only x and y are swapped or negated, and z is left as read. For ROTATION_90, a
            // reading (3, 4) becomes (-4, 3).
            if (displayRotation == Surface.ROTATION_270) {
                rotatedValues[0] = event.values[1];
                rotatedValues[1] = -event.values[0];
            } else if (displayRotation == Surface.ROTATION_90) {
                rotatedValues[0] = -event.values[1];
                rotatedValues[1] = event.values[0];
            } else if (displayRotation == Surface.ROTATION_180) {
                rotatedValues[0] = -event.values[0];
                rotatedValues[1] = -event.values[1];
            }


            // Example: after remapping, an accelerometer x of 9.80665 m/s² becomes -1.0 here, and
            // z is scaled the same way.
            if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    || (event.sensor.getType()==Sensor.TYPE_GRAVITY )||(event.sensor.getType()==Sensor.TYPE_LINEAR_ACCELERATION)) {
                // Accelerations are negated and expressed in units of g
                rotatedValues[0] = -rotatedValues[0] / SensorManager.GRAVITY_EARTH;
                rotatedValues[1] = -rotatedValues[1] / SensorManager.GRAVITY_EARTH;
                rotatedValues[2] = -rotatedValues[2] / SensorManager.GRAVITY_EARTH;
            }


            // Each type fills its own snapshot field: gravity goes to gyroscope, linear
            // acceleration to gravity, rotation vector to magnetic, gyroscope to
            // linearAcceleration and magnetometer to rotation. The set*Enabled calls mark which
            // kinds the batch holds.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    currentMeas.rotation = rotatedValues.clone();

                    measBatch.setMagEnabled(true);
                    // The magnetometer's accuracy level is stored in the temperature field.
                    currentMeas.temperature = event.accuracy;

                    SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, snapshotValues, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);

                    // Azimuth in degrees from getOrientation, between -180 and 180, plus 90 per
                    // quarter turn of the display. For example, -30° at ROTATION_90 gives 60, and
                    // 170° at ROTATION_270 gives 440, since the sum is not wrapped.
                    currentMeas.light = (float) Math.toDegrees(orientationAngles[0]) + displayRotation * 90; // Compass
                    // azimuth


                    break;

                case Sensor.TYPE_ACCELEROMETER:

                    currentMeas.accelerometer = rotatedValues.clone();
                    measBatch.setAccelEnabled(true);
                    break;
                case Sensor.TYPE_GRAVITY:
                    currentMeas.gyroscope = rotatedValues.clone();
                    measBatch.setGravEnabled(true);
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    currentMeas.gravity = rotatedValues.clone();
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:

                    currentMeas.magnetic = rotatedValues.clone();
                    measBatch.setOrientationEnabled(true);

                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    // Same azimuth as for the magnetometer, here taken from the fused rotation
                    // vector and stored in pressure.
                    currentMeas.pressure = (float) Math.toDegrees(orientationAngles[0]) + displayRotation * 90; // Compass
                    // azimuth
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    currentMeas.linearAcceleration = rotatedValues.clone();
                    measBatch.setGyroEnabled(true);
                    break;
            }
        }
    }



    private synchronized void unregisterAll() {

        if (sensorManager != null) sensorManager.unregisterListener(this);

    }

    /**
     * Resets the snapshot, batch, working arrays and timestamps, so each start begins a fresh
     * batch with a new time base. It then registers the sensors it uses at SENSOR_DELAY_GAME. The
     * magnetometer is only recorded as present, for MagnetoSensor to register.
     */
    private boolean registerSensors() {
        boolean usedSensor = false ;
        currentMeas = new SensorSnapshot();
        measBatch = new MemsMeasurement();
        rotatedValues 	 = new float[3];
        snapshotValues 	 = new float[3];
        orientationAngles  = new float[3];
        rotationMatrix 	 = new float[9];
        inclinationMatrix = new float[9];
        lastTimestamp = 0;
        deliveryTimestamp = 0;
        firstEvent = true;

        // sensorManager is assigned only here, and registerSensor and unregisterSensor rely on it.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for (Sensor sensor : sensorList) {
            usedSensor = false;
            switch (sensor.getType()) {

                case Sensor.TYPE_ACCELEROMETER:
                    usedSensor = true;  //Accelerometer

                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:

                    hasMagneticSensor = true;
                    break;

                case Sensor.TYPE_GYROSCOPE: // Gyro
                    hasGyroSensor = true;
                    // The gyroscope is used only when lastEventValue is 1 at the time of a start.
                    // Once enabled, gyroEnabled is never cleared, so later starts keep registering
                    // it.
                    if( lastEventValue==1) {
                        gyroEnabled = true;
                    }
                    usedSensor = gyroEnabled;
                    break;

                case Sensor.TYPE_GRAVITY:
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_ROTATION_VECTOR:

                    usedSensor = true;
                    break;
                default:
                    break;

            }

            if (usedSensor == true) {

                registerSensor(sensor);

            }
        }
         return true;
    }


    /**
     * Public so MagnetoSensor can add its two sensors; a null sensor is only logged. sensorManager
     * is set by registerSensors, so this must follow a successful startSensing.
     */
    public  void registerSensor(Sensor sensor ) {

        Log.restricted(MemsSensor.class.getName(),"registerSensor: " + ((sensor==null)?"null":sensor.getName()));
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public  void unregisterSensor(Sensor sensor ) {

         if (sensor != null)
            sensorManager.unregisterListener(this, sensor);
    }


    private void deliverBatch() {
        // Delivery happens only in state 2. The batch is replaced after delivery, so each
        // MemsMeasurement object is handed out once.
        if(sensorType == 2) {
            if (dataSink != null && measBatch != null) 		dataSink.onMeasurement(measBatch);
            if (observer != null) {
                Log.restricted(MemsSensor.class.getSimpleName(), "*************** memsMeas : " + measBatch.getNbMeas());

                long timeNow = System.currentTimeMillis();
                // lastTime, values and windowSize are inherited, and values receives the gap in
                // milliseconds between deliveries. Example: lastTime 10,000 and now 45,000 give a
                // 35,000 ms gap, above the 30,000 ms limit, so the gap is logged. Otherwise, a
                // count above windowSize is logged.
                if (lastTime == 0)
                    lastTime = timeNow;
                else
                    values.add((int)(timeNow-lastTime));

                if (lastTime !=0 && timeNow > lastTime + 30000) {
                    logStatus("delivery completed nothing since " + (timeNow - lastTime) + "ms");
                }
                else if (values.size() > windowSize)
                {
                    logStatus("More than " + windowSize + " MemsInfo delivery completed");
                }

                lastTime = timeNow;
                observer.notifyOfNewData(TSENSORTYPE.MEMS, measBatch.toByteArray());

            }
            measBatch = new MemsMeasurement();
        }
    }



    }
