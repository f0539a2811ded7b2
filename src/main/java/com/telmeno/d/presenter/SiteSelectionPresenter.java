/*
 * Runs the site-selection flow. prepareSession stores the config and picks Wi-Fi and BLE use, or
 * asks the view and resumes in applyOption. handleSession checks the config, sets up map data, the
 * site registry, storage and the service root URL, and then either loads the cached application
 * list or downloads the stale site resources plus the app list through a SyncController. onResults
 * then chooses an application: automatically when there is exactly one, or through a dialog when
 * there are several. selectApplication sets mode and opens the main view, downloading the online
 * map task first when not offline. It is a shared instance whose view is replaced on every
 * getInstance call, and prepareSession must run before handleSession or applyOption, which read
 * the stored session.
 */
package com.telmeno.d.presenter;

import com.telmeno.beacon.PositioningConfig;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.d.bluespot.DownloadableResource;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.tracking.sync.ProgressListener;
import com.telmeno.tracking.sync.SyncController;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.helpers.Log;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SiteSelectionPresenter implements ProgressListener {
    /**
     * Created lazily without synchronization. getInstance rebinds view each time, so callbacks go
     * to the most recent view.
     */
    private static SiteSelectionPresenter instance;
    private PositioningConfig session;
    private SiteSelectionView view;
    private SyncController syncTask;
    /**
     * Starts as BETA. selectApplication switches it to PRODUCTION when offline without the beta
     * app file, and back to BETA after a successful online download.
     */
    private DeploymentEnvironmentController.Environment2 mode = DeploymentEnvironmentController.Environment2.BETA;

    public SiteSelectionPresenter() {
    }

    public static SiteSelectionPresenter getInstance(SiteSelectionView view) {
        if (instance == null) {
            instance = new SiteSelectionPresenter();
        }

        instance.view = view;

        return instance;
    }

    private AsyncTaskRunner createAppListStep() {
        return new AsyncTaskRunner() {
            @Override
            public String execute() {
                String text = HttpHelperHolder.getInstance().getHttpHelper().getText(ApiUrls.apiKeysUrl(session.getSourceType()));
                // A response counts as valid when it is non-null and contains neither "error" nor
                // "<html". It is then parsed into the application list and written to the cookie
                // file that the offline path of handleSession reads back.
                if (text != null && !text.contains("error") && !text.contains("<html")) {

                    JsonHelper.loadApplications(text, false);

                    try {
                        FileUtils.writeFile(text, StorageDirs.cookieFile(String.valueOf(session.getSourceType())));
                    } catch (IOException e) {
                        // A failed cache write is only logged; the step still reports success.
                        AndroidLog.logWarning(getClass().getName(), "Can not save naoapplication response as cookies");
                    }
                    return "success";
                }
                // On failure the raw text, possibly null, is returned. isSuccess applies the same
                // test, so the literal "success" passes it and an error page does not.
                return text;
            }

            @Override
            public String getName() {
                return "App list";
            }

            @Override
            public boolean isSuccess(String result) {
                return result != null && !result.contains("error") && !result.contains("<html");
            }

            @Override
            public boolean isPersistent() {
                return true;
            }
        };
    }

    private void refreshSessionData() {
        // refresh MapData
        MapDataManager.getInstance().setSiteBundle(session.getPrimarySite());
        MapDataManager.getInstance().refreshMapData();
    }

    @Override
    public void onProgress(int progress) {
        view.updateDownloadProgress(progress);
    }

    @Override
    public void onResults(int error, List<AsyncTaskRunner> results) {
        // Map data is refreshed before the error check, so it runs after failed downloads as well.
        refreshSessionData();

        view.dismissProgress();
        if (error == 0) {

            try {
                if (session.hasProvider()) {
                    // The provider file is parsed into the primary site. An IOException is only
                    // printed, and the flow continues to application selection.
                    String shieldContent = FileUtils.readFile(session.getProvider().getLocalPath());
                    JsonHelper.parseShipLocation(session.getPrimarySite(), shieldContent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (NaoApplication.list.size() == 1) {
                selectApplication(NaoApplication.getAppNames()[0]);
            } else if (NaoApplication.list.size() > 1) {
                view.showApiKeyDialog(NaoApplication.getAppNames());
            } else {
                Log.alwaysError(SiteSelectionPresenter.class.getName(), "onSyncFinished >> no apikey found");
                view.showDownloadError("No apikey found");
            }
        } else {
            // Builds the error text as one tab-and-dash line per runner name in results.
            StringBuilder itemStr = new StringBuilder("");
            for (AsyncTaskRunner item : results) {
                itemStr.append("\n\t-\t").append(item.getName());
            }
            view.showDownloadError(itemStr.toString());
        }
    }

    /**
     * The checks use the parameter, but the work below uses the session stored by prepareSession.
     * The two are the same object when called from prepareSession or applyOption.
     */
    public void handleSession(PositioningConfig session) {
        if (!session.isActive()) {
            view.showNotAuthorized();
        } else if (!session.hasMultipleSites()) {
            view.showNotReady();
        } else if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode() && !session.isTopSiteIndoor()) {
            view.showNotStoredLocally();
        } else {
            // setup current session for site registry
            SiteBundle newTask = this.session.getPrimarySite();
            MapDataManager.getInstance().setSiteBundle(newTask);
            SiteRegistry.getInstance().setCurrentSite(this.session);

            // update storage for new session
            StorageDirs.createSiteDirs(newTask);

            NaoServiceController.getInstance().init(view);
            NaoServiceController.getInstance().configureRootUrl(this.session.getSessionId());




            if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
                String cookies = null;
                try {
                    cookies = FileUtils.readFile(StorageDirs.cookieFile(String.valueOf(this.session.getSourceType())));

                    // The second argument marks this as the cached copy, unlike the true download
                    // in createAppListStep, which passes false.
                    JsonHelper.loadApplications(cookies, true);

                    // Beta mode skips every download and goes straight to the application choice
                    // with an empty result list. If the cached file cannot be read, a download
                    // error is shown instead.
                    onResults(0, new ArrayList<AsyncTaskRunner>());
                } catch (IOException e) {
                    e.printStackTrace();
                    view.showDownloadError("\n\t-\tApp list");
                }

            } else {

                // check for site resources
                List<AsyncTaskRunner> tasks = newTask.getAllResources();
                // Counts stale resources. The app-list step is always appended, but the sync runs
                // only if at least one resource is stale. For example, three fresh resources give
                // action = 0, so no download runs and no new app list is fetched.
                int action = 0;
                // The raw double cast requires every element returned by getAllResources to be a
                // DownloadableResource, or the loop throws a ClassCastException.
                for (DownloadableResource res : (List<DownloadableResource>) (List) tasks) {
                    if (res.isStale()) {
                        action++;
                    }
                }
                tasks.add(createAppListStep());

                if (action > 0) {
                    view.showDownloadProgress();
                    syncTask = new SyncController(this, tasks);
                    syncTask.start();
                } else {
                    onResults(0, new ArrayList<AsyncTaskRunner>());
                }
            }
        }
    }

    public DeploymentEnvironmentController.Environment2 getMode() {
        return mode;
    }

    public void selectApplication(String name) {
        SiteBundle mapData = MapDataManager.getInstance().getMapData();
        // An unknown name leaves NaoApplication.current unchanged, and the offline branch then
        // reads its beta key.
        NaoApplication selected = NaoApplication.findByName(name);
        if (selected != null) {
            // set current app.
            NaoApplication.current = selected;
        }

        if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
            // in beta mode, check if the beta app file is present in file system.
            try {
                // When the beta app file exists, mode stays as it was. A NAOException is only
                // printed, and the main view still opens.
                if (!FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().fileStorage
                        .getAppFilePath(NaoApplication.current.getBetaRegisterKey()))) {
                    // no, use production mode
                    mode = DeploymentEnvironmentController.Environment2.PRODUCTION;
                }
            } catch (NAOException e) {
                e.printStackTrace();
            }

            view.openMainView();

        } else {
            // download the online task before use
            view.showSelectingProgress();

            List<AsyncTaskRunner> tasks = new ArrayList<>();
            // Only the map data's online task is downloaded before the main view opens.
            tasks.add(mapData.getOnlineTask());
            syncTask = new SyncController(new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    view.updateDownloadProgress(progress);
                }

                @Override
                public void onResults(int error, List<AsyncTaskRunner> results) {
                    if (error == 0) {
                        mode = DeploymentEnvironmentController.Environment2.BETA;
                        view.openMainView();
                    } else {
                        StringBuilder itemStr = new StringBuilder("");
                        for (AsyncTaskRunner item : results) {
                            itemStr.append("\n\t-\t").append(item.getName());
                        }
                        view.showDownloadError(itemStr.toString());
                    }

                    // The progress dialog is dismissed after either opening the main view or
                    // showing the error.
                    view.dismissProgress();
                }
            }, tasks);
            syncTask.start();
        }
    }

    public void prepareSession(PositioningConfig session) {
        this.session = session;
        // check PositioningConfig
        List<String> technologies = session.getDeploymentTechnologies();
        // Exactly one listed technology is resolved from the session's flags. More than one asks
        // the user and stops here until applyOption. An empty list falls back to BLE only.
        if (technologies.size() == 1) {
            if (session.usesBothWifiAndBle()) {
                // use that one
                session.setTechnologies(true, true);
            } else if (!session.usesBle()) {
                // use wifi
                session.setTechnologies(true, false);
            } else {
                // use ble
                session.setTechnologies(false, true);
            }
        } else if (technologies.size() > 1) {
            // ask user to pick-up
            view.showConnectionOptions(session.usesBothWifiAndBle(), session.usesWifi(), session.usesBle());
            return;
        } else if (technologies.isEmpty()) {
            // use BLE as default
            session.setTechnologies(false, true);
        }

        // and continue the flow
        handleSession(session);
    }

    public void applyOption(int option) {
        // 0 selects Wi-Fi and BLE, 2 selects BLE only, and any other value, 1 included, selects
        // Wi-Fi only. Putting default before case 2 does not change which case matches.
        switch (option) {
            case 0:
                // BLE & Wifi
                session.setTechnologies(true, true);
                break;
            default:
                // wifi
                session.setTechnologies(true, false);
                break;
            case 2:
                // BLE
                session.setTechnologies(false, true);
                break;
        }
        // and continue
        handleSession(session);
    }
}
