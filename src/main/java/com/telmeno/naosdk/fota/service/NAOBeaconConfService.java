/*
 * Configures beacons over Bluetooth Low Energy as an Android bound service. Missions are fetched
 * from the cloud API on one network thread. Each run, a mission or a single configuration, is a
 * Run that scans, queues the beacons heard strongly enough and takes each Target through connect,
 * service discovery, an optional firmware-revision read and one write per attribute, or through a
 * firmware download and a DfuController flash. A run's steps are all posted to one handler, the
 * main looper or a worker HandlerThread, so run and target state change on one thread while scan,
 * GATT and DFU callbacks only post onto it. Beacon states are mirrored into the mission, which
 * sendReports uploads, every observer event goes through tell on the main thread, and starting a
 * mission or a single configuration stops the current run first.
 */
package com.telmeno.naosdk.fota.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.controllers.DfuController;
import com.telmeno.naosdk.fota.AttributeType;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconAttribute;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.MissionState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Bound service that configures beacons over Bluetooth. It downloads the site's configuration
 * missions from the cloud API and runs either a mission or a single configuration: it scans for the
 * beacons, connects to each over GATT and writes every attribute of its configuration to the
 * attribute's characteristic, encoded by the attribute's type, or has DfuController flash the
 * configuration's firmware. Observers get every change on the main thread.
 */
public class NAOBeaconConfService extends Service implements BeaconConfClient {
    private static final String TAG = NAOBeaconConfService.class.getSimpleName();
    // Firmware Revision String of the Device Information service
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * States that hold one of the settings' simultaneous connection slots; next counts them before
     * connecting another beacon. CONNECTABLE is left out, so beacons waiting in the queue take no
     * slot.
     */
    private static final EnumSet<BeaconState> BUSY = EnumSet.of(BeaconState.CONNECTING, BeaconState.CONNECTED,
            BeaconState.AUTHENTICATING, BeaconState.AUTHENTICATED, BeaconState.PROCESSING,
            BeaconState.FIRMWARE_UPGRADING);
    /**
     * States in which a beacon is done for good. ended also counts DISCONNECTED as done, but only
     * for a single configuration, so in a mission a dropped beacon can be queued again when it is
     * heard.
     */
    private static final EnumSet<BeaconState> FINAL = EnumSet.of(BeaconState.PROCESSED, BeaconState.ERRORED,
            BeaconState.NOT_APPLICABLE);

    /**
     * Observer callbacks, all delivered on the main thread by tell; a beacon is named by its id in
     * the mission or in the single configuration.
     */
    public interface BeaconConfServiceListener {
        void onBeaconDfuProgress(int beaconId, int progress);

        void onBeaconFlashLost(int beaconId);

        void onBeaconRssiChanged(int beaconId, int rssi);

        void onBeaconStateChanged(int beaconId, BeaconState state);

        void onBeaconVersion(int beaconId, BluespotVersion version);

        void onBeaconsSeen(int beaconId);

        void onMissionStateChanged(int missionId, MissionState state);

        void onMissionsFound(List<BeaconConfMission> missions);
    }

    /**
     * Handed to clients by onBind; observers added here go into the list that tell walks.
     */
    public class BeaconConfigBinder extends Binder {
        public NAOBeaconConfService getService() {
            return NAOBeaconConfService.this;
        }

        public void addObserver(BeaconConfServiceListener observer) {
            observers.add(observer);
        }

        public void removerObserver(BeaconConfServiceListener observer) {
            observers.remove(observer);
        }
    }

    /**
     * One observer call, built once by the caller of tell and replayed for each observer.
     */
    private interface Event {
        void send(BeaconConfServiceListener observer);
    }

