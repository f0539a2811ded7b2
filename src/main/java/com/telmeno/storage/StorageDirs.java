/*
 * Computes the on-disk paths for site, map, beacon, log and account data, and creates the per-site
 * folder tree. One instance, set up by initialize, holds the application Context and the
 * app-specific external .nao folder; most static helpers read it, so initialize must run first.
 * Site data sits under the external .nao folder in a subfolder named by resource id, with fixed
 * subfolders inside. Account and mission data sit in a folder named after the first half of an
 * identifier, and cookies sit in internal storage. pathFor(DownloadableResource) maps each
 * resource type to its local file.
 */
package com.telmeno.storage;

import android.content.Context;
import android.os.Environment;

import com.telmeno.d.d.bluespot.BeaconGroup;
import com.telmeno.d.d.bluespot.BeaconLogger;
import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.BuildingCoverageDownload;
import com.telmeno.d.d.bluespot.DownloadableResource;
import com.telmeno.d.d.bluespot.FloorGraph;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.d.d.bluespot.GraphSnapshot;
import com.telmeno.d.d.bluespot.LocationResource;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.ProjectedNode;
import com.telmeno.d.d.bluespot.RecordQueue;
import com.telmeno.d.d.bluespot.ReplacedLabelChecker;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.d.d.bluespot.WorldFile;
import com.telmeno.d.d.bluespot.WorldFileMapLayer;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.DeploymentEnvironmentController.Environment2;
import com.telmeno.helpers.Log;

import java.io.File;

public class StorageDirs {
    /**
     * Application Context, used for internal files and for the fresh external lookups in hashedDir
     * and externalRootDir.
     */
    private Context appContext;

    /**
     * Set only by initialize; any static helper that dereferences it throws NullPointerException
     * if called earlier.
     */
    static StorageDirs instance;
    
    /**
     * Absolute path of the external .nao folder, resolved once in the constructor; stays null if
     * that lookup failed.
     */
    private String externalNaoDir;

    public StorageDirs(Context ctx) {
        try {
            appContext = ctx.getApplicationContext();
            // getExternalFilesDir returns null when shared storage is unavailable; the resulting
            // exception is caught and logged, so construction still completes.
            externalNaoDir = ctx.getExternalFilesDir(".nao").getAbsolutePath();
        } catch (Exception e) {
            Log.alwaysError(StorageDirs.class.getName(), "getExternalFilesDir: .nao:" + e);
        }
    }

    public String internalNaoDir() {
        // Only builds the path; nothing here creates the folder.
        return appContext.getFilesDir().getAbsolutePath() + "/.nao";
    }

    public String getExternalNaoDir() {
        return externalNaoDir;
    }

    public static String dynamicLocationFile(LocationResource loc) {
        return siteDirById(loc.getBuildingId()) + "/dynamic_location.json";
    }

    public static String graphFile(GraphSession graphSession) {
        // getCoordinateSystem() supplies the site bundle whose maps folder holds the file;
        // building number 2 gives maps/graph2.json.
        return mapsDir(graphSession.getBuilding().getCoordinateSystem()) + "/graph" + graphSession.getBuilding().getBuildingNumber() + ".json";
    }

    public static String missionFile(ProjectedNode pn) {
        return mapsDir(pn.getGroup().getBuilding().getCoordinateSystem()) + "/" +
                pn.getLocalFileName();
    }

    public static String shippedBluespotsFile(GraphSnapshot g) {
        return bluespotsDir(g.getBaseGraph()) + "/shipped_bluespots.json";
    }

    public static String trackablesFile(BeaconGroup artag) {
        return trackablesDir(artag.getOwner().getPrimarySite()) + "/trackables.json";
    }

    public static String bluespotFile(BeaconLogger bs) {
        // The label is inserted as given, so label A1 gives bluespots/bluespot_A1.json.
        return bluespotsDir(bs.getParentGraph()) + "/bluespot_" + bs.getLabel() + ".json";
    }

    public static String zonesFile(FloorGraph floorGraph) {
        return zonesDir(floorGraph.getFloorLevel()) + "/zones.json";
    }

    public static String logsDir(SiteBundle sb) {
        return siteDirOf(sb) + "/logs";
    }

    public static String mapsDir(SiteBundle sb) {
        return siteDirOf(sb) + "/maps";
    }

    public static String missionsDir(String baseDir) {
        return baseDirFor(baseDir) + "/missions";
    }

