/*
 * Drives the site list screen under Robolectric against a local cloud stub, with launch, signIn,
 * follow, answer, await and read taken from AppSupport's statics. sites signs in and follows to
 * SiteSelectionView, and tap clicks rows by their site_name text. The first test checks that sites
 * barred by their allowed actions or by their deployment's status raise refusal dialogs, while the
 * usable site leads to a technology choice and a site folder. The other tests list the files of
 * the downloaded site bundle, then pick an application key and check the synced SDK files and the
 * map's base layer.
 */
package com.telmeno.naologger.views;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.models.NaoApplication;
import com.telmeno.storage.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import stub.cloud.CloudStub;

/** Site selection: the choice and its refusals, the site bundle download, the application and SDK sync to MainView. */
@RunWith(RobolectricTestRunner.class)
public class SiteSelectionTest {
    /**
     * tap compares row text with equals, so this must match the stub's text exactly.
     */
    static final String DEMO = "1 Demo Street, 75001 Paris"; // the list shows the sites' addresses
    /**
     * Shared coordinate and country fields, spliced into the two site objects the first test adds
     * so they carry the same fields as the stub's own site.
     */
    static final String SITE = "\"msl\": 35, \"geoid_height\": 44, \"longitude\": 2.35, \"latitude\": 48.85, \"country\": \"France\"";

    /** Signs in on cloud and brings up the site list. */
    static SiteSelectionView sites(CloudStub cloud) throws Exception {
        AuthenticationView a = launch(cloud);
        signIn(a, EMAIL, PASSWORD);
        // Cleared so that a later await on NaoApplication.current passes only on a value set after
        // sign-in.
        NaoApplication.current = null;
        return follow(a, SiteSelectionView.class);
    }

    /** Taps a site's row, as a user does (a second apart, as the list wants). */
    static void tap(SiteSelectionView v, String site) {
        // idleFor moves Robolectric's shadowed clock without real waiting, so taps made one after
        // another in a test are still a second apart on that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every row whose name matches is clicked; if none matches, nothing is clicked and the
        // test fails later at the dialog or at await.
        for (View row : v.siteItemViews)
            if (((TextView) row.findViewById(R.id.site_name)).getText().toString().equals(site)) row.performClick();
        // Runs the work the click posted, so any dialog is showing before answer looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesASiteAndItsTechnologyAndRefusesAnInactiveOrUnreadyOne() throws Exception {
        // The arguments come in threes (stub file, text in it, text put in its place): site 12's
        // deployment is set to Georeferencing, site 11 gets empty allowed_actions, and the user's
        // site_ids become 11, 12, 10.
        CloudStub cloud = start("sites.json", "\"Deploy both Wi-Fi and BLE,", "\"Deploy both Wi-Fi and BLE,Deploy BLE,",
                "sites.json", "[\n {\n  \"id\": 10,", "[{\"id\": 11, \"name\": \"Closed\", \"full_address\": \"Closed site\", \"allowed_actions\": \"\", " + SITE
                        + "}, {\"id\": 12, \"name\": \"New\", \"full_address\": \"New site\", \"allowed_actions\": \"Deploy BLE\", " + SITE + "},\n {\n  \"id\": 10,",
                "deployments.json", "[\n {", "[{\"id\": 120, \"site_id\": 12, \"status\": \"Georeferencing\", \"buildings\": []},\n {",
                "users.json", "\"site_ids\": [\n   10", "\"site_ids\": [11, 12, 10");
        try {
            SiteSelectionView v = sites(cloud);
            // One row for each of the user's three site ids.
            assertEquals(3, v.siteItemViews.size());
            tap(v, "Closed site");
            // Site 11's allowed_actions is empty, so it is refused as not authorized; the negative
            // button closes the dialog.
            answer(v.getString(R.string.site_not_Authorized), DialogInterface.BUTTON_NEGATIVE);
            tap(v, "New site");
            // Site 12 allows BLE but its only deployment is still Georeferencing, so it is refused
            // as not ready.
            answer(v.getString(R.string.site_not_ready), DialogInterface.BUTTON_NEGATIVE);
            tap(v, DEMO);
            // After the usable site is tapped, the same layout holds three technology choices; the
            // one at index 1 is confirmed with the BLE message.
            assertEquals(3, v.siteListLayout.getChildCount());
            v.siteListLayout.getChildAt(1).performClick();
            answer(v.getString(R.string.technology_confirmation_ble), DialogInterface.BUTTON_POSITIVE);
            PositioningConfig site = SiteRegistry.getInstance().getCurrentSite();
            assertEquals("Demo campus", site.getEndpoint());
            assertTrue(site.isBleEnabled());
            // The chosen site's folder must exist as soon as the choice is confirmed.
            assertTrue(new File(StorageDirs.siteDirOf(site.getPrimarySite())).isDirectory());
        } finally {
            // In finally, so the stub stops even when an assertion fails.
            cloud.stop();
        }
    }

