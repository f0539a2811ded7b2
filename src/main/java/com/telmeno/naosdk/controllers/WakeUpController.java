/*
 * Manages background wake-up for a site by combining geofence registration with a low-power BLE
 * scan whose results reach BackgroundScanReceiver through a PendingIntent. registerForSiteWakeUp
 * asks GeofenceRegistrar for geofences and, in its callback, calls startUuidScan. startUuidScan
 * builds one manufacturer-data filter per UUID from NaoContext and hands them to
 * startBackgroundScan. Wake-up counts as enabled while a notifier class name is stored in
 * preferences or the static listener list is non-empty. A scan counts as running while the
 * request-code-3 PendingIntent exists. Stopping removes listeners and, once none remain or a
 * timeout forces it, tears down the scheduler, region state and scan.
 */
package com.telmeno.naosdk.controllers;
import android.Manifest;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.models.BackgroundScanReceiver;
import com.telmeno.models.ConnectionCheckScheduler;
import com.telmeno.models.BeaconScanner;
import com.telmeno.models.GeofenceMonitor;
import com.telmeno.models.PreferencesStore;
import com.telmeno.models.ScanListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WakeUpController {


    private final String TAG = WakeUpController.class.getSimpleName();
    /**
     * Preferences-backed store handed to beaconRegionManager.
     */
    private PreferencesStore beaconStore;
    private Context context;
    private GeofenceMonitor beaconRegionManager;
    /**
     * Collects short failure reasons from the scan steps; reset at each registerForSiteWakeUp
     * call.
     */
    private String statusLog = "";

    /**
     * Static, so listeners registered through any instance count for isWakeUpEnabled everywhere.
     * Weak references let a listener be collected; cleared entries are pruned on the next start or
     * stop call.
     */
    public static List<WeakReference<ScanListener>> listeners = new ArrayList<>();

    // Instantiates the receiver once when this class is loaded
    static {
        new BackgroundScanReceiver();
    }

    public static List<WeakReference<ScanListener>> getListeners() {
        return listeners;
    }

    public WakeUpController(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        beaconStore = new PreferencesStore(this.context);
        beaconRegionManager = new GeofenceMonitor(beaconStore);
    }

    /**
     * Builds a new notifier on every call by reflection, from the class name in preferences, using
     * its no-arg constructor. It returns null when no name is stored or loading fails.
     */
    public static NAOWakeUpNotifier loadWakeUpNotifier(Context context) {
        try {

            String notifierClass = PrefHelper.get(context, "[logger]wake_up_notifier", null);
            if (notifierClass != null) {

                Class<?> notifierInstance = Class.forName(notifierClass);
                NAOWakeUpNotifier instance = (NAOWakeUpNotifier) notifierInstance.newInstance();
                instance.setContext(context);
                return instance;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isInsideBeaconRegion(Context context) {
        return PrefHelper.get(context, "inside_beacon_region", false);
    }

    public static void startCoverageService(Context context, boolean checkExit) {
        startCoverageServiceWithTimeout(context, checkExit, 0);
    }

    /**
     * Starts nothing unless a notifier loads and the geofencing service is available. A timeout of
     * -1 becomes 3,600,000 ms, and any other value, including 0, is passed unchanged.
     */
    public static void startCoverageServiceWithTimeout(Context context, boolean checkExit, int timeout) {
        //start service
        if (loadWakeUpNotifier(context) != null && ServiceUtils.isServiceAvailable(context, "com.telmeno.naosdk.controllers.AndroidGeofencingService")) {
            Intent mService = new Intent(context, AndroidCoverageService.class);
            mService.putExtra("extra_timeout", timeout == -1 ? 60 * 60 * 1000 /*1 hour*/ : timeout);

            // The check-exit action tells the service which mode to run in.
            if (checkExit)
                mService.setAction("action_check_exit");

            Log.logDebugLine(context, "startAndroidCoverageService >> checkExit: " + checkExit + ", timeout: " + timeout);
            ServiceHelper.startServiceOrForeground(context, mService, true);
        }

    }

    public static void stopCoverageService(Context context) {
        Intent mService = new Intent(context, AndroidCoverageService.class);
        context.stopService(mService);
    }

    public boolean isWakeUpEnabled() {
        //IF EITHER A LISTENER OR DIRECT NOTIFIER REGISTERED
        return PrefHelper.get(context, "[logger]wake_up_notifier", null) != null ||
                !listeners.isEmpty();
    }


    private Intent getBackgroundScanIntent() {

        Intent intent = new Intent(context, BackgroundScanReceiver.class);
        intent.setAction("event_new_scan_result");


        return intent;

    }

    private PendingIntent createScanIntent() {
        // Request code 3, the action and the receiver class must match isBackgroundScanRunning's
        // lookup. FLAG_CANCEL_CURRENT replaces any existing intent, and FLAG_MUTABLE lets the
        // system add the scan results.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 3, getBackgroundScanIntent(), (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));
        return pIntent;
    }

    /**
     * Tears down in order: clears the stored receiver name, stops the scan, cancels the
     * PendingIntent so isBackgroundScanRunning reports false, then disables the receiver.
     */
    @TargetApi(26)
    protected void stopBackgroundScan() {
        Log.writeToLog(TAG, ">> stopBackgroundScan");

        PrefHelper.put(context, "background_scan_receiver", "");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            Log.writeToLog(TAG, ">> stopBackgroundScan: BLE disabled");
        }


        // The scanner is null while Bluetooth is off, so stopScan is only attempted when one
        // exists.
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            Log.writeToLog(TAG, ">> stopBackgroundScan: stopScan(getBackgroundScanIntent())");
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(createScanIntent());
        }
        createScanIntent().cancel();

        // Unregister background scan broadcast receiver
        unregisterBackgroundScanReceiver();
        isBackgroundScanRunning();

    }

    /**
     * Toggles the manifest-declared receiver; DONT_KILL_APP keeps the app process running while
     * the component state changes.
     */
    public void registerBackgroundScanReceiver() {
        Log.logDebugLine(this.context, TAG + " registerBackgroundScanReceiver");
        //Enable BackgroundScanReceiver declared in Manifest.xml
        ComponentName receiver = new ComponentName(this.context, BackgroundScanReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void unregisterBackgroundScanReceiver() {
        Log.logDebugLine(this.context, TAG + " unregisterBackgroundScanReceiver");
        //Disable BackgroundScanReceiver declared in Manifest.xml
        ComponentName receiver = new ComponentName(this.context, BackgroundScanReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * FLAG_NO_CREATE returns null instead of creating an intent, so the pending intent's existence
     * is the "running" signal. With Bluetooth off, it cancels that intent and reports false, so a
     * later check also reads false.
     */
    private boolean isBackgroundScanRunning() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            Log.alwaysWarn(this.TAG, "enableBackgroundDetection: BLE disabled");
            statusLog += " - BLE disabled";
            createScanIntent().cancel();
            return false;
        }

        Intent intent = new Intent(context, BackgroundScanReceiver.class);
        intent.setAction("event_new_scan_result");

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 3, intent, (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        Log.restricted(TAG, ">> background scan is running: " + (pIntent != null));

        return pIntent != null;
    }

    /**
     * Returns true only when startScan returns 0. On success it records the receiver name, starts
     * the connection-check scheduler and enables the receiver.
     */
    protected boolean startBackgroundScan(List<ScanFilter> filters) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            Log.alwaysWarn(this.TAG, "enableBackgroundDetection: BLE disabled");
            statusLog += " - BLE disabled";
            return false;
        }

        ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();

        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        int bluetoothScannerStart = -1;
        //Start scan
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The scan is only attempted when ACCESS_FINE_LOCATION is granted.
            // Otherwise the start code stays -1 and the reason is appended to statusLog.
            bluetoothScannerStart = mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettingBuilder.build(), this.createScanIntent());
        } else {
            statusLog += " - ACCESS_FINE_LOCATION missing.";
        }

        Log.logDebugLine(context, "startBackgroundScan >> " + (bluetoothScannerStart == 0));
        Log.alwaysWarn(this.TAG, "startBackgroundScan >> " + (bluetoothScannerStart == 0));

        boolean scanStarted = (bluetoothScannerStart == 0);
        if (scanStarted) {
            PrefHelper.put(context, "background_scan_receiver", BeaconScanner.class.getName());

            ConnectionCheckScheduler scheduler = new ConnectionCheckScheduler(this.context);

            // A value of -1 or lower leaves the scheduler's own period unchanged.
            int schedulerTime = this.beaconRegionManager.getBeaconCount();
            if (schedulerTime > -1) {
                scheduler.setPeriodSeconds(schedulerTime);
            }
            scheduler.startScheduling();

            // Register for scan result
            this.registerBackgroundScanReceiver();
        }

        // Only logs the running state; the result is not used.
        isBackgroundScanRunning();


        return scanStarted;
    }


    public void setScanDuration(int signals) {
        beaconRegionManager.setSignalLevel(signals);    //600
    }

    public void setScanInterval(int period) {
        beaconRegionManager.setBeaconCount(period); //180
    }

    /**
     * Clears statusLog, then waits for the geofence result before trying the scan, so both
     * outcomes are known when the caller is notified.
     */
    public void registerForSiteWakeUp(String siteCode, final NAOWakeUpRegistrationListener wakeUpRegistrationListener) {
        statusLog = "";

        NAOWakeUpRegistrationListener ongpsRegistrationListener = new NAOWakeUpRegistrationListener() {
            @Override
            public void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS geofenceRegistrationStatus, String geofenceRegistrationMsg) {

                boolean geofenceRegistered = false;
                String geofenceStatus = "";

                if (geofenceRegistrationStatus == TNAOWAKEUP_REGISTER_STATUS.REGISTERED) {
                    geofenceRegistered = true;
                    geofenceStatus = "";
                } else {
                    geofenceRegistered = false;
                    geofenceStatus = geofenceRegistrationMsg + "\n";
                }

                // The scan is attempted whatever the geofence outcome.
                boolean scanRegStatus = startUuidScan();

                if (wakeUpRegistrationListener != null) {
                    // Four outcomes: both succeeded, both failed, only the scan succeeded, or only
                    // geofences succeeded. Each maps to its own status.
                    if (geofenceRegistered && scanRegStatus) {
                        wakeUpRegistrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, geofenceStatus + geofenceRegistrationMsg + " - site events registered!");
                    } else if (!geofenceRegistered && !scanRegStatus) {
                        //BOTH FAILED
                        wakeUpRegistrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, geofenceStatus + geofenceRegistrationMsg);
                    } else if (scanRegStatus) {
                        //GEOFENCES FAILED
                        wakeUpRegistrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_SITES_EVENTS, geofenceStatus + geofenceRegistrationMsg + "\n- Only Sites events will be send");
                    } else {
                        //SITES FAILED
                        wakeUpRegistrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_GEOFENCES_EVENTS, geofenceStatus + geofenceRegistrationMsg + "\nSite events registration issue, try turning on bluetooth on your device \n- Only Geofences events will be send");
                    }

                    //Check if inside site / site area after wake up
                    if (scanRegStatus && AndroidCoverageService.isInsideSiteArea() && loadWakeUpNotifier(context) != null) {
                        // Runs only when a registration listener was passed, and on a second
                        // notifier instance, separate from the one in the condition.
                        loadWakeUpNotifier(context).onEnterBeaconArea();
                    }
                }
            }
        };

        //Create Site Wake Up Listeners
        GeofenceRegistrar registrar = new GeofenceRegistrar(context);
        registrar.setListener(ongpsRegistrationListener);
        registrar.requestGpsGeofences(siteCode);

    }

    /**
     * Below API 21 this always returns false. If a scan already runs or wake-up is disabled, setup
     * is skipped. For example, with a scan running and a listener registered, it returns true
     * without restarting the scan.
     */
    protected boolean startUuidScan() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        if (!isBackgroundScanRunning() && isWakeUpEnabled()) {

            //1. Init wake up site data
            setScanDuration(600);
            setScanInterval(180);

            List<String> uuidList = null;
            try {
                // UUIDs are read only when external storage and the stored app key are both
                // present; any exception leaves the list null.
                if (context.getExternalFilesDir(".nao") != null && PrefHelper.get(context, "[logger]logs_app_key", null) != null) {
                    uuidList = NaoContext.getUuidList(context.getExternalFilesDir(".nao").getAbsolutePath(), PrefHelper.get(context, "[logger]logs_app_key", null));
                }
            } catch (Exception e) {
                Log.alwaysWarn(this.TAG, e.toString());
            }

            //2. Prepare filters
            if (uuidList == null || uuidList.isEmpty()) {
                statusLog += " - UUID list is empty";
                return false;
            } else {
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                for (String uuid : uuidList
                ) {
                    Log.restricted(TAG, ">>  " + uuid);

                    // 23 bytes: 2 leading positions, 16 for the UUID and 5 trailing. The mask
                    // below must have the same length, or ScanFilter.Builder rejects it.
                    byte[] scanRecord = {0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00,
                    };
                    // Only the 16 UUID bytes are matched
                    byte[] beaconScanMask = {
                            (byte) 0x000, (byte) 0x00,
                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                            (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
                    };

                    // The UUID must be 32 hex digits without dashes; fewer than 16 resulting bytes
                    // make arraycopy throw.
                    byte[] uuidBytes = hexToBytes(uuid);

                    // Offset 2 lines the UUID up with the 16 mask positions set to 0xFF.
                    System.arraycopy(uuidBytes, 0, scanRecord, 2, 16);

                    int manufacturerId = 0x004C; // Apple company identifier
                    filters.add(new ScanFilter.Builder().setManufacturerData(manufacturerId, scanRecord, beaconScanMask).build());

                }

                return startBackgroundScan(filters);
            }

        }

        // Reached when setup was skipped; reports whether a scan runs and wake-up is still
        // enabled.
        return isBackgroundScanRunning() && isWakeUpEnabled();
    }

    /**
     * Adds the listener once, compared by identity, and prunes cleared references. A null listener
     * is not added, but the scan start is still attempted.
     */
    public boolean startWakeUpBackgroundScan(ScanListener scanListener) {
        Log.restricted(TAG, "startWakeUpBackgroundScan >> new listener: " + scanListener);

        boolean authLib = false;
        Iterator<WeakReference<ScanListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            WeakReference<ScanListener> listener = iter.next();
            if (listener.get() != null&&(listener.get() == scanListener)) {
                authLib = true;
            } else if (listener.get() == null) {
                iter.remove();
            }
        }

        if (!authLib&&scanListener != null)
            listeners.add(new WeakReference<ScanListener>(scanListener));

        return startUuidScan();
    }

    /**
     * Below API 26 only the coverage service is stopped.
     */
    public void stopMonitoringForOnSiteWakeUp(){
        Log.restricted(TAG,">> stopMonitoringForOnSiteWakeUp");
        stopCoverageService(this.context);

        if (Build.VERSION.SDK_INT >= 26)
            stopWakeUpBackgroundScan(null,false);


    }

    public void stopWakeUpBackgroundScan(ScanListener scanListener, boolean timeout) {
        Log.restricted(TAG, "stopWakeUpBackgroundScan >> " + scanListener+", force: "+timeout);

        Iterator<WeakReference<ScanListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            WeakReference<ScanListener> listener = iter.next();

            // && binds tighter than ||, so an entry is removed when it is this listener or already
            // cleared.
            if (listener.get()!=null&&listener.get() == scanListener||listener.get()==null) {
                iter.remove();
            }
        }

        // Passing timeout=true forces teardown even while listeners or a notifier remain.
        if (!isWakeUpEnabled() || timeout) {
            PrefHelper.put(context,"inside_beacon_region",false);
            ConnectionCheckScheduler scheduler = new ConnectionCheckScheduler(this.context);
            scheduler.stopScheduling();

            this.beaconRegionManager.triggExitRegion();
            if (isBackgroundScanRunning())
                stopBackgroundScan();

        }
    }

    /**
     * Reads two hex digits per byte, so the input must have even length; an odd length throws on
     * the last charAt. Example: "1A" gives (1 << 4) + 10 = 26.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
