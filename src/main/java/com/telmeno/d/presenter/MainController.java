/*
 * Presenter for a site-deployment screen that connects a MainView2 to the map data, the NAO
 * positioning service, logging sessions, trackables and (from Lollipop on) the Bluespot beacon
 * controller. The constructor wires these in a fixed order, and service, location and
 * map-selection callbacks then come back in through the interfaces it implements. The pending
 * target in modeBeingSwitchedTo steers many flows, and the value "Exit" sends sync results and
 * errors to the exit confirmation. Site exit runs onExitSite, then synchronizeWithServer, then
 * showSyncStatus, then either synchronizeDeployment or switchMode. The PDB path runs generatePdb,
 * then onPdbGenerated, then schedulePdbRetry and fetchPdbs, and polls onPdbUpdateComplete until it
 * ends.
 */
package com.telmeno.d.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.UpdateStatus;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.PostTextTask;
import com.telmeno.d.d.bluespot.SequentialSyncTask;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.StatusInfo;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.beacon.install.MapOverlayManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.deployment.mode.BeaconConfigStep;
import com.telmeno.deployment.mode.BeaconEmulationStep;
import com.telmeno.deployment.mode.DemoStep;
import com.telmeno.deployment.mode.EvaluationStep;
import com.telmeno.deployment.mode.GraphEditStep;
import com.telmeno.deployment.mode.InfraCheckStep;
import com.telmeno.deployment.mode.InfraInstallStep;
import com.telmeno.deployment.mode.LearningStep;
import com.telmeno.deployment.mode.TrackingStep;
import com.telmeno.tracking.sync.ProgressListener;
import com.telmeno.tracking.sync.ResultListener;
import com.telmeno.tracking.sync.SyncController;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.DelayedTask;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;
import com.telmeno.storage.UiHelper;
import com.telmeno.helpers.AndroidDeviceInfo;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.DebugSettings;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.service.ServiceEventListener;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.controllers.LocationRequester;
import com.telmeno.naosdk.fota.MissionState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives positioning-service events, map zone selection changes and fused OS location updates
 * through the three interfaces it implements, and turns them into view calls and service commands.
 */
