/*
 * Base for BLE scanning sensors. It owns the Bluetooth adapter, a list of scan filters built from
 * a UuidMap, and one BleMeasurement batch. Subclasses fill that batch through storeMeasurement,
 * and deliverMeasurement hands it to the listener and observer. The constructor starts a worker
 * thread whose run method creates a looper and the static MessageHandler. Public calls such as
 * startSensing, stopSensing, pause, resume, reset and finishDelivery only post numbered messages
 * to that handler, so the real start, stop, pause, resume and reset work runs one at a time on the
 * worker thread. Subclasses supply startScanning, stopScanning and setScanFilter.
 */
package com.telmeno.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.BleData;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.MeasurementListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORBLEUUID;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parent class of BLE based sensors. Defined here:
 * - the object states
 * - management of power modes
 * - operation handling with a queue including scanning, reset , stop, resume, ...
 * - observation and notification
 *
 * Sensor states: -1 error, 0 off, 1 stopped, 2 started, 3 paused.
 * Delivery states: -1 init, 0 delivering, 1 stopped.
 */
public abstract class SensorBase extends AbstractSensor {

    /**
     * Static, so one handler is shared by every instance and is replaced whenever another
     * instance's thread runs. It is null until run has executed, which is why every poster checks
     * it.
     */
    protected static MessageHandler handler;
    public enum PowerLevel {
        VERY_LOW,
        LOW,
        HIGH
    };


    protected BluetoothAdapter bluetoothAdapter;
    /**
     * elapsedRealtime of the last stop and start cycle done by resetBle on Android N and later. 0
     * means none has happened yet.
     */
    protected long lastResetTime= 0;
    protected long resetIntervalMs = 6000; // 6 seconds is the interval on Android N to prevent scan reset
    protected long lastTimeStamp;
    protected long pendingCount;
    protected UuidMap uuidMap;
    protected long measureIntervalMs= 1100;
    /**
     * Copied from measureIntervalMs when the field initialisers run, so later changes to
     * measureIntervalMs do not move this threshold.
     */
    protected double staleThresholdMs = measureIntervalMs;
    protected PowerLevel powerLevel= PowerLevel.HIGH;
    protected boolean autoResetEnabled= true;
    protected MeasurementListener measurementListener;
    /**
     * Rebuilt by setUuidMap, and only filled on API 21 and later.
     */
    final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
    protected boolean initialized= false;
    protected HandlerThread scanThread;
    protected Handler timeoutHandler;
    protected Handler mainHandler;

    /**
     * Also the lock shared by storeMeasurement, deliverMeasurement and the delivery message, so a
     * batch is never added to while it is being handed out and reset.
     */
    protected final BleMeasurement measurement;


