/*
 * Registers circular geofences with the Play services geofencing client from two sources: GPS
 * geofences read from NaoContext for an app key, and a single PDB geofence. A request goes from
 * requestGpsGeofences or requestPdbGeofences through monitorGeofences or monitorPdbGeofences. It
 * may first wait for one location fix, then reaches registerOrReset, which removes the ids saved
 * under the provider's preference key before preparing and registering the new set. After a
 * successful add, the request ids are saved comma-separated under that same key; later removals
 * and hasGpsGeofences/hasPdbGeofences read that value. Outcomes reach an optional
 * NAOWakeUpRegistrationListener, mostly for the "geofences_provider" path.
 */
package com.telmeno.naosdk.controllers;
import android.Manifest;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.PermissionHelper;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IGPSGeofencingManager;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GeofenceRegistrar extends IGPSGeofencingManager {

    private final String  TAG = GeofenceRegistrar.class.getSimpleName();

    /**
     * GPS geofences of the last prepared list, possibly including the "sites_metacircle" entry;
     * cleared only for "geofences_provider" before a new list is added.
     */
    private ArrayList<Geofence> geofences;
    /**
     * Single PDB geofence; null until a "pdb_provider" list is prepared, and registerGeofences
     * refuses that provider while it is null.
     */
    private Geofence pdbGeofence;


    /**
     * Package-private and may be null, in which case notifyStatus drops every status.
     */
    NAOWakeUpRegistrationListener listener;

    private GeofencingClient geofencingClient;
    private Context context;

    public GeofenceRegistrar(Context appContext){
        // The application context is kept, so an Activity passed in is not retained by this
        // object.
        this.context = appContext.getApplicationContext();
        this.geofences = new ArrayList();
        this.pdbGeofence = null;
        this.geofencingClient = LocationServices.getGeofencingClient(appContext);

    }

    /**
     * Builds a never-expiring circular geofence and appends it. The "sites_metacircle" entry fires
     * only on exit and also has its circle saved under "android_geofence_metacircle" as
     * "lat,lon,radius"; for example 48.85, 2.35 and 5000f give "48.85,2.35,5000.0". Every other
     * entry fires on both enter and exit.
     */
    private void addGeofence(String locationName, double lat, double lon, float radius){

        if ("sites_metacircle".equals(locationName)){
            PrefHelper.put(this.context, "android_geofence_metacircle", lat + "," + lon + "," + radius);
            this.geofences.add(new Geofence.Builder()
                    .setRequestId(locationName)
                    .setCircularRegion(lat, lon, radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        }else {
            this.geofences.add(new Geofence.Builder()
                    .setRequestId(locationName)
                    .setCircularRegion(lat, lon, radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        }
    }

    /**
     * Replaces any previous PDB geofence with an exit-only circle and saves its "lat,lon,radius"
     * text under "android_pdb_metacircle", in the same format as the metacircle entry.
     */
    private void setPdbGeofence(String locationName, double lat, double lon, float radius){
        PrefHelper.put(this.context, "android_pdb_metacircle", lat + "," + lon + "," + radius);
        this.pdbGeofence = new Geofence.Builder()
                    .setRequestId(locationName)
                    .setCircularRegion(lat, lon, radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
    }
    /**
     * "pdb_provider" sets the single PDB geofence; any other provider name goes through
     * addGeofence for each element.
     */
    private void prepareGeofences(List<GeofenceOS> data, String provider) {

        if(provider.equals("pdb_provider")){
            // Only the last element is used. Non-null lists reach here through registerOrReset,
            // which returns on an empty list, so data.size()-1 is at least 0.
            GeofenceOS geo = data.get(data.size()-1);
            setPdbGeofence(geo.getName(), geo.getLat(), geo.getLon(), geo.getRadius());
        }else {
            // Appends to the existing list. resetGeofences clears it beforehand, and only for
            // "geofences_provider".
            Iterator it = data.iterator();
            GeofenceOS geofence;

            while (it.hasNext()) {
                geofence = (GeofenceOS) it.next();
                addGeofence(geofence.getName(), geofence.getLat(), geofence.getLon(), geofence.getRadius());
            }
        }
    }

    /**
     * Loads PDB geofences around the current position and registers them, but only when the
     * "pdbs_size_overload" flag is set for the key. Otherwise, or when the external ".nao"
     * directory is missing, it does nothing and reports nothing.
     */
    @SuppressLint("MissingPermission")
    private void monitorPdbGeofences(String key) {
        Log.restricted(TAG, "getAndMonitorGeofencePdbListFromKey");

        final List<GeofenceOS>  results = new ArrayList<GeofenceOS>();

        // Keys of two characters or fewer are ignored without any status.
        if (key != null && key.length() > 2) {
            try {
                if (context.getExternalFilesDir(".nao") != null) {
                    boolean isOverload = PrefHelper.get(context, "pdbs_size_overload", key, false);
                    if(isOverload) {
                        LocationRequester locationRequester = new LocationRequester(context);
                        locationRequester.requestLocation(new IOSLocationRequestListener() {
                            @Override
                            public void onLocationResponse(LocationFix locationFix, String k) {
                                // Runs later, after the first fused fix, so the surrounding try
                                // does not cover it. If fine location permission is missing,
                                // LocationRequester drops the listener and this never runs.
                                results.addAll(NaoContext.getPdbsMetaCircle(context.getExternalFilesDir(".nao").getAbsolutePath(), key, locationFix));
                                registerOrReset(results, "pdb_provider");
                            }
                        });
                    }
                }
            }catch (UnsatisfiedLinkError ex)  {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
                // the catch (Exception) below would not catch it.
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,ex.toString());
                Log.alwaysWarn(TAG, "UnsatisfiedLinkError getGeofenceGPS");
            }catch (Exception ex)
            {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,ex.toString());
                Log.alwaysWarn(TAG, ex.toString());
            }
        }
    }

    /**
     * Loads the GPS geofences for the key and registers them as "geofences_provider". Without the
     * "geofences_number_overload" flag the list is fetched at once, with a LocationFix built from
     * zeros and false. With the flag set, it first waits for one real fix from LocationRequester.
     */
    @SuppressLint("MissingPermission")
    private void monitorGeofences(String key) {
        Log.restricted(TAG, "getAndMonitorGeofencesListFromKey");

        final List<GeofenceOS>  results = new ArrayList<GeofenceOS>();
        if (key != null && key.length() > 2) {
            try {
                if (context.getExternalFilesDir(".nao") != null) {
                    boolean isOverload = PrefHelper.get(context, "geofences_number_overload", key, false);
                    if (!isOverload) {
                        results.addAll(NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), key,  new LocationFix( 0 , 0, 0, 0, 0, 0, false, false)));
                        registerOrReset(results, "geofences_provider");
                    } else {
                        LocationRequester locationRequester = new LocationRequester(this.context);
                        locationRequester.requestLocation(new IOSLocationRequestListener() {
                            @Override
                            public void onLocationResponse(LocationFix locationFix, String k) {
                                // Runs on the main looper after the first fused fix; an exception
                                // here is outside the try of this method.
                                results.addAll(NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), key,  locationFix));
                                registerOrReset(results, "geofences_provider");
                            }
                        });
                    }
                } else {
                    // Unlike the PDB path, a missing ".nao" directory is reported as
                    // REGISTER_ERROR.
                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,"No GPS geofences to add found, app.json might be missing");
                    Log.alwaysWarn(TAG, "No GPS geofences to add found, app.json might be missing");
                }
            } catch (UnsatisfiedLinkError ex) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,ex.toString());
                Log.alwaysWarn(TAG, "UnsatisfiedLinkError getGeofenceGPS");
            } catch (Exception ex)
            {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,ex.toString());
                Log.alwaysWarn(TAG,  ex.toString());
            }
        }
    }
    private PendingIntent createPendingIntent() {
        // A fixed Intent and request code 0 make every call return the same PendingIntent. Removal
        // and all registrations therefore target one receiver. Android 12 requires a mutability
        // flag: FLAG_MUTABLE, since the location service fills the transition extras in.
        Intent intent = new Intent(this.context, GeofenceTransitionReceiver.class);
        return PendingIntent.getBroadcast(
                this.context, 0, intent,
                PendingIntent.FLAG_MUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Selects which geofences one addGeofences call carries, by provider name. For example, with
     * ids "a", "b" and "sites_metacircle" in the list, "geofences_provider" sends a and b, and
     * "metacircle_provider" sends only sites_metacircle.
     */
    private GeofencingRequest buildGeofencingRequest(String provider){
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        if(provider.equals("geofences_provider")){
            // INITIAL_TRIGGER_ENTER makes the service raise an enter transition right away for any
            // GPS geofence the device is already inside.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            for(Geofence gfc: this.geofences){
                if (!gfc.getRequestId().equals("sites_metacircle"))
                    builder.addGeofence(gfc);
            }

        }else if(provider.equals("metacircle_provider")){
            for(Geofence gfc: this.geofences){
                if (gfc.getRequestId().equals("sites_metacircle"))
                    builder.addGeofence(gfc);
            }
        }else if(provider.equals("pdb_provider")){
            // Only reached after registerGeofences has checked pdbGeofence for null.
            builder.addGeofence(pdbGeofence);
        }
        return builder.build();
    }
    private void notifyStatus(TNAOWAKEUP_REGISTER_STATUS status, String msg) {
        if (listener != null)
            listener.onStatusChanged(status, msg);
    }

    /**
     * Checks preconditions, then adds the provider's geofences. On API 29 (Q) and above background
     * location is required, below it fine location, and the geofencing service must be declared in
     * the manifest. Each failed check logs and returns without touching saved ids; all but the
     * missing-PDB case also notify REGISTER_ERROR.
     */
    @SuppressLint("MissingPermission")
    private void registerGeofences(String provider) {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (!PermissionHelper.hasPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Log.alwaysWarn(TAG, "Geofencing registration needs ACCESS_BACKGROUND_LOCATION permission ");
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "Geofencing registration needs ACCESS_BACKGROUND_LOCATION permission ");
                return;
            }
        } else {
            if (!PermissionHelper.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.alwaysWarn(TAG, "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
                return;
            }
        }
        if (!isServiceDeclared()) {
            Log.alwaysWarn(TAG, "AndroidGeofencingService must be declared in the application Manifest.xml");
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "AndroidGeofencingService must be declared in the application Manifest.xml");
            return;
        }
        if(provider.equals("pdb_provider") && this.pdbGeofence == null) {
            Log.alwaysWarn(TAG, "No PDB Geofences to register ...");
            return;
        }
        else if(provider.equals("geofences_provider") && this.geofences.isEmpty()){
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS Geofences to register ...");
            Log.alwaysWarn(TAG, "No GPS Geofences to register ...");
            return;
        }

        // The add runs asynchronously and ids are saved only on success. A failed add therefore
        // leaves the provider's preference empty, as resetGeofences left it before calling here.
        this.geofencingClient
                .addGeofences( buildGeofencingRequest(provider), createPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void task) {
                        saveRegisteredGeofences(provider);
                        String msg = provider + " registered!";
                        // Status callbacks fire only for the GPS provider; PDB results are only
                        // logged.
                        if(provider.equals("geofences_provider"))
                            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, msg );
                        Log.writeToLog(TAG, msg );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        String msg = provider + " registering failed: " + e.getMessage();
                        if(provider.equals("geofences_provider"))
                            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg );
                        Log.alwaysError(TAG, msg);
                    }
                });

        // The overload flag is read under the app key stored at "[logger]logs_app_key", not a key
        // passed in. When it is set, a second request adds the "sites_metacircle" geofence alone,
        // and its result is only logged. Its id is saved with the "geofences_provider" value,
        // because saveRegisteredGeofences writes every entry of the list.
        boolean isOverload = PrefHelper.get(context, "geofences_number_overload", PrefHelper.get(context, "[logger]logs_app_key", null), false);
        if(isOverload && provider.equals("geofences_provider")){
            this.geofencingClient
                    .addGeofences( buildGeofencingRequest("metacircle_provider"), createPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void task) {
                            Log.writeToLog(TAG, "metacircle_provider registered!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            String msg = "Registering metacircle failed: " + e.getMessage();
                            Log.alwaysError(TAG, msg);
                        }
                    });
        }
    }

    /**
     * An empty list never removes what is already registered. It reports REGISTER_ERROR for
     * "geofences_provider" and only logs for other providers.
     */
    private void registerOrReset(List<GeofenceOS> geofences, String provider) {
        if(geofences.isEmpty()){
            if(provider.equals("geofences_provider"))
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS Geofences to register ...");
            Log.restricted(TAG, "No GPS Geofences to register ...");
            return;
        }
        resetGeofences(geofences, provider);
    }

    /**
     * Removes the geofences whose ids are saved under the provider key, then prepares and
     * registers geofenceList in their place. A null list, as from clearGpsGeofences, only removes.
     */
    private void resetGeofences(final List<GeofenceOS> geofenceList, final String provider) {
        Log.restricted(TAG, "resetRegisteredGeofences >> " + provider +  (geofenceList != null?"-> size: "+ geofenceList.size() : "" ));
        // An empty saved value means nothing is registered for this provider, so removeGeofences
        // is skipped. With a null list nothing changes, not even the in-memory list.
        if (PrefHelper.get(context, provider, "").isEmpty()) {
            if(geofenceList != null) {
                if(provider.equals("geofences_provider"))
                    geofences.clear();
                prepareGeofences(geofenceList, provider);
                registerGeofences(provider);
            }
            return;
        }

        // The saved value is comma-joined ids, so "a,b,sites_metacircle" yields three ids; this
        // also removes the metacircle geofence added by the overload branch.
        final List<String> oldKeys = Arrays.asList((PrefHelper.get(context, provider, "").split(",")));

        this.geofencingClient.removeGeofences(oldKeys).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void task) {
                // Emptied before re-registering, so a failing add below leaves no stale ids
                // behind.
                PrefHelper.put(context, provider, "");
                String msg =  "Geofences removed for: " + provider;
                if(oldKeys.contains("sites_metacircle"))
                    msg += ", metacircle_provider";
                if(provider.equals("geofences_provider")) {
                    geofences.clear();
                    // UNREGISTERED is reported only for a pure removal; a replacement reports
                    // through registerGeofences instead.
                    if(geofenceList == null || geofenceList.isEmpty())
                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, msg);
                }
                if(geofenceList != null) {
                    prepareGeofences(geofenceList, provider);
                    registerGeofences(provider);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure the old geofences and their saved ids remain, and the new list is
                // neither prepared nor registered.
                if(provider.equals("geofences_provider"))
                    if(geofenceList == null || geofenceList.isEmpty())
                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, "Removing geofencesGPS failed !");
                Log.alwaysError(TAG, "Removing geofencesGPS failed !");

            }
        });

    }

    /**
     * Joins the request ids with commas and drops the final one; for example "a" and "b" become
     * "a,b," and then "a,b". It is called only after a successful add, where registerGeofences has
     * ensured pdbGeofence is set or, for "geofences_provider", that the list is non-empty.
     */
    private void saveRegisteredGeofences(String provider) {
        if(provider.equals("pdb_provider")) {
             PrefHelper.put(this.context, provider, this.pdbGeofence.getRequestId());
        }else {
            String newValueToSave = "";
            for (Geofence geo : this.geofences) {
                newValueToSave += geo.getRequestId() + ",";
            }
            newValueToSave = newValueToSave.substring(0, newValueToSave.length() - 1);
            PrefHelper.put(this.context, provider, newValueToSave);
        }

        Log.restricted(TAG, "registering geofences: " + PrefHelper.get(this.context, provider, "") );
    }

    public void setListener(NAOWakeUpRegistrationListener listener) { this.listener = listener; }

    @Override
    public void registerGPSGeofences(ArrayList<GeofenceOS> geofenceList, String provider) {
        registerOrReset(geofenceList, provider);
    }

    /**
     * Removes the registered GPS geofences, including a metacircle saved with them, and reports
     * UNREGISTERED on success; nothing new is registered.
     */
    public void clearGpsGeofences() {
        resetGeofences(null, "geofences_provider");
    }

    /**
     * Reloads the GPS geofence list for the stored app key and returns the timeout of the first
     * entry whose name matches ignoring case. Returns -1 when the ".nao" directory is missing, no
     * name matches or loading throws.
     */
    public int getGeofenceTimeout(String locationName) {
        if (context.getExternalFilesDir(".nao") != null) {
            try {
                List<GeofenceOS> list = NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), PrefHelper.get(context, "[logger]logs_app_key", null), new LocationFix( 0 , 0, 0, 0, 0, 0, false, false));
                Iterator<GeofenceOS>  it = list.iterator();
                while (it.hasNext())
                {
                    GeofenceOS geofence = it.next();
                    if (geofence.getName().equalsIgnoreCase(locationName))
                        return geofence.getLocationTimeout();
                }
            } catch (Exception ex) {
                Log.alwaysWarn(TAG, ex.toString());
            }
        }
        return -1;
    }

    public boolean isServiceDeclared() {
         boolean isServiceDeclared = ServiceUtils.isServiceDeclared(this.context, "com.telmeno.naosdk.controllers.AndroidGeofencingService");
        return isServiceDeclared;
    }

    /**
     * True while ids from a successful registration are saved and not yet removed; it reads
     * preferences, not the geofencing service.
     */
    public boolean hasGpsGeofences(){
      return (!PrefHelper.get(context, "geofences_provider", "").isEmpty());
    }

    public boolean hasPdbGeofences(){
        return (!PrefHelper.get(context, "pdb_provider", "").isEmpty());
    }

    public void requestPdbGeofences(String appKey) {
        if (appKey != null && appKey.length() > 2)
            monitorPdbGeofences(appKey);
    }
    public void requestGpsGeofences(String appKey){
        if (appKey != null && appKey.length() > 2)
            monitorGeofences(appKey);
    }
}
