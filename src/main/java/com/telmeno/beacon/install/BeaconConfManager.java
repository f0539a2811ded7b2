/*
 * Runs beacon configuration missions for a ConfigView. It binds to NAOBeaconConfService, registers
 * itself as an observer, and copies mission and beacon states from the service callbacks into maps
 * that the view reads through the getters and counters. The service field is set only in
 * onServiceConnected, so bindConfService must have connected before fetchMissions, selectMission,
 * startSelectedMission, configureBeacon or the settings calls, because all of them use the
 * service. Missions arrive in onMissionsFound. selectMission then loads that mission's beacons.
 * After that, onBeaconStateChanged updates each entry and, for the one beacon held in a
 * ConfigSession, drives connection retries through syncConfiguration. The BluespotController host
 * supplies the beacon list behind configsById and runs the scanner and overlay.
 */
package com.telmeno.beacon.install;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.telmeno.beacon.BeaconDevice;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.ToastCompat;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.controllers.DfuController;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.fota.service.NAOBeaconConfService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The four NAOSensorsListener callbacks at the end of the class have empty bodies, so sensor
 * requests from the service are ignored here.
 */
public class BeaconConfManager implements NAOBeaconConfService.BeaconConfServiceListener,NAOSensorsListener {
    private final String logTag;
    private Context context;
    private ConfigView listener;
    public NAOBeaconConfService service;
    private NAOBeaconConfService.BeaconConfigBinder binder;
    private ConfigSession currentSession;
    /**
     * Keyed by mission id and filled by onMissionsFound. onMissionStateChanged, getMissionState
     * and getSelectedMission read the stored pair with get(...), so the id must already be present
     * or they throw a NullPointerException.
     */
    private HashMap<Integer,Pair<BeaconConfMission, MissionState>> missionStates;
    /**
     * Keyed by beacon id. It is rebuilt from the selected mission by loadBeaconsFromMission, and
     * configureBeacon also puts its beacon here as NOT_SEEN. onBeaconStateChanged rejects ids that
     * are not in it.
     */
    private HashMap<Integer,Pair<Beacon, BeaconState>> beaconStates;
    private HashMap<Integer,Integer> beaconIndexMap;
    /**
     * Ids only accumulate, through onBeaconFlashLost. Nothing in this class removes them, and the
     * getter hands out this same set.
     */
    private HashSet<Integer> lostBeaconIds;
    private String appName;
    private String clientKey;
    private int clientId;

    private boolean bound;
    private BluespotController missionHost;
    /**
     * -1 means no mission is selected. startSelectedMission and getMissionState check for it, but
     * getSelectedMission does not.
     */
    private int selectedMissionId;
    private boolean beaconsLoaded;
    private boolean missionRunning;

    public BeaconConfManager(Context context, ConfigView viewController, String appName,
                             String clientKey, int clientId, BluespotController missionController) {
        this.logTag = BeaconConfManager.class.getSimpleName();
        this.missionStates = new HashMap<>();
        this.beaconStates = new HashMap<>();
        this.beaconIndexMap = new HashMap<>();
        this.lostBeaconIds = new HashSet<>();
        this.bound = false;
        this.beaconsLoaded = false;
        this.missionRunning = false;
        this.selectedMissionId = -1;
        this.listener = viewController;
        this.appName = appName;
        this.clientKey = clientKey;
        this.clientId = clientId;
        // The application context keeps no Activity alive, and bindService and unbindService must
        // go through the same context object.
        this.context = context.getApplicationContext();
        this.missionHost = missionController;
    }

    /**
     * Sends the session's configuration again, or fails the session once the count passes the
     * limit. The check runs before the increment, so with maxAttempts = 3 the calls send at
     * attempts 0, 1, 2 and 3 (four sends), and the fifth call sees 4 > 3 and reports onFailed.
     */
    private void syncConfiguration(){
        android.util.Log.w(logTag, "synchroConfigurationBundle >> Nb: "+currentSession.getAttempts()+" - max: "+currentSession.getMaxAttempts());

        if(currentSession.getAttempts() > currentSession.getMaxAttempts()){
            currentSession.getListener().onFailed(currentSession.getBeacon().getId());
            return;
        }

        currentSession.setAttempts(currentSession.getAttempts() + 1);
        service.synchronizeConfiguration(currentSession.getBeacon(),
                currentSession.getConfiguration(),currentSession.buildBleSettings(),
                currentSession.isRetryEnabled());
    }

