/*
 * Handles OS geofence transitions as a started Service: onStartCommand reads the "event" extra and
 * the "geofences" id list, then sends enter or exit to handlers that each end with stopSelf. On
 * Android O and later, onCreate puts the service in the foreground with the app's wake-up
 * notification or a default one. A preference flag, inside_geofence_area, lets the wake-up
 * notifier hear only the first enter and the first exit after it. Below O the handlers also start,
 * restart or stop the coverage service. Meta-circle exits start a background location request, and
 * its fix goes to NAO managers.
 */
package com.telmeno.naosdk.controllers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telmeno.StringResources;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.notification.NotificationHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class AndroidGeofencingService extends Service {

    private Context appContext;
    /**
     * The notification shown while in the foreground; it is only set on O and later.
     */
    private Notification notification;
    private String logTag = this.getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Loaded here only to supply the foreground notification; the handlers load the notifier
        // again for each event.
        NAOWakeUpNotifier wakeUpNotifier = WakeUpController.loadWakeUpNotifier(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (wakeUpNotifier != null)
                notification = wakeUpNotifier.wakeUpNotification();
            // Fall back to a default notification when the app supplies none
            if (notification == null) {
                notification = NotificationHelper.buildSimpleNotification(appContext, appContext.getString(StringResources.notificationLabel), appContext.getString(StringResources.notificationLabel),
                        android.R.drawable.ic_dialog_info,
                        NotificationHelper.createNotificationChannel(appContext), false, false, false,
                        null, null);
            }
            // On O and later, where background services are limited, the service enters the
            // foreground in onCreate with the fixed id 1000, before any event is handled; below O
            // it stays a plain background service.
            startForeground(1000, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.hasExtra("event")) {

            String geofenceTransitionEvent = intent.getStringExtra("event");

            if(geofenceTransitionEvent != null) {
                ArrayList<String> geofenceIds = intent.getStringArrayListExtra("geofences");

                // Matching is case-insensitive; only "enter" and "exit" reach a handler.
                if (geofenceTransitionEvent.equalsIgnoreCase("enter"))
                    handleEnterGeofences(geofenceIds);
                else if (geofenceTransitionEvent.equalsIgnoreCase("exit"))
                    handleExitGeofences(geofenceIds);
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until a new start
        // intent arrives, so no event is replayed.
        return START_NOT_STICKY;
    }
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
                NaoServiceManager.startService(appContext, serviceClass);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored inside flag, false when it was never written; AndroidGeofencingJobService
     * uses the same key, so both services share this state.
     */
    public static boolean isInsideOSGeofence(Context context) {
        Log.restricted(AndroidGeofencingService.class.getSimpleName(), ">> isInsideOSGeofence: " + PrefHelper.get(context, "inside_geofence_area", false));
        return PrefHelper.get(context, "inside_geofence_area", false);
    }

    protected void handleEnterGeofences(ArrayList<String> geofenceIds) {

        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);

        Log.restricted(logTag, " >> handleEnterGeofences, geofences: " + geofenceIds + " isInsideOSGeofence: " + isInsideOSGeofence);
        // Only the first enter after an exit sets the flag and notifies; repeated enters go
        // straight to stopSelf.
        if(!isInsideOSGeofence){

            PrefHelper.put(appContext, "inside_geofence_area", true);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpController.loadWakeUpNotifier(appContext);

            if (wakeUpNotifier != null) {

                // Only the first id in the list chooses the coverage timeout.
                String firstGeofenceId = geofenceIds.get(0);

                wakeUpNotifier.onEnterGPSArea();

                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

                    GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar(appContext);
                    // The timeout GeofenceRegistrar holds for that id is used; for example, 600000
                    // passes unchanged, while -1 becomes 3600000.
                    int locationTimeout = geofenceRegistrar.getGeofenceTimeout(firstGeofenceId);
                    // -1 means no timeout is registered for the geofence: fall back to one hour
                    Log.restricted(getClass().getSimpleName(), "handleEnterGeofences >> startAndroidCoverageService -> location timeout: " + (locationTimeout == -1 ? 3600000 : locationTimeout));
                    WakeUpController.startCoverageServiceWithTimeout(getApplicationContext(), false, locationTimeout == -1 ? 3600000 : locationTimeout);
                }
            }
        }

        // The service stops after every enter, whichever branch ran.
        stopSelf();
    }

    protected void handleExitGeofences(ArrayList<String> geofenceIds) {

        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);

        Log.writeToLog( logTag, " >> handleExitGeofences, geofences: " + geofenceIds + " isInsideOSGeofence: " + isInsideOSGeofence);
        // Copied before the meta-circle ids are removed from the list, so handleMetaCircleExit
        // still receives them.
        String[] geofences = geofenceIds.toArray(new String[geofenceIds.size()]);

        // Meta-circles are handled apart from the site geofences
        if ((Arrays.asList(geofences).contains("sites_metacircle")) || Arrays.asList(geofences).contains("pdbs_metacircle")){

            handleMetaCircleExit(geofences);
            geofenceIds.remove("sites_metacircle");
            geofenceIds.remove("pdbs_metacircle");

            // When only meta-circles exited, the flag and the notifier are left unchanged and the
            // service stops; stopSelf does not wait for the location request started above.
            if(geofenceIds.isEmpty()){
                stopSelf();
                return;
            }
        }

        // Exit acts only when the flag says inside; clearing it means further exits do nothing
        // until the next enter.
        if(isInsideOSGeofence) {

            PrefHelper.put(appContext, "inside_geofence_area", false);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpController.loadWakeUpNotifier(appContext);

            if (wakeUpNotifier != null) {
                wakeUpNotifier.onExitGPSArea();

                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

                    // Below O, a running coverage service is restarted with true to check the
                    // exit; otherwise the notifier is told coverage ended, and then the service is
                    // stopped.
                    if (AndroidCoverageService.isRunning()) {
                        Log.restricted(getClass().getSimpleName(), "handleExitGeofences >> startAndroidCoverageService -> checkExit");
                        WakeUpController.startCoverageService(getApplicationContext(), true);
                    } else {
                        wakeUpNotifier.onExitCoverage();
                        WakeUpController.stopCoverageService(getApplicationContext());
                    }
                }
            }
        }

        stopSelf();
    }

    protected void handleMetaCircleExit(String[] geofenceIds) {

        final Context context = appContext;

        // A NAO service is started only if none exists yet; the callback then checks
        // ensureNaoContext and logs an error when no context can be made.
        if (NaoServiceManager.getService() == null) {
            startNaoContext();
        }
        // The request runs on a new thread, so the exit handler continues to stopSelf without
        // waiting for a fix.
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

                                    Log.writeToLog(logTag, "handleMetaCircleExit >> SITES_METACIRCLE_ID");
                                    NaoServiceManager.getService().getNaoContext().managers.getGeofencingOSManager()
                                            .onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));
                                }
                                if (Arrays.asList(geofenceIds).contains("pdbs_metacircle")) {
                                    // PDBS meta-circle: the fix is passed on only when
                                    // PrefHelper.get for auto_pdbs_synchro, given the stored logs
                                    // app key, returns true.
                                    if (PrefHelper.get(context, "auto_pdbs_synchro", PrefHelper.get(context, "[logger]logs_app_key", null),false)) {
                                        Log.writeToLog(logTag, "handleMetaCircleExit >> PDBS_METACIRCLE_ID");
                                        NaoServiceManager.getService().getNaoContext().managers.getPdbsManager()
                                                .onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));
                                    }
                                }

                            } else {
                                Log.alwaysError(logTag, "handleMetaCircleExit >> NAOERRORCODE.GENERIC_ERROR, Can't instantiate NaoContext");
                            }
                        } catch (Exception exc) {
                            // Exceptions are logged and not rethrown; one thrown by the sites
                            // update also skips the pdbs update.
                            Log.alwaysError(logTag, "handleMetaCircleExit >> Exception :" + exc);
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
}
