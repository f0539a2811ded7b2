/*
 * Polls the cells visible to the phone on the sensor's own looper thread and forwards them to the
 * observer. The constructor starts that thread, whose run creates the handler, a static field
 * shared by all instances. The handler turns messages 1, 2, 5, 6 and 7 into pushData, start, stop,
 * reset and flush. While running, scheduleCellInfoPoll reads getAllCellInfo every pollDelay ms,
 * and whenever cellInfoData reports a change, pushData sends it as bytes and clears it;
 * pollGeneration lets a stop end an older poll chain.
 */
package com.telmeno.sensor;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.CellInfoMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class CellInfoSensor  extends AbstractSensor{
    /**
     * Interval between polls in ms; 5000 gives one read every 5 s.
     */
    protected long pollDelay = 5000;
    /**
     * Bumped by stopSensorImpl; a poll reschedules only while the value it captured still matches.
     */
    private volatile int pollGeneration;
    private TelephonyManager telephonyManager;
    protected final CellInfoMeasurement cellInfoData;

    public CellInfoSensor(ContextWrapper context, ISensorObserver observer) {
        tag = "[CellInfo]";
        this.observer = observer;
        // The looper thread starts before the remaining fields are set, and handler stays null
        // until its run has executed, so callers check handler for null.
        thread = new Thread(this);
        thread.setName("CELL_INFO_ID_Thread");
        thread.start();
        setSensorType(0);
        if (context == null) {
            setSensorType(-1);
        } else {
            this.context = context;
            setSensorType(1);
            initTelephony();
        }
        cellInfoData = new CellInfoMeasurement();
    }

    private void initTelephony() {
        telephonyManager =  (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void finalize() {
        setSensorType(0);
        context = null;
        telephonyManager = null;
    }

    @Override
    public void finishDelivery() {
        // Posts message 7 unless one is already queued, so the base finishDelivery runs once, on
        // the looper thread, via flushData.
        if (handler != null && !handler.hasMessages(7)) {
            handler.sendEmptyMessage(7);
        }
    }

    @Override
    public boolean isActive() {
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && (cellInfoData != null);
    }

    @Override
    public boolean isRunning() {
		return sensorType == 2;
    }

    @Override
    public boolean startSensing() {
        if (handler != null) {
            handler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    @Override
    public void stopSensing() {
        // The stop itself runs on the looper thread; this then waits up to 10 × 20 ms = 200 ms for
        // sensorType to leave 2 or 3, returning early if interrupted.
        if (handler != null && !handler.hasMessages(5)) {
            handler.sendEmptyMessage(5);
        }
        int count = 0;
        while (count < 10 && (sensorType == 2 || sensorType == 3)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            count++;
        }
    }


    /**
     * Acts only while sensorType is 2. Each push records the ms since the previous one in values
     * and logs a status when the gap exceeds 30,000 ms or values holds more than windowSize
     * entries; e.g. last push at 10,000 and now 45,000 logs "nothing since 35000ms". cellInfoData
     * is cleared after every push, even with no observer.
     */
    private void pushData() {
        synchronized (cellInfoData) {
            if (sensorType == 2 ) {
                if (observer != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Log.restricted(tag, "pushData >> " + cellInfoData.toString());
                    }
					long now = System.currentTimeMillis();
					Log.restricted(tag,"*************** cellInfoMeas : " + cellInfoData.getNbMeas());
                    if(lastTime == 0){
						lastTime = now;
					}else{
                    	int duration = (int) (now - lastTime);
						values.add(duration);
					}
					String status = null;
					if(lastTime != 0 && now > lastTime + 30000L){
						status  = "delivery completed nothing since " +(now - lastTime) + "ms";
						logStatus(status);
					}else if(values.size() > windowSize){
						status = "delivery completed more than " + windowSize;
						logStatus(status);
					}
					lastTime = now;
                    observer.notifyOfNewData(TSENSORTYPE.CELLINFO, cellInfoData.toByteArray());
                }
                cellInfoData.reset();
            }
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
    }

    /**
     * Any queued reset is dropped before a new one is sent, so repeated calls collapse into one
     * resetLevel1 on the looper thread.
     */
    @Override
    public void reset() {
        super.reset();
        Log.alwaysWarn(tag, "Reset Cell Info sensors from native .....");
        if (handler != null) {
            handler.removeMessages(6);
            handler.sendEmptyMessage(6);
        }
    }

    protected static CellInfoHandler handler;

    /**
     * Body of the looper thread: it sets looper, which the poll runnables post to, and the handler
     * before entering the loop.
     */
    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        Log.restricted(tag,"Cell Info Looper.prepare() ");
        handler = new CellInfoHandler(this);
        currentState = -1;
        Looper.loop();
    }

    /**
     * Calls the base finishDelivery directly; finishDelivery itself is overridden to post message
     * 7, which lands here.
     */
    public void flushData() {
        super.finishDelivery();
    }

    protected static class CellInfoHandler extends Handler {
        protected WeakReference<CellInfoSensor> sensorRef;

        public CellInfoHandler(CellInfoSensor sensor) {
            sensorRef = new WeakReference<CellInfoSensor>(sensor);
        }

        @Override
        public void handleMessage(Message msg) {
            CellInfoSensor instance = sensorRef.get();
            if (msg == null || instance == null) return;
            switch (msg.what) {
                case 1:
                    synchronized (instance.cellInfoData) {
                        instance.pushData();
                    }
                    break;
                case 2:
                    instance.startSensorImpl();
                    break;
                case 5:
                    instance.stopSensorImpl();
                    break;
                case 6:
                    instance.resetLevel1();
                    break;
                case 7:
                    instance.flushData();
                    break;
            }
        }
    }

    /**
     * Restarts a running sensor: stopSensorImpl bumps pollGeneration so the old poll chain ends,
     * then startSensorImpl starts a new one.
     */
    public void resetLevel1() {
        Log.restricted(tag, "reset lvl1");
        if (sensorType == 2) {
            stopSensorImpl();
            startSensorImpl();
        }
    }

    /**
     * Each run needs ACCESS_COARSE_LOCATION and API 18+, and without them it returns without
     * rescheduling, ending the chain. Otherwise it merges getAllCellInfo into cellInfoData and
     * pushes on change. It posts the next run only while sensorType is 2 and the captured
     * generation is current.
     */
    protected void scheduleCellInfoPoll(){
        final long delay = pollDelay;
        final int generation = pollGeneration;
        final Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(cellInfoData != null) {
                        boolean changed = cellInfoData.addCellInfos(telephonyManager.getAllCellInfo());
                        if (changed) {
                            pushData();
                        }
                    }
                    if(sensorType == 2 && generation == pollGeneration) {
                        scheduleCellInfoPoll();
                    }
                }
            }
        }, delay);
    }


    /**
     * Start listening on updates of cellinfo data
     */
    public boolean startSensorImpl() {
        // Returns at once when already running. Otherwise the type must read 1 after
        // setSensorType(1) before the first poll is posted and the state set to 2.
        if(sensorType == 2) return true;
        setSensorType(1);
        if(sensorType != 1) {
            Log.alwaysWarn(tag, "Cannot start cell-info sensor: previous state = " + sensorType);
            return false;
        }
        scheduleCellInfoPoll();
        setSensorType(2);
        currentState = 0;
        return true;
    }

    /**
     * Stop listening on updates of cellinfo data
     */
    public void stopSensorImpl() {
        // Drops queued messages other than 2 and 7. The generation bump stops the pending poll
        // from rescheduling itself, and sensorType returns to 1.
        Log.restricted(tag, "stopSensorImpl");
        if(handler != null){
            handler.removeMessages(1);
            handler.removeMessages(4);
			handler.removeMessages(3);
            handler.removeMessages(6);
            handler.removeMessages(5);
        }
        pollGeneration++;
        currentState = 1;
        setSensorType(1);
    }






    /**
     * Force start sensing ( from JNI )
     */
    @Override
    public void start() {
		// After the base start, event 0 goes to onNativeEvent; stop sends event 1 the same way.
		super.start();
		Log.alwaysWarn(tag, "Starting Cell Info sensors from native .....");
        onNativeEvent(0, 0);
    }

    /**
     * force stop sensing ( from JNI )
     */
    @Override
    public void stop() {
		super.stop();
		Log.alwaysWarn(tag, "Stoping Cell Info sensors from native .....");
        onNativeEvent(1, 0);
    }

    @Override
    public void setConfigParam(final SensorConfigParam configParam) {

    }

}
