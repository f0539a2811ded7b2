/*
 * Runs a Wi-Fi scan loop on a dedicated looper thread and turns each scan-results broadcast into a
 * reusable WifiScanReport. Public calls such as startSensing, stopSensing, reset and
 * finishDelivery only post numbered messages to WifiHandler, so every state change and scan runs
 * in order on that one thread. sensorType doubles as the run flag: 2 while the receiver is
 * registered and scans repeat, 1 otherwise.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.WifiScanReport;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

/**
 * Runs Wi-Fi scans on its own looper thread, one every scanDelayMillis, and reports each set of
 * results as a WifiScanReport to the measurement listener and to the observer. A passive sensor
 * starts no scan itself and only reports the results of scans run by others.
 */
public class WifiSensor extends AbstractSensor {

	/**
	 * Messages: 1 scan, 2 start, 5 halt, 6 reset, 7 finish delivery.
	 */
	protected static class WifiHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a discarded sensor alive.
		 */
		protected WeakReference<WifiSensor> sensorRef;

		public WifiHandler(WifiSensor sensor) {
			super();
			sensorRef = new WeakReference<WifiSensor>(sensor);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the sensor has been collected, any remaining messages are ignored.
			WifiSensor outer = sensorRef.get();
			if (outer == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				outer.scan();
				break;
			case 2:
				outer.startSensor();
				break;
			case 5:
				outer.haltSensor();
				break;
			case 6:
				outer.resetToLevel1();
				break;
			case 7:
				outer.stopMeasurement();
				break;
			default:
				Log.alwaysError(WifiHandler.class.getName(), "Unexpected message!");
				break;
			}
		}
	}

	protected WifiHandler handler;
	private WifiManager wifiManager;
	private MeasurementListener measurementListener;
	private final boolean passive;
	protected final WifiScanReport scanReport = new WifiScanReport();
	protected long scanDelayMillis = 3000;
	private long scanStartTime = 0;

	/**
	 * Registered only between startSensor and haltSensor, so results arrive only while sensorType
	 * is 2.
	 */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			reportScan();
		}
	};

	public WifiSensor(ContextWrapper cbContext, ISensorObserver cbObserver, boolean passive) {
		tag = "[Wifi]";
		observer = cbObserver;
		this.passive = passive;
		context = cbContext;
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Starting at 1 lets the first startSensor pass its guard.
		setSensorType(1);
		// handler stays null until run() executes, so startSensing may return false right after
		// construction.
		thread = new Thread(this);
		thread.setName("WIFI_Thread");
		thread.start();
	}

	public void setListener(MeasurementListener listener) {
		measurementListener = listener;
	}

	@Override
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		// Created on this thread, so every message and the receiver callback run here.
		handler = new WifiHandler(this);
		currentState = -1;
		Looper.loop();
	}

	@Override
	public boolean isActive() {
		return wifiManager.isWifiEnabled();
	}

	@Override
	public boolean isRunning() {
		return sensorType == 2;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void start() {
		super.start();
		Log.alwaysWarn(WifiSensor.class.getName(), "Starting Wifi sensors from native .....");
		onNativeEvent(0, 0);
	}

	@Override
	public void stop() {
		super.stop();
		Log.alwaysWarn(WifiSensor.class.getName(), "Stoping Wifi sensors from native .....");
		onNativeEvent(1, 0);
	}

	@Override
	public void reset() {
		super.reset();
		if (handler != null) {
			// Dropping a pending reset first keeps at most one queued.
			handler.removeMessages(6);
			handler.sendEmptyMessage(6);
		}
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
		// A halt that is already queued is not queued again.
		if (handler != null && !handler.hasMessages(5)) {
			handler.sendEmptyMessage(5);
		}
		// wait a little while the sensor is still running
		for (int i = 0; i < 10 && sensorType == 2; ++i) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				break;
			}
		}
	}

	@Override
	public void finishDelivery() {
		if (handler != null && !handler.hasMessages(7)) {
			handler.sendEmptyMessage(7);
		}
	}

	public void startSensor() {
		// Prevents registering the receiver twice.
		if (sensorType == 2) {
			return;
		}
		// Passing handler delivers onReceive on the sensor thread, serialised with the scan and
		// halt messages.
		context.getApplicationContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
		setSensorType(2);
		currentState = 0;
		scan();
	}

	public void haltSensor() {
		// Cancels the pending scan so the loop stops rescheduling itself.
		handler.removeMessages(1);
		// Unregisters only when the sensor is running, because the receiver is registered only
		// then.
		if (sensorType == 2) {
			context.getApplicationContext().unregisterReceiver(scanReceiver);
		}
		currentState = 1;
		setSensorType(1);
	}

	public void resetToLevel1() {
		if (sensorType != 2) {
			return;
		}
		// Halts first, so the receiver is unregistered before startSensor registers it again.
		haltSensor();
		startSensor();
	}

	public void stopMeasurement() {
		haltSensor();
		// Halts before the base class's finishDelivery.
		super.finishDelivery();
	}

	/**
	 * Starts one scan (unless passive) and schedules the next; the results arrive through the
	 * SCAN_RESULTS_AVAILABLE broadcast.
	 */
	protected void scan() {
		if (sensorType != 2) {
			return;
		}
		// Recorded even when passive; it becomes the report's start time.
		scanStartTime = System.currentTimeMillis();
		if (!passive && !wifiManager.startScan()) {
			Log.restricted(tag, "startScan refused");
		}
		// Reschedules itself. With the default 3000, a scan at t starts the next at t + 3000 ms
		// until haltSensor removes message 1.
		handler.sendEmptyMessageDelayed(1, scanDelayMillis);
	}

	protected void reportScan() {
		// The same report object goes to both the listener and the observer, and it is cleared and
		// refilled on the next broadcast.
		synchronized (scanReport) {
			if (sensorType != 2) {
				return;
			}
			scanReport.clear();
			scanReport.addScanResults(wifiManager.getScanResults(), scanStartTime, System.currentTimeMillis());
			if (measurementListener != null) {
				measurementListener.onMeasurement(scanReport);
			}
			if (observer != null) {
				Log.restricted(tag, "*************** wifiMeas : " + scanReport.accessPointCount());
				values.add(scanReport.accessPointCount());
				// Logs whenever the collected counts exceed windowSize.
				if (values.size() > windowSize) {
					logStatus("delivery completed more than " + windowSize);
				}
				observer.notifyOfNewData(TSENSORTYPE.WIFI, scanReport.toByteArray());
			}
		}
	}
}