    /**
     * Maps a slot from the host's beacon list to its device. Each mission load clears and refills
     * it, and openConfiguration looks entries up here.
     */
    private HashMap<Integer, BeaconDevice> configsById = new HashMap<>();

    private void loadBeaconsFromMission() {
        reloadConfigs();
        beaconStates.clear();
        beaconIndexMap.clear();

        // This needs a connected service. Each beacon's starting state comes from the service for
        // the selected mission.
        List<Beacon> beaconsToLoad = this.service.getBeaconsFromMission(selectedMissionId);
        for(Beacon beacon:beaconsToLoad) {
            Pair<Beacon, BeaconState> state = new Pair<>(beacon, service.getBeaconState(selectedMissionId, beacon.getId()));
            Log.restricted(logTag, "loadBeaconsFromMission >> beacon: " + beacon.getId());
            beaconStates.put(beacon.getId(), state);
        }

        // refreshUi runs before beaconsLoaded is set, so a view that checks isBeaconsLoaded during
        // this refresh still sees false.
        this.listener.refreshUi();
        beaconsLoaded = true;
        Log.restricted(logTag, "loadBeaconsFromMission >> " + beaconStates.size() + " beacons loaded");
    }

    private void reloadConfigs() {
        configsById.clear();

        // If two devices share a slot, the later one in the pack list replaces the earlier one.
        for (BeaconDevice item : missionHost.getBeaconList().getPacks()) {
            configsById.put(item.getSlot(), item);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.alwaysWarn(logTag, "BeaconConfService connected");
            // bound is also set when bindService succeeds, so a second bindConfService call made
            // before the connection arrives does not bind again.
            BeaconConfManager.this.bound = true;
            BeaconConfManager.this.binder = (NAOBeaconConfService.BeaconConfigBinder)iBinder;
            BeaconConfManager.this.service = BeaconConfManager.this.binder.getService();
            BeaconConfManager.this.binder.addObserver(BeaconConfManager.this);
            // The native client is registered only once per service instance. The ConfigView is
            // cast to Activity here, so it must be an Activity or this throws a
            // ClassCastException.
            if(!service.isClientInitialized()){
                service.resgisterNativeClient((Activity)listener,
                        "NAOLogger_"+appName,
                        clientKey, clientId,
                        ApiUrls.getRootUrl(), BeaconConfManager.this);
            }

            // While this manager owns the service, the host's own configurator is paused, and
            // DfuController is pointed at the service's native client.
            missionHost.pauseConfigurator();
            DfuController.getInstance().setBeaconClient(service.getNativeBeaconConfClient());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.alwaysWarn(logTag, "BeaconConfService disconnected");
            // From here until the next connection, every method that uses service throws a
            // NullPointerException.
            BeaconConfManager.this.bound = false;
            BeaconConfManager.this.binder = null;
            BeaconConfManager.this.service = null;
        }
    };

    public void openConfiguration(int position) {
        // The position is the list row id, that is the beacon id, which is the slot configsById is
        // keyed by; an id without a beacon of that slot gives null.
        BeaconDevice beacon = configsById.get(position);
        if (beacon != null){
            missionHost.selectBeaconOnMap(beacon);

            missionHost.getBeaconView().refresh();
        }
    }

    public void start() {
        this.listener.onScanStarted();
        missionHost.startScanner();
        missionHost.startOverlayUpdates();
    }

    public void stop() {
        this.listener.onScanStopped();
        missionHost.stopScanner();
        missionHost.stopOverlayUpdates();
    }

    /**
     * The mission must already be in missionStates, from onMissionsFound, because
     * getSelectedMission dereferences its entry.
     */
    public void selectMission(int missionId) {
        this.selectedMissionId = missionId;
        Log.restricted(logTag, "current mission selected: " + selectedMissionId);
        loadBeaconsFromMission();
        listener.onMissionSelected(getSelectedMission().getName());
    }

    public void cancelMissionSelection(){
        listener.showNoMissions();
    }

    public void openSettings(){
        listener.onStatusChanged();
    }

    public BLESettings getBleSettings(){
        return this.service.getBLESettings();
    }

    public HashSet<Integer> getLostBeaconIds(){
        return lostBeaconIds;
    }

    @Override
    public void onBeaconDfuProgress(int beaconId, int progress) {
        listener.onBeaconDfuProgress(beaconId, progress);
    }

    @Override
    public void onBeaconFlashLost(int beaconId) {
        // The set ignores a repeated id, but the view is still told on every loss.
        lostBeaconIds.add(beaconId);
        listener.onBeaconLost();
    }

