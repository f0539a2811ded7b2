/*
 * Feeds OS location fixes from the network and GPS providers to a data sink and, as bytes, to the
 * observer. The constructor starts a looper thread whose run() obtains the LocationManager and
 * creates the shared static handler and the NetworkMeasurement. startSensing and stopSensing only
 * post MSG_START or MSG_STOP to that handler, so updates are requested and removed on the looper
 * thread, where location callbacks also arrive. sensorType is 0 until run() executes, 1 when idle
 * with a LocationManager, and 2 while updates are requested.
 */
package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.NetworkMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class OsLocationSensor extends AbstractSensor implements LocationListener {
    boolean updatesRequested = false;
    private MeasurementListener dataSink = null;
    /**
     * Static, so every instance shares it and the latest run() to execute replaces it. It stays
     * null until some run() has executed.
     */
    protected static LocationHandler handler = null;
    private LocationManager locationManager;
    private NetworkMeasurement locationBatch;

    private int lastStatus = 0;
    /**
     * Minimum time between updates passed to requestLocationUpdates; 0 asks for updates as often
     * as the provider supplies them.
     */
    private long minTime = 0;

    /**
     * Number of recorded delivery gaps beyond which onLocationChanged logs a status line.
     */
    protected int batchThreshold = 20;

    public OsLocationSensor(ContextWrapper context, ISensorObserver listener) {

        tag = "[OSLoc]";
        setObserver(listener);
        thread = new Thread(this);
        thread.setName("OSLOC_Thread");
        this.context = context;
        sensorType = 0;
        // started last: run() reads the context and moves sensorType on from 0
        thread.start();


    }

    public static boolean hasEnabledProvider(ContextWrapper context)
    {
        boolean available=false;
        // The context must be non-null, as this call is outside the try. A provider check that
        // throws is logged and reported as false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            available = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Exception ex) {

            Log.alwaysError("OSLocSensor", "Exception in OSLocSensor: checkLocationProviders Enabled  > " + ex.getMessage());
        }

        return available;

    }

    @Override
    protected void finalize() {
    }

    @Override
    public boolean isActive() {
        return isLocationAvailable();
    }

    @Override
    public boolean isRunning() {
        return sensorType==2;
    }

    @Override
    public boolean startSensing() {

        // Returns true once the message is queued, before updates are actually requested; the
        // result of startUpdates is not passed back.
        if (handler != null) {
            handler.sendEmptyMessage(LocationHandler.MSG_START);
            return true;
        } else
            return false;
    }

    @Override
    public void stopSensing() {
        if (handler != null) {
            handler.sendEmptyMessage(LocationHandler.MSG_STOP);
        }
    }


    /**
     * This method returns a boolean which indicates whether location can be
     * determined using one of the internal location providers
     *
     * @return a boolean which indicates whether location can be determined
     *         using one of the internal location providers
     */
    public boolean isLocationAvailable() {
        boolean available = false;
        try {
            // Before run() has assigned locationManager this call throws, and the catch turns that
            // into false.
            available = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Exception ex) {

            Log.alwaysError(OsLocationSensor.class.getName(), "Exception in OSLocSensor: checkLocationProviders Enabled  > " + ex.getMessage());
        }

        return available;
    }

    @Override
    public void onLocationChanged(Location location) {

        // A fix with an accuracy counts as the provider being available, which may signal
        // onStateChanged(true) through setStatus.
        if (location.hasAccuracy()) setStatus(LocationProvider.AVAILABLE);

        // locationBatch is created in run() before the looper starts handling the start message,
        // so it exists by the time a fix arrives.
        synchronized (locationBatch) {
            locationBatch.setLocation(System.currentTimeMillis(), location);
            Log.restricted(getClass().getName(),"OS location update; : " + location.getLatitude() + "/" + location.getLongitude() + "/"
                    + location.getAltitude() + "/" + location.getAccuracy() + " meters/" + location.getProvider());
            if (dataSink != null ) dataSink.onMeasurement(locationBatch);


            long timeNow = System.currentTimeMillis();
            // The gap since the previous fix is recorded. A gap above 30,000 ms is logged;
            // otherwise, more than batchThreshold recorded gaps, 20 by default, is logged.
            if (lastTime == 0)
                lastTime = timeNow;
            else
                values.add((int) (timeNow-lastTime));

            if (lastTime != 0 && timeNow > lastTime + 30000) {
                logStatus("No OSLocation delivery completed since " + (timeNow - lastTime) + "ms");
            }
            else if (values.size() > batchThreshold)
            {
                logStatus("More than " + batchThreshold + " OSLocation delivery completed");

            }

            lastTime = timeNow;

            if (observer != null) {
                Log.restricted(getClass().getSimpleName(), "*************** osLocMeas");

                observer.notifyOfNewData(TSENSORTYPE.LOCOS,locationBatch.toByteArray());
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        Log.alwaysWarn(OsLocationSensor.class.toString(), "[" + provider + "] Provider is disabled");

    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.alwaysWarn(OsLocationSensor.class.toString(), "[" + provider + "] Provider is enabled");

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        setStatus(status);
    }



    @Override
    public void pause() {

    }


    /**
     * Requires state 1, which run() sets only when a LocationManager was obtained.
     * updatesRequested stops the same listener being requested twice. minTime and a distance of 0
     * ask for every update, from each of the network and GPS providers that the device has. After
     * an exception, sensorType stays unchanged and false is returned.
     */
    private boolean startUpdates() {
        Log.restricted(OsLocationSensor.class.getName(), "startSensorImpl mStatus >> " + sensorType + ", mLocManager != null: " + (locationManager != null));
        if ((sensorType == 1) && (locationManager != null)) {

            try {
                if (!updatesRequested) {
                    Log.restricted(this.getClass().getName(), "requestLocationUpdates...Network");
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, this);
                    Log.restricted(this.getClass().getName(), "requestLocationUpdates...GPS");
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, this);
                    updatesRequested = true;
                }
                // State 2 is set even when neither provider exists on the device, since only the
                // request calls are conditional.
                sensorType = 2;
                currentState = 0;

            } catch (SecurityException se) {

                Log.alwaysError(OsLocationSensor.class.getName(), "SecurityException in startSensor() > " + se.getMessage());
            } catch (IllegalArgumentException iae) {

                Log.alwaysError(OsLocationSensor.class.getName(), "IllegalArgumentException in startSensor() > " + iae.getMessage());
            } catch (RuntimeException re) {

                Log.alwaysError(OsLocationSensor.class.getName(), "RuntimeException in startSensor(): " + re.getMessage());
            }
        } else {

            Log.alwaysWarn(OsLocationSensor.class.getName(), "Cannot start Network Listener because previous status = " + sensorType);
        }
        Log.restricted(OsLocationSensor.class.getName(), "startSensorImpl mStatus >> " + sensorType);
        return (sensorType == 2);
    }


    public void setStatus(int status) {
        // Reports only a change in status; for example, 2, 2, 1 gives onStateChanged(true) once
        // and then false. lastStatus starts at 0, so a first status of 0 reports nothing.
        if (status != lastStatus) {
            if (status != LocationProvider.AVAILABLE) {
                if (dataSink != null) dataSink.onStateChanged(false);

            } else {
                if (dataSink != null) dataSink.onStateChanged(true);

            }
            lastStatus = status;
        }
    }


    public void onExternalLocation(Location loc) {

        synchronized (locationBatch) {
            Log.restricted(getClass().getName()," onExternalLocationChanged");
            // Unlike onLocationChanged, this keeps the fix's own time, bypasses the data sink and
            // leaves the delivery statistics untouched. locationBatch must already exist, so run()
            // must have executed.
            locationBatch.setLocation(loc.getTime(), loc);
            if (observer != null) observer.notifyOfNewData(TSENSORTYPE.LOCOS,locationBatch.toByteArray());
        }

    }

    private void stopUpdates() {
        // Only a running sensor is stopped. removeUpdates drops both provider requests at once,
        // and clearing updatesRequested lets the next start request them again.
        if (sensorType == 2) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);

                updatesRequested = false;
                sensorType = 1;
                currentState = 1;
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The state is read before the stop code is sent, so only a sensor that was in state 2
        // receives the start code 0 again.
        int previousStatus = sensorType;
        onNativeEvent(1,0);

        if (previousStatus == 2)
        {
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
        // A null context leaves locationManager null, so sensorType stays 0 and startUpdates
        // refuses to start.
        if (context != null) locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.alwaysError(OsLocationSensor.class.getName(), "Error : Cannot initialize OS Location Service");
        } else {
            sensorType = 1;
            isLocationAvailable();
        }

        // The handler binds to this thread's looper, so messages posted from any thread are
        // handled here, one at a time.
        handler = new LocationHandler(this);
        locationBatch = new NetworkMeasurement();
        currentState = 1;
        Looper.loop();
    }

    @Override
    public void setConfigParam(SensorConfigParam param) {

    }
    @Override
    public void setPowerMode(TSENSORPOWERMODE param){

    }

    @Override
    public void start()
    {
        super.start();

        Log.alwaysWarn(OsLocationSensor.class.getName(), "Starting OSLoc sensors from native .....");
        onNativeEvent(0,0);
    }
    @Override
    public void stop()
    {
        super.stop();

        Log.alwaysWarn(OsLocationSensor.class.getName(), "Stoping OSLoc sensors from native .....");
        onNativeEvent(1,0);
    }

    protected static class LocationHandler extends Handler {

        public static final int MSG_START = 1;
        public static final int MSG_STOP = 2;

        /**
         * Held weakly so a queued message does not keep the sensor alive; once the sensor is
         * collected, messages are ignored.
         */
        protected WeakReference<OsLocationSensor> owner;

        public LocationHandler(OsLocationSensor owner) {
            this.owner = new WeakReference<OsLocationSensor>(owner);

        }

        @Override
        public void handleMessage(Message msg) {
            OsLocationSensor service = owner.get();
            if (msg != null && service != null) {
                // Messages are handled in the order posted, so a start followed by a stop leaves
                // the sensor idle.
                switch (msg.what) {
                    case MSG_START:
                        service.startUpdates();
                        break;
                    case MSG_STOP:
                        service.stopUpdates();

                        break;
                    default:
                        Log.alwaysError(LocationHandler.class.getName(), "Unexpected message!");
                        break;
                }
            }
        }
    }
}
