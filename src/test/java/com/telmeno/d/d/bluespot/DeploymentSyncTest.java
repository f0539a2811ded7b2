/*
 * Tests the cloud jobs of a deployment through the app's SyncController. One test turns the stub's
 * server off and back on to check the failure dialog and the later refresh. The other signs in,
 * picks the first site, downloads the deployment and its graph, adds a node and an edge, uploads
 * the graph and downloads again. SiteRegistry and MapDataManager are set before any sync runs.
 * Node, edge and resource-id counts before and after the upload show that the edit reached the
 * cloud.
 */
package com.telmeno.d.d.bluespot;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.Building;
import com.telmeno.beacon.Edge;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.Vertex;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.deployment.mode.ModeJobsTest;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.tracking.sync.ProgressListener;
import com.telmeno.tracking.sync.SyncController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.cloud.CloudStub;

/** The cloud jobs of a deployment: sign in, download the deployment and its graph, upload an edited graph. */
@RunWith(RobolectricTestRunner.class)
public class DeploymentSyncTest {

    /** Runs the tasks through the app's SyncController, as MainController's synchronizations do; returns how many succeeded. */
    static int sync(AsyncTaskRunner... tasks) throws InterruptedException {
        // A one-element array lets the listener write the result; -1 means no result yet, and the
        // await ends when it is 0 or more.
        int[] ok = {-1};
        new SyncController(new ProgressListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onResults(int failed, List<AsyncTaskRunner> failedTasks) {
                // Succeeded tasks are the total minus the failed ones, so one task with nothing
                // failed gives 1.
                ok[0] = tasks.length - failed;
            }
        }, new ArrayList<>(List.of(tasks))).start();
        await("synchronization", () -> ok[0] >= 0);
        return ok[0];
    }

    @Test
    public void syncWithTheServerDownNamesTheStepsThatFailedAndATapOnceItIsBackSyncs() throws Exception {
        CloudStub cloud = start();
        try {
            MainView main = mainView(cloud, "Demo campus");
            // With the server out of reach, each step that fails is listed in the dialog on its
            // own line after a newline and "- ".
            cloud.reachable(false); // the site's server out of reach
            ModeJobsTest.tap(main, R.id.main_view_refresh_button, false);
            AlertDialog failed = dialog("Deployment cannot synchronize:");
            String shown = String.valueOf(shadowOf(failed).getMessage());
            assertTrue(shown, shown.contains("\n- deployment.json") && shown.contains("\n- ApiKey [BETA]"));
            failed.dismiss();
            cloud.reachable(true);
            ModeJobsTest.tap(main, R.id.main_view_refresh_button, false);
            await("sync", () -> ShadowToast.showedToast("Everything up to date")); // nothing to send, nothing new
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void signsInDownloadsTheDeploymentAndUploadsAnEditedGraph() throws Exception {
        CloudStub cloud = start();
        try {
            AuthenticationView a = launch(cloud);
            signIn(a, EMAIL, PASSWORD);
            started(a, SiteSelectionView.class);
            // The first site and its primary bundle are made current in both singletons before
            // anything is synced.
            PositioningConfig site = SiteRegistry.getInstance().getSites().get(0);
            SiteBundle deployment = site.getPrimarySite();
            SiteRegistry.getInstance().setCurrentSite(site);
            MapDataManager.getInstance().setSiteBundle(deployment);

            assertEquals(1, sync(deployment));
            assertTrue(JsonHelper.parseBuildings(deployment, FileUtils.readFile(StorageDirs.deploymentFile(deployment))));
            Building building = deployment.getBuildingById(1000);
            assertEquals("Main building", building.getBuildingName());
            assertEquals(2, building.getNodes().size());
            GraphSession graph = building.getOrigin();
            // Syncing the graph downloads it: one resource, 8 nodes, 6 edges and 1 floor edge
            // after the reload.
            assertEquals(1, sync(graph));
            graph.reloadOrigin();
            assertEquals(1, graph.getResourceId());
            assertEquals(8, graph.getNodes().size());
            assertEquals(6, graph.getEdges().size());
            assertEquals(1, graph.getFloorEdges().size());

            Vertex from = graph.getNodes().get(0);
            // The new node takes the altitude and cell of node 0 and is joined to it by an indoor
            // edge.
            Vertex added = new Vertex(new GeoPoint(2.35020, 48.85020, from.getAltitude()), "9", from.getCellId());
            graph.addNode(added);
            graph.addEdge(from, added, Edge.EdgeKind.INDOOR);
            graph.saveGraph();
            // The saved edit is now newer than what was synced, which marks it for upload.
            assertTrue(graph.isNewerThanSaved());
            assertEquals(1, sync(graph.getUploadTask()));
            // This upload time is what the next deployment download must report for the graph.
            long saved = graph.sourceTime;
            assertFalse(graph.isNewerThanSaved());

            // the deployment now dates its graph at the upload's time, so the local copy is current
            assertEquals(1, sync(deployment));
            JsonHelper.parseBuildings(deployment, FileUtils.readFile(StorageDirs.deploymentFile(deployment)));
            // The graph's source time equals the upload's, so it is not stale.
            assertEquals(saved, graph.sourceTime);
            assertFalse(graph.isStale());
            assertEquals("success", graph.execute());
            graph.reloadOrigin();
            // The upload produced resource 2. Nodes go from 8 to 9 and edges from 6 to 7, one each
            // added above.
            assertEquals(2, graph.getResourceId());
            assertEquals(9, graph.getNodes().size());
            assertEquals(7, graph.getEdges().size());
        } finally {
            cloud.stop();
        }
    }
}
