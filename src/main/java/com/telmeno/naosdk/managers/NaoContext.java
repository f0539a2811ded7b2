package com.telmeno.naosdk.managers;

import android.app.Activity;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.notification.ActivityUiHelper;
import com.telmeno.messaging.FileTransferBroker;
import com.telmeno.messaging.MqttBroker;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.IUIHelper;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORBLEUUID;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.GeofenceRegistrar;
import com.telmeno.naosdk.controllers.LocationRequester;
import com.telmeno.storage.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import stub.engine.PositioningEngine;

/**
 * Root of the SDK layer inside the host service. It creates and holds the layer's parts (sensor
 * factory, OS location and geofencing, MQTT and file transfer), runs one positioning engine per
 * application key in use, and hands every sensor measurement to the engines and the logger. Its
 * static helpers read the app.json the synchronization stored under the ".nao" root.
 */
public class NaoContext implements ISensorObserver {

    private static final String TAG = NaoContext.class.getSimpleName();
    /** Android registers 100 geofences per application; the sites and PDB meta-circles take two. */
    static final int MAX_GPS_GEOFENCES = 98;
    /** Above this many bytes of PDBs, only the PDBs near the device are synchronized. */
    static final long PDBS_MAX_BYTES = 20L * 1024 * 1024;
    /** The PDBs of the sites within this distance (m) of the device are synchronized. */
    static final float PDB_SYNC_RADIUS = 10000f;

    public final Managers managers = new Managers();
    public final Config config = new Config();
    public final FileStorage fileStorage = new FileStorage();
    public final LocationRequester locationRequester;
    public final GeofenceRegistrar geofenceRegistrar;
    public final MqttBroker mqttBroker;
    public final FileTransferBroker fileTransferBroker;
    /** Set when a handle is given an Activity. */
    public IUIHelper uiHelper = null;

    private final ContextWrapper context;
    private final SensorProxyManager sensorsManager;
    private final List<ISensorObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, PositioningEngine> engines = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ISensorProxy ble = null;

    public NaoContext(ContextWrapper context) {
        this.context = context;
        sensorsManager = new SensorProxyManager(context);
        locationRequester = new LocationRequester(context);
        geofenceRegistrar = new GeofenceRegistrar(context);
        mqttBroker = new MqttBroker();
        mqttBroker.init(context);
        if (HttpHelperHolder.getInstance() == null) {
            HttpHelperHolder.init(context);
        }
        fileTransferBroker = new FileTransferBroker(HttpHelperHolder.getInstance().getHttpHelper());
        createSensors();
    }

    /**
     * The OS location listeners the geofencing services call after leaving a meta-circle.
     */
    public class Managers {
        /** Registers again the GPS geofences of the sites nearest the fix. */
        public IOSLocationRequestListener getGeofencingOSManager() {
            return (fix, key) -> geofenceRegistrar.registerGPSGeofences(new ArrayList<>(getGeofenceGPS(root(), key, fix)), "geofences_provider");
        }

        /** Synchronizes the PDBs near the fix, then registers the PDB meta-circle around it. */
        public IOSLocationRequestListener getPdbsManager() {
            return (fix, key) -> worker.execute(() -> {
                String error = syncNow(key, fix);
                if (error != null) {
                    Log.alwaysWarn(TAG, "PDB synchronization near the device failed: " + error);
                }
                geofenceRegistrar.registerGPSGeofences(new ArrayList<>(getPdbsMetaCircle(root(), key, fix)), "pdb_provider");
            });
        }
    }

    public class Config {
        /**
         * Logging needs the site data: the app.json of the logger's key must have been
         * synchronized.
         */
        public boolean isLoggingAllowed() {
            String key = PrefHelper.get(context, "[logger]logs_app_key", null);
            return key != null && !key.isEmpty() && FileUtils.fileExists(fileStorage.getAppFilePath(key));
        }
    }

    public class FileStorage {
        /** The key's app.json, as AppJsonSyncTask finds it. */
        public String getAppFilePath(String key) {
            return new File(INAOServiceManager.getAppDir(root(), key), "app.json").getPath();
        }
    }

    String root() {
        return context.getExternalFilesDir(".nao").getAbsolutePath();
    }

    public SensorProxyManager getSensorsManager() {
        return sensorsManager;
    }

    public void writeToLog(String tag, String msg) {
        Log.writeToLog(tag, msg);
    }

    public void setActivity(Activity activity) {
        uiHelper = new ActivityUiHelper(activity);
    }

    // ---- sensors

