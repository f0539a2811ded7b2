/*
 * Groups every downloadable part of one site: survey data, notes, measurements, a label checker,
 * each building's resources and floor-node links, and the site's provider. getAllResources gathers
 * them into one list, and existsLocally decides from it whether the whole bundle is on disk. It
 * also looks up sync tasks and change counts for the current deployment environment, manages
 * per-run folders under the logs directory, and maps workflow step names to an index.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.naosdk.api.INAOServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SiteBundle extends DownloadableResource {

    private GraphSnapshot surveyData;
    private PositioningConfig site;
    private BeaconGroup notes;
    private FloorGraph measurements;
    private ReplacedLabelChecker building;
    private List<Building> buildings;
    private AppJsonSyncTask offlineTask;
    private AppJsonSyncTask onlineTask;
    /**
     * -1 until setStepFromName matches a known step name.
     */
    private int stepIndex = -1;

    public SiteBundle(int sourceId, long sourceTime){
        super(sourceId, sourceTime);
    }

    private boolean isPackageCached(DeploymentEnvironmentController.Environment2 environment) {
        return DeploymentEnvironmentController.getInstance().isPackageCached(environment);
    }

    public int getSiteId() {
        return getResourceId();
    }

    /**
     * Only non-null parts are added. For buildings, the list holds the origin, boundary and
     * navigation data, then every coverage record, then each node's links.
     */
    public List<AsyncTaskRunner> getAllResources() {
        List<AsyncTaskRunner> taskRunners = new ArrayList<>();
        if (surveyData != null) {
            taskRunners.add(surveyData);
        }
        if (notes != null) {
            taskRunners.add(notes);
        }
        if (building != null) {
            taskRunners.add(building);
        }
        if (measurements != null) {
            taskRunners.add(measurements);
        }
        if (buildings != null) {
            for (Building building : getBuildings()) {
                if (building.getOrigin() != null) {
                    taskRunners.add(building.getOrigin());
                }
                if (building.getBoundary() != null) {
                    taskRunners.add(building.getBoundary());
                }
                if (building.getNavigationData() != null) {
                    taskRunners.add(building.getNavigationData());
                }
                for (ModifiedDataUpload coverageRecord : building.getNodeCollection()) {
                    taskRunners.add(coverageRecord);
                }
                for (FloorNode group : building.getNodes()) {
                    if (group.getIndoorLink() != null) {
                        taskRunners.add(group.getIndoorLink());
                        // An indoor link brings its world file along as a separate resource.
                        taskRunners.add(group.getIndoorLink().getWorldFile());
                    }
                    if (group.getOutdoorLink() != null) {
                        taskRunners.add(group.getOutdoorLink());
                    }
                    if (group.getAuxLink() != null) {
                        taskRunners.add((RecordQueue) group.getAuxLink());
                    }
                }
            }
        }
        // site must be set before this method is called, since it is read without a null check.
        if (site.hasProvider()) {
            taskRunners.add(site.getProvider());
        }

        return taskRunners;
    }

    public String getIdString() {
        return String.valueOf(resourceId);
    }

    /**
     * Returns the names of run folders under the logs directory that hold .gwl files in a
     * subfolder named after any building number. The break after the first match keeps each folder
     * from appearing more than once.
     */
    public List<String> listSiteFolders() {
        List<String> folders = new ArrayList<String>();
        String rootFolder = StorageDirs.logsDir(this);
        File rootDir = new File(rootFolder);
        File[] children = rootDir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory() && getBuildings() != null) {
                    for (Building building : getBuildings()) {
                        String buildingDir = children[i] + "/" + building.getBuildingNumber();
                        // FileUtils built with ".gwl" is passed to listFiles as the filter.
                        FileUtils fileUtils = new FileUtils(".gwl");
                        if (FileUtils.fileExists(buildingDir)) {
                            File dir = new File(buildingDir);
                            File[] queueFiles = dir.listFiles(fileUtils);
                            if (queueFiles != null && queueFiles.length > 0) {
                                folders.add(children[i].getName());
                                break;
                            }
                        }
                    }
				}
			}
		}
		return folders;
	}

    public AppJsonSyncTask getOfflineTask() {
        return offlineTask;
    }

    public void onUploadProgress(String text) {
    }

    public void onUploadError(String text) {
    }

    public AppJsonSyncTask getProductionSync() {
        return offlineTask;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    /**
     * Names are matched ignoring case. An unknown name leaves the index unchanged.
     */
    public void setStepFromName(String name) {
        if (name.equalsIgnoreCase("Map upload")) {
            this.stepIndex = 0;
            return;
        }
        if (name.equalsIgnoreCase("Georeferencing")) {
            this.stepIndex = 1;
            return;
        }
        if (name.equalsIgnoreCase("Route drawing")) {
            this.stepIndex = 2;
            return;
        }
        if (name.equalsIgnoreCase("Collect measurements")) {
            this.stepIndex = 3;
            return;
        }
        if (name.equalsIgnoreCase("PDB generation")) {
            this.stepIndex = 4;
            return;
        }
        if (name.equalsIgnoreCase("PDB test")) {
            this.stepIndex = 5;
            return;
        }
        if (name.equalsIgnoreCase("Feedbacks")) {
            this.stepIndex = 6;
            return;
        }
    }

    public void setOfflineTask(AppJsonSyncTask offlineTask) {
        this.offlineTask = offlineTask;
    }

    public void setSurveyData(GraphSnapshot surveyData) {
        this.surveyData = surveyData;
    }

    public void setSite(PositioningConfig site) {
        this.site = site;
    }

    public void setNotes(BeaconGroup notes) {
        this.notes = notes;
    }

    public void setMeasurements(FloorGraph measurements) {
        this.measurements = measurements;
    }

    @Override
    public int getResourceId() {
        return resourceId;
    }

    public GraphSnapshot getSurveyData() {
        return surveyData;
    }

    public PositioningConfig getSite() {
        return site;
    }

    public BeaconGroup getNotes() {
        return notes;
    }

    public FloorGraph getMeasurements() {
        return measurements;
    }

    @Override
    public boolean existsLocally() {
        // The result stays true unless a retryable resource is missing. A null path logs a warning
        // and clears the flag but keeps checking, while a missing file clears it and stops the
        // loop.
        boolean deleteLocal = true;
        for (DownloadableResource taskRunner : (List<DownloadableResource>) (List) getAllResources()) {
             // Non-retryable resources, such as building coverage, are not required to exist.
             if (!taskRunner.isRetryable()) {
                 continue;
             }
            if (taskRunner.getLocalPath() == null) {
                AndroidLog.logWarning(SiteBundle.class.getName(), "getLocalPath is null for " + taskRunner.getClass().getName() +
                        " of site " + site.getSourceType());
                deleteLocal = false;
            } else if (!new File(taskRunner.getLocalPath()).exists()) {
                deleteLocal = false;
                break;
            }
        }
 		return deleteLocal;
	}

    /**
     * Any directory whose name merely contains the given text is deleted; "12" would also match a
     * folder named "x120". Plain files are skipped.
     */
    public void deleteFolders(String sourceTime) {
        String rootFolder = StorageDirs.logsDir(this);
        File rootDir = new File(rootFolder);
        File[] children = rootDir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (!children[i].isDirectory()) {
                    continue;
                }
                if (children[i].getName().contains(sourceTime)) {
                    FileUtils.deleteDirectory(children[i].getAbsolutePath());
                }

            }
        }
    }

    /**
     * The summary JSON is read from the external root, using the environment's API key as the
     * path. Local changes mean a non-zero target count, and a missing package or unparsable
     * summary gives false.
     */
    public boolean hasLocalChanges() {
        DeploymentEnvironmentController.Environment2 environment = DeploymentEnvironmentController.getInstance().getEnvironment();
        if (hasPackage(environment)) {
            String backupPath = DeploymentEnvironmentController.getInstance().getApiKey(environment);
            DeploymentEnvironmentController.DeploymentInfo deploymentInfo = JsonHelper.trySummaryJson(
                    INAOServiceManager.getAppJsonStringFromRootPath(StorageDirs.externalRootDir(), backupPath));
            return (deploymentInfo != null && deploymentInfo.getNbTargets() != 0);
        }
        return false;
    }

    public boolean hasPackage(DeploymentEnvironmentController.Environment2 environment) {
        return DeploymentEnvironmentController.getInstance().hasJsonFiles(environment);
    }

    public boolean allBuildingsReady() {
        boolean buildingReady = false;
        for (Building building : getBuildings()) {
            if (buildingReady)
                break;
            // a building is not ready when it has records but none of them is in view
            if (building.getDefaultNode() != null && building.getDefaultNode().getRecords().size() != 0
                    && (building.getDefaultNode() == null || building.getDefaultNode().getRecordsInView().size() <= 0)) {
                   continue;
            }
            buildingReady = true;
        }
        // need to check package caching
        if (buildingReady) {
            // A positive result from the loop is cleared when the current environment's package is
            // not cached.
            if (!isPackageCached(DeploymentEnvironmentController.getInstance().getEnvironment())) {
                buildingReady = false;
            }
        }
        return buildingReady;
    }


    public AppJsonSyncTask getOnlineTask() {
        return onlineTask;
    }

    /**
     * Beta uses the online task, and anything else uses the offline one. There is no fallback to
     * the other task, so null is returned when the chosen task is not set.
     */
    public AppJsonSyncTask getActiveTask() {
        boolean isBeta = DeploymentEnvironmentController.getInstance().isBeta();
        if (isBeta) {
            if (getOnlineTask() != null) {
                return getOnlineTask();
            }
        } else {
            if (getOfflineTask() != null) {
                return getOfflineTask();
            }
        }
        return null;
    }

    public void setOnlineTask(AppJsonSyncTask onlineTask) {
        this.onlineTask = onlineTask;
    }

    public boolean hasRemoteChanges() {
        DeploymentEnvironmentController.Environment2 environment = DeploymentEnvironmentController.getInstance().getEnvironment();
        if (hasPackage(environment)) {
            String backupPath = DeploymentEnvironmentController.getInstance().getApiKey(environment);
            DeploymentEnvironmentController.DeploymentInfo deploymentInfo = JsonHelper.trySummaryJson(
                    INAOServiceManager.getAppJsonStringFromRootPath(StorageDirs.externalRootDir(), backupPath));
            // This matches hasLocalChanges, except that it checks the alert count instead of the
            // target count.
            return (deploymentInfo != null && deploymentInfo.getNbAlerts() != 0);
        }
        return false;
    }

    public ReplacedLabelChecker getBuilding() {
        return building;
    }

    public Building getBuildingById(int buildingId) {
        // The search is linear and returns the first building with the given number. It returns
        // null when the list is null, empty or has no match.
        if (getBuildings() != null && !getBuildings().isEmpty()) {
            for (Building building : getBuildings()) {
                if (building.getBuildingNumber()  == buildingId) {
                    return building;
                }
            }
        }
        return null;
    }

    public void setBuilding(ReplacedLabelChecker building) {
        this.building = building;
    }

    public List<Building> getBuildings() {
        return buildings;
    }

    public void setBuildings(List<Building> buildings) {
        this.buildings = buildings;
    }
}