    @Test
    public void downloadsTheSiteBundleUnderTheSitesFolder() throws Exception {
        SiteSelectionView v = sites(cloud());
        tap(v, DEMO);
        // The bundle download is done once NaoApplication.current is set again, since sites
        // cleared it.
        await("site bundle", () -> NaoApplication.current != null);
        File dir = new File(StorageDirs.siteDirOf(SiteRegistry.getInstance().getCurrentSite().getPrimarySite()));
        Set<String> files;
        // try-with-resources closes the directory stream; the paths are made relative to the site
        // folder and sorted in a TreeSet, so walk order does not matter.
        try (var walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
        }
        // Only regular files are listed, so empty folders do not count, but any extra or missing
        // file fails the check.
        assertEquals(new TreeSet<>(List.of("bluespots/beacon_replacements.json", "bluespots/install_bluespots_1000.json",
                "bluespots/life_status_1000.json", "bluespots/shipped_bluespots.json", "logs/coverage_constitutive1000.json",
                "logs/coverage_evaluation1000.json", "logs/coverage_tracking_constitutive1000.json", "logs/coverage_tracking_evaluation1000.json",
                "maps/First_floor1_buildingMain-building.png", "maps/First_floor1_buildingMain-building.psjson",
                "maps/First_floor1_buildingMain-building.xml", "maps/Ground_floor0_buildingMain-building.png",
                "maps/Ground_floor0_buildingMain-building.psjson", "maps/Ground_floor0_buildingMain-building.xml",
                "maps/building_coverage1000.json", "maps/graph1000.json", "trackables/trackables.json", "zones/zones.json")), files);
        assertEquals(List.of("Demo app"), List.of(NaoApplication.getAppNames())); // the api_keys.json list, read last
    }

    @Test
    public void choosesTheApplicationSyncsTheSdkAndOpensTheMap() throws Exception {
        CloudStub cloud = start(OTHER_APP);
        try {
            SiteSelectionView v = sites(cloud);
            String token = ConnectionConfigHolder.getInstance().getConfig().getToken(); // a PDB for the SDK sync to fetch
            // The session's token goes as remember_token to the POST for deployment 100; a 200
            // before the tap means the stub accepted it before the sync starts.
            HttpURLConnection post = (HttpURLConnection) new URL(root(cloud) + "deployments/100/generate_pdb?remember_token=" + token).openConnection();
            post.setRequestMethod("POST");
            assertEquals(200, post.getResponseCode());
            tap(v, DEMO);
            // The key dialog is found by its title; items are matched by prefix, and if several
            // match, the last one stays selected.
            Spinner keys = shadowOf(dialog("Select apiKey")).getView().findViewById(R.id.key_spinner);
            for (int i = 0; i < keys.getCount(); i++)
                if (keys.getItemAtPosition(i).toString().startsWith("Demo app")) keys.setSelection(i);
            answer("Select apiKey", DialogInterface.BUTTON_POSITIVE);
            // Confirming the key leads on to MainView.
            MainView main = follow(v, MainView.class);
            assertEquals("Demo app", NaoApplication.current.getName());
            assertEquals("BETA", main.getIntent().getStringExtra("ENVIRONMENT"));
            // The online task's local path is the synced application file; its parent folder also
            // holds pdbs.
            File app = new File(MapDataManager.getInstance().getMapData().getOnlineTask().getLocalPath());
            assertTrue(read(app).contains("\"name\":\"Demo app\""));
            assertTrue(new File(app.getParentFile(), "pdbs/10.jscx").isFile());
            // The null check comes first because the map controller does not exist until the map
            // view has built it.
            await("map", () -> main.getMapView().getNaoMapController() != null && main.getMapView().getNaoMapController().isLoaded());
            // The current base layer's projection is the ground floor plan taken from the bundle.
            GeoReferenceResource plan = main.getMapView().getCurrentBaseLayer().getProjection();
            assertEquals("Ground", plan.getGroup().getNodeName());
            assertTrue(plan.getLocalPath().endsWith("maps/Ground_floor0_buildingMain-building.png"));
        } finally {
            cloud.stop();
        }
    }
}
