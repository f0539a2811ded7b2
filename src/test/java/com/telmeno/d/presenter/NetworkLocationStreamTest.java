/*
 * End-to-end Robolectric test of a network location stream. It signs in to a local CloudStub,
 * requests PDB generation for the first site, opens that site and waits for the map. It then sets
 * the cloud root URL to a list whose second entry is the tcp address of a ServerSocket served by a
 * background thread. Choosing Demo mode should make the app connect and send one request line
 * naming this phone's Wi-Fi MAC. Of the two records the socket sends, only the one tagged with
 * that MAC should then reach the controller's fixTracker as a PositionFix.
 */
package com.telmeno.d.presenter;

import static com.telmeno.AppSupport.EMAIL;
import static com.telmeno.AppSupport.PASSWORD;
import static com.telmeno.AppSupport.await;
import static com.telmeno.AppSupport.click;
import static com.telmeno.AppSupport.follow;
import static com.telmeno.AppSupport.launch;
import static com.telmeno.AppSupport.root;
import static com.telmeno.AppSupport.signIn;
import static com.telmeno.AppSupport.start;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.storage.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cloud.CloudStub;

/** The location stream named by the 2nd CLOUD_ROOT_URL value feeds this phone's fixes to the map. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationStreamTest {

    @Test
    public void aDemoLogStartedOnTheSiteTurnsTheStreamsOwnTagReportsIntoFixes() throws Exception {
        CloudStub cloud = start(); // its own: the site is made ready with a PDB before the app syncs it
        AuthenticationView a = launch(cloud);
        signIn(a, EMAIL, PASSWORD);
        SiteSelectionView sites = follow(a, SiteSelectionView.class);
        // Requests PDB generation for the first site's primary site through the shared HTTP
        // helper, before the site is chosen in the list.
        HttpHelperHolder.getInstance().getHttpHelper().postText(ApiUrls.generatePdbUrl(SiteRegistry.getInstance().getSites().get(0).getPrimarySite()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list drops taps within 1 s
        click(sites.getWindow().getDecorView(), SiteRegistry.getInstance().getSites().get(0).getDisplayName());
        MainView m = follow(sites, MainView.class);
        // Waits until the map controller exists, is loaded, and its base layer has a projection,
        // so incoming fixes can be placed.
        await("map", () -> m.getMapView().getNaoMapController() != null && m.getMapView().getNaoMapController().isLoaded()
                && m.getMapView().getCurrentBaseLayer().getProjection() != null);
        // The MAC reported by Robolectric's WifiManager is the value the stream records are
        // matched against.
        String mac = ((WifiManager) m.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        List<String> heard = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread stream = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Only the first line the app sends is kept; the final assertion expects it to
                    // be "location/" followed by the MAC.
                    heard.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    OutputStream out = s.getOutputStream();
                    // Sends two newline-separated JSON records: one for another MAC at 1,1, then
                    // one for this phone's MAC at 48.85,2.35.
                    out.write(("{\"timestamp\":1700000000,\"tag\":{\"mac\":\"0a:0b:0c:0d:0e:0f\"},\"lat\":1,\"lon\":1,\"alt\":0,\"accuracy\":9}\n"
                            + "{\"timestamp\":1700000001,\"tag\":{\"mac\":\"" + mac + "\"},\"lat\":48.85,\"lon\":2.35,\"alt\":35,\"accuracy\":4}\n").getBytes());
                    out.flush();
                    // Holds the socket open for a minute, so the app sees a live stream rather
                    // than an end of stream; the daemon flag keeps this thread from delaying JVM
                    // exit.
                    Thread.sleep(60000);
                } catch (Exception e) {
                    // Any failure, including one in accept, is added to heard, so it shows up in
                    // the final assertion.
                    heard.add(e.toString());
                }
            });
            stream.setDaemon(true);
            stream.start();
            // cnf.txt CLOUD_ROOT_URL="<root>,tcp://..." (set past the sign-in: the MFA probe URL keeps no slash after a tcp part)
            ApiUrls.setCloudRootUrl(root(cloud) + ",tcp://127.0.0.1:" + server.getLocalPort());
            MainController c = m.getMainController();
            m.findViewById(R.id.main_view_drop_down_mode).performClick(); // Demo starts its log
            ((Spinner) m.findViewById(R.id.main_view_mode_spinner)).setSelection(c.getDeployment().getAvailableModes().indexOf("Demo"));
            List<PositionFix> onMap = new CopyOnWriteArrayList<>();
            c.fixTracker.addListener(onMap::add); // the dispatcher the map controller follows
            await("stream fix", () -> !onMap.isEmpty());
            // The first fix on the map must be the matching record at 48.85; the record with the
            // foreign MAC is expected to be skipped.
            assertEquals(48.85, onMap.get(0).getLatitude(), 1e-6);
            // The fix's venue being a NetworkLocationProvider marks the stream as its source.
            assertTrue(onMap.get(0).getVenue() instanceof NetworkLocationProvider);
        } finally {
            cloud.stop();
        }
        // Runs after the server socket is closed: exactly one request line was heard and no
        // exception was recorded.
        assertEquals("[location/" + mac + "]", heard.toString());
    }
}