    @Override
    public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
        for (ISensorObserver o : observers) {
            o.notifyOfNewData(sensorType, data);
        }
    }

    public void addObserver(ISensorObserver o) {
        if (!observers.contains(o)) {
            observers.add(o);
        }
    }

    public void removeObserver(ISensorObserver o) {
        observers.remove(o);
    }

    /**
     * Creates every sensor, as the engine did at its start, with this context as their observer:
     * all their data comes here.
     */
    private void createSensors() {
        for (TSENSORTYPE type : TSENSORTYPE.values()) {
            sensorsManager.create(type, this);
        }
    }

    /** False when the BLE sensor could not be created or Bluetooth is off. */
    public boolean isBleActive() {
        return ble != null && ble.isActive();
    }

    // ---- engines

    /**
     * The key's engine, started for this listener. The first engine starts the BLE sensor, with
     * the scan restricted to the UUIDs of the running keys' sites, and holds the wake lock inside
     * a site.
     */
    public synchronized PositioningEngine startEngine(String key, PositioningEngine.Listener listener) {
        PositioningEngine engine = engines.get(key);
        if (engine == null) {
            engine = new PositioningEngine(INAOServiceManager.getAppDir(root(), key).getPath(), key);
            engines.put(key, engine);
            addObserver(engine);
            if (ble == null) {
                ble = sensorsManager.create(TSENSORTYPE.BLE, this);
            }
            Map<String, TSENSORBLEUUID> uuids = new HashMap<>();
            for (String k : engines.keySet()) {
                for (String uuid : getUuidList(root(), k)) {
                    uuids.put(uuid, TSENSORBLEUUID.MANUFACTURER);
                }
            }
            sensorsManager.setUuidMap(new UuidMap(uuids, new HashMap<>()));
            if (ble != null) {
                sensorsManager.requestWakelock(true);
                ble.start();
            }
        }
        engine.addListener(listener);
        engine.reportStatus(listener);
        return engine;
    }

    public synchronized PositioningEngine getEngine(String key) {
        return engines.get(key);
    }

    /** The last listener gone stops the engine; the last engine gone stops the BLE sensor. */
    public synchronized void stopEngine(String key, PositioningEngine.Listener listener) {
        PositioningEngine engine = engines.get(key);
        if (engine == null) {
            return;
        }
        engine.removeListener(listener);
        if (!engine.hasListeners()) {
            engines.remove(key);
            removeObserver(engine);
            if (engines.isEmpty() && ble != null) {
                ble.stop();
                sensorsManager.releaseWakelock(true);
            }
        }
    }

    void release() {
        sensorsManager.stopSensors();
        worker.shutdown();
    }

    // ---- synchronization and uploads

    /**
     * Downloads the key's app.json and PDBs from the distribution root on a worker thread and
     * reports to the listener. With too many PDB bytes, only those near the device are taken:
     * a location is then asked for and the PDBs manager synchronizes around it.
     */
    public void synchronize(String key, INAOSyncListener listener) {
        worker.execute(() -> {
            String error = syncNow(key, null);
            if (error != null) {
                listener.onSyncFailure(NAOERRORCODE.GENERIC_ERROR, error);
                return;
            }
            if (PrefHelper.get(context, "pdbs_size_overload", key, false)) {
                locationRequester.requestLocation(managers.getPdbsManager());
            }
            listener.onSyncSuccess();
        });
    }

    /**
     * One synchronization of key, keeping the PDBs of the sites within PDB_SYNC_RADIUS of near
     * when they are too big to take all (none without near). Writes the per-key preferences the
     * geofencing reads and reloads the key's running engine. Returns null, or what failed.
     */
    private String syncNow(String key, LocationFix near) {
        String root = NAOServicesConfig.getRootURL(context);
        if (root == null) {
            return "No distribution root URL set";
        }
        String base = root + key + "/";
        File dir = INAOServiceManager.getAppDir(root(), key);
        int code = fileTransferBroker.getFile(base + "app.json", fileStorage.getAppFilePath(key));
        if (code != 200) {
            return "app.json download failed (HTTP " + code + ")";
        }
        JSONObject app = appJson(root(), key);
        JSONArray sites = app.optJSONArray("sites"), pdbs = app.optJSONArray("pdbs");
        long size = 0;
        for (int i = 0; pdbs != null && i < pdbs.length(); i++) {
            size += Math.max(0, fileTransferBroker.getFileSize(base + pdbFile(pdbs.optJSONObject(i))));
        }
        boolean overload = size > PDBS_MAX_BYTES;
        PrefHelper.put(context, "[" + key + "]geofences_number_overload", sites != null && sites.length() > MAX_GPS_GEOFENCES);
        PrefHelper.put(context, "[" + key + "]pdbs_size_overload", overload);
        PrefHelper.put(context, "[" + key + "]auto_pdbs_synchro", app.optBoolean("auto_pdbs_synchro", true));
        for (int i = 0; pdbs != null && i < pdbs.length(); i++) {
            JSONObject pdb = pdbs.optJSONObject(i);
            JSONObject site = findById(sites, pdb.optInt("site_id", pdb.optInt("id")));
            if (overload && (near == null || site == null
                    || distance(near.getLatitude(), near.getLongitude(), site.optDouble("lat"), site.optDouble("lon")) > PDB_SYNC_RADIUS)) {
                continue;
            }
            code = fileTransferBroker.getFile(base + pdbFile(pdb), new File(dir, pdbFile(pdb)).getPath());
            if (code != 200) {
                return pdbFile(pdb) + " download failed (HTTP " + code + ")";
            }
        }
        PositioningEngine engine = getEngine(key);
        if (engine != null) {
            engine.load();
        }
        return null;
    }

    private static String pdbFile(JSONObject pdb) {
        return pdb.optString("file", "pdbs/" + pdb.optInt("id") + ".jscx");
    }

    /**
     * Writes the lines of an upload kind ("analytics", "beacon_reports") to a new file of the
     * key's folder, then posts every file of that kind still there to <root><key>/<kind>; a sent
     * file is deleted. A failure goes to onError and leaves the files for the next upload.
     */
    public void upload(String key, String kind, List<String> lines, Consumer<String> onError) {
        worker.execute(() -> {
            File dir = new File(INAOServiceManager.getAppDir(root(), key), kind);
            try {
                FileUtils.writeFile(String.join("\n", lines) + "\n", new File(dir, System.currentTimeMillis() + ".csv").getPath());
            } catch (IOException e) {
                onError.accept("Cannot write " + kind + ": " + e.getMessage());
                return;
            }
            String root = NAOServicesConfig.getRootURL(context);
            HashMap<String, String> props = new HashMap<>();
            props.put("key", key);
            props.put("identifier", NAOServicesConfig.getIdentifier(context));
            props.put("device", Build.MODEL);
            for (File f : dir.listFiles()) {
                if (root == null || !fileTransferBroker.sendFile(f.getPath(), root + key + "/" + kind, props)) {
                    onError.accept("Cannot upload " + kind + " of " + key);
                    return;
                }
                f.delete();
            }
        });
    }

    // ---- static helpers over the stored app.json

    /** The key's app.json, empty when it is missing or broken. */
    static JSONObject appJson(String naoRoot, String key) {
        String text = key == null ? null : INAOServiceManager.getAppJsonStringFromRootPath(naoRoot, key);
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            Log.alwaysWarn(TAG, "Broken app.json for " + key + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    private static JSONObject findById(JSONArray array, int id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optInt("id") == id) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    private static float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] res = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, res);
        return res[0];
    }

    /**
     * The beacon proximity UUIDs of the key's sites: 32 upper-case hex digits, no dashes, each
     * once.
     */
    public static List<String> getUuidList(String naoRoot, String key) {
        List<String> res = new ArrayList<>();
        JSONArray sites = appJson(naoRoot, key).optJSONArray("sites");
        for (int i = 0; sites != null && i < sites.length(); i++) {
            JSONArray uuids = sites.optJSONObject(i).optJSONArray("uuids");
            for (int j = 0; uuids != null && j < uuids.length(); j++) {
                String uuid = uuids.optString(j).replace("-", "").toUpperCase();
                if (!res.contains(uuid)) {
                    res.add(uuid);
                }
            }
        }
        return res;
    }

    /**
     * One GPS circle per site of the key, named "site_<id>". When there are more sites than
     * Android can watch, only the MAX_GPS_GEOFENCES nearest the fix are kept, followed by the
     * "sites_metacircle" around the fix that reaches the farthest one kept: leaving it calls for
     * a new choice.
     */
    public static List<GeofenceOS> getGeofenceGPS(String naoRoot, String key, LocationFix fix) {
        List<GeofenceOS> res = new ArrayList<>();
        JSONArray sites = appJson(naoRoot, key).optJSONArray("sites");
        for (int i = 0; sites != null && i < sites.length(); i++) {
            JSONObject s = sites.optJSONObject(i);
            res.add(new GeofenceOS("site_" + s.optInt("id"), s.optDouble("lat"), s.optDouble("lon"),
                    (float) s.optDouble("radius", 100), s.optInt("location_timeout", -1)));
        }
        if (res.size() > MAX_GPS_GEOFENCES) {
            res.sort(Comparator.comparingDouble(g -> distance(fix.getLatitude(), fix.getLongitude(), g.getLat(), g.getLon())));
            res = new ArrayList<>(res.subList(0, MAX_GPS_GEOFENCES));
            GeofenceOS far = res.get(MAX_GPS_GEOFENCES - 1);
            res.add(new GeofenceOS("sites_metacircle", fix.getLatitude(), fix.getLongitude(),
                    distance(fix.getLatitude(), fix.getLongitude(), far.getLat(), far.getLon()), -1));
        }
        return res;
    }

    /**
     * The "pdbs_metacircle" around the fix: the PDBs near it were synchronized, and leaving the
     * circle calls for the next ones.
     */
    public static List<GeofenceOS> getPdbsMetaCircle(String naoRoot, String key, LocationFix fix) {
        List<GeofenceOS> res = new ArrayList<>();
        res.add(new GeofenceOS("pdbs_metacircle", fix.getLatitude(), fix.getLongitude(), PDB_SYNC_RADIUS / 2, -1));
        return res;
    }
}