    @Override
    public void onBeaconRssiChanged(int id, int rssi) {
        listener.onBeaconRssiChanged(id, rssi);
    }

    @Override
    public void onBeaconStateChanged(int id, BeaconState beaconState) {
        android.util.Log.v(logTag, "onBeaconStateChanged: Beacon "+id+", State "+beaconState);

        // An unknown id fails the active session even when that session targets another beacon,
        // since onFailed receives this unknown id.
        if(!beaconStates.containsKey(id)){
            Log.alwaysError(logTag,"Cannot found beacon with id "+id);
            if(currentSession != null)
                currentSession.getListener().onFailed(id);
            return;
        }

        // Pair is immutable, so the state is replaced by storing a new pair that keeps the same
        // Beacon.
        Pair<Beacon, BeaconState> state = new Pair<>(beaconStates.get(id).first, beaconState);
        beaconStates.put(id, state);

        // ERRORED and NOT_APPLICABLE are reported as seen here, and getFailedCount counts both as
        // errors.
        if(beaconState == BeaconState.SEEN || beaconState == BeaconState.ERRORED || beaconState == BeaconState.NOT_APPLICABLE) {
            listener.onBeaconSeen();
        } else if (beaconState == BeaconState.PROCESSED) {
            listener.onBeaconProcessed();
        }

        listener.refreshUi();

        // Only callbacks for the session's own beacon drive the retry logic below. Other beacons
        // just update the map and the view.
        if(currentSession != null && currentSession.getBeacon().getId() == id) {

            switch (beaconState) {
                case CONNECTING:
                    android.util.Log.v(logTag, "onBeaconStateChanged: CONNECTING");
                    currentSession.lastState = BeaconState.CONNECTING;
                    break;

                case CONNECTED:
                    android.util.Log.v(logTag, "onBeaconStateChanged: CONNECTED");
                    currentSession.lastState = BeaconState.CONNECTED;
                    currentSession.getListener().onConnected(id);
                    break;

                case ERRORED:
                    android.util.Log.v(logTag, "onBeaconStateChanged: ERRORED");
                    // falls through: an error is handled like a disconnection
                case DISCONNECTED:
                    android.util.Log.v(logTag, "onBeaconStateChanged: DISCONNECTED >> retry nb: " + currentSession.attempts + ", with last state: " + String.valueOf(this.currentSession.lastState));
                    // A second DISCONNECTED with no other state between fails the session. A first
                    // disconnect after any state except PROCESSED retries: for example, CONNECTING
                    // then DISCONNECTED calls onRetry and then syncConfiguration. After PROCESSED,
                    // the disconnect is only recorded. lastState starts as null, so an early
                    // disconnect also retries.
                    if(currentSession.lastState == BeaconState.DISCONNECTED){
                        currentSession.getListener().onFailed(id);
                    }else {
                        if(currentSession.lastState != BeaconState.PROCESSED){
                            // onRetry receives the attempt count before syncConfiguration
                            // increments it.
                            currentSession.getListener().onRetry(id, this.currentSession.getAttempts());
                            syncConfiguration();
                        }
                        currentSession.lastState = BeaconState.DISCONNECTED;
                    }

                    break;

                case PROCESSED:
                    android.util.Log.v(logTag, "onBeaconStateChanged: PROCESSED");
                    currentSession.lastState = BeaconState.PROCESSED;
                    currentSession.getListener().onProcessed(id);
                    break;

                case FIRMWARE_UPGRADING:
                    android.util.Log.v(logTag, "onBeaconStateChanged: FIRMWARE_UPGRADING");
                    currentSession.lastState = BeaconState.FIRMWARE_UPGRADING;
                    break;

                case NOT_APPLICABLE:
                    android.util.Log.v(logTag, "onBeaconStateChanged: NOT_APPLICABLE");
                    currentSession.lastState = BeaconState.NOT_APPLICABLE;
                    break;
            }
        }
    }

    @Override
    public void onBeaconVersion(int id, BluespotVersion version) {
        listener.onBeaconVersion(id, version);
    }

    @Override
    public void onBeaconsSeen(int beaconId) {
        // the host's beacon list marks the mission's beacon seen; the next sync reports it (POST /beacons/seen)
        missionHost.getBeaconList().markInstalled(new long[]{beaconStates.get(beaconId).first.getFactoryBabid()}, System.currentTimeMillis());
    }

