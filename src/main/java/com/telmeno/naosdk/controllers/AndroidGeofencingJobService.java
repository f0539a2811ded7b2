/*
 * Handles OS geofence transitions delivered as work intents: onHandleWork reads the "event" extra
 * and the "geofences" id list, then sends enter or exit to its handlers. A preference flag,
 * inside_geofence_area, records whether the device is inside a geofence area, so the app's wake-up
 * notifier hears only the first enter and the first exit after it. Below Android O the handlers
 * start, restart or stop the coverage service; on O and later an enter starts a wake-up background
 * scan. Exits of the two meta-circle ids start a location request on a separate thread, and its
 * fix is passed to NAO managers.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * JobIntentService runs onHandleWork for queued work one call at a time on a background thread, so
 * the handlers never run on the main thread.
 */
public class AndroidGeofencingJobService extends JobIntentService {

    /**
     * Set at the start of each onHandleWork; the handlers and handleMetaCircleExit read it, so
     * they only work after that assignment.
     */
    private Context appContext;
    private String logTag = this.getClass().getSimpleName();

    /**
     * Starts the NAO service from the class name stored under "[logger]service_name"; if none is
     * stored nothing is started, and an unknown class name only prints a stack trace.
     */
    private void startNaoContext() {

        String serviceClassName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);

