/*
 * Runs a Bluetooth LE scan as a sensor. startScanning launches the scan, using the legacy LeScan
 * API below API 21 and BluetoothLeScanner on the looper thread otherwise. Each foreground result
 * is posted to mainHandler, stored with storeMeasurement and, once isReadyToSend agrees, signalled
 * to handler as message 1. Results from a separate background scan arrive through onNewMeasurement
 * and are stored only when no foreground result came in the last 20 s. The power mode chooses
 * between a continuous scan and, in VERY_LOW, a pause/resume cycle driven by the timeDown and
 * timeUp options, and failures and timers lead back to reset or resetBleScan.
 */
package com.telmeno.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.models.ScanListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.controllers.AndroidCoverageService;
import com.telmeno.naosdk.controllers.WakeUpController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleSensor extends SensorBase implements BluetoothAdapter.LeScanCallback, ScanListener {

	/**
	 * Set to true on mainHandler when a result is stored, and cleared in stopScanning. While it
	 * is false, onScanResult logs the "first measurement" lines.
	 */
	boolean firstMeasurementReceived = false;
    /**
     * True while onNewMeasurement is storing background-scan results; it only makes the start of
     * each such phase be logged once.
     */
    boolean collectingInBackground = false;

    /**
     * Scan mode handed to ScanSettings; no code here assigns it again.
     */
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    /**
     * Time of the last foreground scan result (ms), kept apart from the native event value of
     * AbstractSensor.
     */
    private long lastEventValue;
    private long startTime;
    private boolean sensing = false;


    public BleSensor(final ContextWrapper context, ISensorObserver observer) {
        super(context, observer);
        tag = "[BLE]";
    }

    /**
     * Reads the "timeDown" option as seconds, since scheduleTimeDown multiplies it by 1000. It
     * yields 0 when there is no map, no options or no such key, and Long.valueOf throws
     * NumberFormatException on a non-numeric value.
     */
    private long getTimeDown(){
        if(uuidMap == null || uuidMap.getOptions().isEmpty()) return 0;
        String timeDownStr = uuidMap.getOptions().get("timeDown");
        return timeDownStr != null ? Long.valueOf(timeDownStr) : 0;
    }
    /**
     * Same as getTimeDown for the "timeUp" option, the length in seconds of each scanning phase of
     * the VERY_LOW cycle.
     */
    private long getTimeUp(){
        if(uuidMap == null || uuidMap.getOptions().isEmpty()) {
            return 0;
        }
        String timeUpStr = uuidMap.getOptions().get("timeUp");
        return timeUpStr != null ? Long.valueOf(timeUpStr) : 0;
    }



    /**
     * Rebuilds the filters passed to startScan. On API 21+ each entry of filterList that passes
     * isValidMacAddress becomes an address filter and the rest are dropped; below 21 the list
     * stays empty after the clear.
     */
    @Override
    public void setScanFilter(List<String> filterList){
        scanFilters.clear();
        if(scanFilters == null){
            Log.alwaysWarn(tag, "Scan filter not initialized: unable to set filer");
        }else if(Build.VERSION.SDK_INT < 21){
            Log.alwaysWarn(tag, "cannot set scan filter before API 21");
        }else {
            for(String mac : filterList) {
                if(isValidMacAddress(mac)) {
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
                }
            }
        }
    }

    /**
     * Created once by createScanCallback and reused, because BluetoothLeScanner.stopScan only
     * stops a scan registered with that same callback object.
     */
    private ScanCallback scanCallback;

    /**
     * Each result is handed to mainHandler, so the foreground path updates lastEventValue,
     * firstMeasurementReceived and the stored measurement on that thread.
     */
    @TargetApi(21)
    private ScanCallback createScanCallback() {
        if(scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    // The flag is read on the scanner's thread before the posted runnable sets it,
                    // so a burst of early results can log this line more than once.
                    if(!firstMeasurementReceived) {
                        Log.alwaysWarn(tag, "BLE Scan : success, first measurement received from the sensor");
                        Log.logDebugLine(context, tag + ">> BLE Scan : success, first measurement received from the sensor");
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            firstMeasurementReceived = true;
                            // Stamps the last foreground result; onNewMeasurement ignores
                            // background results until this stamp is more than 20 s old.
                            lastEventValue = System.currentTimeMillis();
                            String mac = result.getDevice().getAddress();
                            long now = System.currentTimeMillis();
                            storeMeasurement(mac, result.getRssi(), now, result.getScanRecord().getBytes());
                            // Removing any queued message 1 before sending keeps a single send
                            // request queued on handler.
                            if(isReadyToSend(now)) {
                                if (handler != null) {
                                    handler.removeMessages(1);
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.alwaysWarn(tag, "BLE Scan : onBatchScanResults ..........................");
                }

                // Recovery depends on the error code. A registration failure on API 24+ triggers a
                // full reset after 1000 ms, posted to the calling thread's looper. "Already
                // started" on 24+ restarts only the BLE scan, an internal error resets at once,
                // and other codes are only logged.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.alwaysWarn(tag, "BLE Scan : onScanFailed with code : " + errorCode);
                    Log.logDebugLine( context, tag + " >> onScanFailed >> errorCode: " + errorCode);
                    if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && Build.VERSION.SDK_INT >= 24) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reset();
                            }
                        }, 1000L);
                    }
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED && Build.VERSION.SDK_INT >= 24){
                        resetBleScan();
                    }else if(errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR){
                            reset();
                    }

                }
            };
        }
        return scanCallback;
    }

    private boolean timeDownPending = false;
    private boolean timeUpPending = false;


    /**
     * Tries up to three times to start the scan, sleeping 500 ms on the calling thread after each
     * failed try, so a complete failure blocks for about 1.5 s. Below API 21 the legacy scan is
     * stopped before each start; on 21+ startBleScan only reports whether the start could be
     * posted, so later failures come back through onScanFailed.
     */
    private boolean launchScan() {
        if (bluetoothAdapter != null) {
            boolean started = false;
            for(int i = 0; !started && i < 3; i++) {
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.stopLeScan(this);
                    started = bluetoothAdapter.startLeScan(this);
                } else {
                    started = startBleScan();
                }
                if(!started) {
                    Log.alwaysWarn(tag, "BLE Sensor launchScan(): didnt suceed in start scan, new try...");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(started) {
                Log.alwaysWarn(tag, "BLE Sensor launchScan(): scan launched !");
                return true;
            } else {
                Log.alwaysWarn(tag, "BLE Sensor launchScan(): failed to launch scan");
            }
        } else {
            Log.alwaysWarn(tag, "BLE Sensor launchScan(): bluetooth is null !!");
        }
        return false;
    }

    /**
     * schedule a sensor restart after a given delay
     */
    private void scheduleResetAfterPeriod(){
        // After 30 * 60 * 1000 = 1,800,000 ms (30 min) a full reset runs, but only if sensorType
        // is still 2 and the power level isn't VERY_LOW. stopBleScan and stopScanning clear
        // timeoutHandler, which cancels it.
        if(timeoutHandler != null) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRunning() && powerLevel != PowerLevel.VERY_LOW) {
                        android.util.Log.d(tag, "resetSensorAfterPeriod");
                        reset();
                    }
                }
            }, 30 * 60 * 1000);
        }
    }

    /**
     * Returns true unless posting the start throws. The scanner itself starts later on the looper
     * thread, where the adapter and scanner are checked again and the settings are built afresh,
     * so the API 23 callback and match modes are included.
     */
    @TargetApi(21)
    private synchronized boolean startBleScan(){
        Log.restricted(tag, "startBleScan >> mode" + powerLevel);

        final ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(scanMode);
        settingsBuilder.setReportDelay(0);
		settingsBuilder.build();

		if(Build.VERSION.SDK_INT >= 23){
			settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
		}
		final ScanCallback callback = createScanCallback();

		try {
			Log.logDebugLine(context, tag + "startScan (" + callback  + ") with filter size: " + scanFilters.size());
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
						BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
						if (scanner != null) {
							String str = "startBleScan with filter size: " + scanFilters.size();
							Log.restricted("ScanLogger", str);
							scanner.startScan(scanFilters, settingsBuilder.build(), callback);
						}
					}
				}
			});
        }catch (Exception e){
            Log.alwaysWarn(tag, "Enable to start Ble Sensor: " + e.toString());
            return false;
        }

        // schedule recovery
        if (powerLevel == PowerLevel.VERY_LOW && !deliveryStarted) {
            // In VERY_LOW without delivery, the pause/resume cycle is started only when neither
            // phase is already pending, so repeated starts don't stack timers.
            if (!timeDownPending && !timeUpPending) {
                scheduleTimeDown();
            }
        }else if(Build.VERSION.SDK_INT < 24 && autoResetEnabled) {
			// Below API 24 with auto-reset on, the scan restarts after resetIntervalMs. Each
			// restart goes through startBleScan again and schedules the next, giving a periodic
			// restart while sensorType is 2 or 3.
			scheduleBleRestart();
		}
        return true;
    }

    private synchronized void stopBleScan(){
        // Clearing timeoutHandler drops every task posted to it, including the 30-minute reset,
        // before the scan is stopped.
        if(timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            // IllegalArgument, NullPointer and IllegalState exceptions from stopScan are caught,
            // so those don't reach the caller.
            if (Build.VERSION.SDK_INT >= 21 && bluetoothAdapter.getBluetoothLeScanner() != null && scanCallback != null) {
                try {
                    Log.logDebugLine(context, tag + "stopScan callback (" + scanCallback + ")");
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } catch ( IllegalArgumentException e) {
                    Log.alwaysWarn(tag, tag + "can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
                } catch (NullPointerException e){
                    // scanner went away meanwhile: nothing left to stop
                }
                catch (IllegalStateException e){
                    Log.alwaysWarn(tag, tag + "can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
                }

            } else if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.stopLeScan(this);
            }
        }
    }

    /**
     * Posts through the sensor's looper rather than timeoutHandler, so stopBleScan does not cancel
     * it.
     */
    protected void scheduleBleRestart(){
        new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				resetBleScan();
			}
		}, resetIntervalMs);
    }

    /**
     * Acts only on API 21+. It stops the scan, which also clears timeoutHandler, and starts it
     * again only when sensorType is 2 or 3, so a stopped sensor stays stopped.
     */
    public void resetBleScan(){
        if(Build.VERSION.SDK_INT >= 21){
            Log.logDebugLine(context, tag + "resetBleScan >> mode: " + powerLevel);
            try {
                stopBleScan();
            } catch (Exception e) {
                Log.alwaysWarn(tag, "Internal Android exception scanning for beacons");
            }
            if (sensorType == 2 || sensorType == 3) {
                startBleScan();
            }
        }
    }

    @Override
    public void onExitCoverage() {
		Log.restricted(tag, " >> onExitCoverage");
		pause();
    }

	/**
	 * First half of the VERY_LOW cycle: when the coverage service is running, it pauses the sensor
	 * and, after timeDown seconds (e.g. 10 → 10,000 ms), clears the flag and calls scheduleTimeUp.
	 * If coverage isn't running, nothing is posted.
	 */
	public  void scheduleTimeDown(){
		Log.restricted(tag, "scheduleTimeDown");
		final long timeDownMs = getTimeDown();
		timeDownPending = true;
		if(isCoverageActive()){
			pause();
			// schedule restart sensor
			new Handler(looper).postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (timeDownPending) {
                        timeDownPending = false;
                        scheduleTimeUp();
                    }
				}
			}, timeDownMs * 1000);
		}
	}

    @Override
    public void onEnterMonitoringRegion() {
		Log.restricted(tag, " >> onEnterMonitoringRegion");
		resume();
    }

	/**
	 * Second half: it resumes the sensor and, after timeUp seconds, hands back to
	 * scheduleTimeDown, so the two alternate while coverage stays active. Each delayed step acts
	 * only if its pending flag is still set.
	 */
	public void scheduleTimeUp() {
		Log.restricted(tag, "scheduleTimeUp >> isTimeUp && isBleStartPending()" + timeUpPending + " && " + isCoverageActive());
		final long timeUpMs = getTimeUp();
		timeUpPending = true;
		if (isCoverageActive()) {
			resume();
			new Handler(looper).postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (timeUpPending) {
                        timeUpPending = false;
                        scheduleTimeDown();
                    }
                }
			}, timeUpMs * 1000);
		}
	}

    /**
     * Receives background-scan results, stored only if the last foreground result is more than
     * 20,000 ms old and sensorType is 2 or 3. With lastEventValue 1,000 and now 22,000, the gap of
     * 21,000 > 20,000 keeps the result; at now 15,000 it is dropped and collectingInBackground is
     * cleared.
     */
    @Override
    public void onNewMeasurement(ScanResult result) {
        long now = System.currentTimeMillis();
        boolean timeout = (now - lastEventValue) > 20000.0;
        if(timeout && (sensorType == 2 || sensorType == 3)) {
            String mac = result.getDevice().getAddress();
            storeMeasurement(mac, result.getRssi(), now, result.getScanRecord().getBytes());
            if(!collectingInBackground){
                collectingInBackground= true;
                Log.writeToLog(tag, "onNewMeasurements >> start collecting data from Background scan");
                Log.logDebugLine( context, tag + " onNewMeasurements >> collecting data from Background scan");
            }
            if(isReadyToSend(now)) {
                if (handler != null) {
                    Log.restricted(tag, "*************** MSG_READY_TO_SEND");
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                }
            }
        } else { // set as not started
            if(collectingInBackground) {
                collectingInBackground= false;
            }
        }
    }

    @Override
    public void onExitMonitoringRegion() {
		Log.restricted(tag, " >> onExitMonitoringRegion");
    }

    @Override
    public void onEnterCoverage() {
		Log.restricted(tag, " >> onEnterCoverage");
    }

    /**
     * Coverage counts as active while AndroidCoverageService reports it is running; the VERY_LOW
     * cycle and the wake-up scan shutdown both depend on it.
     */
    private boolean isCoverageActive() {
        return AndroidCoverageService.isRunning();
    }

    public boolean isValidMacAddress( String macAddress){

        macAddress = macAddress.replaceAll("[^a-fA-F0-9]","");
        Pattern pattern = Pattern.compile ("^([a-fA-F0-9][:-]){5}[a-fA-F0-9][:-]$");
        Matcher matcher = pattern.matcher(macAddress);
        return matcher.find();
    }

    /**
     * Stops whichever scan API the platform uses and clears firstMeasurementReceived so the next
     * first result is logged again. It also resets the stored measurement under its lock. On API
     * 26+ with coverage off and no delivery under way, it also stops the wake-up background scan.
     */
    @Override
    protected void stopScanning() {
		Log.restricted(tag, ">> finalizeBleSensors");
        if(bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.stopLeScan(this);
            } else {
                stopBleScan();
            }
        }
        firstMeasurementReceived = false;
        synchronized (measurement) {
            measurement.reset();
		}
		timeoutHandler.removeCallbacksAndMessages(null);

		if(Build.VERSION.SDK_INT >= 26 && !isCoverageActive() && !deliveryStarted){
			WakeUpController wakeUpSensor = new WakeUpController(context);
			wakeUpSensor.stopWakeUpBackgroundScan(this, false);
		}
    }


    @Override
    public void setConfigParam(SensorConfigParam configParam) {

    }

	/**
	 * Running means sensorType is exactly 2; state 3 counts for resetBleScan and onNewMeasurement
	 * but not here.
	 */
	@Override
	public boolean isRunning() {
		return sensorType == 2;
	}

	/**
	 * HIGH restarts the scan on API 24+. LOW becomes VERY_LOW only when both timeDown and timeUp
	 * are positive (e.g. 10 and 5), otherwise LOW. Any call that leaves powerLevel at VERY_LOW
	 * also restarts the scan on 24+, which lets startBleScan begin the pause/resume cycle.
	 */
	@Override
    public void setPowerMode(TSENSORPOWERMODE mode) {
        Log.alwaysWarn(tag, "set Power Mode from native : " + mode);
        if (mode == TSENSORPOWERMODE.HIGH) {
            powerLevel = PowerLevel.HIGH;
            if(Build.VERSION.SDK_INT >= 24){
                resetBleScan();
            }
        } else if (mode == TSENSORPOWERMODE.LOW) {
        	if(getTimeDown() > 0 && getTimeUp() > 0) {
				powerLevel = PowerLevel.VERY_LOW;
			}else{
        		powerLevel = PowerLevel.LOW;
			}
        }
        if(Build.VERSION.SDK_INT >= 24 && powerLevel == PowerLevel.VERY_LOW){
            resetBleScan();
        }
    }

    /**
     * Force start sensing ( from JNI )
     */
    @Override
    public void start() {
		super.start();
		// Once delivery has started only the base start runs; otherwise sensing is set and event 0
		// goes to onNativeEvent, while stop sends event 1.
		if(deliveryStarted) {
			return;
		}
        sensing = true;
        onNativeEvent(0, 0);
    }

    /**
     * force stop sensing ( from JNI )
     */
    @Override
    public void stop() {
		super.stop();
		if(deliveryStarted){
			return;
		}
        sensing = false;
        onNativeEvent(1, 0);
    }

    /**
     * Resets the measurement and sets lastEventValue to now, so background results are ignored for
     * the first 20 s. On success sensorType becomes 2, which isRunning reports, and API 24+ also
     * schedules the 30-minute reset.
     */
    @Override
    protected synchronized boolean startScanning() {
        measurement.reset();

        startTime = System.currentTimeMillis();
        lastEventValue = System.currentTimeMillis();
        if(bluetoothAdapter == null){
            Log.alwaysWarn(tag, "BLE Sensor BluetoothAdapter.getDefaultAdapter() is null");
            return false;
        } else if (launchScan()) {
            setSensorType(2);
            if(Build.VERSION.SDK_INT > 23){
                scheduleResetAfterPeriod();
            }
            return true;
        } else {
            return false;
        }

    }

	/**
	 * Legacy callback used below API 21. Like onScanResult it stores on mainHandler and signals
	 * handler, but it doesn't update lastEventValue.
	 */
	@Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                firstMeasurementReceived = true;
                String mac = device.getAddress();
                long now = System.currentTimeMillis();
                storeMeasurement(mac, rssi, now, scanRecord);
                if (isReadyToSend(now)) {
                    if (handler != null) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        });
    }

}