    @Override
    public void onMissionStateChanged(int missionId, MissionState missionState) {
        Pair<BeaconConfMission, MissionState> state = new Pair<>(missionStates.get(missionId).first, missionState);
        missionStates.put(missionId, state);
        listener.onMissionStateChanged();
    }

    @Override
    public void onMissionsFound(List<BeaconConfMission> list) {
        // A null or empty list shows a toast and the no-missions view. Otherwise each mission is
        // stored with its current state read from the service.
        if(list != null && list.size() > 0) {
            for (BeaconConfMission mission : list) {
                Pair<BeaconConfMission, MissionState> state = new Pair<>(mission, service.getMissionState(mission.getId()));
                missionStates.put(mission.getId(), state);
            }

            listener.onMissionsLoaded();
        } else {
            ToastCompat.showCompatToast(context, "No Beacon OTA mission found. Back to default mode", Toast.LENGTH_LONG);
            listener.showNoMissions();
        }
    }

    public void configureBeacon(Beacon beacon, BeaconConfiguration configuration, boolean retryEnabled,
                                int maxAttempts, int connectionTimeOut, final ConfigCallback callback) {

        // Any earlier session is replaced. The new one starts with attempts at 0 and lastState
        // null, so the first sync always goes out.
        currentSession = new ConfigSession(beacon, configuration);
        currentSession.setListener(callback);
        currentSession.setMaxAttempts(maxAttempts);
        currentSession.setConnectionTimeOut(connectionTimeOut);
        currentSession.setFastMode(false);
        currentSession.setRetryEnabled(retryEnabled);
        // Resetting to NOT_SEEN takes the beacon out of getFailedCount and getProcessedCount until
        // new states arrive.
        beaconStates.put(beacon.getId(), new Pair<Beacon, BeaconState>(beacon, BeaconState.NOT_SEEN));
        syncConfiguration();
    }

    /**
     * Holds the one beacon being configured, with its callback, its retry counters and the last
     * state seen for it. onBeaconStateChanged reads and writes lastState directly.
     */
    private class ConfigSession {
        private ConfigCallback listener;
        private int attempts, maxAttempts, connectionTimeOut;
        /**
         * configureBeacon always overwrites this default.
         */
        private boolean retryEnabled = true;
        private BeaconState lastState;

        private Beacon beacon;
        private BeaconConfiguration configuration;
        private boolean fastMode;
        public ConfigSession(Beacon beacon, BeaconConfiguration configuration) {
            this.beacon = beacon;
            this.configuration = configuration;
        }

        public void setFastMode(boolean fastMode) {
            this.fastMode = fastMode;
        }

        public Beacon getBeacon() {
            return beacon;
        }

        public BeaconConfiguration getConfiguration() {
            return configuration;
        }

        public BLESettings buildBleSettings() {
            // Only connectionTimeOut and fastMode vary per session, and configureBeacon always sets
            // fastMode to false.
            return new BLESettings(2000, connectionTimeOut, 8000, 5, fastMode, false, 1, false, 2000, 500, 50, 1000, -80);
        }

        public ConfigCallback getListener() {
            return listener;
        }

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public int getAttempts() {
            return attempts;
        }

        public boolean isRetryEnabled() {
            return retryEnabled;
        }

        public void setConnectionTimeOut(int connectionTimeOut) {
            this.connectionTimeOut = connectionTimeOut;
        }

        public void setListener(ConfigCallback listener) {
            this.listener = listener;
        }

        public void setMaxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }

