/*
 * Drives the SDK's OS-geofence wake-up under Robolectric. Each test fakes what the OS would
 * deliver (a geofence transition broadcast, a location fix, a boot or provider-change broadcast)
 * and then checks the results: notifier calls recorded in WakeUpJobsTest.calls, the inside-fence
 * flag, preferences and active BLE scans. transition and moveTo feed events in, and
 * runGeofencingService then runs the service the receiver started, so an event must be followed by
 * it before assertions. setUp reuses WakeUpJobsTest.setUpSite, so one site with id 10 and a 150 m
 * radius is stored and the shared call list starts empty; tearDown clears the static
 * WakeUpController listeners so none carry into the next test.
 */
package com.telmeno.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.telmeno.AppSupport;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.WakeUpController;
import com.telmeno.storage.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** OS geofences registered for the site wake-up, their transitions, and their re-registration. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {

    Application app;
    /**
     * Status callbacks from enableOnSiteWakeUp, each formatted as "status: message"; the second
     * test polls until this is non-empty.
     */
    final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Background location is granted here as well as fine location, unlike in WakeUpJobsTest;
        // Bluetooth is switched on so a wake-up scan can start.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The site's centre 48.85, 2.35 and radius 150 are the same values the fence in transition
        // uses and the points moveTo is given are measured from.
        WakeUpJobsTest.setUpSite(app, "{\"sites\":[{\"id\":10,\"lat\":48.85,\"lon\":2.35,\"radius\":150,\"uuids\":[\"" + WakeUpJobsTest.UUID + "\"]}]}");
    }

    @After
    public void tearDown() {
        WakeUpController.listeners.clear();
    }

    /** The broadcast Play services sends to the registered PendingIntent. */
    void transition(int type, String fenceId) {
        // Only the request id varies between calls; the circle copies the site from setUp, and an
        // expiration of -1 keeps the fence from expiring.
        Geofence fence = new Geofence.Builder().setRequestId(fenceId).setCircularRegion(48.85, 2.35, 150)
                .setTransitionTypes(3).setExpirationDuration(-1L).build();
        // Each fence travels as the byte array of a marshalled Parcel; the Parcel can be recycled
        // once marshall has copied its contents out.
        Parcel p = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(p, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(p.marshall());
        p.recycle();
        // Sent straight to GeofenceTransitionReceiver with the two extras a geofencing event
        // carries: the transition type and the list of marshalled fences.
        app.sendBroadcast(new Intent(app, GeofenceTransitionReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        runGeofencingService();
    }

    /** Runs the transition service the receiver started, as the OS would. */
    void runGeofencingService() {
        // Idling first lets the broadcast be received and its service start be queued; if nothing
        // is queued, started is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AndroidGeofencingService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1; the controller is not kept, so this
        // service is not destroyed afterwards.
        Robolectric.buildService(AndroidGeofencingService.class, started).create().startCommand(0, 1);
    }

    /** The device's OS location moves to lat, lon. */
    void moveTo(double lat, double lon) {
        // The fix is stamped with the current time and pushed through the shadow LocationManager;
        // idling the main looper delivers it to listeners before the method returns.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void transitionsReachTheNotifier() {
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "site_10");
        assertTrue(AndroidGeofencingService.isInsideOSGeofence(app));
        // A dwell between enter and exit adds no notifier call: the expected list below holds only
        // enterGPS and exitGPS.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "site_10");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "site_10");
        assertFalse(AndroidGeofencingService.isInsideOSGeofence(app));
        assertEquals("[enterGPS, exitGPS]", WakeUpJobsTest.calls.toString());
    }

    @Test
    public void enableOnSiteWakeUpRegistersFencesAndScanAndArrivalEntersTheSite() throws Exception {
        NAOServicesConfig.enableOnSiteWakeUp(app, WakeUpJobsTest.KEY, WakeUpJobsTest.Notifier.class, (s, msg) -> statuses.add(s + ": " + msg));
        // Registration reports through the status callback later, so the loop idles the main
        // looper and waits up to 600 × 50 ms = 30 s for the first status.
        for (int i = 0; i < 600 && statuses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("[REGISTERED: geofences_provider registered! - site events registered!]", statuses.toString());
        // Besides registering the fences, the call leaves exactly one BLE scan active.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // the location service (stubs/stub/gms) sends the enter through the PendingIntent the SDK registered
        moveTo(48.8501, 2.3501);
        // The enter comes through the SDK's own PendingIntent rather than from transition, so only
        // the service it started is run here.
        runGeofencingService();
        assertEquals("[enterGPS]", WakeUpJobsTest.calls.toString());
    }

    @Test
    public void afterARebootLeavingTheMetacirclesReCentresTheFencesAndSyncsThePdbs() throws Exception {
        CloudStub cloud = AppSupport.start(); // its own: a PDB is generated on it
        try {
            AuthenticationView a = AppSupport.launch(cloud);
            AppSupport.signIn(a, AppSupport.EMAIL, AppSupport.PASSWORD);
            AppSupport.follow(a, SiteSelectionView.class);
            // Generates a PDB for the primary site of the first registered site on this test's
            // cloud, before the SDK's root URL is pointed at the same cloud's dist/ path.
            HttpHelperHolder.getInstance().getHttpHelper().postText(ApiUrls.generatePdbUrl(SiteRegistry.getInstance().getSites().get(0).getPrimarySite()));
            NAOServicesConfig.setRootURL(AppSupport.root(cloud) + "dist/");
            // what an earlier run left: the key synced with 99 sites (a ring 1.1 km round A) and big PDBs, both metacircles registered
            String key = "b7e3d1f9a2c4e6081f3a5c7e9b1d3f5a", sites = "";
            // Site i lies 0.01·cos i degrees of latitude and 0.015·sin i degrees of longitude from
            // A; at 48.85° a degree of longitude is about 0.66 of a degree of latitude, so both
            // offsets come to about 1.1 km and the 99 points lie on a circle.
            for (int i = 0; i < 99; i++)
                sites += (i == 0 ? "" : ",") + "{\"id\":" + i + ",\"lat\":" + (48.85 + 0.01 * Math.cos(i)) + ",\"lon\":" + (2.35 + 0.015 * Math.sin(i)) + "}";
            // The key's first 16 characters name its directory, the same half-of-the-key rule
            // setUpSite uses.
            File dir = new File(app.getExternalFilesDir(".nao"), key.substring(0, 16));
            dir.mkdirs();
            Files.writeString(new File(dir, "app.json").toPath(), "{\"sites\":[" + sites + "]}");
            PrefHelper.put(app, "[logger]logs_app_key", key);
            // Each flag is stored under the key-scoped name "[key]flag".
            for (String flag : new String[]{"geofences_number_overload", "pdbs_size_overload", "auto_pdbs_synchro"})
                PrefHelper.put(app, "[" + key + "]" + flag, true);
            PrefHelper.put(app, "pdb_provider", "pdbs_metacircle");
            // GPS is enabled so the simulated fixes below reach the SDK's location requests.
            shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            moveTo(48.85, 2.35); // A
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Both stored metacircles start with their centre as "lat,lon,", so the prefix shows
            // they are centred on A.
            AppSupport.await("fences round A", () -> PrefHelper.get(app, "android_geofence_metacircle", "").startsWith("48.85,2.35,")
                    && PrefHelper.get(app, "android_pdb_metacircle", "").startsWith("48.85,2.35,") && PrefHelper.get(app, "pdb_provider", "").equals("pdbs_metacircle"));
            while (shadowOf(app).getNextStartedService() != null) ; // the sign-in's
            moveTo(48.95, 2.35); // B, 11 km north: out of both metacircles
            // Leaving the fences is reported through the SDK's PendingIntent, so only the started
            // service is run here.
            runGeofencingService();
            File pdb = new File(dir, "pdbs/10.jscx");
            // Waits until both metacircles are re-centred on B and the PDB of site 10 has been
            // written under the key's pdbs directory.
            AppSupport.await("fences round B and the PDBs", () -> PrefHelper.get(app, "android_geofence_metacircle", "").startsWith("48.95,2.35,")
                    && PrefHelper.get(app, "android_pdb_metacircle", "").startsWith("48.95,2.35,") && pdb.isFile());
            // The stored provider is a comma-separated list, so the number of parts is the number
            // of registered entries.
            assertEquals(99, PrefHelper.get(app, "geofences_provider", "").split(",").length); // 98 nearest sites and the metacircle
        } finally {
            // In finally so the cloud is shut down even when an await or assertion fails.
            cloud.stop();
        }
    }

    @Test
    public void providerChangeReRegistersWakeUp() throws Exception {
        // Set to true first, so the false asserted below shows the provider change reset it.
        PrefHelper.put(app, "inside_geofence_area", true);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Idling the main looper runs the receiver for the provider change.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AndroidGeofencingService.isInsideOSGeofence(app));
        // Re-registration can finish after that idle, so the loop waits up to 30 s for a scan to
        // become active.
        for (int i = 0; i < 600 && shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }
}
