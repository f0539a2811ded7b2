/*
 * Starts or stops the wake-up background beacon scan when Bluetooth switches on or begins
 * switching off. A fresh WakeUpController is built for each broadcast. It acts only if wake-up is
 * enabled and the device runs API 26 or later; every other action and Bluetooth state is ignored.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpController;

public class RegisterBackgroundScanReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // ERROR is the fallback when the broadcast carries no state, and it matches neither case
        // below.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            WakeUpController wakeUpController = new WakeUpController(context);

            Log.restricted(getClass().getSimpleName(), "Action: " + action + ", State: " + state + " >> listeners ? " + wakeUpController.isWakeUpEnabled());

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    if(wakeUpController.isWakeUpEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        wakeUpController.startWakeUpBackgroundScan(null);
                    }
                    break;
                //Bluetooth turning off
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if(wakeUpController.isWakeUpEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        wakeUpController.stopWakeUpBackgroundScan(null, true);
                    }
                    break;
            }
        }
    }
}
