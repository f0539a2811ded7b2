/*
 * Supplies device locations from two sources: Play services fused updates and the platform GPS
 * provider. Listener and registrar lists are static and shared by every instance, while each
 * instance owns its callback, GPS listener and started flags. One-shot listeners added by
 * requestLocation get the next fused fix and are then dropped. Registrars added by
 * requestFusedUpdates or requestGpsUpdates get every fix until removed, and updates stop when the
 * last one goes or a fused fix finds nobody waiting.
 */
package com.telmeno.naosdk.controllers;
import com.google.android.gms.location.Priority;
import android.Manifest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.PermissionHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.LocationFix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationRequester extends IOSLocationRequester
{

    /**
     * Pending one-shot listeners; cleared after each delivery and whenever fused updates stop.
     */
    private static List<IOSLocationRequestListener> listeners = new ArrayList();
    private static List<LocationCallback> fusedRegistrars = new ArrayList();
    private static List<LocationCallback> gpsRegistrars = new ArrayList();
    /**
     * Instances that started GPS updates, so stopGpsUpdates can remove each one's listener, not
     * only its own.
     */
    private static List<LocationRequester> gpsRequesters = new ArrayList();
    private final String TAG = LocationRequester.class.getSimpleName();
    private final Context context;
    private final LocationManager locationManager;
    private final LocationListener gpsListener;
    private final FusedLocationProviderClient fusedClient;
    /**
     * Fully qualified because the nested LocationCallback interface below has the same simple
     * name.
     */
    private final com.google.android.gms.location.LocationCallback fusedCallback;

    /**
     * Per instance, so a second instance starts its own fused request even while another one runs.
     */
    private boolean fusedStarted = false;
    private boolean  gpsStarted = false;

    public LocationRequester(Context context){
        this.context = context;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.restricted(TAG, "requestLocationUpdates>> gps LocationResult");
                for (LocationCallback registrar : gpsRegistrars){
                   registrar.onLocationUpdated(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }


        };
        this.fusedCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the first location of the batch is used.
                Location location = locationResult.getLocations().get(0);
                // Pending one-shot listeners take the fix first; registrars get the next ones.
                if (!listeners.isEmpty()) {

                    Log.restricted(TAG, "requestLocationUpdates>> one-shot listeners");
                        //iterate over the listeners
                    Iterator<IOSLocationRequestListener> listenerIt = listeners.iterator();


                    while (listenerIt.hasNext()) {
                        IOSLocationRequestListener listener = listenerIt.next();
                        // Builds the fix with time, longitude and latitude in that order and the
                        // other fields zero or false. Each listener also gets the app key stored
                        // under "[logger]logs_app_key".
                        LocationFix locationFix = new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(), 0, 0, 0, false, false);
                        listener.onLocationResponse(locationFix, PrefHelper.get(context,  "[logger]logs_app_key", null));
                    }
                    // Cleared after the loop, so the next fix does not call these listeners again.
                    listeners.clear();

                    if(fusedRegistrars.isEmpty())
                        stopFusedUpdates();

                }
                else if (fusedRegistrars.isEmpty()) {
                    // No one is waiting, so this instance's updates stop.
                    stopFusedUpdates();
                }
                else{
                    for (LocationCallback registrar : fusedRegistrars){
                        registrar.onLocationUpdated(location);
                    }

                }
            }
        };
    }

    private boolean hasFinePermission() {
        // Below API 23 (M) the permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startFusedUpdates(){
        Log.restricted(TAG, "startLocationRequester");
        // Repeated calls on the same instance do nothing while its updates run.
        if(this.fusedStarted)
            return;
        this.fusedStarted = true;
        LocationRequest request = new LocationRequest();
        // Updates every second at balanced power accuracy, delivered on the main thread through
        // the main looper.
        request.setInterval(1000);
        request.setFastestInterval(1000);
        request.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);

        this.fusedClient.requestLocationUpdates(request,this.fusedCallback, Looper.getMainLooper());
    }

    private void stopFusedUpdates()
    {
        Log.restricted(TAG, "stopFusedLocationRequester");
        this.fusedStarted = false;
        // The shared lists are emptied for all instances, but only this instance's callback is
        // removed.
        listeners.clear();
        fusedRegistrars.clear();
        this.fusedClient.removeLocationUpdates(this.fusedCallback);
    }

    private void stopGpsUpdates() {
        Log.alwaysWarn(TAG, "stopGpsLocationRequester");
        this.gpsStarted = false;
        this.gpsRegistrars.clear();
        this.locationManager.removeUpdates(this.gpsListener);
        // Also stops GPS updates started by other instances and resets their flags.
        for (LocationRequester requester : gpsRequesters) {
            requester.gpsStarted = false;
            requester.locationManager.removeUpdates(requester.gpsListener);
        }
        gpsRequesters.clear();
    }

    public void removeGpsRegistrar(LocationCallback s)
    {
        gpsRegistrars.remove(s);
        // Removing the last registrar stops GPS for every instance.
        if(gpsRegistrars.isEmpty())
            stopGpsUpdates();
    }

    public void removeFusedRegistrar(LocationCallback s)
    {
        fusedRegistrars.remove(s);
        // Pending one-shot listeners keep fused updates running.
        if(fusedRegistrars.isEmpty() && listeners.isEmpty())
            stopFusedUpdates();
    }

    @SuppressLint("MissingPermission")
    public void requestGpsUpdates(LocationCallback registrar) {
        Log.restricted(TAG, "requestLocationUpdates");
        // The registrar is kept (once) even without permission, but then no updates start.
        if (!gpsRegistrars.contains(registrar))
            gpsRegistrars.add(registrar);

        if(!this.gpsStarted && hasFinePermission() ) {
            LocationRequest request = new LocationRequest();
            request.setInterval(1000);
            request.setFastestInterval(1000);
            request.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);
            // Asks the GPS provider for updates at most every 5000 ms and after 5 m of movement,
            // delivered on the main looper.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this.gpsListener, Looper.getMainLooper());
            this.gpsStarted = true;
            gpsRequesters.add(this);
        }
    }

    /**
     * Adds the registrar once and starts fused updates; this path does not check location
     * permission itself.
     */
    public void requestFusedUpdates(LocationCallback registrar) {
        Log.restricted(TAG, "requestLocationUpdates");
        if (!fusedRegistrars.contains(registrar))
            fusedRegistrars.add(registrar);
        startFusedUpdates();
    }

    @Override
    public void requestLocation(IOSLocationRequestListener listener) {

        // Without fine location the listener is dropped and never called, so callers such as
        // GeofenceRegistrar get no response at all.
        if (!hasFinePermission()) {
            Log.restricted(TAG, "ACCESS_FINE_LOCATION permission not granted");
        } else {
            listeners.add(listener);
            startFusedUpdates();
        }
    }

    /**
     * Receives raw Location objects from either source, not wrapped into a LocationFix as for
     * one-shot listeners.
     */
    public interface LocationCallback{
        void  onLocationUpdated(Location location);
    }
}