    public static String pdbsDir() {
        // Uses whatever API key DeploymentEnvironmentController returns at call time, so the pdbs
        // folder follows that key.
        return baseDirFor(DeploymentEnvironmentController.getInstance().getApiKey()) + "/pdbs";
    }

    /**
     * The site folder is ensured before its subfolders. Zones take sb.getResourceId() directly,
     * which names the same site folder that siteDirOf uses. The public photos folder sits outside
     * the site tree, in shared Pictures storage.
     */
    public static void createSiteDirs(SiteBundle sb) {
        FileUtils.ensureDir(siteDirOf(sb));
        FileUtils.ensureDir(mapsDir(sb));
        FileUtils.ensureDir(bluespotsDir(sb));
        FileUtils.ensureDir(trackablesDir(sb));
        FileUtils.ensureDir(logsDir(sb));
        FileUtils.ensureDir(replayDir(sb));
        FileUtils.ensureDir(pathsDir(sb));
        FileUtils.ensureDir(bluespotPhotosDir(sb));
        FileUtils.ensureDir(publicPhotosDir());
        FileUtils.ensureDir(zonesDir(sb.getResourceId()));
    }

    public static void createMissionDirs(String baseDir) {
        FileUtils.ensureDir(missionsDir(baseDir));
    }

    public static String bluespotPhotosDir(SiteBundle sb) {
        return siteDirOf(sb) + "/bluespots_photos";
    }

    public static String publicPhotosDir() {
        // Unlike the other helpers, this path ends with a slash and does not depend on instance.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bluespots_photos/";

    }

    public static String replayDir(SiteBundle sb) {
        return siteDirOf(sb) + "/replay";
    }

    public static String trackablesDir(SiteBundle sb) {
        return siteDirOf(sb) + "/trackables";
    }

    public static String pathsDir(SiteBundle sb) {
        return siteDirOf(sb) + "/paths";
    }

    private static String zonesDir(int siteId) {
        return siteDir(siteId) + "/zones";
    }

    public static String accountDir(Environment2 environment) {
        return hashedDir(DeploymentEnvironmentController.getInstance().getApiKey(environment));
    }

    public static String baseDirFor(String baseDir) {
        return hashedDir(baseDir);
    }

    public static String bluespotsDir(SiteBundle sb) {
        return siteDirOf(sb) + "/bluespots";
    }

    public static String cookiesDir() {
        // The folder is ensured on every call, so callers of cookieFile need no separate setup
        // step.
        String dir = instance.internalNaoDir() + "/cookies";
        FileUtils.ensureDir(dir);

        return dir;
    }

    public static String cookieFile(String url) {
        // The url string becomes the file name exactly as passed.
        return cookiesDir() + "/" + url;
    }

    /**
     * Site 42, for example, resolves to the external .nao folder followed by /42.
     */
    public static String siteDir(int siteId) {
        return instance.getExternalNaoDir() + "/" + siteId;
    }

    public static String siteDirOf(SiteBundle sb) {
        return siteDir(sb.getResourceId());
    }

    public static String siteDirById(int siteId) {
        return siteDir(siteId);
    }

    public static String cnfFile() {
        return instance.getExternalNaoDir() + "/cnf.txt";
    }

    public static StorageDirs getInstance() {
        return instance;
    }

    /**
     * Names the folder after the first half of id, rounded down: a 32-character key gives its
     * first 16 characters, a 7-character id its first 3. A null id yields the .nao root plus a
     * trailing separator. This method calls getExternalFilesDir again instead of using
     * externalNaoDir.
     */
    protected static String hashedDir(String id) {
        final int hashLen = (id != null) ? id.length() / 2 : 0;

        return instance.appContext.getExternalFilesDir(".nao").getAbsoluteFile() + File.separator + (id != null ? id.substring(0, hashLen) : "");
    }

    public static String externalRootDir() {
        return instance.appContext.getExternalFilesDir(".nao").getAbsoluteFile() + File.separator;
    }

