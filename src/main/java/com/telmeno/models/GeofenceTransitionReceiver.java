/*
 * Runs as a BroadcastReceiver. It decodes the geofencing event from the broadcast, logs and drops
 * errors and any transition other than enter, dwell or exit, and forwards the ids of the
 * triggering fences to AndroidGeofencingService with an event extra of enter or exit. notifyEnter
 * and notifyExit rely on the context field that onReceive stores first, so they must not be called
 * before onReceive.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

/**
 * Forwards geofence enter and exit transitions to the AndroidGeofencingService.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    /**
     * Holds the context passed to onReceive as it is, not the application context, and is replaced
     * on every broadcast.
     */
    private Context context;

    protected void notifyEnter(ArrayList<String> geofences) {
        Log.alwaysWarn(this.getClass().getName(), "GeofenceTransitionReceiver >> onEnter");
        Intent geofenceTransitionIntent = new Intent(context, AndroidGeofencingService.class);
        geofenceTransitionIntent.putExtra("event", "enter");
        geofenceTransitionIntent.putExtra("geofences", geofences);
        ServiceHelper.startServiceCompat(context, geofenceTransitionIntent);
    }

    protected void logError(int errorCode) {
        Log.alwaysError(getClass().getName(), "Error: " + errorCode);
    }

    protected void notifyExit(ArrayList<String> geofences) {
        Log.alwaysWarn(this.getClass().getName(), "GeofenceTransitionReceiver >> onExit");
        Intent geofenceTransitionIntent = new Intent(context, AndroidGeofencingService.class);
        geofenceTransitionIntent.putExtra("event", "exit");
        geofenceTransitionIntent.putExtra("geofences", geofences);
        ServiceHelper.startServiceCompat(context, geofenceTransitionIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onReceive");

        // Stored before any notify call, because both notify methods build their intent from this
        // field.
        this.context = context;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                logError(geofencingEvent.getErrorCode());
                return;
            }
            int transition = geofencingEvent.getGeofenceTransition();
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent unsupported geofence type");
                return;
            }

            ArrayList<String> geofenceFenceIdList = new ArrayList<>();
            for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                geofenceFenceIdList.add(geofencingEvent.getTriggeringGeofences().get(i).getRequestId());
            }
            switch (transition) {
                // Dwell falls through to the enter case and is reported as enter.
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                case Geofence.GEOFENCE_TRANSITION_ENTER: {
                    // ArrayList.remove(Object) drops only the first sites_metacircle entry; if no
                    // other id remains, no enter is forwarded. Exits are forwarded with the full
                    // list, that id included.
                    geofenceFenceIdList.remove("sites_metacircle");

                    if (geofenceFenceIdList.isEmpty()) {
                        return;
                    }
                    notifyEnter(geofenceFenceIdList);
                }
                break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:

                    notifyExit(geofenceFenceIdList);
                    break;
            }
        } else {
            Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent without event");
        }
    }
}