        public void setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
        }
    }

    public interface ConfigCallback {
        void onProcessed(int beaconId);

        void onFailed(int beaconId);

        void onRetry(int beaconId, int attemptNumber);

        void onConnected(int beaconId);
    }

    /**
     * loadExsisiting is passed to the service unchanged. The beacon map is reloaded before the
     * mission starts, so states reflect the service at start time.
     */
    public void startSelectedMission(boolean loadExsisiting) {
        if (selectedMissionId != -1) {
            loadBeaconsFromMission();
            listener.refreshUi();
            missionRunning = true;
            service.startMission(selectedMissionId, loadExsisiting);
        } else {
            ToastCompat.showCompatToast(context, "No mission selected", Toast.LENGTH_SHORT);
        }
    }

    public void stopSelectedMission() {
        missionRunning = false;
        service.stopMission();
    }

    /**
     * NON_EXECUTED starts fresh, COMPLETED restarts with loadExsisiting true, STOPPED only
     * notifies the view, and any other state stops the mission. With no mission selected,
     * getMissionState gives NON_EXECUTED, which ends in the "No mission selected" toast.
     */
    public void toggleMission() {
        MissionState state = getMissionState();
        if (state == MissionState.NON_EXECUTED) {
            startSelectedMission(false);
        } else if (state == MissionState.COMPLETED) {
            startSelectedMission(true);
        } else if (state == MissionState.STOPPED) {
            listener.onMissionStopped();
        } else {
            stopSelectedMission();
        }
    }

    public void onMissionCompleted() {
        service.sendReports();
    }

    public void setBleSettings(BLESettings bleSettings) {
        service.setBLESettings(bleSettings);
    }

    /**
     * The bound check keeps unbindService from being called for a connection that was never bound,
     * which Android rejects with IllegalArgumentException. The observer is removed first so no
     * callbacks arrive during teardown.
     */
    public void unbind() {
        if (bound) {
            Log.alwaysWarn(logTag, "unbindService");
            if (binder != null) {
                binder.removerObserver(this);
            }
            this.context.unbindService(serviceConnection);
            bound = false;
        }
    }

    public void clearCurrentConfig(){
        this.currentSession = null;
    }

    public void bindConfService() {
        if (!bound) {
            Intent serviceIntent = new Intent(context, NAOBeaconConfService.class);
            // bound takes the result of bindService, so a failed bind leaves it false and a later
            // call can try again.
            bound = this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On success the missions arrive later through onMissionsFound. The no-missions view is shown
     * only when the device is offline or the download throws.
     */
    public void fetchMissions() {
        if (ConnectivityHelper.isOnline(context)) {
            try {
                service.downloadMissions();
                return;
            } catch (Exception e){
                Log.alwaysError(logTag, "Error during missions download. Execption : " + e);
            }
        } else {
            ToastCompat.showCompatToast(context, "BeaconConf mode need internet connectivity", Toast.LENGTH_LONG);
        }
        listener.showNoMissions();
    }

    public HashMap<Integer, Pair<BeaconConfMission, MissionState>> getMissions() {
        return missionStates;
    }

    public HashMap<Integer, Pair<Beacon, BeaconState>> getBeaconStates() {
        return beaconStates;
    }

    public BeaconConfiguration getConfiguration(int beaconId) {
        return service.getConfigurationFromBeacon(selectedMissionId, beaconId);
    }

    public MissionState getMissionState(){
        if(selectedMissionId != -1){
            return missionStates.get(selectedMissionId).second;
        } else {
            return MissionState.NON_EXECUTED;
        }
    }

    public BeaconConfMission getSelectedMission() {
        return missionStates.get(selectedMissionId).first;
    }

    /**
     * ERRORED and NOT_APPLICABLE both count as failures. Beacons still NOT_SEEN or in progress
     * count in neither this nor getProcessedCount.
     */
    public int getFailedCount() {
        int count = 0;
        for (Pair<Beacon, BeaconState> item : beaconStates.values()) {
            if (item.second == BeaconState.ERRORED
                    || item.second == BeaconState.NOT_APPLICABLE) {
                count++;
            }
        }
        return count;
    }

    public int getProcessedCount() {
        int count = 0;
        for (Pair<Beacon, BeaconState> item : beaconStates.values()) {
            if (item.second == BeaconState.PROCESSED) {
                count++;
            }
        }
        return count;
    }

    public boolean isBeaconsLoaded() {
        return beaconsLoaded;
    }

    public boolean isMissionRunning() {
        return missionRunning;
    }

    /**
     * Only forwards the index to the view. No state in this class changes.
     */
    public void notifyIndexChanged(int index) {
        this.listener.onSelectionChanged(index);
    }

    public interface ConfigView {
        void onScanStarted();

        void onScanStopped();

        void showNoMissions();

        void onMissionSelected(String mission);

        void refreshUi();

        void onMissionStateChanged();

        void onBeaconSeen();

        void onBeaconVersion(int id, BluespotVersion version);

        void onBeaconRssiChanged(int id, int rssi);

        void onBeaconProcessed();

        void onMissionsLoaded();

        void onBeaconLost();

        void onStatusChanged();

        void onMissionStopped();

        void onBeaconDfuProgress(int id, int progress);

        void onSelectionChanged(int position);

    }

    @Override
    public void requiresBLEOn() {

    }

    @Override
    public void requiresWifiOn() {

    }

    @Override
    public void requiresLocationOn() {

    }

    @Override
    public void requiresCompassCalibration() {

    }
}
