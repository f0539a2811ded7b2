/*
 * Wraps the Android significant-motion trigger sensor and turns each trigger into a
 * MotionCallback.onMotionStart() call. The constructor looks up the sensor and builds a trigger
 * listener; startSensing requests it and stopSensing cancels it. A trigger sensor disarms after
 * firing, so the listener re-requests itself, and motion keeps being reported until stopSensing
 * cancels it. setListener must be called before the first trigger, because onTrigger calls the
 * callback directly.
 */
package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.MotionCallback;
import com.telmeno.models.AbstractSensor;
import com.telmeno.naosdk.api.ISensorObserver;

public class SignificantMotionSensor extends AbstractSensor {
	
	private final TriggerEventListener listener ;
	private final SensorManager sensorManager;
	private final Sensor motionSensor;
	private boolean sensorSupported =false;
	private MotionCallback callback;
	/**
	 * Event timestamp of the first trigger, in nanoseconds; zero, together with triggerTimeMillis,
	 * means no trigger has been seen yet.
	 */
	private  long triggerTimestamp=0;
	/**
	 * Wall-clock time of the first trigger, taken when onTrigger ran rather than from the event.
	 */
	private  long triggerTimeMillis=0;
	
	public SignificantMotionSensor(ContextWrapper cbContext, ISensorObserver cbObserver) {
		tag = "[SignificantMotion]";
		// With a null cbContext, the inherited context field is used as it stands.
		if( cbContext != null ) {
			context =  cbContext;
		}
	
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		// getDefaultSensor returns null on devices without this sensor; startSensing and
		// stopSensing then only log a warning.
		sensorSupported = (motionSensor != null);
		listener = new TriggerEventListener() {
			@Override
			public void onTrigger(TriggerEvent event) {
				// keep the time of the first trigger only
				if (triggerTimestamp==0 && triggerTimeMillis==0){
					triggerTimestamp = event.timestamp;
					triggerTimeMillis= System.currentTimeMillis();
				}

				callback.onMotionStart();

				// a trigger sensor fires once, so request it again
				startSensing();
			}

		};
	}
	
	
	@Override
	public boolean isActive() {
		return false;
	}
	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void run() {} 
	
	@Override
	public void pause() {} 
	@Override
	public void resume() {}
	
	@Override
	public boolean startSensing() {
		if (sensorSupported) {
			sensorManager.requestTriggerSensor(listener, motionSensor);
		} else {
			Log.alwaysWarn(tag,"Device not support SignificantMotion");
		}
		return true;
	}
	@Override
	public void stopSensing() {
		if (sensorSupported){
			sensorManager.cancelTriggerSensor(listener, motionSensor);
		} else {
			Log.alwaysWarn(tag,"Device not support SignificantMotion");
		}

	}
	public void setListener(MotionCallback motionCallback){
		callback= motionCallback;
	}

}
