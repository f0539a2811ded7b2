/*
 * Coordinates trackables for one site: sets of trackable ids (by getKind) for selected, logging,
 * visible and hidden items, plus comments and a tag index. Start and stop logging commands go to
 * the server through postDebugCommand. Live updates arrive in onTrackablesUpdated, where only
 * selected entries are merged into the repository. Connection recovery runs scheduleRetry →
 * fetchInBackground → fetchMqttInfo → fetchInfo → sendUpdate, using two main-looper handlers with
 * message codes 123 and 122. Almost every change ends in notifyChanged, which needs
 * setControlPanel and setLogView to have been called.
 */
package com.telmeno.beacon.install;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telmeno.beacon.GeofenceZone;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.d.bluespot.BeaconGroup;
import com.telmeno.d.d.bluespot.PostTextTask;
import com.telmeno.d.presenter.MainController;
import com.telmeno.d.presenter.ModeController;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.layers.TrackableLayer;
import com.telmeno.naologger.views.panel.TrackableListPresenter;
import com.telmeno.naologger.views.panel.TrackableMainView;
import com.telmeno.concurrent.ThreadPools;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.JsonHelper;
import com.telmeno.tracking.sync.ProgressListener;
import com.telmeno.tracking.sync.SyncController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TrackableController implements OverlayItemListener,
        MqttTrackableUpdater.UpdateListener {
    private final Context context;
    private final BeaconGroup trackableRepository;
    private final ModeController modeProvider;
    private final MainController.MainView2 trackableView;
    /**
     * Taken from the trackingModeType argument; used to build every server URL and to look the
     * site up in SiteRegistry.
     */
    private final int siteId;
    /**
     * Carries the delayed retry runnables (code 123); cancelPending clears it.
     */
    private final DelayedHandler handler;
    /**
     * Carries the connect runnable (code 122) so that only one connect waits at a time.
     */
    private final DelayedHandler callbackHandler;
    private final MqttTrackableUpdater sendController;
    private BluespotController dataListener;
    private com.telmeno.naologger.views.layers.TrackableLayer mapOverlay;
    private com.telmeno.naologger.views.panel.TrackableMainView controlPanel;
    private com.telmeno.naologger.views.panel.TrackableListPresenter logView;
    private WifiScanRecord selectedTrackable;
    private final HashMap<Integer, String> comments = new HashMap<>();
    /**
     * Maps each neighbor id of a logging trackable to the logging ids that list it; notifyChanged
     * rebuilds it and reports its set sizes to the listeners.
     */
    private final HashMap<String, HashSet<Integer>> idsByTag = new HashMap<>();
    private final HashSet<Integer> visibleIds = new HashSet<>();
    private final HashSet<Integer> hiddenIds = new HashSet<>();
    public final List<com.telmeno.beacon.install.TrackableController.CountsListener> countsListeners = new ArrayList<>();
    /**
     * refreshIds replaces this set and loggingIds with new objects, so references taken earlier
     * from getSelectedIds or getLoggingIds stop tracking changes.
     */
    private HashSet<Integer> selectedIds = new HashSet<>();
    private HashSet<Integer> loggingIds = new HashSet<>();

    /**
     * Retry delay in seconds: it starts at 1, doubles on each scheduleRetry up to 120, and
     * resetRetryDelay sets it back to 1.
     */
    public long retryDelay = 1;

    public final static DateFormat dateFormat = new SimpleDateFormat(
            "dd-MM-yy HH:mm:ss");

    /**
     * Registers the map layer right away; the control panel, log view and data listener stay null
     * until their setters run.
     */
    public TrackableController(Context appContext,
                               MainController.MainView2 parentView,
                               BeaconGroup indoorBluespotFetcherFactory,
                               int trackingModeType,
                               ModeController trackingModeProvider) {
        context = appContext;
        trackableRepository = indoorBluespotFetcherFactory;
        siteId = trackingModeType;
        trackableView = parentView;
        modeProvider = trackingModeProvider;
        handler = new TrackableController.DelayedHandler(appContext.getMainLooper());
        callbackHandler = new TrackableController.DelayedHandler(appContext.getMainLooper());
        sendController = new MqttTrackableUpdater(this, 2, this);
        NaoMapView mapView = parentView.getMapView();
        mapOverlay = new TrackableLayer(mapView, this);
        mapView.getOverlayFactory().addOverlay(mapOverlay, true);
    }

    /**
     * Example: logging trackable 7 lists neighbors "A" and "B", and 9 lists "B"; the index becomes
     * A→{7}, B→{7,9}, so the counts are A=1 and B=2.
     */
    private void rebuildTagIndex() {
        idsByTag.clear();
        for (WifiScanRecord record : getLoggingTrackables()) {
            for (String key : record.getNeighborIds()) {
                if (!idsByTag.containsKey(key)) {
                    idsByTag.put(key, new HashSet<Integer>());
                }
                if (loggingIds.contains(record.getKind())) {
                    idsByTag.get(key).add(record.getKind());
                }
            }
        }
    }

    /**
     * Runs on a worker thread. The site's server info is refreshed from the server only when
     * online and the updater's connected topic equals the site's API key. Any exception, including
     * a missing site, is logged and skips the fetchInfo step.
     */
    private void fetchMqttInfo() {
        try {
            if (ConnectivityHelper.isOnline(context)
                    && sendController.connectedTopic.equals(SiteRegistry.getInstance().findSiteById(siteId).getServerInfo().getApiKey())) {
                String response = HttpHelperHolder.getInstance().getHttpHelper().getText(ApiUrls.siteUrl(siteId));
                if (response != null) {
                    SiteRegistry.getInstance().findSiteById(siteId).setServerInfo(JsonHelper.parseMqttInfo(new JSONObject(response)));
                } else {
                    trackableView.showNotice("onConnectionFailure: Issue getting MqttInfo");
                }
            }
            // Reached whether or not a refresh happened, so a connect is always attempted
            // afterwards on the main executor.
            ThreadPools.getInstance().getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    fetchInfo();
                }
            });
        } catch (Exception e) {
            Log.alwaysWarn("TrackableController", "onConnectionFailure >> error :" + e.getMessage());
        }
    }

    private void fetchInBackground() {

        Runnable backgroundTask = new Runnable() {
            @Override
            public void run() {
                fetchMqttInfo();
            }
        };

        ThreadPools.getInstance().getWorkerPool().submit(backgroundTask);
    }

    private void sendUpdate(PositioningConfig.ServerInfo brokerProfile) {
        sendController.connect(getContext(),
                brokerProfile.getApiKey());
    }

    public HashSet<Integer> getSelectedIds() {
        return selectedIds;
    }

    public ArrayList<WifiScanRecord> getSelectedTrackables() {
        ArrayList<WifiScanRecord> selectedRecords = new ArrayList<>();
        for (WifiScanRecord trackable : getTrackables()) {
            if (selectedIds.contains(trackable.getKind())) {
                selectedRecords.add(trackable);
            }
        }
        return selectedRecords;
    }

    public Boolean hasLoggingTrackables() {
        return !loggingIds.isEmpty();
    }

    /**
     * True while a retry posted by scheduleRetry is still waiting to run.
     */
    public boolean hasPendingRefresh() {
        return handler.hasPending(123);
    }

    public Boolean hasSelected() {
        return !selectedIds.isEmpty();
    }

    public boolean isTrackableLogging(WifiScanRecord trackable) {
        return loggingIds.contains(trackable.getKind());
    }

    /**
     * False when either trackable is null, so with no current trackable nothing counts as current.
     */
    public Boolean isCurrent(WifiScanRecord trackable) {
        return sameTrackable(getCurrentTrackable(), trackable);
    }

    public boolean isVisible(WifiScanRecord trackable) {
        return visibleIds.contains(trackable.getKind());
    }

    public boolean isEvaluationMode() {
        return modeProvider.isTracking();
    }

    public boolean isHidden(WifiScanRecord trackable) {
        return hiddenIds.contains(trackable.getKind());
    }

    public boolean isSelected(WifiScanRecord trackable) {
        return selectedIds.contains(trackable.getKind());
    }

    public Boolean isDisplayMode() {
        String modeName = modeProvider.getActiveModeName();
        return modeName.equals("Learning") || modeName.equals("Demo") || modeName.equals("Evaluation");
    }

    public Boolean isTrackingMode() {
        return modeProvider.getActiveModeName().equals("Tracking");
    }

    /**
     * Needs a current trackable. This only changes the local set and sends no server command;
     * listeners are notified only if the id was new.
     */
    public void addLoggingTrackable() {
        if (!loggingIds.contains(selectedTrackable.getKind())) {
            loggingIds.add(selectedTrackable.getKind());
            notifyChanged();
        }
    }

    /**
     * Each call posts one more retry with the current delay before doubling it. Successive calls
     * wait 1, 2, 4, 8, 16, 32, 64, then 120, 120 seconds, because 64·2=128 exceeds the cap.
     */
    public void scheduleRetry() {
        Log.restricted("TrackableController", "onConnectionFailure");
        if (handler != null) {
            handler.postDelayed(123, retryDelay * 1000,
                    new Runnable() {
                        @Override
                        public void run() {
                            fetchInBackground();
                        }
                    });
        }
        // double the retry delay, capped at 120 seconds
        if (retryDelay * 2 > 120) {
            retryDelay = 120;
        } else {
            retryDelay = retryDelay * 2;
        }
    }

    /**
     * Both the check and the removal use the current trackable; it must not be null.
     */
    public void removeLoggingTrackable() {
        if (loggingIds.contains(selectedTrackable.getKind())) {
            getLoggingIds().remove(getCurrentTrackable().getKind());
            notifyChanged();
        }
    }

    /**
     * Disconnects and hides the layer, then saveAndRefresh stops logging for every selected id and
     * clears the selection.
     */
    public void resetState() {
        sendController.disconnectAsync();
        hideMapOverlay();
        saveAndRefresh();
    }

    /**
     * Needs a current trackable. Sends a stop command for it and drops it from the selection, but
     * leaves loggingIds as they are.
     */
    public void unselectCurrent() {
        removeTrackable(selectedTrackable);
        selectedIds.remove(selectedTrackable.getKind());
        setCurrentTrackable(null);
        notifyChanged();
    }

    /**
     * A label with no match passes null on, which shows the "does not exist" status.
     */
    public void selectByName(String trackableName) {
        WifiScanRecord trackable = trackableRepository.findBeaconByLabel(trackableName);
        selectTrackable(trackable);
    }

    /**
     * Sends the start command only; the trackable is not added to selectedIds or loggingIds here.
     */
    public void startLoggingCurrent() {
        startLoggingTrackable(selectedTrackable);
        controlPanel.updateButtons();
        notifyChanged();
        controlPanel.setStatus("Start logging command has been sent for trackable " + selectedTrackable.getSsid() + "\n" +
                "Please wait a few seconds...");
    }

    /**
     * The zone name becomes the list filter only when some logging trackable exists, and
     * showLogText ignores an empty name.
     */
    @Override
    public void onItemUpdated(GeofenceZone newLevel) {
        if (!getLoggingTrackables().isEmpty()) {
            showLogText(newLevel.getZoneName());
        }
    }

    /**
     * A trackable that is not yet selected also asks the panel to confirm recording it.
     */
    public void selectTrackable(WifiScanRecord trackable) {
        if (trackable != null) {
            setCurrentTrackable(trackable);
            if (trackable.hasLocation()) {
                mapOverlay.selectTrackable(trackable);
            } else {
                controlPanel.setStatus("Location of " + "trackable " + trackable.getSsid() + " is not available");
            }
            if (!isSelected(trackable)) {
                controlPanel.confirmRecordTrackable();
            }
        } else {
            controlPanel.setStatus("trackable does not exist!");
        }
    }

    /**
     * Only entries whose ids are selected are merged into the repository, while every received
     * value goes to the data listener, which must be set through setTrackableView.
     */
    @Override
    public void onTrackablesUpdated(Map<Integer, WifiScanRecord> trackables) {
        ArrayList<WifiScanRecord> newModels = new ArrayList<>();
        for (int id : selectedIds) {
            if (trackables.get(id) != null) {
                newModels.add(trackables.get(id));
            }
        }
        trackableRepository.mergeBeacons(newModels);
        dataListener.refreshBuildingLabels(new ArrayList<>(trackables.values()));
        notifyChanged();
    }

    public void selectByCode(String shortCode) {
        WifiScanRecord trackable = trackableRepository.findBeaconByKey(shortCode);
        selectTrackable(trackable);
    }

    /**
     * Selects every trackable in the repository, sends one start command for all of them and
     * starts the updater. With an empty repository the selection is just cleared and nothing is
     * sent.
     */
    public void refreshSelection() {
        selectedIds.clear();
        if (getTrackables().size() > 0) {
            for (WifiScanRecord e : getTrackables()) {
                selectedIds.add(e.getKind());
            }
            sendLoggingIds(selectedIds);
            sendPending();
        }
        controlPanel.updateButtons();
        notifyChanged();
    }

    public void addCountsListener(com.telmeno.beacon.install.TrackableController.CountsListener listener) {
        countsListeners.add(listener);
    }

    /**
     * Unlike startLoggingCurrent, this also adds the id to the selection and starts the updater.
     */
    public void selectCurrent() {
        selectedIds.add(selectedTrackable.getKind());
        startLoggingTrackable(selectedTrackable);
        controlPanel.updateButtons();
        sendPending();
        notifyChanged();
    }

    /**
     * Names are split on exactly ", ", so "T1, T2" gives two names but "T1,T2" gives one. Each
     * name must exist in the repository. Ids leave loggingIds but stay selected.
     */
    public void removeByNames(String trackableNames) {
        String[] models = trackableNames.split(", ");
        ArrayList<Integer> ids = new ArrayList<>();
        for (String model : models) {
            ids.add(getRepository().findBeaconByLabel(model).getKind());
            loggingIds.remove(getRepository().findBeaconByLabel(model).getKind());
        }
        sendRemovedIds(new HashSet<Integer>(ids));
        controlPanel.updateButtons();
        notifyChanged();
    }

    /**
     * A second comment for the same id replaces the first.
     */
    public void saveComment(int trackableId, String comment) {
        comments.put(trackableId, comment);
        this.trackableView.showToast("Comment saved for trackable id " + trackableId);
    }

    public void resetRetryDelay() {
        retryDelay = 1;
    }

    /**
     * Rebuilds loggingIds from the selected ids that still exist in the repository.
     */
    public void refreshLoggingSet() {
        loggingIds.clear();
        for (WifiScanRecord record : getSelectedTrackables()) {
            loggingIds.add(record.getKind());
        }
        controlPanel.updateButtons();
        notifyChanged();
    }

    /**
     * Trackables are equal when their kind values match; two nulls are not equal.
     */
    public Boolean sameTrackable(WifiScanRecord trackable1,
                                 WifiScanRecord trackable2) {
        return (trackable1 != null)
                && (trackable2 != null)
                && (trackable1.getKind() == trackable2.getKind());
    }

    /**
     * Removes every queued retry on the retry handler; a pending connect on callbackHandler is not
     * affected.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setTrackableView(BluespotController fragment) {
        this.dataListener = fragment;
    }

    /**
     * Lists, comma-separated, the names of logging trackables that are disabled or not fresh, for
     * example "T1, T3". Ids missing from the repository are skipped, and an empty string is shown
     * when none apply.
     */
    public void updateNotice() {
        StringBuilder message = new StringBuilder();
        for (int id : loggingIds) {
            WifiScanRecord profile = getRepository().findBeaconById(id);
            if (profile != null
                    && (!profile.getEnabled() || !profile.isFresh())) {
                if (message.length() > 0) {
                    message.append(", ");
                }
                message.append(profile.getSsid());
            }
        }
        trackableView.showMessage(message.toString());
    }

    public void setControlPanel(TrackableMainView controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Clears logging state and the tag index but keeps the selection.
     */
    public void clearAll() {
        loggingIds.clear();
        idsByTag.clear();
        controlPanel.updateButtons();
        notifyChanged();
    }

    public void setLogView(TrackableListPresenter logView) {
        this.logView = logView;
    }

    /**
     * The stop command is sent before clearing: postDebugCommand joins the ids into a string right
     * away, so clearing the set afterwards does not empty the request.
     */
    public void saveAndRefresh() {
        sendRemovedIds(selectedIds);
        selectedIds.clear();
        controlPanel.updateButtons();
        sendController.stop();
        notifyChanged();
    }

    public void setMapOverlay(TrackableLayer mapOverlay) {
        this.mapOverlay = mapOverlay;
    }

    public void clearComments() {
        comments.clear();
        logView.reloadList();
    }

    /**
     * The change is judged before the field is replaced, and setting null twice still counts as a
     * change. Adapter and search refresh happen only in Tracking mode with the mode spinner
     * hidden.
     */
    public void setCurrentTrackable(WifiScanRecord trackable) {
        Boolean changed = !sameTrackable(trackable, this.selectedTrackable);
        this.selectedTrackable = trackable;
        controlPanel.updateButtons();
        if (changed && isTrackingMode() && !trackableView.isModeSpinnerVisible()) {
            controlPanel.updateAdapter();
            controlPanel.refreshSearchText();
            controlPanel.clearSearchFocus();
        }
    }

    public void hideMapOverlay() {
        mapOverlay.setShowTrackables(false);
    }

    public void setHidden(WifiScanRecord trackable, boolean hidden) {
        if (hidden) {
            hiddenIds.add(trackable.getKind());
        } else {
            hiddenIds.remove(trackable.getKind());
        }
    }

    public void showMapOverlay() {
        mapOverlay.setShowTrackables(true);
    }

    public void setLogging(WifiScanRecord trackable, boolean logging) {
        if (logging) {
            loggingIds.add(trackable.getKind());
        } else {
            loggingIds.remove(trackable.getKind());
        }
        notifyChanged();
    }

    public void showLogText(String text) {
        if (!text.isEmpty()) {
            logView.applyFilter(text);
            trackableView.showDataPage();
        }
    }

    public boolean isVisibleId(int id) {
        return visibleIds.contains(id);
    }

    /**
     * Ids not found in the repository are dropped, and two trackables with the same SSID keep only
     * one comment.
     */
    public HashMap<String, String> getCommentsByName() {
        HashMap<String, String> output = new HashMap<String, String>();
        for (Map.Entry<Integer, String> entry : comments.entrySet()) {
            WifiScanRecord trackable = trackableRepository.findBeaconById(entry.getKey());
            if (trackable != null) {
                output.put(trackable.getSsid(), entry.getValue());
            }
        }
        return output;
    }

    /**
     * Every logging trackable becomes visible and all hidden marks are cleared.
     */
    public void applyVisible() {
        visibleIds.clear();
        hiddenIds.clear();
        visibleIds.addAll(loggingIds);
        notifyChanged();
    }

    public HashSet<Integer> getLoggingIds() {
        return loggingIds;
    }

    public void setMapOverlayMode(boolean labelOnly) {
        mapOverlay.setFixedHeading(labelOnly);
    }

    /**
     * Built from the repository, so logging ids with no repository entry are left out.
     */
    public ArrayList<WifiScanRecord> getLoggingTrackables() {
        ArrayList<WifiScanRecord> loggingTrackables = new ArrayList<>();
        for (WifiScanRecord trackable : getTrackables()) {
            if (loggingIds.contains(trackable.getKind())) {
                loggingTrackables.add(trackable);
            }
        }
        return loggingTrackables;
    }

    public void setVisible(WifiScanRecord trackable, boolean visible) {
        if (visible) {
            visibleIds.add(trackable.getKind());
        } else {
            visibleIds.remove(trackable.getKind());
        }
    }

    /**
     * Uses getModel rather than the SSID used elsewhere.
     */
    public ArrayList<String> getLoggingNames() {
        ArrayList<String> names = new ArrayList<>();
        for (WifiScanRecord trackable : getTrackables()) {
            if (loggingIds.contains(trackable.getKind())) {
                names.add(trackable.getModel());
            }
        }
        return names;
    }

    public void startLoggingTrackable(WifiScanRecord trackable) {
        if (trackable != null) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(trackable.getKind());
            sendLoggingIds(ids);
        }
    }

    public TrackableListPresenter getTrackableView() {
        return logView;
    }

    /**
     * An empty set sends nothing; otherwise one start request carries all ids.
     */
    public void sendLoggingIds(HashSet<Integer> ids) {
        if (ids.size() > 0) {
            postDebugCommand(ApiUrls.startLoggingUrl(siteId), ids);
        }
    }

    public Context getContext() {
        return context;
    }

    public void sendPending() {
        sendController.start();
    }

    public TrackableMainView getControlPanel() {
        return controlPanel;
    }

    public void removeTrackable(WifiScanRecord trackable) {
        if (trackable != null) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(trackable.getKind());
            sendRemovedIds(ids);
        }
    }

    public WifiScanRecord getCurrentTrackable() {
        return selectedTrackable;
    }

    /**
     * An empty set sends nothing; otherwise one stop request carries all ids.
     */
    public void sendRemovedIds(HashSet<Integer> ids) {
        if (ids.size() > 0) {
            postDebugCommand(ApiUrls.stopLoggingUrl(siteId), ids);
        }
    }

    public String getComment(WifiScanRecord trackable) {
        return comments.get(trackable.getKind());
    }

    public void clearQueue() {
        sendController.stop();
    }

    /**
     * Stops the updater when nothing is selected, then refreshes the index, list, buttons and tag
     * counts. The global hasSelection flag follows loggingIds, not selectedIds.
     */
    private void notifyChanged() {
        if (!hasSelected()) {
            clearQueue();
        }
        rebuildTagIndex();
        logView.reloadList();
        controlPanel.updateButtons();
        Map<String, Integer> counts = new HashMap<>();
        for (String key : idsByTag.keySet()) {
            counts.put(key, idsByTag.get(key).size());
        }
        for (CountsListener listaner : countsListeners) {
            listaner.onCountsChanged(counts);
        }
        NaoSettings.getInstance().hasSelection = (loggingIds.size() > 0);
    }

    /**
     * Sends the ids as one comma-joined field, for example {3, 8} → "3,8", with order set by
     * HashSet iteration. isSuccess accepts any response string, and a reported failure is only
     * logged, with no retry.
     */
    private void postDebugCommand(String url, HashSet<Integer> ids) {
        android.util.Log.d("TrackableController", "postTrackableOperation >> "
                + TextUtils.join(",", ids));
        PostTextTask postKey = new PostTextTask(url, "nao_trackable_ids",
                TextUtils.join(",", ids)) {
            @Override
            public boolean isSuccess(String result) {
                return true;
            }
        };
        List<AsyncTaskRunner> postKeyTaskList = new ArrayList<>();
        postKeyTaskList.add(postKey);
        SyncController updateProgress = new SyncController(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                AndroidLog.logInfo("TrackableController",
                        "debug command sent to naocloud");
            }

            @Override
            public void onResults(int countFailed,
                                  List<AsyncTaskRunner> tasksFailed) {
                if (countFailed > 0) {
                    AndroidLog.logInfo("TrackableController",
                            "debug command not received by naocloud");
                }
            }
        }, postKeyTaskList, false);
        updateProgress.start();
    }

    public BeaconGroup getRepository() {
        return trackableRepository;
    }

    /**
     * Uses the current site from SiteRegistry. A connect is queued only when server info exists
     * and none is already waiting, so several calls before it runs cause one connect. Exceptions,
     * such as no current site, are printed and ignored.
     */
    public void fetchInfo() {
        try {
            PositioningConfig.ServerInfo brokerProfile = SiteRegistry.getInstance().
                    getCurrentSite().getServerInfo();
            if (brokerProfile != null && !callbackHandler.hasPending(122)) {
                callbackHandler.post(122,
                        new Runnable() {
                            @Override
                            public void run() {
                                sendUpdate(brokerProfile);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the number of logging trackables per neighbor id on every notifyChanged.
     */
    public static interface CountsListener {
        public void onCountsChanged(Map<String, Integer> onlineCounts);
    }

    public List<WifiScanRecord> getTrackables() {
        return getRepository().getBeacons();
    }

    /**
     * Keeps only ids whose trackables are still in the repository. A null repository list leaves
     * both sets empty.
     */
    public void refreshIds() {
        HashSet<Integer> selectedIds = new HashSet<>();
        HashSet<Integer> loggingIds = new HashSet<>();
        if (getTrackables() != null) {
            for (WifiScanRecord trackable : getTrackables()) {
                int id = trackable.getKind();
                if (this.selectedIds.contains(id)) {
                    selectedIds.add(id);
                }
                if (this.loggingIds.contains(id)) {
                    loggingIds.add(id);
                }
            }
        }
        this.selectedIds = selectedIds;
        this.loggingIds = loggingIds;
        notifyChanged();
    }

    /**
     * Tags each runnable with a message code so hasPending and removal can find it; runnables run
     * on the looper given to the constructor.
     */
    public class DelayedHandler extends Handler {

        public DelayedHandler(Looper looper) {
            super(looper);
        }

        public final boolean hasPending(int what) {
            return hasMessages(what);
        }

        public final boolean post(int what, Runnable r) {
            return postDelayed(what, 0, r);
        }

        /**
         * The delay is counted in milliseconds from now; post uses a zero delay.
         */
        public final boolean postDelayed(int what, long delayMillis,
                                         Runnable r) {
            Message msg = Message.obtain(this, r);
            msg.what = what;
            return sendMessageDelayed(msg, delayMillis);
        }
    }
}
