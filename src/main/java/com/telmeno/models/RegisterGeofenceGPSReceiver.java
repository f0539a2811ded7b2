/*
 * On each broadcast, clears the stored inside-area flag and then re-registers geofencing when it
 * can be used. That requires an enabled location provider, a declared service, and either PDB
 * geofences or wake-up enabled. When wake-up is enabled, it restores the wake-up listener from a
 * class name kept in preferences. When PDB geofences exist, it requests them with the stored app
 * key.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.GeofenceRegistrar;
import com.telmeno.naosdk.controllers.WakeUpController;
import com.telmeno.sensor.OsLocationSensor;

public class RegisterGeofenceGPSReceiver extends BroadcastReceiver{

    private final String tag = this.getClass().getName();

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context contextIn, Intent intent) {

        ContextWrapper context = new ContextWrapper(contextIn);
        String appkey = null;

        // The reset happens first and unconditionally, even when geofencing turns out to be
        // unusable.
        PrefHelper.put(contextIn, "inside_geofence_area", false);
        Log.logDebugLine(contextIn, tag + " RegisterGeofenceGPSReceiver");

        WakeUpController wakeUpController = new WakeUpController(contextIn);

        // We need an enabled location provider and a declared service,
        // and either wake up enabled or PDB geofences
        boolean canUseGeofencing = OsLocationSensor.hasEnabledProvider(context);
        if(canUseGeofencing){
            GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar(contextIn);
            boolean serviceDeclared = geofenceRegistrar.isServiceDeclared();
            boolean siteGeofence = geofenceRegistrar.hasGpsGeofences();
            boolean pdbGeofence = geofenceRegistrar.hasPdbGeofences();

            // Site GPS geofences alone do not qualify; siteGeofence is only logged.
            if(!serviceDeclared || (!pdbGeofence && !wakeUpController.isWakeUpEnabled()))
                canUseGeofencing = false;

            if(canUseGeofencing) {
                Log.restricted(tag, "geofencing enabled, siteGeofences : " + siteGeofence + " - pdbGeofence : " + pdbGeofence);

                // if background scan is enabled, register right now the listener
                if(wakeUpController.isWakeUpEnabled()) {

                    try {
                        // Nothing is re-enabled when no listener class name has been stored.
                        String listenerClassName = PrefHelper.get(contextIn, "[logger]wake_up_notifier", null);
                        if(listenerClassName != null) {
                            // Loads the listener class by reflection. If the class cannot be
                            // found, the error is printed and the PDB step below still runs.
                            Class listenerClass = Class.forName(listenerClassName);
                            // The app key may be null when none has been stored; it is passed on
                            // as it is.
                            appkey = PrefHelper.get(contextIn, "[logger]logs_app_key", null);
                            NAOServicesConfig.enableOnSiteWakeUp(contextIn, appkey, listenerClass, null);
                        }

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if(pdbGeofence){
                    appkey = PrefHelper.get(contextIn, "[logger]logs_app_key", null);
                    geofenceRegistrar.requestPdbGeofences(appkey);
                }
            }
        }
    }

}
