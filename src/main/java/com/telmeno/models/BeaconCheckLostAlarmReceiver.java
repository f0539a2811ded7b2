/*
 * Runs on each alarm to update beacon presence and to decide whether the periodic check keeps
 * running. It first lets GeofenceMonitor mark lost beacons, then stops the background scan when
 * wake-up is disabled. Otherwise it fires the region exit if the monitor asks for one while still
 * inside. If there is no exit and it is still inside, it re-arms ConnectionCheckScheduler; every
 * other path cancels it.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpController;

public class BeaconCheckLostAlarmReceiver extends BroadcastReceiver {

    private String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.logDebugLine(context, logTag + "Check beacon lost >> inside: " + WakeUpController.isInsideBeaconRegion(context));
        Context ctx = context.getApplicationContext();
        GeofenceMonitor geofenceMonitor = new GeofenceMonitor(new PreferencesStore(ctx));
        ConnectionCheckScheduler connectionCheckScheduler = new ConnectionCheckScheduler(ctx);

        //Update the status of the beacons!
        geofenceMonitor.checkLostBeacons();

        WakeUpController wakeUpController = new WakeUpController(ctx);
        boolean hasListeners = wakeUpController.isWakeUpEnabled();
        // This path returns before stopScheduling, so any scheduled check is left as it is.
        if(!hasListeners) {
            // We don't have any listener, we should stop the background scanning.
            Log.logDebugLine(ctx, logTag + "Check beacon lost >> hasListeners: " + !wakeUpController.isWakeUpEnabled());
            wakeUpController.stopWakeUpBackgroundScan(null, true);
            return;
        }
        //Should we try to trigger an exit?
        if(geofenceMonitor.shouldTriggerExit()) {
            Log.logDebugLine(ctx, logTag + "Check beacon lost >> shouldTriggExitMonitoringRegion - isInsideMonitoringRegion: " + WakeUpController.isInsideBeaconRegion(ctx));
            // The exit is handled only while still inside; either way control then falls through
            // to stopScheduling, so no further check is scheduled.
            if (WakeUpController.isInsideBeaconRegion(ctx)) {
                BeaconScanner.handleExitRegion(ctx);
            }
        } else{
            if(WakeUpController.isInsideBeaconRegion(ctx)) {
                Log.logDebugLine(ctx, logTag + "Check beacon lost >> going to startSchedulingCheckExitJob");
                int beaconCount = geofenceMonitor.getBeaconCount();
                // A count of -1 keeps the current period; a count of 0 or more is passed through
                // as the new period setting.
                if(beaconCount > -1) {
                    //Adjust Alarm schedule period
                    connectionCheckScheduler.setPeriodSeconds(beaconCount);
                }
                connectionCheckScheduler.startScheduling();
                return;
            }
        }
        //Nothing else to do .
        connectionCheckScheduler.stopScheduling();
    }
}
