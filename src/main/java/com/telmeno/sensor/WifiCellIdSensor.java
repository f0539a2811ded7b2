/*
 * Reports the connected Wi-Fi network to an ISensorObserver as a CELLID measurement. The
 * constructor starts a thread whose run() prepares a Looper and creates the static
 * WifiCellIdHandler. startSensing, stopSensing, reset and finishDelivery post numbered messages to
 * that handler, so state changes run on the looper thread. sensorType holds the state: 1 is ready,
 * 2 is running and -1 means there is no context. While running, scheduleScan posts a scan every
 * 1100 ms on the same looper. A successful scan calls reportCellId, which sends and resets the
 * data and schedules the next scan; haltSensor breaks this chain.
 */
package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.WifiMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class WifiCellIdSensor extends AbstractSensor {
	/**
	 * Static, so one handler is shared by every instance, and each run() replaces it; it stays
	 * null until run() has executed.
	 */
	protected static WifiCellIdHandler handler;
	/** Posts this sensor's scans on its own looper; haltSensor removes them. */
	private Handler scanHandler;
	/**
	 * Handles the sensor's messages on its own looper thread.
	 */
	protected static class WifiCellIdHandler extends Handler {
		protected WeakReference<WifiCellIdSensor> sensorRef;

				/**
				 * constructor
				 */
				public WifiCellIdHandler(WifiCellIdSensor sensor) {
					// The no-argument Handler constructor binds to the calling thread's Looper,
					// which is the sensor thread because run() creates this handler after
					// Looper.prepare().
					super();
					// A weak reference lets the sensor be collected while messages are still
					// queued; messages that arrive after that are dropped.
					sensorRef = new WeakReference<WifiCellIdSensor>(sensor);
				}
				
				/*
				 * (non-Javadoc)
				 * @see android.os.Handler#handleMessage(android.os.Message)
				 */
				@Override
				public void handleMessage(Message msg) {
					if (msg != null) {
						WifiCellIdSensor outer = sensorRef.get();
						if (outer != null) {
							// Codes: 1 report, 2 start, 5 halt, 6 reset, 7 finish delivery; 3 and
							// 4 are accepted and ignored, and any other code is logged.
							switch (msg.what) {
							case 6: // reset
								outer.resetToLevel1();
								break;
							case 5: // halt
								outer.haltSensor();
								break;
							case 1: // report measurement
								// Locks cellIdData so a report cannot interleave with a scan
								// updating it; reportCellId takes the same lock again, which is
								// allowed because Java locks are re-entrant.
								synchronized (outer.cellIdData) {
									outer.reportCellId();
								}
								break;
							case 2: // start
								outer.startSensor();
								break;

							case 7: // finish delivery
									outer.stopMeasurement();
									break;
							case 3:
							case 4:
									break;

							default:
								Log.alwaysError(WifiCellIdHandler.class.getName(), "Unexpected message!");
								break;
							}
						}
						return;
					}
				}
	}
	private WifiManager wifiManager = null;
	protected final WifiMeasurement cellIdData;
	protected long scanDelayMillis = 1100; //1.1 second
	
	
	/**
	 * constructor
	 */
	public WifiCellIdSensor(ContextWrapper cbContext, ISensorObserver cbObserver) {
		tag = "[WifiCellId]";
		observer = cbObserver;
		// The handler is created asynchronously on this thread, so startSensing can return false
		// for a short time after construction.
		thread = new Thread(this); // The sensor is a full-fledged thread.
		thread.setName("WIFI_CELL_ID_Thread");
		thread.start();
		// Type 0 marks initialisation; it becomes 1 if a context is present, otherwise -1.
		setSensorType(0);
		if( cbContext != null ) {
			context = cbContext;
			setSensorType(1);
			initWifiManager();
		} else {
			setSensorType(-1);
		}						
		cellIdData = new WifiMeasurement();
	}
	
	/**
	 * --------------------------------
	 * Initialize all Android Wifi Manager
	 * --------------------------------
	 */
	private void initWifiManager() {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);		
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#finalize()
	 */
	@Override
	protected void finalize() {
		setSensorType(0);
		context = null;
		wifiManager = null;
	}

	/**
	 * Sends the current cell-id measurement to the observer and schedules the next one.
	 */
	private void reportCellId() { 
		synchronized (cellIdData) {
			// Reports are sent only in state 2; after a halt (state 1) the data is neither sent
			// nor reset, and no further scan is scheduled.
			if (sensorType == 2) { 
				if (observer != null) {
					Log.restricted(getClass().getSimpleName(), "*************** wifiCellIdMeas");
					observer.notifyOfNewData(TSENSORTYPE.CELLID,cellIdData.toByteArray());
				}
				cellIdData.reset();
				if (sensorType == 2) {
					scheduleScan();//schedule the next read
				}
			}
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#finishDelivery()
	 */
	@Override
	public void finishDelivery() {	
		// The hasMessages check keeps at most one finish-delivery request queued.
		if (handler != null && !handler.hasMessages(7)) {
			handler.sendEmptyMessage(7);
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#isActive()
	 */
	@Override
	public boolean isActive() {
		return wifiManager.isWifiEnabled();
	}

	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#isRunning()
	 */
	@Override
	public boolean isRunning() { 
		return sensorType == 2;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#pause()
	 */
	@Override
	public void pause() {
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#resume()
	 */
	@Override
	public void resume() {
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#run()
	 */
	@Override
	public void run() {
		// Looper.prepare() must run before the handler is created, and Looper.loop() then blocks,
		// handling messages on this thread.
		Looper.prepare();
		looper= Looper.myLooper();
		Log.restricted(WifiCellIdSensor.class.getName(),"Wifi Cell-id Looper.prepare() ");

		handler = new WifiCellIdHandler(this);

		currentState = -1;
		Looper.loop();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#setConfigParam()
	 */
	@Override
	public void setConfigParam(SensorConfigParam configParam) {
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#start()
	 */
	@Override
	public void start() {
		super.start();
		Log.alwaysWarn(WifiCellIdSensor.class.getName(),"Starting Wifi Cell-Id sensors from native .....");

		onNativeEvent(0, 0);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.telmeno.models.AbstractSensor#stop()
	 */
	@Override
	public void stop() {
		super.stop();
		Log.alwaysWarn(WifiCellIdSensor.class.getName(),"Stoping Wifi cell-id sensors from native .....");
		onNativeEvent(1, 0);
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
		// Posts the halt and then polls up to 10 times at 20 ms (about 200 ms at most) while the
		// state is 2 or 3, returning as soon as it leaves them or the thread is interrupted.
		if (handler != null && !handler.hasMessages(5)) {
			handler.sendEmptyMessage(5);
		}
		// wait a little while the sensor is still running or stopping
		for (int i = 0; i < 10; ++i) { try {
				if (sensorType == 2 ||
					sensorType == 3) {
					Thread.sleep(20);
				} else { break; }
			} catch (InterruptedException ex) { break; }
		}
	}
	
	public boolean startSensor() {
		// Returning early when already running stops a second scan chain from being started.
		if (sensorType == 2) { return true; }
		setSensorType(1);
		// The start goes ahead only if the type actually became 1; the first scan is delayed by
		// scanDelayMillis, so it sees state 2.
		if (sensorType == 1) {
			scheduleScan();
			setSensorType(2);
			currentState = 0;
			return true;
		} else {
			Log.alwaysWarn(WifiCellIdSensor.class.getName(),"Cannot start Wifi cell-id sensor: previous state = " + sensorType);
			return false;  
		}
	}
	
	public void haltSensor() {
		// Clearing every pending scan removes the chain. Messages 2 and 7 are not removed, so a
		// queued start or finish delivery still runs.
		if (scanHandler != null) {
			// No old scan chain survives a halt.
			scanHandler.removeCallbacksAndMessages(null);
		}
		if (handler != null ) {
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(3);
			handler.removeMessages(6);
			handler.removeMessages(5);
		}
		currentState = 1;
		setSensorType(1);
	}
	
	public void stopMeasurement(){
		super.finishDelivery();

	}


	public void resetToLevel1() {
		Log.restricted(WifiCellIdSensor.class.getName(),"reset lvl1");
		// Acts only while running: halt followed by start restarts the scan chain, with the first
		// scan again 1100 ms away.
		if (sensorType != 2) { return; }
		haltSensor();
		startSensor();
	}


	@Override
	public void reset() {
		super.reset();
		Log.alwaysWarn(WifiCellIdSensor.class.getName(),"Reset Wifi Cell-d sensors from native .....");
		if (handler != null) {
			// Removing before sending keeps at most one reset queued.
			handler.removeMessages(6);
			handler.sendEmptyMessage(6);
		}

	}

	/**
	 * Runs one scan per scanDelayMillis (1100 ms). When update returns false, nothing is reported
	 * and the next scan is scheduled while the state is still 2.
	 */
	protected void scheduleScan() {
		// Created lazily on the sensor's looper, which run() must already have set.
		if (scanHandler == null) scanHandler = new Handler(looper);
		scanHandler.postDelayed(
				new Runnable() { public void run() {
					// When update returns true, reportCellId schedules the next scan itself. When
					// it returns false, the next scan is scheduled here, but only while the state
					// is 2.
					if(cellIdData.update(wifiManager.getConnectionInfo())){
						reportCellId();
					} else if (sensorType == 2) {
						scheduleScan();
					}
					} },
				scanDelayMillis);
	}
}