public class MainController implements ServiceEventListener,
		MapController.SelectionListener, LocationRequester.LocationCallback {

	/**
	 * The screen this controller drives; every piece of user-facing output goes through it,
	 * including output from service callbacks and asynchronous sync results.
	 */
	public interface MainView2 {
		void hideUnlockFragment();

		void showPdbUpdated();

		NaoMapView getMapView();

		void hideMap();

		void showLogging();

		void showSyncing();

		void showDataPage();

		void hideLoading();

		void hideBeaconInfoDialog();

		void hideModeSpinner();

		void showActionBar();

		void clearTrackables();

		void updateStatus(String title, String message, boolean showButton, boolean showSettings);

		void refreshState();

		void showNoPdbDialog();

		void showAlertDialog(AlertDialog dialog, int x, int y);

		void showLogFailure();

		void showMessage(String message);

		void showToast(String message);

		void showAlert(String title, String description, int id);

		void showMapPage();

		void showTrackingTotals();

		void showDatabaseUpdateProgress();

		void showDatabaseGenerationProgress();

		boolean isLoggingVisible();

		void showWifiDialog();

		void showSyncOptions(boolean mapModified, boolean filesToUpload, List<String> photoFolder, boolean beconsModified, boolean beaconsToDeploy, boolean modifiesMap);

		boolean isMapVisible();

		void onPdbResult(boolean res);

		void showModeName(String modeName);

		void showStartPrompt();

		boolean isModeSpinnerVisible();

		void showGeofencingDialog();

		void hideMenu();

		void showFinished();

		void showOutOfService();

		void showNoLocationDialog();

		void showOfflineWarning();

		void showSyncFailures(List<String> folderSet);

		void finishWithResult();

		void updateBeaconInfo(Map<Long, String> labels);

		void showFixLost();

		void showNotice(String message);

		void showBeaconInfoDialog(int photos);

		void setProgressValue(int count);

		View getRootView();

		void setProgressMessage(String version);

		void showInfoDialog(String email, String pass);

		void showPdbGenerationFailure();

		String getCurrentModeName();

		void showEnvironmentChanged();

		void confirmExit();

		void refreshViews();

		void showCompassPrompt();

		void resetUi();

		void showDialog(AlertDialog dialog);

		Activity getHostActivity();

		void showStatus(String type);

		void showLongToast(String message);

		void showCategoriesOnly();
  }

	/**
	 * Used to initialise the service controller, read device identity and check connectivity.
	 */
	private Context context;
	/**
	 * Environment singleton whose API key is passed to every service start and alert load; it is
	 * switched in the constructor and in onEnvironmentChanged.
	 */
	DeploymentEnvironmentController environment;

	/**
	 * Set after a fully successful deployment sync that uploaded a constitutive-type folder;
	 * cleared when PDB generation is queued.
	 */
	private boolean hasUploadedNewLogs = false;
	/**
	 * Values 0, 1 and 2 pick the "No Bug", "Minor Bug" or "Major Bug" suffix in
	 * buildUploadPayload; that method resets it to 0 on every call.
	 */
	public int bugType = 0;

	MapController beaconManager;
	MapEditor dataManager;
	LogSessionController loggingController;
	NaoServiceController serviceController;
	PositioningConfig settings;
	TrackableController trackableManager;
	ModeController modeState;
	SiteBundle siteData;
	/**
	 * Shared with the NaoMapController built in the constructor; it receives every fix status and
	 * every accepted position.
	 */
	LocationDispatcher fixTracker;
	MapOverlayManager alertManager;
	NaoMapController trackingManager;
	MainView2 view = null;
	BluespotController bluespotController;
	/**
	 * Both watchdog timers are created on the first non-empty measurement and pushed back on each
	 * later one, so they fire only after a gap in measurements.
	 */
	DelayedTask bleTimer;
	DelayedTask wifiTimer;

	/**
	 * Pending target of a mode switch; the value "Exit" makes switchMode, handleError and the sync
	 * result handlers lead to exit confirmation instead of a mode change.
	 */
	private String modeBeingSwitchedTo = null;
	/**
	 * Chooses the branch of checkPendingMode: false shows the geofencing dialog when changes
	 * exist, true refreshes the display in debug mode.
	 */
	private boolean awaitingStopCheck = false;
	/**
	 * Holds the name returned by modeState.selectMode, which then becomes the pending target.
	 */
	private String proposedMode = null;

	/**
	 * The order of construction matters: site data and settings come first because the service
	 * controller needs the session ID, and the trackable controller needs the overlay manager and
	 * mode state.
	 */
	public MainController(MainView2 view, Context context, DeploymentEnvironmentController.Environment2 identifier) {
		this.view = view;
		this.context = context;

		// model
		siteData = MapDataManager.getInstance().getMapData();
		settings = SiteRegistry.getInstance().getCurrentSite();
		siteData.getIdString();

		environment = DeploymentEnvironmentController.getInstance();
		// The environment is switched before the service starts, because later service calls read
		// its API key.
		environment.changeEnvironment(identifier);

		// service controller
		serviceController = NaoServiceController.getInstance();
		// init must come before configureRootUrl and setListener, so the listener is registered on
		// a ready controller.
		serviceController.init(this.context);
		serviceController.configureRootUrl(settings.getSessionId());
		serviceController.setListener(this);

		// data controller
		fixTracker = new LocationDispatcher();
		dataManager = MapEditor.getInstance();
		trackingManager = new NaoMapController(view, dataManager, fixTracker);
		beaconManager = MapController.getInstance();
		beaconManager.setSelectionListener(this);
		beaconManager.attachMapPresenter(trackingManager);
		modeState = new ModeController();

		loggingController = LogSessionController.getInstance();
		loggingController.setSession(this);

		// Below Lollipop no Bluespot controller exists and the field stays null; code further on
		// checks either for null or for the SDK level before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bluespotController = new BluespotController(this);
		}

		if(bluespotController != null && beaconManager.getSelectedZone().getBoundary() != null) {
			bluespotController.setBeaconList(beaconManager.getSelectedZone().getBoundary());
		}

		// The view must already return its map view here, since the overlay manager is built on it
		// during construction.
		alertManager = new MapOverlayManager(view.getMapView(), modeState,
				serviceController);

		// Needs alertManager and the view, so it cannot move above them; it also posts a notice
		// with the geofence count.
		loadGeofences();

		trackableManager = new TrackableController(this.context, view,
				siteData.getNotes(), settings.getSourceType(), modeState);
		// The listeners run both ways: overlay changes reach the trackable controller, and
		// trackable counts reach the overlay manager.
		alertManager.addListener(trackableManager);
		trackableManager.addCountsListener(alertManager);
		trackableManager.setTrackableView(bluespotController);

		// Must run after trackableManager exists, because the tracking step takes it; on older
		// devices the Bluespot steps receive null.
		registerEventHandlers();

		NaoSettings.getInstance().load();
		DebugSettings.getInstance().reset();
		// A failed identifier setup is only printed, and construction goes on.
		try {
			NAOServicesConfig.setIdentifier(this.context,
					ConnectionConfigHolder.getInstance().getConfig().getToken(),
					true);
		} catch (NAOException e) {
			e.printStackTrace();
		}
	}

  /**
   * Static so it can run before any controller exists: prefs and storage directories are set up
   * first, because the cookie file path depends on the stored user login. An IOException is logged
   * and no state is restored.
   */
  public static void restorePreviousState(Context context) {
    PrefsStore.getInstance().init(context);
    StorageDirs.initialize(context);
    try {
      JsonHelper.parseAuthResponse(FileUtils.readFile(StorageDirs.cookieFile(PrefsStore
          .getInstance().getUserLogin())));
    } catch (IOException e) {
      Log.e(MainController.class.getSimpleName(),
          "Cannot restore previous state", e);
    }
  }

  /**
   * Registers the nine deployment steps with the mode controller in this order; each step gets the
   * collaborator it drives.
   */
  private void registerEventHandlers() {
		modeState.addMode(new InfraInstallStep(bluespotController));
		modeState.addMode(new InfraCheckStep(bluespotController));
		modeState.addMode(new BeaconEmulationStep(bluespotController));
		modeState.addMode(new GraphEditStep(dataManager));
		modeState.addMode(new LearningStep(this));
		modeState.addMode(new DemoStep(this));
		modeState.addMode(new EvaluationStep(this));
		modeState.addMode(new BeaconConfigStep(bluespotController));
		modeState.addMode(new TrackingStep(trackableManager));
	}

	/**
	 * Collects five upload conditions for the downloaded site and shows either the sync options
	 * or, when nothing is pending, a toast followed by a switch to the pending target. A pending
	 * "Exit" then ends in exit confirmation through switchMode.
	 */
	private void showSyncStatus(SiteBundle mapData) {

		boolean hasModified = false;
		boolean hasPhotos = false;
		boolean hasBeacons = false;
		boolean hasLogs = false;
		boolean hasUpdates = false;

		// only the first building with an origin is inspected
		for (Building p : mapData.getBuildings()) {
			if (p.getOrigin() == null) {
				continue;
			}
			hasModified = p.getOrigin().isNewerThanSaved();
			// True only when the "Graph Edit" mode is available and the inspected origin is newer
			// than its saved copy.
			hasLogs = modeState.getAvailableModes().contains(
					"Graph Edit")
					&& p.getOrigin().isNewerThanSaved();
			break;
		}

		// True as soon as any building holds a stale upload.
		hasPhotos = hasPhotos(mapData);

		// These two loops stop at the first building whose beacon pack has a pending update or
		// needs deployment; buildings without a pack are skipped.
		for (Building p : mapData.getBuildings()) {
			if (p.getBoundary() == null) {
				continue;
			}
			if (p.getBoundary().hasPendingUpdateFlag()) {
				hasUpdates = true;
				break;
			}
		}

		for (Building p : mapData.getBuildings()) {
			if (p.getBoundary() == null) {
				continue;
			}
			if (p.getBoundary().needsDeployment()) {
				hasBeacons = true;
				break;
			}
		}

		List<String> folderSet = mapData.listSiteFolders();
		view.hideLoading();
		// Any single flag or a non-empty folder list opens the options; for example one remaining
		// log folder with every flag false still shows them.
		if (hasModified || hasPhotos || hasUpdates || hasBeacons || hasLogs
				|| folderSet.size() != 0) {
			// Argument order follows the view's parameters: hasUpdates fills beconsModified and
			// hasLogs fills modifiesMap.
			view.showSyncOptions(hasModified, hasPhotos, folderSet,
					hasUpdates,hasBeacons, hasLogs);
		} else {
			view.showToast("Everything up to date");
			switchMode(this.modeBeingSwitchedTo);
		}

	}

	/**
	 * Maps the rule type to a title prefix: the three geofence types give "Geofencing alert", the
	 * four proximity types give "Proximity alert", and any other type gives the visibility prefix.
	 * For example ENTERRULE with name "Hall" gives "Proximity alert: Hall".
	 */
	private String buildAlertMessage(NAOAlertRule rule, String name) {
		String alertMessage;
		switch (rule.getType()) {
		case ISINSIDEGEOFENCERULE:
		case ENTERGEOFENCERULE:
		case EXITGEOFENCERULE:
			alertMessage = "Geofencing alert: " + name;
			break;
		case ENTERRULE:
		case LEAVINGNEARRULE:
		case EXITRULE:
		case NEARRULE:
			alertMessage = "Proximity alert: " + name;
			break;
		default:
			alertMessage = "Beacon Visibility Alert: " + name;
			break;
		}
		return alertMessage;
	}

	/**
	 * Checks whether any building of the given site holds a stale upload.
	 *
	 * @param mapData
	 * @return boolean
	 */
	private boolean hasPhotos(SiteBundle mapData) {
		for (Building details : mapData.getBuildings()) {
			for (ModifiedDataUpload item : details.getNodeCollection()) {
				if (item.isStale())
					return true;
			}
		}
		return false;
	}

	/**
	 * Shows or hides the marker layer of the map overlays.
	 */
	private void setMapLayerVisible(boolean visible) {
		getMapView().getOverlayFactory().getMarkerLayer().setVisible(visible);
	}

  /**
   * Evaluation with trackables shows every overlay; without trackables it turns on logging debug
   * mode and shows categories and alerts, then reports the mode status. Learning shows everything,
   * and every other mode shows categories only.
   */
  public void updateModeDisplay() {
		switch (modeState.getActiveModeName()) {
		case "Evaluation":
			if (hasTrackables()) {
				alertManager.setDisplayMode(MapOverlayManager.DisplayMode.ALL);
			} else {
				loggingController.setDebugMode(true);
				alertManager
						.setDisplayMode(MapOverlayManager.DisplayMode.CATEGORIES_AND_ALERTS);
			}
			showModeStatus();
			break;
		case "Learning":
			alertManager.setDisplayMode(MapOverlayManager.DisplayMode.ALL);
			break;
		default:
			alertManager
					.setDisplayMode(MapOverlayManager.DisplayMode.CATEGORIES_ONLY);
			break;
		}
	}

	/**
	 * Sorts the PDB response text without regard to case. Null, or text containing "html" or
	 * "failure", is a generation failure; "no pdb" is an update error; "success" means done. Any
	 * other text is shown as a toast and polled again after 15 seconds. For example "pdb building"
	 * leads to a retry, and "success</html>" counts as a failure because the "html" check comes
	 * first.
	 */
	public void onPdbUpdateComplete(String htmlResult) {
		if (htmlResult != null && !htmlResult.toLowerCase().contains("html")
				&& !htmlResult.toLowerCase().contains("failure")) {
			if (!htmlResult.toLowerCase().contains("no pdb")) {
				if (htmlResult != null
						&& htmlResult.toLowerCase().contains("success")) {
					releaseSiteLock();
					refreshLoggingState();
					view.hideLoading();
					view.showPdbUpdated();
					com.telmeno.helpers.Log.restricted("MainController",
							"onUpdatePdbsComplete >> success");
				} else {
					com.telmeno.helpers.Log.restricted("MainController", "onUpdatePdbsComplete >> ELSE");
					view.showToast(htmlResult);
					schedulePdbRetry();
				}
			} else {
				// Every branch that ends the polling releases the site lock and hides the loading
				// view; only the retry branch leaves them in place.
				releaseSiteLock();
				view.hideLoading();
				handleError(" Error : failed to update PDB : " + htmlResult);
				AndroidLog
						.logWarning("MainController",
								" Error : failed to update PDB : " + htmlResult);
				com.telmeno.helpers.Log.restricted(
						"MainController",
						"onUpdatePdbsComplete >> Error : failed to update PDB : "
								+ htmlResult);
			}
		} else {
			releaseSiteLock();
			view.hideLoading();
			view.showPdbGenerationFailure();
			handleError(" Error : failed to update PDB : " + htmlResult);
			AndroidLog.logWarning("MainController",
					" Error : failed to update PDB : " + htmlResult);
			com.telmeno.helpers.Log.restricted(
					"MainController",
					"onUpdatePdbsComplete >> Error : failed to update PDB : "
							+ htmlResult);
		}
	}

	/**
	 * Posts an empty body to the generation URL built from the site data; isSuccess returns true
	 * for any value, and onPdbGenerated judges the response text.
	 */
	public void generatePdb() {

		String uri = ApiUrls.generatePdbUrl(siteData);

		new PostTextTask(uri, "") {

			@Override
			public void deliverResult(String htmlResult) {
				MainController.this.onPdbGenerated(htmlResult);
			}

			@Override
			public boolean isSuccess(String value) {
				return true;
			}
		}.runAsync();
	}

	/**
	 * The map presenter's pauseMap is the refresh step called after settings, selections or log
	 * changes.
	 */
	public void refreshTrackingView() {
		trackingManager.pauseMap();
	}

	/**
	 * Shows the generation progress, then requests generation after 5000 ms on a delayed task.
	 */
	public void schedulePdbGeneration() {
		view.showDatabaseGenerationProgress();
		DelayedTask.runDelayed(new Runnable() {
			@Override
			public void run() {
				generatePdb();
			}
		}, 5000);
	}

	/**
	 * Runs in two stages. It first turns off each service whose debug flag is false (beacon
	 * reporting is either stopped or started, depending on its flag). It then turns features on
	 * for the active mode: Demo and the three infra/config modes start location and set visibility
	 * flags. Modes not listed get only the first stage, and the map is refreshed at the end.
	 */
	public void refreshLoggingState() {
		if (!DebugSettings.getInstance().bleEnabled) {
			disableLogging();
			NaoSettings.getInstance().fixLogging = false;
			NaoSettings.getInstance().loggingVisible = false;
			NaoSettings.getInstance().gpsVisible = false;
			NaoSettings.getInstance().mapVisible = false;
			NaoSettings.getInstance().beaconVisible = false;
		}
		if (!DebugSettings.getInstance().verbose) {
			stopAllServices();
		}
		if (!DebugSettings.getInstance().traceEnabled) {
			stopWifiScan();
		}
		if (!DebugSettings.getInstance().testMode) {
			stopServiceLocation();
		}
		if (!DebugSettings.getInstance().beaconReportingEnabled) {
			stopServiceTasks();
		} else {
			pauseService();
		}

		switch (getDeployment().getActiveModeName()) {
		case "Demo":
			if (DebugSettings.getInstance().bleEnabled) {
				// stopServiceLogging(false) starts the location service without showing the
				// logging overlay.
				stopServiceLogging(false);
				NaoSettings.getInstance().mapVisible = true;
				NaoSettings.getInstance().fixLogging = true;
				NaoSettings.getInstance().tagVisible = true;
				NaoSettings.getInstance().loggingVisible = true;
				NaoSettings.getInstance().beaconVisible = true;
			}
			if (DebugSettings.getInstance().verbose) {
				stopMonitoring();
			}
			if (DebugSettings.getInstance().traceEnabled) {
				stopGpsService();
			}
			if (DebugSettings.getInstance().testMode) {
				resumeService();
			}
			break;
		case "Infra. Install":
		case "Infra. Check":
		case "Beacon Conf.":
			if (DebugSettings.getInstance().bleEnabled) {
				stopServiceLogging(false);
				NaoSettings.getInstance().mapVisible = true;
				NaoSettings.getInstance().fixLogging = true;
				NaoSettings.getInstance().gpsVisible = false;
				NaoSettings.getInstance().loggingVisible = true;
				NaoSettings.getInstance().beaconVisible = false;
			}
			break;
		}
		refreshTrackingView();
	}

	public Activity getActivity() {
		return view.getHostActivity();
	}

	public BluespotController getBluespotController() {
		return bluespotController;
	}


	public void setBugType(int type) {
		bugType = type;
	}

	/**
	 * The session ID without hyphens; for example "ab-12-cd" gives "ab1212cd" style output with
	 * every "-" removed.
	 */
	public String getAppUuid() {
		return settings.getSessionId().replace("-", "");
	}

	/**
	 * The names are handed over as hidden categories; duplicates collapse in the HashSet.
	 */
	public void setSelectedZones(List<String> list) {
		alertManager.setHiddenCategories(new HashSet<String>(list));
		refreshTrackingView();
	}

	public int getBugType() {
		return bugType;
	}

	public void setAwaitingStopCheck(boolean status) {
		awaitingStopCheck = status;
	}

	public MapController getBeaconManager() {
		return beaconManager;
	}

	public void updateLoggingMode() {
		loggingController.restoreSession(getModeName());
	}

	public Context getContext() {
		return this.context;
	}

	public String getSwitchTarget() {
		return modeBeingSwitchedTo;
	}

	/**
	 * Only records the pending target; nothing is stopped here.
	 */
	public void shutdown(String name) {
		modeBeingSwitchedTo = name;
	}

	public SiteBundle getSiteData() {
		return siteData;
	}

	/**
	 * Pushes the current site settings to the service updater, then restarts sensor listening with
	 * the environment API key; every PDB and sync outcome path except a PDB retry calls it.
	 */
	public void releaseSiteLock() {
		ServiceUpdater.getInstance().updateController(settings);
		startBackgroundService();
	}

	public DeploymentEnvironmentController getEnvironment() {
		return environment;
	}

	public void setServiceEnvironment() {
		serviceController.startBeaconReportingIfEnabled(environment.getApiKey());
	}

	public String getDeviceImei() {
		AndroidDeviceInfo device = AndroidDeviceInfo.get(context
				.getApplicationContext());
		return device.getDeviceIMEI();
	}

	/**
	 * Starts the network location provider with this controller as listener only when every
	 * building is ready, and reports whether it started; startLogging ignores the result.
	 */
	public boolean enableBeaconRegistration() {
		if (siteData.allBuildingsReady()) {
			NetworkLocationProvider.getInstance().start(this);
			return true;
		}
		return false;
	}

	public String getDeviceName() {
		AndroidDeviceInfo device = AndroidDeviceInfo.get(context
				.getApplicationContext());
		return device.getDeviceName();
	}

	/**
	 * Starts geofencing on the service with the environment API key, then calls hideAll on the
	 * overlay manager.
	 */
	public void stopMonitoring() {
		serviceController.startGeofencing(getEnvironment().getApiKey());
		alertManager.hideAll();
	}

	public List<UpdateStatus> getZones() {
		return alertManager.getCategoryStates();
	}

	public void startBackgroundService() {
		serviceController.startSensorListening(getEnvironment().getApiKey(), settings);
	}

	public MapEditor getDataManager() {
		return dataManager;
	}

	/**
	 * The candidate zone is cleared before the session starts. The session name is the device name
	 * directly followed by the IMEI, with no separator. evaluationOnly is true only in evaluation
	 * mode with no logging trackables.
	 */
	public void startLogging() {
		enableBeaconRegistration();
		beaconManager.setCandidateZone(null);

		boolean evaluationOnly = modeState.isEvaluation() && !trackableManager.hasLoggingTrackables();
		// The session name is the device name directly followed by the IMEI, the same key used for
		// upload logs in synchronizeDeployment.
		loggingController.startSession(StorageDirs.logsDir(siteData), getDeviceName()
				+ getDeviceImei(), true, evaluationOnly);
		view.refreshState();
		// The marker layer is shown only when trackables exist; resetSession hides it again.
		if (hasTrackables())
			setMapLayerVisible(true);
	}

	public LogSessionController getLoggingController() {
		return loggingController;
	}

	public void stopGpsService() {
		serviceController.startAnalytics(getEnvironment().getApiKey());
	}

	/**
	 * The selected mode description, prefixed with "tracking_" while trackables are logging; for
	 * example "Learning" becomes "tracking_Learning". This name keys session restore and the node
	 * lookup in updateLoggingStats.
	 */
	public String getModeName() {
		String mode = modeState.getSelectedModeDescription();
		if (trackableManager.hasLoggingTrackables())
			return "tracking_" + mode;
		else
			return mode;
	}

	/**
	 * Starts the location service; with enableLogs it also shows the logging overlay.
	 * disableLogging is the matching call that stops location and hides the overlay.
	 */
	public void stopServiceLogging(boolean enableLogs) {
		serviceController.startLocation(getEnvironment().getApiKey());
		if (enableLogs)
			LogSessionController.getInstance().setOverlayVisible(true);

	}

	public ModeController getDeployment() {
		return modeState;
	}

	public void pauseService() {
		serviceController.startBeaconReporting(getEnvironment().getApiKey());
	}

	public NaoMapController getTrackingManager() {
		return trackingManager;
	}

	public void resumeService() {
		serviceController.startTracking(getEnvironment().getApiKey());
	}

	public NaoMapView getMapView() {
		return view.getMapView();
	}

	/**
	 * Runs four stages in order: stop the running services, clear their registrations, stop
	 * listening, then clear the logger.
	 */
	public void resetEnvironment() {
		stopLoggingServices();
		stopAllServiceTasks();
		resetServiceState();
		stopServiceMonitoring();
	}

	public int getTrackableCount() {
		return trackableManager.getLoggingIds().size();
	}

	public void clearSiteCache() {
		ServiceUpdater.getInstance().stopController();
	}

	public TrackableController getTrackableManager() {
		return trackableManager;
	}

	public void stopLoggingServices() {
		disableLogging();
		stopAllServices();
		serviceController.stopBeaconReporting();
		serviceController.stopAnalytics();
		serviceController.stopTracking();
	}

	/**
	 * Builds the measurement upload URL for one building and folder. The software version is
	 * URL-encoded as UTF-8 and stays "Unknown" when absent or when encoding throws. For the
	 * evaluation folder a bug label is appended; for example version "2.1 beta" with bugType 1
	 * gives "2.1+beta Minor Bug".
	 */
	public String buildUploadPayload(Building building, String folderName) {
		SiteBundle data = siteData;
		String sofwareVersion = "Unknown";
		try {
			if (NaoServiceController.getInstance().getSoftwareVersion() != null) {
				sofwareVersion = URLEncoder.encode(
						NaoServiceController.getInstance().getSoftwareVersion(), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (TrackLog.EVALUATION_TYPE.equals(folderName)) {

			// bugType values other than 0, 1 or 2 append nothing.
			switch (bugType) {
			case 0:
				sofwareVersion = sofwareVersion + " No Bug";
				break;
			case 1:
				sofwareVersion = sofwareVersion + " Minor Bug";
				break;

			case 2:
				sofwareVersion = sofwareVersion + " Major Bug";
				break;
			}
		}
		// Reset after every call, whatever the folder; in synchronizeDeployment, which builds one
		// payload per folder and zone, only the first call sees the value set by setBugType.
		bugType = 0;
		return ApiUrls.uploadMeasurementsUrl(data, folderName,
				sofwareVersion, building.getBuildingNumber());
	}

	public void resetServiceState() {
		serviceController.stopListening();
	}

	public StatusInfo getUserInfo() {
		return ConnectionConfigHolder.getInstance().getConfig();
	}

	public MainView2 getView() {
		return view;
	}

	/**
	 * The logging session is stopped only in infra install mode, or when the current session has
	 * no markers. After that the default zone is the candidate zone and the marker layer hidden.
	 */
	public void resetSession() {
		dataManager.clearSelection();
		// Logging is stopped on the service before the session decision below.
		serviceController.stopLogging();
		if (modeState.isInfraInstall()
				|| (loggingController.getCurrentSession() != null && loggingController
						.getCurrentSession().getMarkerCount() == 0))
			stopLoggingIfActive();
		beaconManager.setCandidateZone(beaconManager.getDefaultZone());
		view.refreshState();
		setMapLayerVisible(false);

	}

	/**
	 * Shows the current mode as status and optionally a notice; errorMessage must be non-null. For
	 * example "Timeout" in Learning gives "Timeout - Going back to Learning mode", and an empty
	 * message drops the prefix.
	 */
	public void returnToMode(boolean showNotice, String errorMessage) {
		view.showStatus(modeState.getCurrentModeName());
		String prefix = errorMessage.isEmpty() ? "" : errorMessage + " - ";
		String msg = prefix + "Going back to " + modeState.getCurrentModeName()
				+ " mode";
		if (showNotice)
			view.showNotice(msg);

	}

	public void stopWifiScan() {
		serviceController.stopAnalytics();
	}

	/***
	 * Shows the mode computed for the current site, with an optional notice.
	 *
	 * @param showNotice
	 * @param errorMessage
     */
	public void returnToEnvironmentMode(boolean showNotice, String errorMessage) {
		view.showStatus(modeState.computeModeName(siteData));
		String prefix = errorMessage.isEmpty() ? "" : errorMessage + " - ";
		String msg = prefix + "Going back to "
				+ modeState.computeModeName(siteData) + " mode";
		if (showNotice)
			view.showNotice(msg);

	}

	/**
	 * Stops geofencing on the service and hides the overlay items.
	 */
	public void stopAllServices() {
		serviceController.stopGeofencing();
		alertManager.hideAll();
	}

	/**
	 * Acts only in evaluation mode while logging: the beacon list is reduced to a set of IDs, so
	 * duplicates count once. Its size drives the overlay colour, and the IDs are copied into a
	 * long array for the BSSID filter.
	 */
	@Override
	public void onFilteredBleList(ArrayList<LoggerBeaconData> beaconList) {
		if (modeState.isEvaluation() && loggingController.isLogging()) {
			Set<Long> beaconIds = bluespotController.collectBssids(beaconList);
			setWifiMeasurements(beaconIds.size());
			long[] ids = new long[beaconIds.size()];
			int index = 0;
			for (Long id : beaconIds) {
				ids[index] = id.longValue();
				index++;
			}
			bluespotController.applyBssidFilter(ids);
		}
	}

	/**
	 * Shows Tracking status and, if asked, a fixed notice.
	 */
	public void switchToTracking(boolean showNotice) {
		view.showStatus("Tracking");
		if (showNotice)
			view.showNotice("Going back to Tracking mode");
	}

	/**
	 * Stops the location service and hides the logging overlay.
	 */
	public void disableLogging() {
		serviceController.stopLocation();
		LogSessionController.getInstance().setOverlayVisible(false);

	}

	/**
	 * Fused OS locations go to the location layer; GPS locations arrive through locationListener
	 * and use updateLocation instead.
	 */
	@Override
	public void onLocationUpdated(Location location) {
		getMapView().getOverlayFactory().getLocationLayer().updateFusedLocation(location);
	}

	public boolean hasTrackables() {
		return getTrackableCount() > 0;
	}

	public void stopServiceTasks() {
		serviceController.stopBeaconReporting();
	}

	/**
	 * The fix tracker is updated for every status, but the shared fixAvailable flag and the view
	 * change only while fix logging is on and the mode is not Learning. A fix or coarse location
	 * sets the flag true; temporary loss and out-of-service set it false and show their own
	 * message; other statuses change nothing.
	 */
	@Override
	public void onFixStatusChanged(TNAOFIXSTATUS status) {
		fixTracker.setFixStatus(status);
		if (NaoSettings.getInstance().fixLogging && !"Learning".equals(getDeployment().getActiveModeName())) {
			switch (status) {
			case NAO_FIX_AVAILABLE:
			case NAO_COARSE_LOCATION:
				NaoSettings.getInstance().fixAvailable = true;
				view.refreshState();
				break;
			case NAO_TEMPORARY_UNAVAILABLE:
				NaoSettings.getInstance().fixAvailable = false;
				view.refreshState();
				view.showFixLost();
				break;
			case NAO_OUT_OF_SERVICE:
				NaoSettings.getInstance().fixAvailable = false;
				view.refreshState();
				view.showOutOfService();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Logs the flag on the restricted channel before returning it.
	 */
	public boolean hasUploadedNewLogsFlag() {
		com.telmeno.helpers.Log.restricted("MainController",
				"hasUploadedNewLogsToGeneratePdb >> " + hasUploadedNewLogs);
		return hasUploadedNewLogs;
	}

	public void stopServiceLocation() {
		serviceController.stopTracking();
	}

	@Override
	public void onLocationRequired() {
		if (view != null) {
			view.showNoLocationDialog();
		}
	}

	/**
	 * Loads geofences from the site measurements, then the alerts for the environment API key, and
	 * posts a notice such as "3 geofences loaded". It clears the dirty flag that the post-sync
	 * path checks before loading again.
	 */
	public void loadGeofences() {
		alertManager.loadGeofences(siteData.getMeasurements(), true);
		alertManager.loadAlerts(getEnvironment().getApiKey());

		view.showNotice(alertManager.getItems().size() + " geofences loaded");
		siteData.getMeasurements().setDirty(false);

	}

	/**
	 * The logging session is stopped even when name is null, and a null name changes nothing else.
	 * The check is on the pending target, not on name: after onExitSite has set "Exit", any call
	 * here goes to exit confirmation. Otherwise the name chosen by the mode controller becomes the
	 * pending target and the logging session is restored for it.
	 */
	public void switchMode(String name) {
		loggingController.stopSession();
		if (name != null) {
			if ("Exit".equals(modeBeingSwitchedTo)) {
				requestSiteExit();
				return;
			}
			proposedMode = modeState.selectMode(name);
			updateLoggingMode();
			modeBeingSwitchedTo = proposedMode;
			com.telmeno.helpers.Log.alwaysWarn("MainController",
					"switchToMode >> modeBeingSwitchedTo "
							+ modeBeingSwitchedTo);
			view.refreshState();
		}
	}

	/**
	 * BLE beacon count changes are ignored.
	 */
	@Override
	public void onBleBeaconsCountChanged(int status) {}

	/**
	 * Enters the site's first mode once the map has loaded a floor: a mode's entry may draw on it.
	 */
	public void start() {
		trackingManager.runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				String modeName = modeState.computeModeName(siteData);
				if (modeName != null)
					view.showStatus(modeName);
			}
		});
	}

	/**
	 * Builds one ordered task list for the deployment upload. It starts from the site's resource
	 * list, adds a log task for every folder and zone that yields one, then a beacon pack update
	 * task per building. Pack postables are inserted at the front, and a newer graph origin upload
	 * goes to index 0 ahead of everything added so far. A constitutive-type folder marks the
	 * upload as one that feeds PDB generation.
	 */
	public void synchronizeDeployment() {
		List photoUploaderTasks = siteData.getAllResources();
		boolean shouldGeneratePdb = false;
		for (String type : siteData.listSiteFolders()) {
			for (Building plan : beaconManager.getZones()) {

				SequentialSyncTask log = plan.buildUpdateLog(type,
						getDeviceName() + getDeviceImei(),
						buildUploadPayload(plan, type));
				if (log != null) {
					photoUploaderTasks.add(log);
				}

			}
			if (type.equalsIgnoreCase(TrackLog.CONSTITUTIVE_TYPE)) {
				shouldGeneratePdb = true;
			}
		}
		for (Building plan : siteData.getBuildings()) {
			BluespotPack pack = plan.getBoundary();
			if (pack == null) {
				continue;
			}
			List<PostTextTask> updates = pack.getPostables();
			photoUploaderTasks.add(pack.getUpdateTask());
			if (updates != null) {
				// Front insertion means each later building's postables run before those of
				// earlier buildings.
				photoUploaderTasks.addAll(0, updates);
			}
			if (modeState.getAvailableModes().contains(
					"Graph Edit")
					&& plan.getOrigin() != null
					&& plan.getOrigin().isNewerThanSaved()) {
				PostTextTask task = plan.getOrigin().getUploadTask();
				if (task != null) {
					photoUploaderTasks.add(0, task);
				}
			}
		}

		view.showLogging();
		final boolean generatePdb = shouldGeneratePdb;

		SyncController controller = new SyncController(new ProgressListener() {
			@Override
			public void onProgress(int value) {
				view.setProgressValue(value);
			}

			@Override
			public void onResults(int faildCount,
					List<AsyncTaskRunner> failedTasks) {
				// Loading is hidden and the site lock released on every result, success or
				// failure.
				view.hideLoading();
				releaseSiteLock();
				if (faildCount == 0) {
					try {
						// The ship location is parsed again from the provider's local file; an
						// IOException is only printed and the success path goes on.
						if (siteData.getSite().hasProvider()) {
							SiteBundle mapData = siteData;
							JsonHelper.parseShipLocation(mapData,
									FileUtils.readFile(mapData.getSite().getProvider()
											.getLocalPath()));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					List<String> folderSet = siteData.listSiteFolders();
					// An empty folder list means every log was uploaded. If one was constitutive
					// the upload flag is set, and the map data, trackable IDs and map are
					// refreshed; a pending "Exit" then leads to exit confirmation, otherwise the
					// deployment and, if dirty, the geofences are reloaded. Folders that remain
					// are reported instead.
					if (folderSet.size() == 0) {

						if (generatePdb) {
							hasUploadedNewLogs = true;
						}
						MapDataManager.getInstance().refreshMapData();
						trackableManager.refreshIds();
						trackingManager.notifyFixChanged();
						trackingManager.pauseMap();


						if ("Exit".equals(modeBeingSwitchedTo))
							switchMode(modeBeingSwitchedTo);
						else {
							refreshDeployment();
							if (siteData.getMeasurements().isDirty())
								loadGeofences();
              if (bluespotController != null)
                bluespotController.onNoOp();
						}

						view.showToast("Everything synchronized");
					} else
						view.showSyncFailures(folderSet);
				} else {
					// Failed task names are listed one per line, for example "Error: Cannot
					// synchronize \n- logs".
					String name = "";
					for (AsyncTaskRunner t : failedTasks)
						name = name + "\n- " + t.getName();
					showSyncError("Error: Cannot synchronize " + name);
				}
			}
		}, photoUploaderTasks);
		controller.start();
	}

	@Override
	public void onLimitedAccuracy() {
		view.showToast("Your device has limited accuracy");
	}

	/**
	 * The newly selected zone's beacon pack becomes the Bluespot beacon list when the controller
	 * exists.
	 */
	@Override
	public void onZoneChanged(Building zone) {
		if(bluespotController != null)
		bluespotController.setBeaconList(zone.getBoundary());
	}

	/**
	 * Whether the site settings include the PDB generation feature.
	 */
	public boolean hasFeatureFlag() {
		return settings.hasFeature(PositioningConfig.generatePdb);
	}

	@Override
	public void onBleRequired() {
		if (view != null) {
			view.showEnvironmentChanged();
		}
	}

	/**
	 * True only when the environment singleton reports BETA.
	 */
	public boolean isBetaEnvironment() {
		return DeploymentEnvironmentController.getInstance().getEnvironment() == DeploymentEnvironmentController.Environment2.BETA;
	}

	/**
	 * Starts beacon reporting if enabled, releases the site lock, reloads alerts for the API key,
	 * and refreshes the views and tracking totals.
	 */
	public void refreshDeployment() {
		setServiceEnvironment();
		releaseSiteLock();
		alertManager.loadAlerts(environment.getApiKey());
		view.refreshViews();
		view.showTrackingTotals();

	}

	@Override
	public void onWifiRequired() {
		if (view != null) {
			view.showWifiDialog();
		}
	}

	/**
	 * The settings flags pick which registration the requester receives. The requester and the
	 * GPS listener are created once and reused by later calls.
	 */
	public void updateLocationSources() {
		if (locationRequester == null)
			locationRequester = new LocationRequester(view.getHostActivity().getApplicationContext());
		if (NaoSettings.getInstance().showOsLocation) {
			locationRequester.requestFusedUpdates(this);
		} else {
			locationRequester.removeFusedRegistrar(this);
		}

		if (NaoSettings.getInstance().showGpsLocation) {
			if (locationListener == null)
				locationListener = new LocationRequester.LocationCallback() {
					@Override
					public void onLocationUpdated(Location location) {
						getMapView().getOverlayFactory().getLocationLayer()
								.updateLocation(location);
					}
				};
			locationRequester.requestGpsUpdates(locationListener);
		} else {
			locationRequester.removeGpsRegistrar(locationListener);
		}

	}

	/**
	 * Both are created lazily by updateLocationSources and kept for its later calls.
	 */
	LocationRequester.LocationCallback locationListener;
	LocationRequester locationRequester;

	/**
	 * Positions are ignored unless fix logging is on. Only fixes whose venue is the
	 * NetworkLocationProvider (the location stream) go into the log, but every accepted fix is
	 * sent to TrackingManager.
	 */
	@Override
	public void onLocationUpdated(PositionFix positionFix) {
		if (NaoSettings.getInstance().fixLogging) {
      // Every accepted fix reaches the tracker shared with the map presenter, before the log and
      // server steps.
      fixTracker.setLocation(positionFix);
      if (positionFix.getVenue() instanceof NetworkLocationProvider) {
			loggingController.addEntry(positionFix);
      }
			TrackingManager manager = TrackingManager.getInstance();
			manager.sendPosition(settings, ConnectionConfigHolder.getInstance()
					.getConfig(), positionFix);
		}
	}

	public boolean isFlagEnabled() {
		return settings.usesAssetTracking();
	}

	/**
	 * Both completion and failure go to onPdbUpdateComplete, so an error text is sorted by the
	 * same keyword rules as a normal response.
	 */
	public void fetchPdbs() {
		siteData.getOnlineTask().setListener(new ResultListener() {
			@Override
			public void onItemDone(String result, AsyncTaskRunner task) {
				onPdbUpdateComplete(result);

			}

			@Override
			public void onItemFailed(String error, AsyncTaskRunner task) {
				onPdbUpdateComplete(error);
			}
		});
		siteData.getOnlineTask().runAsync();
	}

	/**
	 * Hides loading and writes the message to the Android error log only.
	 */
	@Override
	public void onErrorMessage(String message) {
		view.hideLoading();
		Log.e("MainController", message);
	}

	public boolean hasAttachedTrackables() {
		return trackableManager.hasLoggingTrackables();
	}

	/**
	 * Shows update progress and calls fetchPdbs after 15000 ms; with onPdbUpdateComplete this
	 * repeats until the response succeeds, reports no PDB or fails.
	 */
	public void schedulePdbRetry() {
		view.showDatabaseUpdateProgress();
		DelayedTask.runDelayed(new Runnable() {
			@Override
			public void run() {
				fetchPdbs();
			}
		}, 15000);
	}


	/**
	 * The Bluespot controller returns a measurement count, which feeds the BLE watchdog.
	 */
	@Override
	public void onBleListUpdated(ArrayList<LoggerBeaconData> bleList) {
		int size = bluespotController.onBleMeasurements(bleList);
		onBleMeasurementsReceived(size);

	}


	/**
	 * True when not every building is ready and there are no remote changes.
	 */
	public boolean isDeviceCentric() {
		return !siteData.allBuildingsReady()
				&& !siteData.hasRemoteChanges();
	}

	/**
	 * The guards run in order, and each one that applies ends the call. Logging blocks exit except
	 * in Demo and infra install. Emulator checks run only from Lollipop on. A running emulation is
	 * stopped and the exit has to be requested again. Only when no guard applies does the exit go
	 * on, through onExitSite.
	 */
	public void requestExit() {

		// An open logging panel is closed instead, and the exit must be requested again.
		if (view.isLoggingVisible()) {
			view.resetUi();
			return;
		}

		// In Tracking mode, attached trackables block exit, and a selection without attached
		// trackables opens the hide-all confirmation.
		if ("Tracking".equals(modeState.getActiveModeName())) {
			if (trackableManager.hasLoggingTrackables()) {
				view.showNotice("Some trackables have been attached.\n"
						+ "Please clear attached list or select a mode");
				return;
			} else if (trackableManager.hasSelected()) {
				trackableManager.getControlPanel().confirmHideAll();
				return;
			}
		}

		if (loggingController.isLogging() && !modeState.isDemo()
				&& !modeState.isInfraInstall()) {
			view.showNotice("Please stop logging before exit current site");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bluespotController.isPhotoRequired()) {
				if (!bluespotController.hasEmulationError) {
					view.showNotice("Beacon Emulation is initiating. Please wait");
					return;
				}

				if (bluespotController.emulationRunning) {
					bluespotController.stopBluespotEmulation();
					view.showNotice("Beacon Emulation has been stopped");
					return;
				}
			}

			// While listening, a hidden map hands exit to the beacon view's confirmation, and a
			// mission in progress blocks exit.
			if (bluespotController.isListening()) {
				if (!view.isMapVisible()) {
					getBluespotController().getBeaconView().confirmExit();
					return;
				}

				if (bluespotController.getConfigurator().getMissionState() == MissionState.IN_PROGRESS) {
					view.showNotice("Mission in progress. Please stop it before exit current site");
					return;
				}
			}
		}
		onExitSite();
	}

	/**
	 * A message is shown when no trackable is attached. Otherwise the follow-up depends on the
	 * pending target: Demo and Evaluation show the mode status, and "Exit" asks for exit
	 * confirmation.
	 */
	public void handleError(String error) {
		// A null or empty error skips the notice, and so does any error while trackables are
		// attached; both fall through to the pending-target branch. For example a failed PDB
		// generation with trackables attached and "Exit" pending leads to exit confirmation.
		if (error != null && !error.isEmpty() && !hasAttachedTrackables()) {
			view.showNotice(error);
			return;
		}
		String modeName = modeBeingSwitchedTo;

		if ("Demo".equals(modeName) || "Evaluation".equals(modeName)) {
			showModeStatus();
		} else if ("Exit".equals(modeName)) {
			requestSiteExit();
		}
	}

	/**
	 * The title comes from the last rule in the list, since each iteration overwrites it; with no
	 * rules it stays empty. Exit-geofence rules hide their region on the overlay and
	 * enter-geofence rules show it, then the alert content is shown with the alert ID.
	 */
	@Override
	public void onFireNaoAlert(NaoAlert state) {

		String alertTitle = "";
		for (NAOAlertRule alertRule : state.getRules()) {
			alertTitle = buildAlertMessage(alertRule, state.getName());
			switch (alertRule.getType()) {
			case EXITGEOFENCERULE:
				alertManager.hideItem(alertRule.getRegionId());
				break;
			case ENTERGEOFENCERULE:
				alertManager.showItem(alertRule.getRegionId());
				break;
			default:
				break;
			}
		}

		String alertMessage = state.getContent();
		view.showAlert(alertTitle, alertMessage, state.getId());

	}

	/**
	 * Failures and successes of service synchronization are only logged as warnings.
	 */
	@Override
	public void onSynchronizationFailure(NAOERRORCODE naoerrorcode,
			String fileName) {
    Log.w("MainController", "onSynchronizationFailure >> error: "	+ naoerrorcode + " - " + fileName);

	}

	@Override
	public void onSynchronizationSuccess() {
    Log.w("MainController", "onSynchronizationSuccess");

	}



	/**
	 * WiFi watchdog: empty scans are ignored, so the 4200 ms timer fires only that long after the
	 * last non-empty scan. Each scan sets the overlay alpha to the AP count and, in Learning or
	 * Evaluation while not logging, sets measurementStalled true once. When the timer fires, the
	 * alpha drops to 0 and either the flag is cleared or, while logging, a notice is shown.
	 */
	@Override
	public void onWifiAPsNumberChanged(int size) {

		if (size > 0) {
			if (settings.isWifiEnabled()) {
				if (wifiTimer == null) {
					wifiTimer = new DelayedTask(new Runnable() {
						@Override
						public void run() {
							loggingController.setOverlayAlpha(0);
							if (modeState.isLearning()
									|| modeState.isEvaluation()) {
								if (!loggingController.isLogging()
										&& NaoSettings.getInstance().measurementStalled) {
									NaoSettings.getInstance().measurementStalled = false;
									view.refreshState();
								} else if(loggingController.isLogging()){
									view.showNotice("No WIFI measurements for 4 sec");
								}
							}
						}
					}, 4200);
				}

				loggingController.setOverlayAlpha(size);
				wifiTimer.reschedule(4200);
				if ((modeState.isLearning() || modeState.isEvaluation())
						&& !loggingController.isLogging() && !NaoSettings.getInstance().measurementStalled) {
					NaoSettings.getInstance().measurementStalled = true;
					view.refreshState();
				}

			}
		}
	}

	/**
	 * && binds tighter than ||, so the dialog shows when every building is ready with local
	 * changes, or whenever remote changes exist. For example remote changes alone are enough.
	 */
	public void checkPendingMode() {
		if (!awaitingStopCheck) {
			if (siteData.allBuildingsReady() && siteData.hasLocalChanges() || siteData.hasRemoteChanges())
			view.showGeofencingDialog();

		} else if (loggingController.isDebugMode())
			updateModeDisplay();
	}


	/**
	 * Clears the stop-check flag, tears down every service, switches the environment, and applies
	 * its API key without fetching the map.
	 */
	public void onEnvironmentChanged(DeploymentEnvironmentController.Environment2 identifier) {
		setAwaitingStopCheck(false);
		resetEnvironment();

		environment.setEnvironment(identifier);
		setEnvironment(environment.getApiKey(), false);

		view.showNotice("Current environment is now " + environment.getEnvironment());
		com.telmeno.helpers.Log.restricted("MainController", "onDeploymentEnvironmentChanged >> "
				+ identifier);
	}

	/**
	 * With fetchMap the session, site cache and services are reset and the environment is forced
	 * to BETA before anything else. The app matching apiKey becomes current only when found.
	 * Service start stays delayed until the deployment is refreshed: at once without fetchMap, or
	 * after a successful download of the online task.
	 */
	public void setEnvironment(String apiKey, boolean fetchMap) {
		if (fetchMap) {
			resetSession();
			clearSiteCache();
			resetEnvironment();
			environment.changeEnvironment(DeploymentEnvironmentController.Environment2.BETA);
			view.showNotice("Current environment is now "
					+ environment.getEnvironment());

		}

		NaoApplication instance = NaoApplication.findByName(apiKey);
		if (instance != null) {
			NaoApplication.current = instance;
		}
		serviceController.setStartDelayed(true);


		if (fetchMap) {
			getView().showSyncing();
			List<AsyncTaskRunner> tasks = new ArrayList<AsyncTaskRunner>();
			tasks.add(getSiteData().getOnlineTask());
			SyncController loader = new SyncController(new ProgressListener() {
				@Override
				public void onProgress(int complete) {

				}

				@Override
				public void onResults(int errorCode,
						List<AsyncTaskRunner> failedTasks) {
					if (errorCode == 0) {
						refreshDeployment();
						serviceController.setStartDelayed(false);
					} else {
						// On download failure the lock is released and beacon reporting started,
						// but the start-delayed flag stays set; the failed task names are shown in
						// an alert.
						releaseSiteLock();
						setServiceEnvironment();
						String name = "";
						for (AsyncTaskRunner t : failedTasks)
							name = name + "\n\t-\t" + t.getName();
						UiHelper.showAlert(getActivity(), "Error downloading: "
								+ name);
					}
					getView().hideLoading();
				}
			}, tasks);
			loader.start();
		} else {
			refreshDeployment();
			serviceController.setStartDelayed(false);
		}
	}

	/**
	 * Stops a running emulation, clears the trackable queue, and in Demo, Evaluation or Tag
	 * Evaluation applies the sensor filter with the API key and starts the service with true.
	 * onExitBackground undoes these steps.
	 */
	public void onEnterBackground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bluespotController.emulationRunning)
				bluespotController.stopBluespotEmulation();
		}

		trackableManager.clearQueue();
		Log.d("MainController", "onEnterBackground >> "
				+ modeBeingSwitchedTo);
		if (modeState.getActiveModeName().equals("Demo")
				|| modeState.getActiveModeName().equals("Evaluation") || modeState.getActiveModeName().equals(
								"Tag Evaluation")) {
			serviceController
					.applySensorsFilter(getEnvironment().getApiKey());
			NaoServiceController.startNaoService(true);
		}

	}

	/**
	 * Stops the session, sends the logging IDs, and deletes the demo and unknown folders before
	 * the download. The task list holds the site bundle, its active task and, if present, the
	 * provider.
	 */
	public void synchronizeWithServer() {
		loggingController.stopSession();

		SiteBundle mapData = siteData;
		trackableManager.sendLoggingIds(trackableManager.getLoggingIds());
		mapData.deleteFolders(TrackLog.DEMO_TYPE);
		mapData.deleteFolders(TrackLog.UNKNOWN_NAME);

		List<AsyncTaskRunner> tasks = new ArrayList<AsyncTaskRunner>();
		tasks.add(mapData);
		tasks.add(mapData.getActiveTask());
		if (mapData.getSite().hasProvider())
			tasks.add(mapData.getSite().getProvider());

		view.showSyncing();
		SyncController loader = new SyncController(new ProgressListener() {
			@Override
			public void onProgress(int complete) {

			}

			@Override
			public void onResults(int errorCode,
					final List<AsyncTaskRunner> failedTasks) {
				view.hideLoading();
				SiteBundle mapData = siteData;
				String filePath = StorageDirs.deploymentFile(mapData);
				// Success requires a zero error code and an existing deployment file; the
				// provider's ship location is parsed before the buildings, and then the sync
				// status is shown. A read failure shows its message in the sync error dialog.
				if (errorCode == 0 && FileUtils.fileExists(filePath)) {
					try {
						if (mapData.getSite().hasProvider()) {
							String path = siteData.getSite().getProvider()
									.getLocalPath();
							JsonHelper.parseShipLocation(mapData,
									FileUtils.readFile(path));
						}
						JsonHelper.parseBuildings(mapData,
								FileUtils.readFile(filePath));
						showSyncStatus(mapData);

					} catch (IOException e) {
						showSyncError(e.getMessage());
					}

				} else if ("Exit".equals(modeBeingSwitchedTo)) {
					view.showOfflineWarning();
				} else {
					String name = "";
					for (AsyncTaskRunner t : failedTasks)
						name = name + "\n- " + t.getName();
					showSyncError("Deployment cannot synchronize: " + name);
					returnToMode(false, "");
				}

			}
		}, tasks);
		loader.start();
	}

	/**
	 * Sends pending trackable data if any are attached or selected, restarts emulation when its
	 * flag is set, and starts the service with false. In Demo, Evaluation or Tag Evaluation it
	 * clears the sensor filter and stops the foreground service.
	 */
	public void onExitBackground() {
		if (trackableManager != null) {

			if (trackableManager.hasLoggingTrackables()
					|| trackableManager.hasSelected()) {
				trackableManager.sendPending();
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (beaconManager != null)
				if (bluespotController.emulationRunning)
					bluespotController.startBluespotEmulation();
		}


		NaoServiceController.startNaoService(false);

		if (serviceController != null) {
			if (modeState.getActiveModeName().equals("Demo")
					|| modeState.getActiveModeName().equals("Evaluation")
					|| modeState.getActiveModeName().equals(
							"Tag Evaluation")) {
				serviceController.applySensorsFilter("");
				serviceController.stopForeground(true);
			}
		}

	}

	@Override
	public void requiresCompassCalibration() {
		if (view != null) {
			view.showCompassPrompt();
		}

	}

	/**
	 * The checks run in order: trackables give a count toast such as "Asset tracking: 2
	 * trackables". Otherwise, buildings not all ready with remote but no local changes show the
	 * no-PDB dialog, and a device-centric site goes back to the environment mode with a notice.
	 */
	public void showModeStatus() {
		if (hasTrackables()) {
			view.showToast("Asset tracking: " + getTrackableCount() + " trackables");
		} else if (!siteData.allBuildingsReady() && !siteData.hasLocalChanges()
				&& siteData.hasRemoteChanges())
			view.showNoPdbDialog();
		else if (isDeviceCentric()) {
			returnToEnvironmentMode(true,
					"No Pdb found and no proximity alerts for device centric");
		}
	}

	/**
	 * Marks "Exit" as pending, then picks the route: offline-mode config goes straight to
	 * confirmation, a device that is online syncs first, and any other case shows the offline
	 * warning.
	 */
	public void onExitSite() {
		modeBeingSwitchedTo = "Exit";
		com.telmeno.helpers.Log.alwaysWarn("MainController",
				"onExitSite >> modeBeingSwitchedTo " + modeBeingSwitchedTo);
		if (ConnectionConfigHolder.getInstance().getConfig().isOfflineMode())
			requestSiteExit();
		else if (ConnectivityHelper.isOnline(context.getApplicationContext()))
			synchronizeWithServer();
		else
			view.showOfflineWarning();
	}

	/**
	 * Only asks the view to confirm the exit.
	 */
	public void requestSiteExit() {
		view.confirmExit();
	}

	/**
	 * Leaves the site, the end of the back key's exit: the view closes and the session is finished
	 * in its onDestroy.
	 */
	public void proceed() {
		view.finishWithResult();
	}

	/**
	 * Closes the main screen without the site-selection result, so the app goes back to login.
	 */
	public void quit() {
		getActivity().finish();
	}

	/**
	 * Tears down in order: Bluespot listening, site cache, services, settings, the trackable queue
	 * and state, map edits and the logging session. It then shows the start prompt, clears the
	 * current app, stops a running emulation, and releases the NAO service last.
	 */
	public void finishSession() {
		com.telmeno.helpers.Log.alwaysWarn("MainController", "MainController >> onFinish");
		bluespotController.stopListening();
		clearSiteCache();
		resetEnvironment();
		NaoSettings.getInstance().reset();
		trackableManager.clearQueue();
		trackableManager.resetState();
		dataManager.reset();
		loggingController.stopSession();
		view.showStartPrompt();

		NaoApplication.current = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bluespotController.emulationRunning)
				bluespotController.stopBluespotEmulation();
		}

		NaoServiceController.releaseService();
	}

	/**
	 * Discards the last session, then stores the site's session records on the node named after
	 * the current mode name in the selected zone, if that node exists.
	 */
	public void updateLoggingStats() {
		loggingController.discardLastSession();
		ModifiedDataUpload upload = getBeaconManager().getSelectedZone()
				.getNodeById(getModeName());
		if (upload != null)
			upload.setRecords(loggingController.getSessionsForSite());
		refreshTrackingView();
	}

	/**
	 * Success means the response contains "in queue"; the upload flag is then cleared and polling
	 * starts through schedulePdbRetry. Any other response, or null, releases the lock and goes
	 * through handleError. For example "Job in queue" reports true to the view.
	 */
	public void onPdbGenerated(String res) {
		view.hideLoading();
		boolean success = false;
		if (res != null && res.indexOf("in queue") != -1) {
			hasUploadedNewLogs = false;
			schedulePdbRetry();
			success = true;
		} else {
			releaseSiteLock();
			AndroidLog.logWarning("MainController",
					" Error : onGeneratePdbComplete failed : " + res);
			handleError("Error : onGeneratePdbComplete failed : " + res);

		}
		com.telmeno.helpers.Log.restricted("MainController", "onGeneratePdbComplete res: "	+ success);
		view.onPdbResult(success);
	}

	/**
	 * Discards only a session with zero markers, so even resetSession's infra-install branch keeps
	 * a session that has markers.
	 */
	public void stopLoggingIfActive() {
		if (loggingController.getCurrentSession() != null) {
			if (loggingController.getCurrentSession().getMarkerCount() == 0)
				updateLoggingStats();
		}
	}

	/**
	 * Learning or Evaluation, matched without regard to case, with trackables present only updates
	 * the trackable notice; the target is recorded but no switch happens.
	 */
	public void onModeSelected(String name) {
		modeBeingSwitchedTo = name;
		com.telmeno.helpers.Log.alwaysWarn("MainController",
				"onModeSelected >> modeBeingSwitchedTo " + modeBeingSwitchedTo);
		if ((name.equalsIgnoreCase("Learning") || name
				.equalsIgnoreCase("Evaluation")) && hasTrackables()) {
			getTrackableManager().updateNotice();
		} else
			switchMode(name);
	}

	/**
	 * Clears all five service registrations: location, geofencing, beacon reporting, analytics and
	 * tracking.
	 */
	public void stopAllServiceTasks() {
		serviceController.clearLocation();
		serviceController.clearGeofencing();
		serviceController.clearBeaconReporting();
		serviceController.clearAnalytics();
		serviceController.clearTracking();
	}

	/**
	 * BLE watchdog, like the WiFi one, but with a 10000 ms gap and the overlay zoom in place of
	 * alpha; counts of zero are ignored and the BLE setting must be on.
	 */
	public void onBleMeasurementsReceived(int size) {
		if (size > 0) {
			if (settings.isBleEnabled()) {

				if (bleTimer == null) {
					bleTimer = new DelayedTask(new Runnable() {
						@Override
						public void run() {
							loggingController.setOverlayZoom(0);
							if (modeState.isLearning()
									|| modeState.isEvaluation())
								if (!loggingController.isLogging()
										&& NaoSettings.getInstance().measurementStalled) {
									NaoSettings.getInstance().measurementStalled = false;

									view.refreshState();
								} else if(loggingController.isLogging()){
									view.showNotice("No BLE measurements for 10 sec");
								}
						}
					}, 10000);
				}

				loggingController.setOverlayZoom(size);
				bleTimer.reschedule(10000);
				if ((modeState.isLearning() || modeState.isEvaluation())
						&& !loggingController.isLogging() && !NaoSettings.getInstance().measurementStalled) {
					NaoSettings.getInstance().measurementStalled = true;

					view.refreshState();
				}

			}
		}
	}

	public void showCategoriesOnly() {
		alertManager.setDisplayMode(MapOverlayManager.DisplayMode.CATEGORIES_ONLY);
	}

	/**
	 * Gated by the BLE setting; the measurement count sets the logging overlay colour.
	 */
	public void setWifiMeasurements(int measurements) {
		if (settings.isBleEnabled())
			loggingController.setOverlayColor(measurements);
	}

	public void stopServiceMonitoring() {
		serviceController.clearLogger();
	}

	/**
	 * Records the trackable event with the logging names and this device's IMEI. On success the
	 * comments are cleared while trackables are logging and the finished message is shown,
	 * otherwise a failure message; the map refreshes in both cases.
	 */
	public boolean logTrackable(String imei, int packetId) {
		boolean result = loggingController.recordEvent(imei, packetId,
				trackableManager.getLoggingNames(), getDeviceImei());
		if (result) {
			if (trackableManager.hasLoggingTrackables())
				trackableManager.clearComments();
			view.showFinished();
		} else {
			view.showLogFailure();
		}
		refreshTrackingView();
		return result;
	}

	/**
	 * A null message shows nothing; otherwise a cancelable dialog is built on the host activity
	 * and handed to the view.
	 */
	public void showSyncError(String message) {
		if (message != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(view
					.getHostActivity());
			alert.setTitle("Synchronization issue");
			alert.setMessage(message);
			alert.setCancelable(true);
			view.showDialog(alert.create());
		}
	}
}
