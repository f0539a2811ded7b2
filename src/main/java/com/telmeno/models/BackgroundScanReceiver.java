/*
 * Receives batched BLE scan results that the platform delivers as a broadcast and hands them to a
 * BeaconScanner subclass whose class name is stored in preferences. The scanner is built by
 * reflection on each broadcast, so the named class needs a public no-argument constructor. When no
 * class name is stored or wake-up is disabled, the receiver stops the background scan instead.
 */
package com.telmeno.models;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.WakeUpController;

import java.util.ArrayList;

public class BackgroundScanReceiver extends BroadcastReceiver {
    /**
     * Returns null when the class cannot be found, accessed or instantiated; the stack trace is
     * printed and onReceive then drops the results.
     */
    private BeaconScanner createScanner(String className, Context context){
        BeaconScanner scanner = null;
        try {
            Class<?> c = Class.forName(className);
            scanner = (BeaconScanner) c.newInstance();
            scanner.init(context.getApplicationContext());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the extra is absent, so a broadcast without a callback type is
        // ignored entirely.
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

        //Get scanner class name from preferences
        String scannerName = PrefHelper.get(context, "background_scan_receiver", null);

        if(callbackType != -1) {
            if ((scannerName != null) && new WakeUpController(context).isWakeUpEnabled()) {
                BeaconScanner scanner = createScanner(scannerName, context);
                if(scanner != null) {
                    ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                    if(results != null) {
                        scanner.onScanResults(callbackType, results);
                    }
                }
            } else {
                // We don't have any listener, we should stop the background scanning.
                Log.restricted(this.getClass().getSimpleName(), "onReceive >> stopWakeUpBackgroundScan");
                new WakeUpController(context).stopWakeUpBackgroundScan(null, true);
            }
        }
    }
}
