/*
 * Turns BLE scan results into iBeacon UUIDs, hands each result to the listeners held by
 * WakeUpController, and uses a GeofenceMonitor to decide when to run the region entry or exit
 * handling. init must run before onScanResults, because regionTracker, exitScheduler and context
 * are only set there. On entry it stores an inside flag, notifies listeners, may start the
 * coverage service and starts the exit scheduler. Exit handling is static, so it can run without a
 * scanner instance.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.AndroidCoverageService;
import com.telmeno.naosdk.controllers.WakeUpController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BeaconScanner {

    private GeofenceMonitor regionTracker;
    private ConnectionCheckScheduler exitScheduler;
    private Context context;
    private final String tag = BeaconScanner.class.getName();

    final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so 0x3A gives "3A".
     * Masking with 0xFF stops a negative byte from producing a negative table index.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }

        return new String(chars);
    }

    private String getBeaconUuid(ScanResult scanResult) {
        // A result without a scan record yields null, and onScanResults then skips it.
        if (scanResult.getScanRecord() == null)
            return null;
        return parseUuid(scanResult.getScanRecord().getBytes());
    }

    private void handleEnterRegion() {
        Log.writeToLog(tag, ">> handleEnterMonitoringRegion");

        PrefHelper.put(context,"inside_beacon_region",true);
        if (WakeUpController.getListeners() != null) {
            for (WeakReference<ScanListener> listener : WakeUpController.getListeners()) {
                ScanListener scanListener = listener.get();
                if (scanListener != null)
                    scanListener.onEnterMonitoringRegion();
            }
        } else {
            // With no listener list, wake-up must be enabled to continue. If it is disabled, the
            // background scan is stopped and the method returns before the coverage service and
            // exit scheduler are touched.
            WakeUpController wakeUpController = new WakeUpController(context);
            if (!wakeUpController.isWakeUpEnabled()) {
                wakeUpController.stopWakeUpBackgroundScan(null, true);
                return;
            }
        }

        // The coverage service is started only when it is not already running and a wake-up
        // notifier is stored.
        if (!AndroidCoverageService.isRunning() && WakeUpController.loadWakeUpNotifier(context) != null) {
            Log.restricted(tag, "handleEnterMonitoringRegion >> startAndroidCoverageService");

            WakeUpController.startCoverageService(context, false);
        }

        int beaconCount = regionTracker.getBeaconCount();
        // -1 means no stored value, in which case the scheduler period is left unchanged before
        // scheduling starts.
        if (beaconCount > -1) {
            exitScheduler.setPeriodSeconds(beaconCount);
        }
        exitScheduler.startScheduling();
    }

    public static void handleExitRegion(Context context) {
        Log.writeToLog("WakeUpControllerReceiver", ">> handleExitMonitoringregion");
        PrefHelper.put(context,"inside_beacon_region",false);
        Log.restricted("WakeUpControllerReceiver", "handleExitMonitoringRegion >> notifier: " + (WakeUpController.loadWakeUpNotifier(context) != null) + ", listeners: " + WakeUpController.getListeners().size());
        if (WakeUpController.loadWakeUpNotifier(context) != null) {


            // Passes true here, where entry handling passes false.
            WakeUpController.startCoverageService(context, true);
        }

        if (WakeUpController.getListeners().size() > 0) {
            for (WeakReference<ScanListener> listener : WakeUpController.getListeners()) {
                ScanListener scanListener = listener.get();
                if (scanListener != null)
                    scanListener.onExitMonitoringRegion();
            }
        }
    }

    /**
     * Searches start offsets 2 to 5 for the bytes 0x02, 0x15 at startByte+2 and startByte+3. The
     * 16 UUID bytes then start at startByte+4. For example, 0x02 at index 7 and 0x15 at index 8
     * give startByte 5, UUID bytes 9 to 24, and a record of at least 29 bytes.
     */
    public String parseUuid(byte[] scanRecord) {
        if (scanRecord == null)
            return null;
        int startByte = 2;
        boolean patternFound = false;
        while (startByte <= 5 && startByte + 3 < scanRecord.length) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            }
            startByte++;
        }
        String uuid = null;
        if (patternFound && scanRecord.length > startByte + 23) {

            //Convert to hex String
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
            // 16 bytes always give exactly 32 uppercase hex characters, with no dashes.
            uuid = bytesToHex(uuidBytes).substring(0, 32);

            byte txPower = scanRecord[startByte + 20];
            byte Rssi = scanRecord[startByte + 21];
            byte urlscheme = scanRecord[startByte + 22];
            byte urlscode = scanRecord[startByte + 23];
        }
        return uuid;
    }

    /**
     * synchronized, so batches from different threads update regionTracker one at a time. Only
     * eventType 1 notifies listeners and updates the region logic.
     */
    public synchronized void onScanResults(int eventType, ArrayList<ScanResult> results) {
        for (ScanResult result : results) {

            String uuid = getBeaconUuid(result);
            if (uuid == null)
                continue;

            Log.restricted(tag, "onScanResult: " + uuid);

            if (eventType == 1) {
                if (WakeUpController.getListeners() != null) {
                    for (WeakReference<ScanListener> listener : WakeUpController.getListeners()) {
                        ScanListener scanListener = listener.get();
                        if (scanListener != null)
                            scanListener.onNewMeasurement(result);
                    }
                }
                // Exit handling is considered only when onBeaconSeen returns false,
                // checkLostBeacons reports true and shouldTriggerExit agrees.
                if (regionTracker.onBeaconSeen(uuid, System.currentTimeMillis()))
                    handleEnterRegion();
                else if (regionTracker.checkLostBeacons()) {
                    if (regionTracker.shouldTriggerExit()) {
                        handleExitRegion(context);
                    }
                }
            }


        }
    }

    /**
     * Creates a GeofenceMonitor backed by a PreferencesStore, so region state persists in shared
     * preferences across restarts.
     */
    public void init(Context context) {
        this.context = context;
        regionTracker = new GeofenceMonitor(new PreferencesStore(context));
        exitScheduler = new ConnectionCheckScheduler(context);
    }

}
