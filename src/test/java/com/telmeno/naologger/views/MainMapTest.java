/*
 * Robolectric tests check the main screen's map and the jobs it drives: a cloud sync that uploads
 * local measurement logs, floor changes and itinerary sketching, SDK geofence alerts turned into
 * notifications, live position and fix status, and the services started on pause. Each test opens
 * the screen on MainDrawerTest.SITE through AppSupport.mainView. Where the SDK reads files from
 * the app's .nao folder, nao() writes them beforehand. Checks poll with await and
 * MainDrawerTest.idled() so the SDK's delayed starts can run.
 */
package com.telmeno.naologger.views;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.RouteSketch;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.service.DebugSettings;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.storage.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The main screen's map, cloud sync, geofences, live position and SDK services. */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {

    /**
     * Writes or overwrites a file in the app's external ".nao" folder; it must run before mainView
     * so that the SDK finds the content when it starts.
     */
    static void nao(String name, String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getExternalFilesDir(".nao"), name).toPath(), text.getBytes());
    }

    static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream even if the
        // read fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void syncPullsThenUploadsTheMeasurementLogs() throws Exception {
        MainView m = mainView(cloud(), MainDrawerTest.SITE);
        MainController c = m.getMainController();
        // The log is placed under the site's constitutive/1000 logs folder, so the sync finds
        // local measurements to upload.
        File log = new File(StorageDirs.logsDir(c.getSiteData()) + "/constitutive/1000/_dev_CT001_1.gwl");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "gwl");
        com.telmeno.deployment.mode.ModeJobsTest.tap(m, R.id.main_view_refresh_button, false);
        String synchro = m.getString(R.string.mapviewtoast_synchro_title);
        assertTrue(dialog(synchro).isShowing());
        // The negative button of this upload prompt is the one that continues with the upload; the
        // upload is then considered done once the local folder has been removed.
        answer("All local measurements will be uploaded ( constitutive / )", DialogInterface.BUTTON_NEGATIVE);
        await("upload", () -> !log.getParentFile().exists());
        await("toast", () -> "Everything synchronized".equals(ShadowToast.getTextOfLatestToast()));
        String token = ConnectionConfigHolder.getInstance().getConfig().getToken();
        // The logs list is fetched with the session's token; the assertion accepts either the
        // file's name or its measurement type appearing in it.
        String logs = get(root(cloud()) + "deployments/100/logs.json?src=naoservice&measurement_type=constitutive&remember_token=" + token);
        assertTrue(logs, logs.contains("_dev_CT001_1") || logs.contains("constitutive"));
    }

    @Test
    public void mapChangesFloorZoomsAndSketchesAnItinerary() throws Exception {
        MainView m = mainView(cloud(), MainDrawerTest.SITE);
        MainController c = m.getMainController();
        float[] xy = new float[2]; // the first floor opens centred on its plan, not on the plan's corner (pixel 0,0)
        m.getMapView().getCurrentBaseLayer().getProjection().convertToLocal(m.getMapView().getScreenCenterLLAPoint().getLatitude(),
                m.getMapView().getScreenCenterLLAPoint().getLongitude(), xy);
        assertNotEquals("0,0", Math.round(xy[0]) + "," + Math.round(xy[1]));
        TextView floor = m.findViewById(R.id.map_floor_label);
        String first = floor.getText().toString();
        m.findViewById(R.id.map_next_floor_button).performClick();
        // Floor changes are checked through the label text, which updates asynchronously, so each
        // change is awaited.
        await("next floor", () -> !floor.getText().toString().equals(first));
        m.findViewById(R.id.map_prev_floor_button).performClick();
        await("back", () -> floor.getText().toString().equals(first));
        ((ToggleButton) m.findViewById(R.id.naomap_itinerary_button)).setChecked(true);
        assertTrue(RouteSketch.getInstance().hasEnd());
        assertTrue(MapController.getInstance().getZones().size() >= 1);
    }

    @Test
    public void anAlertFromTheSdkShowsItsZoneAndNotifies() throws Exception {
        // The rule ties alert 1 to entering region 1; the notification title awaited below is
        // built from this alert's name.
        nao("alerts_emulator.json", "[{\"id\":1,\"name\":\"Welcome\",\"content\":\"Welcome to the lobby\",\"rules\":[{\"type\":\"ENTERGEOFENCERULE\",\"region_id\":1}]}]");
        MainView m = mainView(cloud(), MainDrawerTest.SITE);
        MainController c = m.getMainController();
        assertEquals(3, c.getZones().size());
        // Setting the flag directly has the same effect as ticking Geofencing in the services
        // settings, but without opening the dialog.
        DebugSettings.getInstance().verbose = true; // Geofencing on in the services settings
        c.onModeSelected("Demo");
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        // the SDK service's own "Installer is running" notification is there too
        await("alert", () -> MainDrawerTest.idled() && shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Geofencing alert: Welcome".equals(shadowOf(n).getContentTitle())));
    }

    @Test
    public void theLivePositionAndFixStatusComeFromTheLocationHandle() throws Exception {
        // KML coordinates are given as longitude, latitude, altitude, so the first point is at
        // latitude 48.8501; the 1e-3 tolerance accepts either point of the line.
        nao("nao.kml", "<kml><Placemark><LineString><coordinates>2.3501,48.8501,35 2.3502,48.8502,35</coordinates></LineString></Placemark></kml>");
        MainView m = mainView(cloud(), MainDrawerTest.SITE);
        m.getMainController().onModeSelected("Demo");
        await("fix", () -> MainDrawerTest.idled() && NaoServiceController.getInstance().hasLocation() && NaoSettings.getInstance().fixAvailable);
        assertEquals(48.8501, NaoServiceController.getInstance().getLocation().getLatitude(), 1e-3);
        // The status change is delivered directly; the screen must then show the out-of-service
        // toast and clear fixAvailable.
        NaoServiceController.getInstance().onLocationStatusChanged(com.telmeno.naosdk.api.external.TNAOFIXSTATUS.NAO_TEMPORARY_UNAVAILABLE);
        await("lost", () -> m.getString(R.string.mapview_nao_out_of_service).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(NaoSettings.getInstance().fixAvailable);
    }

    @Test
    public void theModeStartsTheSdkHandlesAndPausingKeepsPositioningInTheForeground() throws Exception {
        MainView m = mainView(cloud(), MainDrawerTest.SITE);
        MainController c = m.getMainController();
        String key = DeploymentEnvironmentController.getInstance().getApiKey();
        // Graph Edit comes before Demo so that the handles are started by a real mode change, not
        // by the first mode selected.
        c.onModeSelected("Graph Edit");
        c.onModeSelected("Demo");
        await("location engine", () -> MainDrawerTest.idled() && NaoServiceManager.getService().getNaoContext().getEngine(key) != null);
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        m.onPause();
        Intent fg = shadowOf(app).getNextStartedService();
        assertEquals(NaoServiceController.class.getName(), fg.getComponent().getClassName());
        // onPause starts exactly one service, NaoServiceController, which keeps positioning
        // running in the foreground.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
