/*
 * STAND-IN for Google Play services' location service (geofencing and fused location), a host these machines lack.
 * Under Robolectric this shadow of LocationServices (registered in src/test/resources/robolectric.properties, so the
 * app's start and every test get it) hands out clients that do the service's work on the OS location, with only the
 * calls the code makes:
 * - GeofencingClient: addGeofences keeps the request's fences with their PendingIntent (a fence replaces the one of
 *   its id), removeGeofences(ids) drops them. Every OS location (the passive provider hears them all) is tested against
 *   the fences; a fence crossed in a direction it watches, or first found inside with the request's initial enter
 *   trigger, sends the transition through its PendingIntent with the extras GeofencingEvent.fromIntent reads.
 * - FusedLocationProviderClient: requestLocationUpdates(request, callback, looper) hands the last OS location, then
 *   each new one, to the callback on the looper; removeLocationUpdates(callback) stops that.
 */
package stub.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationServices.class)
public class PlayServicesLocation {

    /** A registered fence: its PendingIntent, the request's initial trigger, and whether the device is inside (null: not known yet). */
    private static class Fence {
        Geofence geofence;
        PendingIntent intent;
        int initialTrigger;
        Boolean inside;
    }

    private static final Map<String, Fence> fences = new LinkedHashMap<>();
    /** The application the fences belong to: a new one (a new test's) starts with none. */
    private static Context owner;
    private static boolean listening;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        return (GeofencingClient) Proxy.newProxyInstance(PlayServicesLocation.class.getClassLoader(), new Class<?>[]{GeofencingClient.class}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return objectMethod(p, m.getName(), a);
            synchronized (fences) {
                if (owner != app) {
                    fences.clear();
                    owner = app;
                    listening = false;
                }
                if (m.getName().equals("addGeofences")) {
                    try {
                        if (!listening) {
                            locationManager(app).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, PlayServicesLocation::onLocation, Looper.getMainLooper());
                            listening = true;
                        }
                    } catch (SecurityException e) { // no location permission: the service refuses the fences
                        return Tasks.forException(e);
                    }
                    GeofencingRequest request = (GeofencingRequest) a[0];
                    for (Geofence g : request.getGeofences()) {
                        Fence f = new Fence();
                        f.geofence = g;
                        f.intent = (PendingIntent) a[1];
                        f.initialTrigger = request.getInitialTrigger();
                        fences.put(g.getRequestId(), f);
                    }
                    Location last = locationManager(app).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (last != null) {
                        new Handler(Looper.getMainLooper()).post(() -> onLocation(last));
                    }
                } else if (m.getName().equals("removeGeofences") && a[0] instanceof List) {
                    fences.keySet().removeAll((List<?>) a[0]);
                } else {
                    throw new UnsupportedOperationException("GeofencingClient." + m.getName() + " is not in the stand-in");
                }
            }
            return Tasks.forResult(null);
        });
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = locationManager(context);
        Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServicesLocation.class.getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return objectMethod(p, m.getName(), a);
            if (m.getName().equals("requestLocationUpdates") && a.length == 3 && a[1] instanceof LocationCallback) {
                LocationCallback callback = (LocationCallback) a[1];
                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                try {
                    lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, (Looper) a[2]);
                } catch (SecurityException e) { // no location permission
                    return Tasks.forException(e);
                }
                listeners.put(callback, listener);
                Location last = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (last != null) {
                    new Handler((Looper) a[2]).post(() -> {
                        if (listeners.get(callback) == listener) listener.onLocationChanged(last);
                    });
                }
            } else if (m.getName().equals("removeLocationUpdates") && a[0] instanceof LocationCallback) {
                LocationListener listener = listeners.remove(a[0]);
                if (listener != null) lm.removeUpdates(listener);
            } else {
                throw new UnsupportedOperationException("FusedLocationProviderClient." + m.getName() + " is not in the stand-in");
            }
            return Tasks.forResult(null);
        });
    }

    private static Object objectMethod(Object proxy, String name, Object[] args) {
        return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "Play services stand-in";
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Tests the fences against a location and sends the transitions, one broadcast per PendingIntent and transition. */
    private static void onLocation(Location location) {
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>(), exited = new LinkedHashMap<>();
        synchronized (fences) {
            for (Fence f : fences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), f.geofence.getLatitude(), f.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= f.geofence.getRadius();
                boolean watched = (f.geofence.getTransitionTypes() & (inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)) != 0;
                boolean fires = f.inside == null
                        ? inside && (f.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 && watched
                        : f.inside != inside && watched;
                f.inside = inside;
                if (fires) (inside ? entered : exited).computeIfAbsent(f.intent, k -> new ArrayList<>()).add(f.geofence);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void send(Map<PendingIntent, List<Geofence>> crossed, int transition, Location location) {
        for (Map.Entry<PendingIntent, List<Geofence>> e : crossed.entrySet()) {
            ArrayList<byte[]> list = new ArrayList<>();
            for (Geofence g : e.getValue()) {
                Parcel p = Parcel.obtain();
                ((Parcelable) g).writeToParcel(p, 0);
                list.add(p.marshall());
                p.recycle();
            }
            Intent fillIn = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            try {
                e.getKey().send(owner, 0, fillIn);
            } catch (PendingIntent.CanceledException ex) {
                synchronized (fences) {
                    fences.values().removeIf(f -> f.intent == e.getKey());
                }
            }
        }
    }
}