    private final BeaconConfigBinder binder = new BeaconConfigBinder();
    /**
     * Copy-on-write, so observers can be added or removed from any thread while tell is walking
     * the list.
     */
    private final List<BeaconConfServiceListener> observers = new CopyOnWriteArrayList<>();
    /**
     * Missions by id. downloadMissions only adds ids not yet present, and the getters below read
     * from here.
     */
    private final Map<Integer, BeaconConfMission> missions = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread for all HTTP work, so mission downloads, firmware downloads and reports go out
     * one after another, never on the main or the run thread.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate; a Run built with main-thread execution off takes its looper.
     */
    private HandlerThread worker;
    /**
     * Defaults in constructor order: read/write 2000 ms, connection 10000 ms, discovery 8000 ms, 5
     * tries, no autoConnect, worker thread, 1 beacon at a time, scan kept on while connecting,
     * 2000 ms before reconnecting, RSSI reported every 500 ms, 50 ms between writes, 30000 ms scan
     * time-out, -80 dBm threshold.
     */
    private BLESettings bleSettings = new BLESettings(2000, 10000, 8000, 5, false, false, 1, false,
            2000, 500, 50, 30000, -80);
    private String appName;
    private String clientKey;
    private int clientId;
    private String rootUrl;
    private NAOSensorsListener sensorsListener;
    /**
     * The current or last run; it is not cleared when it stops, so stopMission and flashing may
     * still look at a finished run.
     */
    private volatile Run run;

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker must be running before any Run is built, since Run asks it for its looper.
        worker = new HandlerThread(TAG);
        worker.start();
        DfuController.getInstance().setContext(getApplicationContext());
        DfuController.getInstance().registerProgressListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // stopMission posts the run's cleanup (scan stop, GATT close, DFU abort) to the run's
        // handler; quitSafely still runs messages already due, so that cleanup still runs on the
        // worker.
        stopMission();
        worker.quitSafely();
        network.shutdown();
        super.onDestroy();
    }

    public boolean isClientInitialized() {
        // rootUrl is set only by resgisterNativeClient, so this tells whether the cloud settings
        // are in place.
        return rootUrl != null;
    }

    /**
     * Missions and reports are exchanged with the cloud API at rootUrl, with the user's token
     * (clientKey), for the site clientId. Firmware files are kept in the folder appName of the app's
     * files. sensorsListener is told whenever Bluetooth must be turned on.
     */
    public void resgisterNativeClient(Activity activity, String appName, String clientKey, int clientId,
                                      String rootUrl, NAOSensorsListener sensorsListener) {
        this.appName = appName;
        this.clientKey = clientKey;
        this.clientId = clientId;
        this.rootUrl = rootUrl;
        this.sensorsListener = sensorsListener;
        // Called for its side effect only: when Bluetooth is off or absent it asks sensorsListener
        // to turn it on.
        isBluetoothOn();
    }

    public BeaconConfClient getNativeBeaconConfClient() {
        // DfuController reports here; the three onDfu methods below map the MAC address back to
        // the target being flashed.
        return this;
    }

    /**
     * Fetches the site's missions in the background and hands them to onMissionsFound: an empty list
     * when the download or its reading fails. A mission already known keeps its local states.
     */
    public void downloadMissions() {
        // The URL is built on the calling thread from the fields as they are now.
        final String url = rootUrl + "/sites/" + clientId + "/missions.json?src=naoservice&remember_token=" + clientKey;
        network.execute(() -> {
            final List<BeaconConfMission> found = new ArrayList<>();
            // A failure partway keeps the missions parsed before it, so the list handed on may be
            // partial rather than empty.
            try {
                JSONArray array = new JSONArray(new HttpHelper(this, false).getText(url));
                for (int i = 0; i < array.length(); i++) {
                    found.add(parseMission(array.getJSONObject(i)));
                }
            } catch (JSONException | RuntimeException e) {
                Log.alwaysError(TAG, "Cannot read the missions: " + e);
            }
            // Observers get the freshly parsed objects even for a known id, while the map keeps
            // and updates its older instance.
            for (BeaconConfMission mission : found) {
                missions.putIfAbsent(mission.getId(), mission);
            }
            tell(observer -> observer.onMissionsFound(found));
        });
    }

    private BeaconConfMission parseMission(JSONObject json) throws JSONException {
        // Every beacon of a mission gets the same configuration name, firmware id and attribute
        // list; the list object itself is shared by all of them.
        JSONObject conf = json.getJSONObject("configuration");
        // A configuration without attributes gives an empty set, which ends a beacon PROCESSED
        // right after discovery and the revision read, when there is one.
        JSONArray attributes = conf.optJSONArray("attributes");
        ArrayList<BeaconAttribute> attributeSet = new ArrayList<>();
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            attributeSet.add(new BeaconAttribute(attribute.getString("name"), attribute.getString("uuid"),
                    AttributeType.valueOf(attribute.getString("type")), hexToBytes(attribute.getString("value"))));
        }
        List<Beacon> beacons = new ArrayList<>();
        Map<Integer, BeaconConfiguration> configurations = new HashMap<>();
        // A missing state is NON_EXECUTED; an unknown name throws and ends the whole download
        // loop.
        BeaconConfMission mission = new BeaconConfMission(json.getInt("id"), json.getString("name"), beacons,
                configurations, MissionState.valueOf(json.optString("state", "NON_EXECUTED")));
        JSONArray list = json.getJSONArray("beacons");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            // The id keys both the configuration and the beacon state; the beacon's number is read
            // from the flags field.
            int slot = b.getInt("id");
            beacons.add(new Beacon(slot, b.optString("mac_address"), b.optLong("babid"), b.optString("label"),
                    b.optInt("flags")));
            configurations.put(slot, new BeaconConfiguration(slot, conf.getString("name"),
                    conf.optInt("firmware_id", BeaconConfiguration.NO_FIRMWARE), attributeSet));
            // States from the cloud seed the local ones, which startMission uses to skip PROCESSED
            // beacons.
            mission.setBeaconState(slot, BeaconState.valueOf(b.optString("state", "NOT_SEEN")));
        }
        return mission;
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits per byte, most significant first: "0A10" gives {0x0A, 0x10}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public List<Beacon> getBeaconsFromMission(int missionId) {
        return missions.get(missionId).getBeacons();
    }

    public BeaconState getBeaconState(int missionId, int beaconId) {
        return missions.get(missionId).getBeaconState(beaconId);
    }

    public MissionState getMissionState(int missionId) {
        return missions.get(missionId).getState();
    }

    public BeaconConfiguration getConfigurationFromBeacon(int missionId, int beaconId) {
        return missions.get(missionId).getConfiguration(beaconId);
    }

    public BLESettings getBLESettings() {
        return bleSettings;
    }

    /**
     * Used by the missions started afterwards.
     */
    public void setBLESettings(BLESettings bleSettings) {
        // A run keeps the settings object it was built with, so a change here does not reach a run
        // already going.
        this.bleSettings = bleSettings;
    }

    /**
     * Runs a mission; a run already going is stopped first. With restart (RESTART, FORCE START)
     * every beacon of the mission is processed again; without (START, CONTINUE) the beacons already
     * processed are left alone.
     */
    public synchronized void startMission(int missionId, boolean restart) {
        // Stopping first ends the old run's scan and connections before the new run is built.
        stopMission();
        BeaconConfMission mission = missions.get(missionId);
        // Missions always allow retries; the retry flag only matters for a single configuration.
        run = new Run(mission, bleSettings, true);
        for (Beacon beacon : mission.getBeacons()) {
            // Without restart, beacons PROCESSED earlier are not added; if all of them are, the
            // run has no targets and start ends it at once as COMPLETED.
            if (restart || mission.getBeaconState(beacon.getId()) != BeaconState.PROCESSED) {
                run.add(beacon, mission.getConfiguration(beacon.getId()));
            }
        }
        setMissionState(mission, MissionState.IN_PROGRESS);
        // start only posts; the scan and the connections begin on the run's handler.
        run.start();
    }

    /**
     * Stops the run going, a mission or a single configuration. A stopped mission is STOPPED; the
     * states of its beacons stay as they were.
     */
    public synchronized void stopMission() {
        // The run is not cleared, so a second call stops it again; by then the mission is no
        // longer IN_PROGRESS and keeps its state.
        if (run != null) {
            run.stop();
            // A mission that already reached COMPLETED keeps it.
            if (run.mission != null && run.mission.getState() == MissionState.IN_PROGRESS) {
                setMissionState(run.mission, MissionState.STOPPED);
            }
        }
    }

    /**
     * Applies one configuration to one beacon outside the missions; a run already going is stopped
     * first. The beacon is found by its MAC address or, when that is empty, as the first one heard at
     * the settings' RSSI threshold. With retry, a failed connection is tried again up to the
     * settings' number of tries. It ends PROCESSED, NOT_APPLICABLE, DISCONNECTED, or ERRORED (also
     * when the beacon is not heard within the settings' scan time-out).
     */
    public synchronized void synchronizeConfiguration(Beacon beacon, BeaconConfiguration configuration,
                                                      BLESettings settings, boolean retry) {
        stopMission();
        // With no mission, the beacon's states go only to observers and never into a mission or a
        // report.
        run = new Run(null, settings, retry);
        run.add(beacon, configuration);
        run.start();
    }

    /**
     * Sends the state of every beacon of each mission that has run to the cloud, in the background.
     */
    public void sendReports() {
        for (BeaconConfMission mission : missions.values()) {
            // Missions never run are skipped; a mission counts as run once it has left
            // NON_EXECUTED, here or in the downloaded data.
            if (mission.getState() == MissionState.NON_EXECUTED) {
                continue;
            }
            final JSONArray report = new JSONArray();
            for (Beacon beacon : mission.getBeacons()) {
                // Each entry is {id, state name}, e.g. {"id": 3, "state": "PROCESSED"}; a beacon
                // without a state reports NOT_SEEN.
                Map<String, Object> entry = new HashMap<>();
                entry.put("id", beacon.getId());
                entry.put("state", mission.getBeaconState(beacon.getId()).name());
                report.put(new JSONObject(entry));
            }
            // One POST per mission, queued on the network thread; the reply is only logged.
            final String url = rootUrl + "/missions/" + mission.getId()
                    + "/reports.json?src=naoservice&remember_token=" + clientKey;
            network.execute(() -> Log.restricted(TAG, "report " + url + ": "
                    + new HttpHelper(this, false).postText(url, "report", report.toString())));
        }
    }

    @Override
    public void onDfuProgress(String macAddress, final int percent) {
        // Progress goes straight to observers; a report for a beacon that is not flashing in the
        // current run is dropped.
        final Run.Target target = flashing(macAddress);
        if (target != null) {
            tell(observer -> observer.onBeaconDfuProgress(target.beacon.getId(), percent));
        }
    }

    @Override
    public void onDfuComplete(String macAddress) {
        final Run.Target target = flashing(macAddress);
        if (target != null) {
            // end is posted to the run's handler because it changes run state, which only that
            // thread touches.
            target.post(() -> target.end(BeaconState.PROCESSED));
        }
    }

    @Override
    public void onDfuError(String macAddress) {
        final Run.Target target = flashing(macAddress);
        if (target != null) {
            // Observers hear of the lost flash at once; the ERRORED end follows on the run's
            // thread.
            tell(observer -> observer.onBeaconFlashLost(target.beacon.getId()));
            target.post(() -> target.end(BeaconState.ERRORED));
        }
    }

    private Run.Target flashing(String macAddress) {
        // The volatile field is read once, so a run replaced meanwhile does not switch lists
        // mid-loop.
        Run current = run;
        for (Run.Target target : current != null ? current.targets : new ArrayList<Run.Target>()) {
            // Addresses are compared without case, as in heard.
            if (macAddress.equalsIgnoreCase(target.address) && target.state == BeaconState.FIRMWARE_UPGRADING) {
                return target;
            }
        }
        return null;
    }

    private void setMissionState(BeaconConfMission mission, final MissionState state) {
        mission.setState(state);
        final int id = mission.getId();
        tell(observer -> observer.onMissionStateChanged(id, state));
    }

    private void tell(final Event event) {
        // Observers always run on the main thread, whatever thread the event came from.
        mainHandler.post(() -> {
            for (BeaconConfServiceListener observer : observers) {
                event.send(observer);
            }
        });
    }

    private boolean isBluetoothOn() {
        // A device without Bluetooth has no adapter and counts as off.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        // The request is posted, so requiresBLEOn runs on the main thread.
        mainHandler.post(sensorsListener::requiresBLEOn);
        return false;
    }

    /**
     * One run: a mission, or a single configuration (mission null). Its steps run on the main
     * thread or on the worker thread, as its settings say; a beacon is connected once it is heard at
     * the RSSI threshold, as many at a time as the settings allow.
     */
    private class Run extends ScanCallback {
        final BeaconConfMission mission;
        final BLESettings settings;
        final boolean retry;
        final Handler handler;
        /**
         * All beacons of the run in the order added; ended and next walk it on the run's thread.
         */
        final List<Target> targets = new ArrayList<>();
        /**
         * Beacons heard at the threshold and waiting for a free connection slot, first come first
         * served.
         */
        final LinkedList<Target> queue = new LinkedList<>();
        /**
         * Kept in a field so removeCallbacks cancels the very Runnable that was posted; a new
         * method reference would be a different object.
         */
        final Runnable scanTimeOut = this::scanTimedOut;
        BluetoothLeScanner scanner;
        /**
         * Address filters for startScan; null means every device is scanned, which happens as soon
         * as any beacon lacks a MAC address.
         */
        List<ScanFilter> filters = new ArrayList<>();
        /**
         * Whether startScan is in effect, so scan(on) never starts or stops twice.
         */
        boolean scanning;
        /**
         * Set at once by stop from any thread; steps still waiting on the handler check it and do
         * nothing.
         */
        volatile boolean stopped;

        Run(BeaconConfMission mission, BLESettings settings, boolean retry) {
            this.mission = mission;
            this.settings = settings;
            this.retry = retry;
            // Every step of this run goes to this one handler, so its state is touched on one
            // thread only.
            this.handler = settings.getIsExecutedOnMainThread() ? mainHandler : new Handler(worker.getLooper());
        }

        /**
         * Beacons with MAC addresses A and B filter on both; adding a third without one drops all
         * filters, and a later beacon with a MAC cannot bring them back because filters stays
         * null.
         */
        void add(Beacon beacon, BeaconConfiguration configuration) {
            targets.add(new Target(beacon, configuration));
            // Without a MAC address the scan can't be filtered.
            if (filters != null && !TextUtils.isEmpty(beacon.getMacAddress())) {
                filters.add(new ScanFilter.Builder().setDeviceAddress(beacon.getMacAddress()).build());
            } else {
                filters = null;
            }
        }

        void start() {
            handler.post(() -> {
                // Without Bluetooth no beacon can be reached.
                boolean on = isBluetoothOn();
                for (Target target : targets) {
                    // With Bluetooth off every target is ERRORED, so ended below finds them all
                    // final and ends the run, a mission as COMPLETED.
                    target.setState(on ? BeaconState.NOT_SEEN : BeaconState.ERRORED);
                }
                if (on) {
                    scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()
                            .getBluetoothLeScanner();
                }
                // Only a single configuration has a scan time-out; a mission scans until it is
                // stopped or all its beacons are final.
                if (on && mission == null) {
                    handler.postDelayed(scanTimeOut, settings.getScanTimeOut());
                }
                // With nothing final yet, ended starts the scan and tries the queue, which is
                // still empty here.
                ended();
            });
        }

        void stop() {
            // Set before the post, so steps already queued see it at once.
            stopped = true;
            handler.post(() -> {
                // Cleanup runs on the run's handler like every other step.
                handler.removeCallbacks(scanTimeOut);
                scan(false);
                for (Target target : targets) {
                    handler.removeCallbacks(target.timeOut);
                    // close sets gatt to null, so late GATT callbacks fail the g != gatt check.
                    target.close();
                    // Flashing runs in DfuController, not over this target's gatt, so it is
                    // aborted separately.
                    if (target.state == BeaconState.FIRMWARE_UPGRADING) {
                        DfuController.getInstance().abortDfu(target.address);
                    }
                }
            });
        }

        void scan(boolean on) {
            // A stopped run can still turn its scan off but never back on.
            if (on == scanning || (on && stopped)) {
                return;
            }
            scanning = on;
            if (on) {
                // The run itself is the ScanCallback, so stopScan(this) stops this same scan;
                // SCAN_MODE_LOW_LATENCY scans at the highest duty cycle.
                scanner.startScan(filters,
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this);
            } else {
                scanner.stopScan(this);
            }
        }

        /**
         * After a beacon ended: a single configuration is over, a mission is over once all its
         * beacons are; otherwise the scan goes on and the next beacon waiting is connected.
         */
        void ended() {
            // In a mission with A PROCESSED and B DISCONNECTED, B is not final, so the run goes on
            // and B may be queued again; in a single configuration that same DISCONNECTED ends the
            // run.
            boolean done = true;
            for (Target target : targets) {
                done &= FINAL.contains(target.state) || (mission == null && target.state == BeaconState.DISCONNECTED);
            }
            if (done) {
                // A mission stopped by stopMission stays STOPPED rather than becoming COMPLETED.
                if (mission != null && !stopped) {
                    setMissionState(mission, MissionState.COMPLETED);
                }
                stop();
            } else {
                // A scan paused for a connection resumes here, though next may pause it again.
                scan(true);
                next();
            }
        }

        void next() {
            // With 2 slots, one target CONNECTED and queue [A, B]: busy is 1, A connects and
            // becomes CONNECTING or FIRMWARE_UPGRADING, the recursive call counts 2 and B waits.
            int busy = 0;
            for (Target target : targets) {
                busy += BUSY.contains(target.state) ? 1 : 0;
            }
            if (!stopped && !queue.isEmpty() && busy < settings.getMaxSimultaneousConnections()) {
                // The pause is undone by ended, which turns the scan back on when a beacon
                // finishes.
                if (settings.getStopScanOnConnection()) {
                    scan(false);
                }
                queue.poll().connect();
                // Recurses to fill any slot still free.
                next();
            }
        }

        void scanTimedOut() {
            for (Target target : targets) {
                // Beacons already CONNECTABLE or further on are left to their own time-outs.
                if (target.state == BeaconState.NOT_SEEN || target.state == BeaconState.SEEN) {
                    target.end(BeaconState.ERRORED);
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Scan results arrive on another thread; matching them happens on the run's handler.
            handler.post(() -> heard(result.getDevice(), result.getRssi()));
        }

        void heard(BluetoothDevice device, int rssi) {
            // Address match first; the loop does not stop at a hit, so with two targets on one
            // address the later one wins.
            Target target = null;
            for (Target t : targets) {
                if (device.getAddress().equalsIgnoreCase(t.address)) {
                    target = t;
                }
            }
            // A device no target knows is claimed by the first target without an address, only at
            // the threshold: with -80 dBm, -75 claims it and -85 does not. The address is kept, so
            // that target matches this device from then on.
            for (Target t : targets) {
                if (target == null && TextUtils.isEmpty(t.address) && rssi >= settings.getConnectionRssiThreshold()) {
                    target = t;
                    t.address = device.getAddress();
                }
            }
            // Checked after the claim, so a stopped run may still give a target its address.
            if (target == null || stopped) {
                return;
            }
            final int id = target.beacon.getId();
            long now = SystemClock.elapsedRealtime();
            // rssiTime starts at Long.MIN_VALUE / 2, so the first report always passes without the
            // subtraction overflowing, as it would with Long.MIN_VALUE.
            if (now - target.rssiTime >= settings.getRssiReportPeriod()) {
                target.rssiTime = now;
                tell(observer -> observer.onBeaconRssiChanged(id, rssi));
            }
            // The first sighting and the move to CONNECTABLE can both happen in one call, when the
            // first hit is already at the threshold.
            if (target.state == BeaconState.NOT_SEEN) {
                target.setState(BeaconState.SEEN);
                tell(observer -> observer.onBeaconsSeen(id));
            }
            // DISCONNECTED targets are queued again when heard; this only happens in a mission,
            // since a single configuration ends on DISCONNECTED.
            if ((target.state == BeaconState.SEEN || target.state == BeaconState.DISCONNECTED)
                    && rssi >= settings.getConnectionRssiThreshold()) {
                // connectGatt uses the device from the latest hit.
                target.device = device;
                target.setState(BeaconState.CONNECTABLE);
                // CONNECTABLE keeps later hits from queuing the target twice.
                queue.add(target);
                next();
            }
        }

        /**
         * One beacon of the run and its GATT connection.
         */
        class Target extends BluetoothGattCallback {
            final Beacon beacon;
            final BeaconConfiguration configuration;
            /**
             * As with scanTimeOut, one Runnable is posted and cancelled; in turn it guards the
             * connection, the discovery, the revision read and each write.
             */
            final Runnable timeOut = this::timedOut;
            /**
             * Starts as the beacon's MAC address; heard fills it in when it is empty.
             */
            String address;
            BluetoothDevice device;
            BluetoothGatt gatt;
            volatile BeaconState state;
            /**
             * Connection attempts over the whole run, also across re-queues after DISCONNECTED.
             */
            int tries;
            /**
             * Index of the next attribute to write.
             */
            int written;
            long rssiTime = Long.MIN_VALUE / 2;

            Target(Beacon beacon, BeaconConfiguration configuration) {
                this.beacon = beacon;
                this.configuration = configuration;
                this.address = beacon.getMacAddress();
            }

            void post(Runnable step) {
                // GATT and DFU callbacks come on other threads; this moves their work onto the
                // run's handler.
                handler.post(step);
            }

            void setState(final BeaconState state) {
                // Volatile because flashing reads it from other threads.
                this.state = state;
                final int id = beacon.getId();
                // Mirrored into the mission so getBeaconState and sendReports see it.
                if (mission != null) {
                    mission.setBeaconState(id, state);
                }
                tell(observer -> observer.onBeaconStateChanged(id, state));
            }

            void connect() {
                if (stopped) {
                    return;
                }
                // A firmware configuration never opens GATT here; DfuController makes its own
                // connection.
                if (configuration.getFirmwareId() != BeaconConfiguration.NO_FIRMWARE) {
                    flash();
                    return;
                }
                tries++;
                // Each new connection writes again from the first attribute.
                written = 0;
                // On a retry the target is still CONNECTING, so no duplicate event is sent.
                if (state != BeaconState.CONNECTING) {
                    setState(BeaconState.CONNECTING);
                }
                // Armed before connectGatt, so a connection that never answers still ends in
                // timedOut.
                handler.postDelayed(timeOut, settings.getConnectionTimeOut());
                // TRANSPORT_LE asks for a Low Energy link even on a dual-mode device.
                gatt = device.connectGatt(NAOBeaconConfService.this, settings.getIsAutoConnect(), this,
                        BluetoothDevice.TRANSPORT_LE);
            }

            /**
             * The firmware is downloaded from the cloud API, then flashed by DfuController, whose
             * outcome comes back through onDfuComplete or onDfuError.
             */
            void flash() {
                // FIRMWARE_UPGRADING takes a connection slot in next and marks the target for
                // flashing.
                setState(BeaconState.FIRMWARE_UPGRADING);
                final String url = rootUrl + "/firmwares/" + configuration.getFirmwareId()
                        + ".zip?src=naoservice&remember_token=" + clientKey;
                // Saved as <files>/<appName>/firmware_<id>.zip. No time-out is armed on this path;
                // it ends by a failed download or a DFU callback.
                final File file = new File(new File(getFilesDir(), appName),
                        "firmware_" + configuration.getFirmwareId() + ".zip");
                network.execute(() -> {
                    Response response = new HttpHelper(NAOBeaconConfService.this, false)
                            .downloadFile(url, file.getPath(), null);
                    // The response is closed on the network thread before the result is posted.
                    final boolean downloaded = HttpHelper.checkHttpResponse(response);
                    if (response != null) {
                        response.close();
                    }
                    post(() -> {
                        // The run may have stopped during the download; then DFU is not started.
                        if (stopped) {
                            return;
                        }
                        if (downloaded) {
                            DfuController.getInstance().startDfu(address, beacon.getLabel(), file.getPath());
                        } else {
                            end(BeaconState.ERRORED);
                        }
                    });
                });
            }

            void timedOut() {
                if (stopped) {
                    return;
                }
                // Only a connection attempt is retried; a time-out during discovery, the revision
                // read or a write ends the beacon ERRORED.
                if (state == BeaconState.CONNECTING) {
                    retryOrFail();
                } else {
                    end(BeaconState.ERRORED);
                }
            }

            /**
             * A connection that could not be made is tried again, in a mission or with retry, until
             * the settings' number of tries is used up.
             */
            void retryOrFail() {
                // The pending time-out is cancelled so it cannot fire during the next attempt.
                handler.removeCallbacks(timeOut);
                close();
                // With 5 tries, tries is 1 after the first connect, so failures 1 to 4 each
                // reconnect after the delay and the fifth ends ERRORED. A single configuration
                // without retry ends at the first failure.
                if ((mission != null || retry) && tries < settings.getMaxConnectionsTries()) {
                    handler.postDelayed(this::connect, settings.getReconnectionDelay());
                } else {
                    end(BeaconState.ERRORED);
                }
            }

            void close() {
                if (gatt != null) {
                    // disconnect then close releases the client; setting gatt to null marks its
                    // later callbacks as stale.
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            }

            void end(BeaconState finalState) {
                // After stop the beacon keeps the state it had, as stopMission says.
                if (stopped) {
                    return;
                }
                handler.removeCallbacks(timeOut);
                close();
                setState(finalState);
                // ended decides whether the run is over or the next queued beacon connects.
                ended();
            }

            BluetoothGattCharacteristic characteristic(UUID uuid) {
                // The first service that holds the UUID wins; null when none does.
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getCharacteristic(uuid) != null) {
                        return service.getCharacteristic(uuid);
                    }
                }
                return null;
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                post(() -> {
                    // g != gatt drops callbacks of a connection already closed, such as one
                    // replaced by a retry.
                    if (g != gatt || stopped) {
                        return;
                    }
                    handler.removeCallbacks(timeOut);
                    // Only a successful connect goes on; a connected state with an error status
                    // counts as a failure.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        setState(BeaconState.CONNECTED);
                        handler.postDelayed(timeOut, settings.getServicesDiscoveringTimeOut());
                        gatt.discoverServices();
                    } else if (state == BeaconState.CONNECTING) {
                        // Failing while CONNECTING is a failed attempt and may be retried; losing
                        // an established link ends the beacon DISCONNECTED.
                        retryOrFail();
                    } else {
                        end(BeaconState.DISCONNECTED);
                    }
                });
            }

            /**
             * A beacon without one of the configuration's characteristics is NOT_APPLICABLE. The
             * firmware revision, when the beacon has one, is read and reported before the writes.
             */
            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                post(() -> {
                    if (g != gatt || stopped) {
                        return;
                    }
                    handler.removeCallbacks(timeOut);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        end(BeaconState.ERRORED);
                        return;
                    }
                    // All characteristics are checked before the first write, so a beacon lacking
                    // one gets no write at all.
                    for (BeaconAttribute attribute : configuration.getAttributeSet()) {
                        if (characteristic(UUID.fromString(attribute.getCharacteristicUuid())) == null) {
                            end(BeaconState.NOT_APPLICABLE);
                            return;
                        }
                    }
                    setState(BeaconState.PROCESSING);
                    BluetoothGattCharacteristic revision = characteristic(FIRMWARE_REVISION);
                    if (revision != null) {
                        // The read has its own time-out; its answer, success or not, leads on to
                        // the writes.
                        handler.postDelayed(timeOut, settings.getReadWriteTimeOut());
                        gatt.readCharacteristic(revision);
                    } else {
                        writeNext();
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                             final int status) {
                // The value is taken on the callback thread, before posting.
                final String revision = status == BluetoothGatt.GATT_SUCCESS ? characteristic.getStringValue(0) : null;
                post(() -> {
                    if (g != gatt || stopped) {
                        return;
                    }
                    handler.removeCallbacks(timeOut);
                    final int id = beacon.getId();
                    // A failed read gives a null revision, which fromRevision turns into UNKNOWN
                    // through its caught exception.
                    tell(observer -> observer.onBeaconVersion(id, BluespotVersion.fromRevision(revision)));
                    writeNext();
                });
            }

            void writeNext() {
                // Writes are spaced by a delayed post, so the connection may have closed in
                // between.
                if (gatt == null || stopped) {
                    return;
                }
                // With three attributes, written goes 0, 1, 2 as each write succeeds, and at 3 the
                // beacon is PROCESSED.
                if (written == configuration.getAttributeSet().size()) {
                    end(BeaconState.PROCESSED);
                    return;
                }
                BeaconAttribute attribute = configuration.getAttributeSet().get(written);
                // Not null here: discovery on this connection checked every attribute's
                // characteristic.
                BluetoothGattCharacteristic characteristic =
                        characteristic(UUID.fromString(attribute.getCharacteristicUuid()));
                // A UINT16 with value {0x05} writes {0x00, 0x05}; with {0x01, 0x02, 0x03} it keeps
                // the last two bytes, {0x02, 0x03}.
                characteristic.setValue(attribute.getType().encode(attribute.getValue()));
                handler.postDelayed(timeOut, settings.getReadWriteTimeOut());
                gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                              final int status) {
                post(() -> {
                    if (g != gatt || stopped) {
                        return;
                    }
                    handler.removeCallbacks(timeOut);
                    // A single failed write ends the beacon ERRORED, and no further attribute is
                    // written.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        end(BeaconState.ERRORED);
                        return;
                    }
                    written++;
                    // The operation delay, 50 ms by default, spaces the writes.
                    handler.postDelayed(this::writeNext, settings.getOperationDelay());
                });
            }
        }
    }
}