        Log.restricted(logTag, " >> createNaoContext ");
        if (serviceClassName != null) {

            try {

                Class serviceClass = Class.forName(serviceClassName);
                NaoServiceManager.startService(AndroidGeofencingJobService.this, serviceClass);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored inside flag, false when it was never written; AndroidGeofencingService uses
     * the same key, so both services share this state.
     */
    public static boolean isInsideOSGeofence(Context context) {
        Log.restricted(AndroidGeofencingJobService.class.getSimpleName(), ">> isInsideOSGeofence: " + PrefHelper.get(context, "inside_geofence_area", false));
        return PrefHelper.get(context, "inside_geofence_area", false);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        appContext = getApplicationContext();

        if (intent.hasExtra("event")) {

            String geofenceTransitionEvent = intent.getStringExtra("event");

            if(geofenceTransitionEvent != null) {

                ArrayList<String> geofenceIds = intent.getStringArrayListExtra("geofences");

                // Matching is case-insensitive; a missing extra or any other event value does no
                // work.
                if (geofenceTransitionEvent.equalsIgnoreCase("enter"))
                    handleEnterSiteGeofences(geofenceIds);
                else if (geofenceTransitionEvent.equalsIgnoreCase("exit"))
                    handleExitSiteGeofences(geofenceIds);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {

        Log.restricted(logTag, " >> onStopCurrentWork");

        // Returning false tells JobIntentService not to reschedule work the system interrupts, so
        // a stopped transition is dropped.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void handleEnterSiteGeofences(ArrayList<String> geofenceIds) {

        // The flag makes enter idempotent: a second enter while already inside skips the notifier
        // and the coverage start.
        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);

        Log.restricted(logTag, " >> handleEnterSiteGeofences, geofences: " + geofenceIds + " isInsideOSGeofence: " + isInsideOSGeofence);

        if(!isInsideOSGeofence){

            PrefHelper.put(appContext, "inside_geofence_area", true);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpController.loadWakeUpNotifier(appContext);

            if (wakeUpNotifier != null) {

                // Only the first id in the list chooses the coverage timeout.
                String firstGeofenceId = geofenceIds.get(0);

                wakeUpNotifier.onEnterGPSArea();

                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

                    GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar(appContext);
                    // The timeout is the one GeofenceRegistrar holds for that id; a registered
                    // 600000 is passed unchanged.
                    int locationTimeout = geofenceRegistrar.getGeofenceTimeout(firstGeofenceId);
                    Log.restricted(getClass().getSimpleName(), "handleEnterSiteGeofences >> startAndroidCoverageService -> isInside = false");
                    // -1 means no timeout is registered for the geofence: fall back to one hour
                    WakeUpController.startCoverageServiceWithTimeout(getApplicationContext(), false, locationTimeout == -1 ? 3600000 : locationTimeout);
                }
            }
        }

        // On O and later this runs on every enter while wake-up is enabled, even when the flag was
        // already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WakeUpController wakeUpController = new WakeUpController(appContext);

            if (wakeUpController.isWakeUpEnabled()) {
                wakeUpController.startWakeUpBackgroundScan(null);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void handleExitSiteGeofences(ArrayList<String> geofenceIds) {

        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.writeToLog( logTag, " >> handleExitSiteGeofences, geofences: " + geofenceIds + " isInsideOSGeofence: " + isInsideOSGeofence);

        // Meta-circles are handled apart from the site geofences
        if ((geofenceIds.contains("sites_metacircle")) || geofenceIds.contains("pdbs_metacircle")){

            // The array is copied before the meta-circle ids are removed below, so the location
            // callback still sees them; removing first would make it skip both managers.
            String[] geofences = geofenceIds.toArray(new String[geofenceIds.size()]);
            handleMetaCircleExit(geofences);
            geofenceIds.remove("sites_metacircle");
            geofenceIds.remove("pdbs_metacircle");

            // When only meta-circles exited, the inside flag and the notifier are left unchanged.
            if(geofenceIds.isEmpty()){
                return;
            }
        }

        // Exit acts only when the flag says inside, then clears it, so repeated exits do nothing
        // until the next enter.
        if(isInsideOSGeofence) {

            PrefHelper.put(appContext, "inside_geofence_area", false);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpController.loadWakeUpNotifier(appContext);

            if (wakeUpNotifier != null) {
                wakeUpNotifier.onExitGPSArea();

                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

                    // Below O, a running coverage service is restarted with true; otherwise it is
                    // stopped.
                    if (AndroidCoverageService.isRunning()) {
                        WakeUpController.startCoverageService(getApplicationContext(), true);
                    } else {
                        WakeUpController.stopCoverageService(getApplicationContext());
                    }
                }
            }
        }
    }

    protected void handleMetaCircleExit(String[] geofenceIds) {

        final Context context = appContext;

        // A NAO service is started only if none exists yet; the callback then checks
        // ensureNaoContext and logs an error when no context can be made.
        if (NaoServiceManager.getService() == null) {
            startNaoContext();
        }
        // The request runs on a new thread, so this method returns at once and onHandleWork can
        // finish before any fix arrives.
        new Thread( new Runnable() {
            @Override
            public void run() {

                new LocationRequester(context).requestLocation(new IOSLocationRequestListener() {
                    @Override
                    public void onLocationResponse(LocationFix locationFix, String locationSecure) {

                        try {
                            if (ServiceUtils.ensureNaoContext()) {
                                // Sites meta-circle: the fix and the stored logs app key go to the
                                // geofencing OS manager.
                                if (Arrays.asList(geofenceIds).contains("sites_metacircle")) {

                                    Log.writeToLog(logTag, "handleExitGeofences >> SITES_METACIRCLE_ID");
                                    NaoServiceManager.getService().getNaoContext().managers.getGeofencingOSManager()
                                                .onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));
                                }
                                    if (Arrays.asList(geofenceIds).contains("pdbs_metacircle")) {
                                        // PDBS meta-circle: the fix is passed on only when
                                        // PrefHelper.get for auto_pdbs_synchro, given the stored
                                        // logs app key, returns true.
                                        if (PrefHelper.get(context, "auto_pdbs_synchro", PrefHelper.get(context, "[logger]logs_app_key", null),false)) {
                                            Log.writeToLog(logTag, "handleExitGeofences >> PDBS_METACIRCLE_ID");
                                            NaoServiceManager.getService().getNaoContext().managers.getPdbsManager()
                                                    .onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));
                                        }
                                    }

                            } else {
                                Log.alwaysError(logTag, "handleExitGeofences >> NAOERRORCODE.GENERIC_ERROR, Can't instantiate NaoContext");
                            }
                        } catch (Exception exc) {
                            // Exceptions are logged and not rethrown; one thrown by the sites
                            // update also skips the pdbs update.
                            Log.alwaysError(logTag, "handleExitGeofences >> Exception :" + exc);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.restricted(logTag, " >> onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(logTag, " >> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
