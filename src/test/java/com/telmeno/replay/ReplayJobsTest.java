/*
 * Checks that replay files in the app's external ".nao" folder reach listeners through
 * NAOLocationHandle and NAOGeofencingHandle. Each test writes its file, starts a handle, creates
 * MyNaoService itself, and polls until the listener has heard enough. It then stops the handle and
 * compares the strings recorded in heard.
 */
package com.telmeno.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** With nao.kml / alerts_emulator.json in the ".nao" folder, the handles replay them instead of the engine. */
@RunWith(RobolectricTestRunner.class)
public class ReplayJobsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();

    void write(String name, String text) throws Exception {
        // getExternalFilesDir creates the ".nao" folder if needed; the text is written in the
        // default charset, which does not matter for the ASCII used here.
        Files.write(new File(app.getExternalFilesDir(".nao"), name).toPath(), text.getBytes());
    }

    /** The SDK's host service, as the OS creates it after the handle started it. */
    void awaitWithService(BooleanSupplier done) throws Exception {
        Robolectric.buildService(MyNaoService.class).create();
        // Up to 600 rounds of 50 ms real sleep, about 30 s, idling the main looper each round so
        // posted callbacks reach the listener; the loop ends without failing and the assertion
        // reports.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void kmlLocationsAreReplayedToTheLocationHandle() throws Exception {
        // One LineString of two points given as longitude,latitude,altitude; the listener records
        // them as latitude,longitude.
        write("nao.kml", "<kml><Placemark><LineString><coordinates>2.3501,48.8501,35 2.3502,48.8502,35</coordinates></LineString></Placemark></kml>");
        NAOLocationHandle handle = new NAOLocationHandle(app, MyNaoService.class, "replaykey", new NAOLocationListener() {
            public void onLocationChanged(Location l) { heard.add(l.getLatitude() + "," + l.getLongitude()); }
            public void onLocationStatusChanged(TNAOFIXSTATUS s) { heard.add(s.name()); }
            public void onEnterSite(String n) {}
            public void onExitSite(String n) {}
            public void deviceHasLimitedAccuracy() {}
            public void onError(NAOERRORCODE e, String m) { heard.add("error " + m); }
        }, null);
        handle.start();
        // Three entries: the fix status, then the two points.
        awaitWithService(() -> heard.size() >= 3);
        handle.stop();
        // Only the first three entries count, so anything heard after them does not matter.
        assertEquals("[NAO_FIX_AVAILABLE, 48.8501,2.3501, 48.8502,2.3502]", heard.subList(0, 3).toString());
    }

    @Test
    public void emulatedAlertsAreFiredToTheGeofencingHandle() throws Exception {
        // Alert 7 has an enter rule for region 3; alert 8 is switched off with is_on false and has
        // no rules.
        write("alerts_emulator.json", "[{\"id\":7,\"name\":\"Welcome\",\"content\":\"hi\",\"rules\":[{\"type\":\"ENTERRULE\",\"region_id\":3}]},"
                + "{\"id\":8,\"name\":\"Off\",\"is_on\":false,\"rules\":[]}]");
        NAOGeofencingHandle handle = new NAOGeofencingHandle(app, MyNaoService.class, "replaykey", new NAOGeofencingListener() {
            public void onFireNaoAlert(NaoAlert a) { heard.add(a.getName()); }
            public void onError(NAOERRORCODE e, String m) { heard.add("error " + m); }
        }, null);
        handle.start();
        awaitWithService(() -> !heard.isEmpty());
        handle.stop();
        // An entry for Off or an error heard before stop makes the list longer and fails the
        // check.
        assertEquals("[Welcome]", heard.toString());
    }
}
