/*
 * Robolectric tests that drive MainView through its mode spinner and buttons as a user would. They
 * then check the log files, dialogs, toasts, BLE advertisements and cloud uploads that each mode
 * produces. Local helpers choose a mode, tap a button with a wall-clock pause, search a view tree
 * for widgets, list a mode's log files, drag the map, and read the last advertised command byte.
 * Tests that change cloud state, such as PDB generation or a reduced site list, start their own
 * CloudStub and stop it in finally. The others share cloud() and wait for a full sync, so nothing
 * is left pending for the next test.
 */
package com.telmeno.deployment.mode;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naologger.views.MainView;
import com.telmeno.storage.BeaconAdvertiser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The deployment modes' jobs from MainView: survey and evaluation logs, demo with PDB generation, graph edit. */
@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {

    /** Chooses a mode in the action bar's mode list, as a user does. */
    static void mode(MainView main, String name) {
        // Opens the mode list before choosing an entry, the same two steps a user takes.
        main.findViewById(R.id.main_view_drop_down_mode).performClick();
        Spinner modes = main.findViewById(R.id.main_view_mode_spinner);
        // Matches by label; with no match nothing is selected and the assertion below fails, and
        // with duplicate labels the last match wins.
        for (int i = 0; i < modes.getCount(); i++)
            if (modes.getItemAtPosition(i).toString().equals(name)) modes.setSelection(i);
        // Lets the selection listener run on the main looper before the selected item is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, modes.getSelectedItem().toString());
    }

    public static void tap(MainView main, int id, boolean longPress) throws InterruptedException {
        View v = main.findViewById(id);
        // Fails with the view's resource name if it is not shown, so a tap on a hidden button
        // cannot pass unnoticed.
        assertTrue("shown: " + main.getResources().getResourceEntryName(id), v.isShown());
        if (longPress) v.performLongClick();
        else v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(600); // markers closer than 500 ms (wall clock) are dropped
    }

    /** The log files of a mode folder under the site's logs. */
    static List<File> logs(String mode) throws Exception {
        // The mode folder is resolved under the logs directory of the map data currently loaded.
        File dir = new File(com.telmeno.storage.StorageDirs.logsDir(com.telmeno.beacon.install.MapDataManager.getInstance().getMapData()), mode);
        // A missing folder gives an empty list rather than an exception from Files.walk.
        if (!dir.isDirectory()) return List.of();
        try (var walk = Files.walk(dir.toPath())) {
            // Sorting by path gives a stable order; the tests rely on a session's .gwl file coming
            // before its .xml file.
            return walk.map(java.nio.file.Path::toFile).filter(File::isFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Matches are counted in depth-first pre-order, so index 0 is the first match met from the
     * root; an index past the matches throws.
     */
    static <T extends View> T find(View v, Class<T> type, int index) {
        List<T> out = new java.util.ArrayList<>();
        collect(v, type, out);
        return out.get(index);
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** The command byte of the last BLE event advertised under the 0xFDED service data. */
    static int advertisedCommand() {
        var data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // Byte 1 of the service data under that UUID is read as the command; there must already be
        // an advertisement to read.
        return data.getServiceData().get(BeaconAdvertiser.serviceUuid)[1];
    }

    @Test
    public void learningRecordsASurveyLogWithMarkersAndItsComment() throws Exception {
        // mainView signs in to the shared cloud and opens the named site.
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Learning");
        tap(main, R.id.log_play_button, false);
        assertTrue(com.telmeno.beacon.install.LogSessionController.getInstance().isLogging());
        tap(main, R.id.log_marker_button, false);
        tap(main, R.id.log_marker_button, false);
        // A long press on play ends the log and brings up the comment dialog checked below.
        tap(main, R.id.log_play_button, true);
        AlertDialog comment = dialog("");
        assertEquals(main.getString(R.string.log_upload_alert_title), shadowOf(comment).getTitle().toString());
        find(shadowOf(comment).getView(), EditText.class, 0).setText("corridor walk");
        // The test submits the comment with the dialog's neutral button.
        comment.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<File> files = logs("constitutive");
        assertEquals(files.toString(), 2, files.size());
        String gwl = read(files.get(0)), xml = read(files.get(1));
        assertTrue(files.get(0).getName(), files.get(0).getName().matches("_.*_CT\\d{3}_\\d+\\.gwl")); // the counter is the zone's earlier logs in this JVM
        // With limit -1, split keeps trailing empty parts, so n occurrences of ";MARKER;" give n+1
        // parts; two taps must give two markers.
        assertEquals(gwl, 2, gwl.split(";MARKER;", -1).length - 1);
        assertTrue(xml, xml.contains("mode = 'constitutive' nb_marker = '2'"));
        // The stored comment gains a trailing period inside the CDATA section.
        assertTrue(xml, xml.contains("<![CDATA[ corridor walk.]]>"));
    }

    @Test
    public void loggingIsRefusedWhenTheSiteDataIsMissing() throws Exception {
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Learning");
        String key = com.telmeno.helpers.PrefHelper.get(main, "[logger]logs_app_key", null);
        // Deleting the app file stored for the logger's key makes the site data missing.
        File app = new File(com.telmeno.naosdk.managers.NaoServiceManager.getService().getNaoContext().fileStorage.getAppFilePath(key));
        assertTrue(app.delete());
        tap(main, R.id.log_play_button, false);
        // Play must show the site-configuration alert, and logging must not start.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("A site configuration problem is detected"));
        assertFalse(com.telmeno.beacon.install.LogSessionController.getInstance().isLogging());
    }

    @Test
    public void evaluationLogsTheBugRatingAndAdvertisesItsEvents() throws Exception {
        // The adapter must be enabled for the advertisements read by advertisedCommand.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Evaluation");
        tap(main, R.id.log_play_button, false);
        assertEquals(1, advertisedCommand()); // entry
        tap(main, R.id.log_marker_button, false);
        assertEquals(3, advertisedCommand()); // position
        tap(main, R.id.log_play_button, true);
        assertEquals(2, advertisedCommand()); // exit

        AlertDialog comment = dialog("");
        View form = shadowOf(comment).getView();
        // Spinner position 2 is expected to appear as priority 2 in the XML; checkboxes 0 and 2
        // match the two problem labels in the expected line.
        find(form, Spinner.class, 0).setSelection(2);
        find(form, CheckBox.class, 0).setChecked(true);
        find(form, CheckBox.class, 2).setChecked(true);
        find(form, EditText.class, 0).setText("x");
        comment.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Index 1 is the .xml file, because sorting by path puts the .gwl file first.
        String xml = read(logs("evaluation").get(1));
        assertTrue(xml, xml.contains("<bug priority='2'>"));
        assertTrue(xml, xml.contains("M|On a wrong floor|Starting problem|x."));
        // The XML must hold a remote_sdk element with a word-character key and a four-character
        // session id.
        assertTrue(xml, xml.matches("(?s).*<remote_sdk key='\\w+' session_id='\\w{4}'>.*"));

        tap(main, R.id.main_view_refresh_button, false); // the upload's comment carries the rating
        // The test confirms the upload prompt with its negative button.
        answer("All local measurements will be uploaded", DialogInterface.BUTTON_NEGATIVE);
        await("sync", () -> ShadowToast.showedToast("Everything synchronized"));
        String token = com.telmeno.beacon.install.ConnectionConfigHolder.getInstance().getConfig().getToken();
        // Reads back the cloud's evaluation logs for deployment 100 using the session token; the
        // rating is expected to show as "Major-Bug".
        try (var in = new java.net.URL(root(cloud()) + "deployments/100/logs.json?src=naoservice&measurement_type=evaluation&remember_token=" + token).openStream()) {
            String logs = new String(in.readAllBytes());
            assertTrue(logs, logs.contains("Major-Bug"));
        }
    }

    @Test
    public void demoAfterNewSurveyLogsGeneratesAPdbPollsForItAndLocatesLive() throws Exception {
        // Declares the BLE feature and enables the adapter, so both scanning and advertising are
        // available.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        stub.cloud.CloudStub cloud = start(); // its own stand-in: the PDB it generates stays out of the other tests
        try {
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Learning");
            tap(main, R.id.log_play_button, false);
            tap(main, R.id.log_marker_button, false);
            tap(main, R.id.log_play_button, true);
            dialog("").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            tap(main, R.id.main_view_refresh_button, false);
            answer("All local measurements will be uploaded", DialogInterface.BUTTON_NEGATIVE);
            await("sync", () -> ShadowToast.showedToast("Everything synchronized"));
            var app = main.getMainController();
            // After a survey log is uploaded the new-logs flag is set, and no PDB has been
            // announced yet.
            assertTrue(app.hasUploadedNewLogsFlag());
            assertFalse(ShadowToast.showedToast("New  PDB available"));

            // While the cloud is unreachable, the first generation attempt in Demo must show its
            // failure as a toast.
            cloud.reachable(false); // the first generation fails, and says why
            mode(main, "Demo");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await("generation error", () -> ShadowToast.showedToast("Error : onGeneratePdbComplete failed : Cloud Default Response"));
            cloud.reachable(true);
            // Leaving Demo and entering it again makes a new generation attempt, this time with
            // the cloud reachable.
            mode(main, "Learning");
            mode(main, "Demo");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await("generation", () -> ShadowToast.showedToast(main.getString(R.string.cloud_pdb_generation_inqueue)));
            // The new-logs flag is cleared once the generation is queued.
            assertFalse(app.hasUploadedNewLogsFlag());
            // Each poll advances the main looper by 15 seconds of virtual time, so the app's
            // polling for the PDB moves on.
            await("new PDB", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                return ShadowToast.showedToast("New  PDB available");
            });

            // live positioning on the new PDB: BS0001 heard at its 1 m RSSI, BS0002 at 10 m
            com.telmeno.beacon.PositionFix[] fix = {null};
            main.getMapView().addListener((com.telmeno.naologger.views.PositionListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{com.telmeno.naologger.views.PositionListener.class}, (p, m, a) -> {
                        if (m.getName().equals("onLocationUpdate")) fix[0] = (com.telmeno.beacon.PositionFix) a[0];
                        // isEnabled answers true so the map view delivers updates to this
                        // listener; every other method returns null.
                        return m.getName().equals("isEnabled") ? true : null;
                    }));
            assertFalse(com.telmeno.naologger.views.NaoSettings.getInstance().fixAvailable);
            var scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // A fix equal to BS0001's own longitude, 2.35006833, means the batch held BS0001
            // alone; waiting goes on until the result differs from it.
            await("live fix", () -> {
                for (var c : shadowOf(scanner).getScanCallbacks())
                    for (int minor = 1; minor <= 2; minor++) c.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, com.telmeno.naologger.service.NaoLocationTest.iBeacon("C0:5A:11:00:00:0" + minor, minor, minor == 1 ? -59 : -79));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // the sensor's thread may close a batch on BS0001 alone: wait for one that holds both
                return com.telmeno.naologger.views.NaoSettings.getInstance().fixAvailable && fix[0] != null && Math.abs(fix[0].getLongitude() - 2.35006833) > 1e-7;
            });
            // Weights 1 and 0.01 give (2.35006833 + 0.0235047834) / 1.01 ≈ 2.3500724, just east of
            // BS0001.
            assertEquals((2.35006833 + 0.01 * 2.35047834) / 1.01, fix[0].getLongitude(), 1e-7); // weights 1 : 1/100
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aSiteWithoutEvaluationOpensInDemoOnItsPlan() throws Exception {
        // This cloud is started with sites.json arguments that leave the site with Demonstrate but
        // without Evaluate.
        var cloud = start("sites.json", "Demonstrate,Evaluate,", "Demonstrate,");
        try {
            MainView main = mainView(cloud, "Demo campus");
            // A site without Evaluate is expected to open directly in Demo, with the map shown.
            assertEquals("Demo", ((Spinner) main.findViewById(R.id.main_view_mode_spinner)).getSelectedItem().toString());
            assertTrue(main.getMapView().isShown());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void demoCountsTheScannedAccessPoints() throws Exception {
        MainView main = mainView(cloud(), "Demo campus"); // Wi-Fi and BLE
        mode(main, "Demo");
        var app = org.robolectric.RuntimeEnvironment.getApplication();
        // Reuses another test's helper to give the WifiManager two scan results.
        com.telmeno.sensor.SensorJobsTest.scanTwoAccessPoints((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE));
        android.widget.TextView aps = main.findViewById(R.id.nb_aps_label);
        await("AP count", () -> { // the Wi-Fi sensor registers on its own thread: broadcast again until it hears one
            app.sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The label must read "2", one for each scanned access point.
            return aps.getText().toString().equals("2");
        });
    }

    /** A one-finger drag on the map by (dx, dy) pixels. */
    public static void pan(MainView main, float dx, float dy) {
        View map = main.getMapView();
        assertTrue("map shown", map.isShown());
        // The drag starts at the map's centre; for dx = 150 each of the five moves adds 30 px, 20
        // ms apart, and the up event comes at 120 ms.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void graphEditAddsAndJoinsNodesSavesTheGraphAndUploadsItAtSync() throws Exception {
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Graph Edit");
        com.telmeno.d.d.bluespot.GraphSession graph = com.telmeno.beacon.install.MapEditor.getInstance().getGraph();
        int nodes = graph.getNodes().size(), edges = graph.getEdges().size();
        tap(main, R.id.graph_add_button, false);
        // Panning between the two adds places the second node at a different map position.
        pan(main, 150, 0);
        tap(main, R.id.graph_add_button, false);
        tap(main, R.id.graph_valid_button, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Reads the graph again from MapEditor after the validation instead of keeping the earlier
        // reference.
        graph = com.telmeno.beacon.install.MapEditor.getInstance().getGraph();
        assertEquals(nodes + 2, graph.getNodes().size());
        // The new nodes must be joined by at least one new edge.
        assertTrue(graph.getEdges().size() > edges);
        // The graph is newer than its last upload, while its local file already holds the last
        // node's name.
        assertTrue(graph.isNewerThanSaved());
        String saved = read(new File(graph.getLocalPath()));
        assertTrue(saved.contains(graph.getNodes().get(graph.getNodes().size() - 1).getName()));

        tap(main, R.id.main_view_refresh_button, false);
        // Graph changes bring a separate prompt about walkways, which the test confirms with the
        // negative button.
        answer("LOCAL WALKWAYS ARE ALSO MODIFIED", DialogInterface.BUTTON_NEGATIVE);
        // An effectively final copy, so the await lambda below can capture it.
        var uploaded = graph;
        await("graph upload", () -> !uploaded.isNewerThanSaved() && ShadowToast.showedToast("Everything synchronized")); // the whole sync, none of it left for the next test
    }
}
