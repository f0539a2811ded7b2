/*
 * Owns the Android sensor objects that the native positioning library asks for through create,
 * building each one lazily and afterwards reusing it with the newly given observer.
 * applyLoggerSettings builds the same instances all at once and starts or stops each from a set of
 * logger flags, and stopSensors finishes delivery on every one that exists. Wi-Fi scan reports and
 * BLE measurements come back through onMeasurement and reach an optional logger listener as
 * counts. A significant-motion sensor started at construction drives a 60-second periodic timer.
 * The class also reports per-sensor state for display and decides, by Android version and region
 * presence, whether to acquire or release the wake lock.
 */
package com.telmeno.naosdk.managers;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.StringResources;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.MotionCallback;
import com.telmeno.helpers.PeriodicTimer;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.AbstractSensor;
import com.telmeno.models.Measurement;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.WifiScanReport;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.WakeUpController;
import com.telmeno.sensor.BleSensor;
import com.telmeno.sensor.CellInfoSensor;
import com.telmeno.sensor.MagnetoSensor;
import com.telmeno.sensor.MemsSensor;
import com.telmeno.sensor.OsLocationSensor;
import com.telmeno.sensor.SignificantMotionSensor;
import com.telmeno.sensor.WifiCellIdSensor;
import com.telmeno.sensors.WifiSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SensorProxyManager extends ISensorProxyFactory implements MeasurementListener, MotionCallback
{
    /**
     * Created and started in the constructor, unlike the other sensors, which are created only
     * when create or ensureSensors first needs them.
     */
    protected SignificantMotionSensor significantMotionSensor;

    protected WifiSensor wifiSensor;
    protected BleSensor bleSensor;
    protected MagnetoSensor magnetoSensor;
    protected MemsSensor memsSensor;
    protected OsLocationSensor locationSensor;
    protected WifiCellIdSensor wifiCellIdSensor;
    protected CellInfoSensor cellInfoSensor;

    /**
     * Optional receiver for the Wi-Fi access-point and BLE beacon counts; while null,
     * onMeasurement does nothing.
     */
    private LoggerNaoLocationListener loggerListener;

    /**
     * Used to build every sensor, to resolve the state labels and to check geofence or
     * beacon-region presence for the wake lock.
     */
    private ContextWrapper context;
    private PeriodicTimer motionTimer;

    /**
     * Monitor held by onMeasurement while it reads loggerListener and forwards counts.
     */
    private Object lock = new Object();

    /**
     * Values produced by sensorState: NOT_AVAILABLE for a missing or inactive sensor, otherwise
     * RUNNING or NOT_RUNNING.
     */
    public enum SensorState {
        NOT_AVAILABLE, NOT_RUNNING, RUNNING
    }

    public SensorProxyManager(ContextWrapper context)
    {
        this.context = context;
        // Fields are still null when the constructor runs, so this branch always runs and motion
        // sensing starts as soon as the manager exists.
        if (significantMotionSensor == null) {
            significantMotionSensor = new SignificantMotionSensor(context, null);
            significantMotionSensor.setListener(this);
            significantMotionSensor.startSensing();
        }
    }

    /**
     * Below Android 12 the legacy BLUETOOTH and BLUETOOTH_ADMIN pair is required, and from Android
     * 12 only BLUETOOTH_SCAN is checked.
     */
    private boolean hasBluetoothPermission(ContextWrapper context)
    {
        int res = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

            res  = context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
            // OR-ing works because PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1: 0|0 stays
            // 0 (granted), while 0|-1 gives -1, so both permissions must be granted to pass.
            res |= context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        }
        else {

            res = context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            android.util.Log.d(SensorProxyManager.class.getSimpleName(), "Android12 resBLUETOOTH_SCAN: " + res);
        }
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null sensor and an inactive one both map to NOT_AVAILABLE; only an active sensor is asked
     * whether it is running.
     */
    private SensorState sensorState(AbstractSensor s)
    {
        if(s != null && s.isActive())
        {
            if(s.isRunning())
                return SensorState.RUNNING;
            else
                return SensorState.NOT_RUNNING;
        }
        else
            return SensorState.NOT_AVAILABLE;
    }

    /**
     * Creates every missing sensor with a null observer, so applyLoggerSettings can drive them
     * without the native library having asked for them. MEMS is built before the magneto sensor
     * because the magneto sensor is constructed on top of memsSensor.
     */
    private void ensureSensors() {
        if (wifiSensor == null) {
            wifiSensor = new WifiSensor(context, null, false);
            wifiSensor.setListener(this);
        }
        if (bleSensor == null) {
            // If initBleSensor returns false, this listener is not attached. Without the
            // permission bleSensor stays null. Without the BLE feature bleSensor is already
            // non-null, so later calls never retry this branch.
            if (initBleSensor(context, null)) {
                bleSensor.setListener(this);
            }
        }
        if (memsSensor == null) {
            memsSensor = new MemsSensor(context, null);
        }
        if (locationSensor == null) {
            locationSensor = new OsLocationSensor(context, null);
        }
        if (magnetoSensor == null) {
            magnetoSensor = new MagnetoSensor(context, memsSensor);
        }
        if (wifiCellIdSensor == null) {
            wifiCellIdSensor = new WifiCellIdSensor(context, null);
        }
        if (cellInfoSensor == null) {
            cellInfoSensor = new CellInfoSensor(context, null);
        }
    }

    /**
     * Returns true only when the permission is granted, the OS is 4.3 or later and the device
     * reports the BLE feature. The bleSensor field is assigned before the feature check, so it can
     * be non-null even when this returns false.
     */
    private boolean initBleSensor(ContextWrapper context, ISensorObserver observer)
    {
        if (!hasBluetoothPermission(context)) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "BLUETOOTH permission not granted to the given package ...");
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            Log.alwaysWarn(SensorProxyManager.class.getName(), "Device on version >= 4.3  -> Create BleSensor43");
            bleSensor = new BleSensor(context, observer);
            if (!bleSensor.hasBleFeature()) {

                Log.alwaysWarn(SensorProxyManager.class.getName(), "BlueTooth LE not suported for this device: "+android.os.Build.MODEL);
                return false;
            }
            return true;
        } else {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "BlueTooth not started for this android version : " + android.os.Build.VERSION.SDK_INT);
            return false;
        }
    }

    // MeasurementListener
    @Override public void onMeasurement(Measurement m)
    {
        synchronized (lock) {
            // Matches exact classes through getClass(), so a subclass of either measurement type
            // is ignored, as is every other measurement type.
            if (m.getClass() == WifiScanReport.class) {
                int count = ((WifiScanReport) m).accessPointCount();
                if (loggerListener != null) {
                    loggerListener.NotifyWifiAPsNumberUpdate(count);
                }
            } else if (m.getClass() == BleMeasurement.class) {
                int count = ((BleMeasurement) m).getNbMeas();
                if (loggerListener != null) {
                    loggerListener.NotifyBleBeaconsNumberUpdate(count);
                }
            }
        }
    }

    /**
     * Each case reuses the existing instance and only swaps its observer, so repeated requests for
     * one type always get the same object back. An unknown type returns null.
     */
    @Override public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer)
    {
        Log.restricted(SensorProxyManager.class.getName(), "Create ISensorProxy from native : " + sensorType);
		/* CALLED FROM THE CPP LIBRARY */

        switch(sensorType)
        {
            case WIFI:
                if(wifiSensor==null)
                    wifiSensor = new WifiSensor(context, observer, false);
                else
                    wifiSensor.setObserver(observer);
                // The listener is attached again on every request, so a sensor first built by
                // ensureSensors also keeps feeding onMeasurement.
                wifiSensor.setListener(this);
                return wifiSensor;
            case BLE:
                if (bleSensor == null) {

                    // If BLE setup fails, the return below is null when permission is missing, or
                    // a sensor without the BLE feature.
                    if (initBleSensor(context, observer)) {
                        bleSensor.setListener(this);
                    }
                }else {

                    bleSensor.setObserver(observer);
                    bleSensor.setListener(this);
                }
                // A BLE request also creates the cell info sensor, with no observer, if it does
                // not exist yet; a later CELLINFO request then takes the else branch and only sets
                // the observer, skipping the immediate start.
                if(cellInfoSensor == null)
                    cellInfoSensor = new CellInfoSensor(context, null);
                return bleSensor;
            case MEMS:
                if (memsSensor == null)
                    memsSensor = new MemsSensor(context, observer);
                else
                    memsSensor.setObserver(observer);
                return memsSensor;
            case LOCOS:
                if (locationSensor == null)
                    locationSensor = new OsLocationSensor(context, observer);
                else
                    locationSensor.setObserver(observer);
                return locationSensor;
            case MEMS_MAGNETO:
                // Receives whatever memsSensor holds at this moment, which is null if MEMS was
                // neither requested nor created by ensureSensors before.
                if (magnetoSensor == null)
                    magnetoSensor = new MagnetoSensor(context, memsSensor);
                magnetoSensor.setObserver(observer);
                return magnetoSensor;
            case CELLID:
                if (wifiCellIdSensor == null)
                    wifiCellIdSensor = new WifiCellIdSensor(context, observer);
                else
                    wifiCellIdSensor.setObserver(observer);
                return wifiCellIdSensor;
            case CELLINFO:
                if (cellInfoSensor == null) {
                    cellInfoSensor = new CellInfoSensor(context, observer);
                    // a newly created cell info sensor is started right away
                    cellInfoSensor.onNativeEvent(0, 0);
                }
                else
                    cellInfoSensor.setObserver(observer);
                return cellInfoSensor;
            default:
                Log.alwaysWarn(SensorProxyManager.class.getName(), "sensorType problem ...");
                return null;
        }
    }

    // on motion start => (re)start a 60 seconds periodic timer
    @Override public void onMotionStart()
    {
        // Only one timer is ever kept: the first motion creates it, and each later motion start
        // resets the same timer to 60 instead of adding another.
        if (motionTimer == null) {
            motionTimer = new PeriodicTimer(60);
            motionTimer.setListener(this);
        } else
            motionTimer.reset(60);

        Log.logDebugLine(context, "[MOTION] START");
    }

    /**
     * Only logs; the periodic timer keeps running after motion ends.
     */
    @Override public void onMotionEnd()
    {
        Log.logDebugLine(context, "[MOTION] END");
    }

    public BleSensor getBleSensor() { return bleSensor; }

    /**
     * Has no effect while no BLE sensor exists, and the flag is not kept for a sensor created
     * later.
     */
    @Override public void bleResetEnabled(boolean reset){
        if(bleSensor != null)
            bleSensor.setResetEnabled(reset);
    }

    /**
     * A sensor never created (BLE without its permission) is NOT_AVAILABLE; the OS location and
     * magneto sensors are dereferenced without a null check.
     */
    public Map<String, SensorState> getSensorStates()
    {
        // Keys are label strings resolved through the context rather than constants, so callers
        // must look entries up with the same string resources.
        Map<String, SensorState> res = new HashMap<String, SensorState>();
        res.put(context.getString(StringResources.LOCOS_LABEL), locationSensor.isActive() ? (locationSensor.isRunning() ? SensorState.RUNNING : SensorState.NOT_RUNNING) : SensorState.NOT_AVAILABLE);
        res.put(context.getString(StringResources.WIFI_LABEL), sensorState(wifiSensor));
        res.put(context.getString(StringResources.WIFI_CELLID_LABEL), sensorState(wifiCellIdSensor));
        res.put(context.getString(StringResources.BLE_LABEL), sensorState(bleSensor));
        res.put(context.getString(StringResources.MEMS_LABEL), sensorState(memsSensor));
        // Both magneto entries come from the one magneto sensor: the magneto label needs magnetic
        // availability and uses isRunning, while the gyro label needs gyro availability and treats
        // isMagnetoOn as running.
        res.put(context.getString(StringResources.MAGNETO_LABEL), !magnetoSensor.isMagneticAvailable() ? SensorState.NOT_AVAILABLE : magnetoSensor.isRunning() ? SensorState.RUNNING : SensorState.NOT_RUNNING);
        res.put(context.getString(StringResources.MAGNETO_GYRO_LABEL), !magnetoSensor.isGyroAvailable() ? SensorState.NOT_AVAILABLE : magnetoSensor.isMagnetoOn() ? SensorState.RUNNING : SensorState.NOT_RUNNING);
        return res;
    }

    public SignificantMotionSensor getSignificantMotionSensor() { return significantMotionSensor; }


    /**
     * Finishes delivery on each sensor that exists but leaves the fields set, so a later create or
     * applyLoggerSettings reuses these same instances. The significant-motion sensor from the
     * constructor is not touched here.
     */
    public void stopSensors()
    {
        if (wifiSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit wifi sensor  .....");
            wifiSensor.finishDelivery();
        }
        if (bleSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit ble sensor  .....");
            bleSensor.finishDelivery();
        }
        if (locationSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit osloc sensor  .....");
            locationSensor.finishDelivery();
        }
        if (memsSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit mems sensor  .....");
            memsSensor.finishDelivery();
        }
        if (magnetoSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit mems magneto sensor  .....");
            magnetoSensor.finishDelivery();
        }
        if (wifiCellIdSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit wifi cellId sensor  .....");
            wifiCellIdSensor.finishDelivery();
        }
        if (cellInfoSensor != null) {
            Log.alwaysWarn(SensorProxyManager.class.getName(), "quit cellInfo sensor  .....");
            cellInfoSensor.finishDelivery();
        }
    }

    public void setLocationListener(LoggerNaoLocationListener loggerListener) {
        this.loggerListener = loggerListener;
    }

    /**
     * The wifi flag drives the Wi-Fi cell-id, Wi-Fi and cell info sensors, ble drives BLE, gps
     * drives OS location, and mems drives MEMS and magneto. In each call, a first argument of 0
     * goes with the "Starting" log and 1 with the "Stoping" log.
     */
    public void applyLoggerSettings(boolean wifi, boolean ble, boolean mems, boolean gps) {
        // Must run first so every sensor below exists; BLE can still be null without permission,
        // and its block is then skipped.
        ensureSensors();

        if (wifiCellIdSensor != null) {
            if (wifi) {
                wifiCellIdSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting wifi cell-d sensors from logger .....");
            } else {
                wifiCellIdSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping wifi cell-d sensors from logger .....");
            }
        }

        if (wifiSensor != null) {
            if (wifi) {
                wifiSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting wifi sensors from logger .....");
            } else {
                wifiSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping wifi sensors from logger .....");
            }
        }

        if (bleSensor != null) {
            if (ble) {
                bleSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting ble sensors from logger .....");
            } else {
                bleSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping ble sensors from logger .....");
            }
        }

        if (locationSensor != null) {
            if (gps) {
                locationSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting locos sensors from logger .....");
            } else {
                locationSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping locos sensors from logger .....");
            }
        }

        if (memsSensor != null) {
            if (mems) {
                memsSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting mems sensors from logger .....");
            } else {
                // MEMS, magneto and cell info are stopped only when ble is also off. For example,
                // mems=false with ble=true leaves MEMS and magneto in their previous state, and
                // wifi=false with ble=true leaves cell info as it was.
                if (!ble) {
                    memsSensor.onNativeEvent(1, 1);
                    Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping mems sensors from logger .....");
                }
            }
        }

        if (magnetoSensor != null) {
            if (mems) {
                magnetoSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting mems magneto sensors from logger .....");
            } else if (!ble) {
                magnetoSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping mems magneto sensors from logger .....");
            }
        }

        if (cellInfoSensor != null) {
            if (wifi) {
                cellInfoSensor.onNativeEvent(0, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Starting cell info sensors from logger .....");
            } else if (!ble) {
                cellInfoSensor.onNativeEvent(1, 1);
                Log.alwaysWarn(SensorProxyManager.class.getName(), "Stoping cell info sensors from logger .....");
            }
        }
    }

    /**
     * With checkGeofence the test reduces to "below Android O and inside an OS geofence": on
     * Android O and above, (O or inside) and not-O is always false, so the lock is always
     * released.
     */
    @Override public void releaseWakelock(boolean checkGeofence) {
        // with checkGeofence below Android O, the wakelock is kept while inside an OS geofence
        if (!checkGeofence || !((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AndroidGeofencingService.isInsideOSGeofence(this.context)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            NaoServiceManager.releaseWakeLock();
        }
    }

    /**
     * Without checkGeofence the lock is acquired unconditionally, using the application context.
     */
    @Override public void requestWakelock(boolean checkGeofence) {
        // with checkGeofence, the wakelock is only acquired inside a beacon region (Android O and above) or an OS geofence (below Android O)
        if (!checkGeofence || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WakeUpController.isInsideBeaconRegion(this.context)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AndroidGeofencingService.isInsideOSGeofence(this.context)))) {
            NaoServiceManager.acquireWakeLock(this.context.getApplicationContext());
        }
    }

    /**
     * Motion state changes are not acted on here; motion handling goes through onMotionStart and
     * onMotionEnd.
     */
    @Override public void onStateChanged(boolean motion)
    {
    }

    /**
     * Ignored while no BLE sensor exists; the address list is handed on to the existing sensor.
     */
    @Override public void setBLEDevicesScanFilter(ArrayList<String> addresses) {
        if(bleSensor != null)
        {
            Log.alwaysWarn("SCANFILTER", "size: "+addresses.size());
            bleSensor.setScanFilter(addresses);
        }
    }

    /**
     * Ignored while no BLE sensor exists, so a map set before BLE is created does not reach it.
     */
    @Override public void setUuidMap(UuidMap map) {
        if(bleSensor != null) {
            bleSensor.setUuidMap(map);
        }
    }
}
