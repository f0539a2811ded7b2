/*
 * Handles geofencing events from Google Play services on the IntentService worker thread and
 * forwards the ids of the triggering fences to AndroidGeofencingService. onHandleIntent validates
 * the event, collects the request id of every triggering geofence, and routes dwell and enter to
 * notifyEnter and exit to notifyExit. Both notify methods build the same intent, differing only in
 * the event extra, and start it through ServiceHelper. The context field is set at the start of
 * onHandleIntent and must be set before either notify method runs.
 */
package com.telmeno.models;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

public class GeofenceTransition extends IntentService {

    /**
     * Application context captured for each intent; it is null until onHandleIntent has run.
     */
    private Context context;

    /**
     * The string passed to super names the worker thread.
     */
    public GeofenceTransition() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    protected void notifyEnter(ArrayList<String> geofences) {
        Log.alwaysWarn(this.getClass().getName(), "GeofenceTransition >> onEnter");
        Intent geofenceTransitionIntent = new Intent(context, AndroidGeofencingService.class);
        geofenceTransitionIntent.putExtra("event", "enter");
        geofenceTransitionIntent.putExtra("geofences", geofences);
        ServiceHelper.startServiceCompat(context, geofenceTransitionIntent);
    }

    protected void logError(int errorCode) {
        Log.alwaysError(getClass().getName(), "Error: " + errorCode);
    }

    protected void notifyExit(ArrayList<String> geofences) {
        Log.alwaysWarn(this.getClass().getName(), "GeofenceTransition >> onExit");
        Intent geofenceTransitionIntent = new Intent(context, AndroidGeofencingService.class);
        geofenceTransitionIntent.putExtra("event", "exit");
        geofenceTransitionIntent.putExtra("geofences", geofences);
        ServiceHelper.startServiceCompat(context, geofenceTransitionIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent");

        context = getApplicationContext();
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // fromIntent returns null when the intent carries no geofencing event; that case is logged
        // and ignored.
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                logError(geofencingEvent.getErrorCode());
                return;
            }
            int transition = geofencingEvent.getGeofenceTransition();
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent unsupported geofence type");
                return;
            }

            ArrayList<String> geofenceFenceIdList = new ArrayList<>();
            for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                geofenceFenceIdList.add(geofencingEvent.getTriggeringGeofences().get(i).getRequestId());
            }
            switch (transition) {
                // Dwell is treated as an enter. The sites_metacircle id is removed only here, so
                // an enter on that fence alone forwards nothing, while an exit forwards every id
                // including it.
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                case Geofence.GEOFENCE_TRANSITION_ENTER: {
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
            Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent without event");
        }
    }
}