    public static String unshippedBeaconsFile(SiteBundle sb) {
        return bluespotsDir(sb) + "/unshipped_beacons.json";
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore their
     * Context.
     */
    public static StorageDirs initialize(Context mContext) {
        if (instance == null)
            instance = new StorageDirs(mContext);

        return instance;
    }

    public static String lifeStatusFile(BluespotPack bp) {
        // lifeStatusFile, installDeltaFile and installBluespotsFile share the project's bluespots
        // folder and differ only by prefix, each ending in the session's building number.
        return bluespotsDir(bp.getProject()) + "/life_status_" + bp.getSession().getBuildingNumber() + ".json";
    }

    public static String installDeltaFile(BluespotPack bp) {
        return bluespotsDir(bp.getProject()) + "/install_bluespots_delta_" + bp.getSession().getBuildingNumber() + ".json";
    }

    public static String coverageDeltaFile(ModifiedDataUpload bd) {
        // Tag and building number are joined with underscores here: tag x and building 3 give
        // logs/coverage_delta_x_3.json, whereas coverageFile joins them directly into
        // coverage_x3.json.
        return logsDir(bd.getBundle()) + "/coverage_delta_" + bd.getTag() + "_" + bd.getBuilding().getBuildingNumber() + ".json";
    }

    public static String mapFile(WorldFileMapLayer mp) {
        return mapsDir(mp.getGroup().getBuilding().getCoordinateSystem()) + "/" +
                mp.getLocalFileName();
    }

    /**
     * An auxiliary layer is kept beside the floor's other map files, named after its floor.
     */
    public static String pathFor(RecordQueue rq) {
        // No file extension is appended to this name.
        return mapsDir(rq.getGroup().getBuilding().getCoordinateSystem()) + "/" + rq.getGroup().buildIdentifier() + "_aux";
    }

    public static String mapAssetFile(WorldFile mp) {
        return mapsDir(mp.getParent().getGroup().getBuilding().getCoordinateSystem()) + "/" +
                mp.getLocalFileName();
    }

    public static String installBluespotsFile(BluespotPack bp) {
        return bluespotsDir(bp.getProject()) + "/install_bluespots_" + bp.getSession().getBuildingNumber() + ".json";
    }

    public static String beaconReplacementsFile(ReplacedLabelChecker bb) {
        // There is one beacon_replacements.json per project bluespots folder, whatever the
        // building.
        return bluespotsDir(bb.getProject()) + "/beacon_replacements.json";
    }

    public static String buildingCoverageFile(BuildingCoverageDownload bd) {
        // The building id is appended with no separator, so id 5 gives
        // maps/building_coverage5.json.
        return mapsDir(bd.getBundle()) + "/building_coverage" + bd.getBuildingId() + ".json";
    }

    public static String coverageFile(ModifiedDataUpload bd) {
        return logsDir(bd.getBundle()) + "/coverage_" + bd.getTag() + bd.getBuilding().getBuildingNumber() + ".json";
    }

    public static String deploymentFile(SiteBundle sb) {
        return mapsDir(sb) + "/deployment.json";
    }

    public static String pathFor(DownloadableResource dr) {
        // The first matching instanceof test decides, so an object of several listed types gets
        // the path of the earliest one. A null or unlisted resource falls through to null.
        if (dr instanceof GraphSession)
            return graphFile((GraphSession) dr);
        else if (dr instanceof BluespotPack)
            return installBluespotsFile((BluespotPack) dr);
        else if (dr instanceof GraphSnapshot)
            return shippedBluespotsFile((GraphSnapshot) dr);
        else if (dr instanceof ModifiedDataUpload)
            return coverageFile((ModifiedDataUpload) dr);
        else if (dr instanceof SiteBundle)
            return deploymentFile((SiteBundle) dr);
        else if (dr instanceof WorldFileMapLayer)
            return mapFile((WorldFileMapLayer) dr);
        else if (dr instanceof RecordQueue)
            return pathFor((RecordQueue) dr);
        else if (dr instanceof WorldFile)
            return mapAssetFile((WorldFile) dr);
        else if (dr instanceof ProjectedNode)
            return missionFile((ProjectedNode) dr);
        else if (dr instanceof BuildingCoverageDownload)
            return buildingCoverageFile((BuildingCoverageDownload) dr);
        else if (dr instanceof BeaconGroup)
            return trackablesFile((BeaconGroup) dr);
        else if (dr instanceof FloorGraph)
            return zonesFile((FloorGraph) dr);
        else if (dr instanceof LocationResource)
            return dynamicLocationFile((LocationResource) dr);
        else if (dr instanceof ReplacedLabelChecker)
            return beaconReplacementsFile((ReplacedLabelChecker) dr);
        else if (dr instanceof BeaconLogger)
            return bluespotFile((BeaconLogger) dr);

        return null;
    }
}