    public SensorBase(ContextWrapper context, ISensorObserver obs)
    {
        this.observer = obs;

        // The thread runs this object's run method, which creates the handler. Until that happens,
        // startSensing returns false and the other posters do nothing.
        thread= new Thread( this );
        thread.setName("BL_Thread");
        thread.start();


        // timeoutHandler runs on a separate HandlerThread, while mainHandler posts to the main
        // looper. clearPendingMessages empties only mainHandler.
        scanThread = new HandlerThread("Scan result thread");
        scanThread.start();
        timeoutHandler = new Handler(scanThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        setSensorType(0);
        if (context == null)
        {
            setSensorType(-1);
        }
        else
        {
            this.context = context;
            setSensorType(1);
        }
        // With a null context, this call throws inside its own try block and leaves
        // bluetoothAdapter null.
        initBluetoothAdapter();
        measurement = new BleMeasurement();

    }


    /******************************************************************************
     * ENABLE / DISABLE BLE
     ******************************************************************************/

    private boolean enableBle()
    {
        return ConnectivityHelper.turnBleON( context );
    }

    private boolean disableBle()
    {
        return  ConnectivityHelper.turnBleOFF( context );
    }


    /**
     * Makes at most three attempts and sleeps 100 ms after each failure, so it waits at most about
     * 300 ms. An interrupt is printed and the loop continues. The outcome is not returned.
     */
    private void startHardwareWithRetry()
    {
        boolean isOn = false;
        int tries = 0;
        while ((isOn == false) && (tries < 3))
        {
            isOn = enableBle();
            if (isOn == false)
            {
                Log.alwaysWarn(tag, "startSensor(): didnt suceed in start hardware, new try...");

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            tries++;
        }
    }


    /******************************************************************************
     * FILTER BLE SCAN PACKETS
     ******************************************************************************/


    private void addServiceFilter(String serviceUUID)
    {
        // ScanFilter is available on API 21 level and more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Expects a 32-character UUID without dashes. The inserts apply in sequence, so each
            // offset already counts the dashes added before it, giving 8-4-4-4-12 groups for
            // ParcelUuid.fromString.
            final StringBuffer sb = new StringBuffer(serviceUUID);
            sb.insert(8, '-').insert(13, '-').insert(18, '-').insert(23, '-');
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(sb.toString())).build());
        }
    }



    /**
     * Two hex characters make one byte, high nibble first. For example, "0aff" gives 0x0A, then
     * (15 << 4) + 15 = 255, which is stored as byte 0xFF.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /******************************************************************************
     * MAIN
     ******************************************************************************/


    /**
     * Android specific
     * create Android BluetoothAdapter
     */
    private void initBluetoothAdapter()
    {
        try {
            // Below API 18, the adapter comes from BluetoothAdapter.getDefaultAdapter instead. Any
            // exception, including one from a null context, is logged and leaves bluetoothAdapter
            // null.
            BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (this.bluetoothAdapter != null) {
                this.bluetoothAdapter.isEnabled();
            }
        } catch (Exception ex) {
            Log.alwaysWarn(tag, "Cannot get bluetoothManager !");
        }
    }

    // STATIC METHOD THAT CAN BE CALLED TO CHECK IF BLUETOOTH IS AVAILABLE AND ENABLED ON THE PHONE
    public static boolean isBleSupported(ContextWrapper cont) {

        // Requires both the BLE system feature and an enabled adapter. It reads the default
        // adapter instead of an instance field, so it can run before any sensor exists.
        boolean bluetoothFeatureON = false;
        boolean bluetoothON = false;

        // check if bluetooth is  present
        if ((cont.getSystemService(Context.BLUETOOTH_SERVICE)  == null) ||
            (cont.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false))
        {
            bluetoothFeatureON = false;
        }
        else
            bluetoothFeatureON = true;


        // check if bluetooth is activated
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothON= (adapter != null) && (adapter.isEnabled() == true);


        // return true only if all conditions are true
        boolean response= (bluetoothFeatureON && bluetoothON);
        return response;
    }

    /**
     * Acts only in state 2. In other states the batch is neither delivered nor reset. The listener
     * and the observer get the same object that is reset at the end, so they have to use it during
     * the call.
     */
    protected void deliverMeasurement()
    {
        synchronized (measurement)
        {
            if (sensorType == 2)
            {
                if (measurementListener != null)
                    measurementListener.onMeasurement(measurement);
                if (observer != null)
                {
                    Log.restricted(tag, "*************** bleMeas : " + measurement.getNbMeas());

                    long temp = System.currentTimeMillis();
                    // lastTime 0 marks the first delivery since stopSensor, so the gap check below
                    // starts from now.
                    if (lastTime==0L)
                        lastTime=temp;

                    // update stat
                    values.add(measurement.getNbMeas());

                    // check if no data asked / received since more than 5 minutes
                    if ((lastTime != 0L) && (temp > lastTime + 300000))
                    {
                        String info= "delivery completed nothing since " + (temp - lastTime) + "ms";
                        logStatus(info);
                    }
                    else if (values.size() > windowSize)
                    {
                        String info= "delivery completed more than " + windowSize;
                        logStatus(info);
                    }

                    lastTime=temp;
                    observer.notifyOfNewData(TSENSORTYPE.BLE, measurement.toByteArray());
                }
                // The timestamp is kept before reset so that isReadyToSend measures against the last
                // delivered batch.
                this.lastTimeStamp = measurement.getmTimeStamp();
                measurement.reset();
            }
        }
    }

    /******************************************************************************
     * PUBLIC INTERFACE
     ******************************************************************************/

    public void clearPendingMessages()
    {
        // Calls the parent's finishDelivery, not the override below, which would only post message
        // 9 again and come back here.
        super.finishDelivery();

        if(mainHandler != null){
            mainHandler.removeCallbacksAndMessages(null);
        }
    }


    public void setListener(MeasurementListener ml)
    {
        this.measurementListener = ml;
    }


    /**
     * Does nothing in VERY_LOW power, or unless the sensor is scanning with currentState 0, which
     * a successful startSensor sets. On Android N and later it restarts scanning through
     * stopSensor then startSensor. That restart is skipped when delivery has not started and the
     * last one was under resetIntervalMs ago: a reset 4000 ms after the previous one is ignored.
     * Below N, it only powers BLE back on when delivery has started and the adapter is off.
     */
    public void resetBle()
    {
        Log.restricted(this.getClass().getSimpleName(), "resetImpl >> Reset BLE with status: " + sensorType + ", mode: " + powerLevel + ", mIsLogger: " + deliveryStarted );
        if(powerLevel == PowerLevel.VERY_LOW)
        {
            return;
        }
        if (( sensorType == 2)  && (currentState == 0))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                if (((android.os.SystemClock.elapsedRealtime() - lastResetTime) < resetIntervalMs) && (deliveryStarted == false))
                {
                    Log.alwaysWarn(tag, "Reset BLE ignored to prevent reset scan too frequently on Android N ");
                    return;
                }

                stopSensor();
                startSensor();
                // Stamped after the restart, so the 6000 ms window counts from its end.
                lastResetTime = android.os.SystemClock.elapsedRealtime();
            }
            else
            {
                if ( deliveryStarted)
                {
                    if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled() == false))
                    {
                        startHardwareWithRetry();
                    }
                }
            }
        }
    }

    public void resumeSensors()
    {
        Log.alwaysWarn(tag, "Resume Ble sensors >> isActive(): "+ isActive() + " && mStatus: " + sensorType);

        // Restarts scanning only from the paused state 3, and only when isActive reports BLE
        // usable. This method does not change sensorType itself.
        if(isActive() && sensorType == 3){
            startScanning();
        }
    }

    public abstract void setScanFilter(List<String> serviceFilters);

    public void setResetEnabled(boolean enabled)
    {
        this.autoResetEnabled = enabled;
    }

    public void setUuidMap(UuidMap uuidMap)
    {
        // Filters are cleared first, so lastEventValue 1 or an empty map leaves no filters at all.
        scanFilters.clear();
        this.uuidMap = uuidMap;
        if (lastEventValue == 1)
        {
            return;
        }

        if (this.uuidMap.getUuids().keySet().isEmpty())
        {
            return;
        }

        for (Map.Entry<String, TSENSORBLEUUID> entry : this.uuidMap.getUuids().entrySet())
        {
            // A SERVICE entry becomes a service-UUID filter. Any other kind becomes a
            // manufacturer-data filter. Both are built from the map key.
            boolean b = entry.getValue().equals(TSENSORBLEUUID.SERVICE);
            String s = entry.getKey();
            if (b == false)
            {
                addManufacturerFilter(s);
            }
            else
            {
                addServiceFilter(s);
            }

        }
    }

    public boolean startSensor()
    {
        // When delivery has started, BLE power is retried even if the sensor is already running.
        if (this.deliveryStarted)
        {
            startHardwareWithRetry();
        }

        if((sensorType == 2) || (sensorType == 3))
        {
            return true; // already started
        }
        // A sensor in state 0 or -1 is moved to 1 here, so a failed start can be retried by a
        // later call.
        setSensorType(1);

        // log the hardware state when BLE is not on
        if( bluetoothAdapter != null ) {

            // The adapter state is only logged. Scanning is still attempted when the adapter is
            // not on.
            final int bleState = bluetoothAdapter.getState();
            if ( bleState != BluetoothAdapter.STATE_ON )
            {
                Log.writeToLog(tag, "BLE hardware: " + bluetoothAdapter.getState());
            }
        }

        if(sensorType != 1)
        {
            Log.alwaysWarn(tag, "Cannot start BLE sensor: previous state = "+sensorType);
            return false;
        }

        if(startScanning() == true)
        {
            // currentState 0 is what lets resetBle act on this sensor.
            currentState = 0;
            return true;
        }

        // something fails
        setSensorType(-1);

        Log.alwaysWarn(tag, "Cannot start BLE sensor: not available = "+ sensorType);
        return false;

    }

    public void stopSensor()
    {
        Log.restricted(this.getClass().getName(), "stopSensorImpl >> status: "+ sensorType);

        // Queued start (2), finish (9) and enable or disable (8, 7) messages are kept, so a start
        // posted before this stop still runs afterwards.
        if (handler != null)
        {
            // delivery, resume, pause, reset and stop messages
            handler.removeMessages(1);
            handler.removeMessages(4);
            handler.removeMessages(3);
            handler.removeMessages(6);
            handler.removeMessages(5);
        }


        // Only a scanning or paused sensor is stopped. In other states, BLE is still turned off
        // when lastEventValue is 1.
        if((sensorType != 2) && (sensorType != 3))
        {
            Log.alwaysWarn(tag, "Cannot stop BLE sensor: previous state = "+sensorType);

            if(lastEventValue == 1)
            {
                disableBle();
            }

            return;
        }

        stopScanning();

        if(lastEventValue == 1)
        {
            disableBle();
        }

        // Flushes the collected counts. lastTime 0 makes the next delivery restart the gap
        // measurement, and currentState 1 stops resetBle from acting until the next start.
        logStatus("stopSensorImpl ");
        lastTime=0L;
        currentState = 1;
        setSensorType(1);
    }

    @Override
    protected void logStatus(String status)
    {
        // Lists the batch sizes gathered since the last flush: values 3 and 5 give " >> [3,5,]"
        // with a count of 2. Clearing afterwards means each count is logged once.
        String sMeas = "";
        if (values.size()>0)
        {
            sMeas+=" >> [";
            for (int i : values)
                sMeas += i + ",";
            sMeas+="]";
        }

        Log.logDebugLine(context, tag + status + "[STATUS] with (" + values.size() + " meas): " + sMeas);
        values.clear();
    }


    @Override
    protected void finalize()
    {
        setSensorType(0);
        context=null;
    }

    @Override
    public void finishDelivery()
    {
        // Keeps at most one message 9 queued. The handler thread then runs clearPendingMessages.
        if ((handler != null) && (handler.hasMessages(9) == false))
        {
            handler.sendEmptyMessage(9);
        }
    }


    @Override
    public boolean isActive()
    {
        // From API 23 on, a context with no enabled location provider makes the sensor inactive
        // whatever the Bluetooth state. Otherwise the result needs the BLE feature and an enabled
        // adapter.
        if ((context != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            if (OsLocationSensor.hasEnabledProvider(context) == false)
            {
                return false;
            }
        }

        boolean bleOn=false;
        if (hasBleFeature())
        {
            if((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
                bleOn= true;
        }
        return bleOn;
    }


    @Override
    public synchronized boolean startSensing()
    {
        // Only queues a start, so true means a start message was posted or was already pending,
        // not that scanning began.
        boolean response=true;
        if (handler != null)
        {
            if (handler.hasMessages(2) == false)
            {
                handler.sendEmptyMessage(2);
            }
        }
        else
        {
            response = false;
        }
        return response;
    }


    @Override
    public synchronized void stopSensing()
    {
        // Polls at most ten times at 20 ms, about 200 ms, for the handler thread to leave states 2
        // and 3. It returns even if the sensor is still running. An interrupt ends the wait early.
        if ((handler != null) && (handler.hasMessages(5) == false))
        {
            handler.sendEmptyMessage(5);
        }

        // wait until sensor is stop
        for(int i=0; i<10; i++)
        {
            if((sensorType == 2) || (sensorType == 3))
            {
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
            else
            {
                break;
            }
        }
    }


    public void addManufacturerFilter(String guid)
    {
        // ScanFilter is available on API 21 level and more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The match array is 23 bytes, and every byte outside the copied 16 is zero there and
            // masked out, so any value matches at those positions.
            int len = 23;
            byte[] mask = { 0, 0,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    0, 0, 0, 0, 0 };

            // The manufacturer id that setManufacturerData requires the advertised data to carry.
            final int key = 0x04C;
            // The guid must decode to at least 16 bytes (32 hex characters), or arraycopy throws.
            // The bytes land at offsets 2..17, the positions whose mask entries are 0xFF.
            final byte[] matchData = new byte[len];
            final byte[] ibecoFilter = SensorBase.hexToBytes(guid);
            System.arraycopy(ibecoFilter, 0, matchData, 2, 16);

            scanFilters.add(new ScanFilter.Builder().setManufacturerData(key, matchData, mask).build());
        }
    }

    @Override
    public void pause()
    {
        Log.alwaysWarn(tag,"Pause Ble sensors .....");
        // Removing before sending keeps at most one pause queued and moves it to the end of the
        // queue. reset and resume do the same for their own messages.
        if(handler != null){
            handler.removeMessages(3);
            handler.sendEmptyMessage(3);
        }
    }

    protected void storeMeasurement(String deviceAdress, int rssi, long timeStamp, byte[] scanRecord)
    {
        // Results arriving in any state other than 2 are dropped. The lock keeps an add from
        // landing in a batch that is being delivered and reset.
        synchronized (measurement)
        {
            if (sensorType == 2)
            {
                BleData bleData = new BleData(timeStamp, deviceAdress, scanRecord, rssi);
                measurement.addBleData(bleData);
            }
        }
    }

    protected abstract void stopScanning();

    @Override
    public void reset()
    {
        // The parent reset always runs. The BLE restart is queued only when autoResetEnabled,
        // which setResetEnabled controls.
        super.reset();
        Log.alwaysWarn(tag,"Reset Ble sensors from native .....");
        if(handler != null && autoResetEnabled) {
            handler.removeMessages(6);
            handler.sendEmptyMessage(6);
        }

    }

    @Override
    public void resume()
    {
        Log.alwaysWarn(tag,"Resume Ble sensors .....");
        if ((handler != null))
        {
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
        }

    }


    /******************************************************************************
     * MESSAGES
     ******************************************************************************/

    protected static class MessageHandler extends Handler {

        /**
         * A weak reference, so the static handler does not keep a sensor alive. Messages that
         * arrive after the sensor is collected are ignored.
         */
        protected WeakReference<SensorBase> sensorRef;

        public MessageHandler(SensorBase sensor)
        {
            this.sensorRef = new WeakReference<>(sensor);
        }


        @Override
        public void handleMessage(Message msg)
        {
            if (msg == null)
                return;

            SensorBase sensor = sensorRef.get();
            if(sensor == null) {
                return;
            }

            switch (msg.what)
            {
                case 1: // delivery
                    // Holding the lock across the count check and the delivery makes both see the
                    // same batch. An empty batch is skipped. The lock is re-entrant, so
                    // deliverMeasurement can take it again.
                    synchronized (sensor.measurement)
                    {
                        if (sensor.measurement.getNbMeas() > 0)
                        {
                            sensor.deliverMeasurement();
                        }
                    }
                    break;

                case 4: // resume
                    sensor.resumeSensors();
                    break;

                case 6: // reset
                    sensor.resetBle();
                    break;

                case 3: // pause
                    sensor.pauseSensor();
                    break;

                case 2: // start sensor
                    sensor.startSensor();
                    break;

                case 5: // stop sensor
                    sensor.stopSensor();
                    break;

                case 9: // finish delivery
                    sensor.clearPendingMessages();
                    break;

                case 8: // enable BLE
                    sensor.enableBle();
                    break;

                case 7: // disable BLE
                    sensor.disableBle();
                    break;

                default:
                    Log.alwaysError("BleSensor", "Unexpected message!");
            }
        }
    }

    public void pauseSensor()
    {
        // The state is set before scanning stops, so results that arrive meanwhile are dropped by
        // storeMeasurement.
        this.setSensorType(3);
        this.stopScanning();
    }

    public boolean isInitialized() {
        return initialized;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean hasBleFeature()
    {
        // Unlike isActive, this ignores whether the adapter is turned on. A null context gives
        // false.
        return (context != null) && (context.getSystemService(Context.BLUETOOTH_SERVICE)  != null)
                && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }


    protected abstract boolean startScanning();


    protected boolean isReadyToSend(long timeStamp){
        // With the default 1100 ms threshold, a timestamp 1101 ms after the last delivered batch
        // gives true, and exactly 1100 ms gives false.
        return (double)(timeStamp - lastTimeStamp) > staleThresholdMs;
    }


    /******************************************************************************
     * THREAD
     ******************************************************************************/

    @Override
    public void run()
    {
        // The looper is prepared before the handler is built, so the handler binds to this
        // thread's queue. Looper.loop then blocks and processes messages here until the looper
        // quits.
        Looper.prepare();
        looper = Looper.myLooper();

        Log.restricted(tag, "BLE Looper.prepare() ");

        handler= new MessageHandler( this );

        // -1 keeps resetBle from acting until a successful startSensor sets it to 0.
        currentState = -1;
        Looper.loop();
    }

}
