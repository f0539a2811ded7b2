/*
 * Base for sensors that native code drives through the ISensorProxy callbacks. onNativeEvent turns
 * event codes into startSensing or stopSensing calls for the subclass, based on currentState,
 * which nothing in this class changes from its initial 1. Subclasses gather integer readings in
 * values. logStatus reports their sum and average and then empties the list. finishDelivery logs a
 * final status, clears lastTime and quits the looper if one was set.
 */
package com.telmeno.models;

import android.content.ContextWrapper;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

import java.util.ArrayList;
import java.util.List;

public abstract class  AbstractSensor extends ISensorProxy implements Runnable {

    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    public  String tag =  "["+ AbstractSensor.this.getClass().getSimpleName()+"]";
    protected int sensorType;
    // 0: delivering, 1: stopped
    protected  int currentState = 1;
    protected ISensorObserver observer;
    protected int lastEventValue = -1;
    protected boolean deliveryStarted = false;
    protected Looper looper;
    protected Thread thread;
    protected ContextWrapper context = null;

    protected List<Integer> values = new ArrayList<>();
    protected long lastTime = 0;
    protected int windowSize = 120;

    protected void logStatus(String status) {

        int sum = 0, avg =0;
        int meas = values.size();

        // With no readings, sum and avg stay 0. Otherwise the average uses integer division, so
        // readings 3 and 4 give sum 7 and avg 3.
        if (values.size() > 0) {

            for (Integer val : values) {
                sum +=val;
            }

            avg = sum / values.size();

        }

        try {
            Log.logDebugLine(context, tag + status + " [STATUS] sum ("+ sum + ") with (" + meas + " meas)" + avg);
        } catch (Exception e) {
            Log.alwaysWarn("DBG__", "logDebugLine failed with error : " + e);
        }
        // Clearing here means each report covers only the readings gathered since the previous
        // report, including reports made through stop.
        values.clear();
    }

    public void finishDelivery() {
        logStatus("delivery completed Quit");
        lastTime = 0;
        // looper may be null if no loop was ever prepared, so only an existing looper is quit.
        if (looper != null)
            looper.quit();
    }

    public void setObserver(ISensorObserver iSensorObserver) {
        observer = iSensorObserver;
    }

    public void setSensorType(int iSensorType) {
        sensorType = iSensorType;
    }

    public abstract boolean startSensing();

    public abstract void stopSensing();

    public void onNativeEvent(int event, int value) {

        // A value of 1 marks delivery as started whatever the event code is, even when the event
        // is ignored below.
        if (value ==1 ) {
            deliveryStarted = true;
        }

        // event 0 starts the delivery, event 1 stops it
        if(currentState != 0 && event == 0) {
            // lastEventValue changes only when a transition actually happens. For example, event 0
            // while currentState is already 0 leaves it untouched.
            lastEventValue =value;
            startSensing();
        } else if (currentState != 1 && event == 1) {
            lastEventValue =value;
            stopSensing();
        }

    }

    @Override
    public void reset() {
        Log.logDebugLine(context,  tag + " >> Reset sensor from native ....." );

    }

    @Override
    public void setConfigParam(SensorConfigParam sensorConfigParam) {

    }

    @Override
    public void setPowerMode(TSENSORPOWERMODE tsensorpowermode) {

    }

    @Override
    public void start() {
        Log.logDebugLine(context,  tag + " >> Starting sensor from native ....." );

    }

    @Override
    public void stop() {
        // Goes through logStatus, so stopping from native also empties the collected values.
        logStatus(" >> Stoping sensor from native ..... "  + tag+"delivery completed" );
    }
}
