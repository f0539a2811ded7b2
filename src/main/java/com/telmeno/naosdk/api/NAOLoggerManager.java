package com.telmeno.naosdk.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.messaging.SyncListenerAdapter;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServiceHandle;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.sensor.OsLocationSensor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import stub.engine.PositioningEngine;

/**
 * The logger mode of the SDK layer: it runs the sensors for a survey, writes their measurements
 * and the markers to a .gwl log, tells the listener the Wi-Fi and beacon counts and the beacons
 * seen, and synchronizes an API key's app.json and PDBs. Listeners are called on the main thread.
 *
 * A .gwl log is text, one record a line: "<ms>;<TSENSORTYPE>;<measurement bytes in hex>" for a
 * measurement, "<ms>;MARKER;<epoch>;<lat>;<lon>;<height>;<zoneId>" for a marker.
 */
public class NAOLoggerManager implements LoggerNaoLocationListener, ISensorObserver {

    private static final String TAG = NAOLoggerManager.class.getSimpleName();
    /** The 16-bit service UUID of a beacon's telemetry frame. */
    static final int TELEMETRY = 0x5354;

    private final Context context;
    private final Class serviceClass;
    private final NAOInternalListener listener;
    private final NAOSensorsListener sensorsListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String key = null;
    private List<String> uuids = new ArrayList<>();
    private Writer log = null;
    // MEMS and OS location as switchSensors last set them: starting to listen keeps them
    private boolean mems = false, gps = false;

    public NAOLoggerManager(Context context, Class serviceClass, NAOInternalListener listener, NAOSensorsListener sensorsListener) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.listener = listener;
        this.sensorsListener = sensorsListener;
        // The host service is brought up now, so that its NaoContext is there when the app asks
        // for it (NAOServicesConfig.getNaoContextOrThrow).
        if (NaoServiceManager.getService() == null) {
            NaoServiceManager.startService(context, serviceClass);
        }
    }

    private void withNaoContext(Consumer<NaoContext> task) {
        NaoServiceManager.withNaoContext(context, serviceClass, task);
    }

    private String root() {
        return context.getExternalFilesDir(".nao").getAbsolutePath();
    }

    /**
     * Starts the sensors in logger mode, with Wi-Fi and BLE as asked, and hears their data;
     * MEMS and OS location stay as switchSensors set them.
     */
    public void startListeningSensors(String apiKey, boolean wifi, boolean ble) {
        key = NAOServiceHandle.appKey(apiKey);
        uuids = NaoContext.getUuidList(root(), key);
        PrefHelper.put(context, "[logger]logs_app_key", key);
        withNaoContext(ctx -> {
            ctx.addObserver(this);
            ctx.getSensorsManager().setLocationListener(this);
            ctx.getSensorsManager().applyLoggerSettings(wifi, ble, mems, gps);
            if (ble && !OsLocationSensor.hasEnabledProvider(new ContextWrapper(context))) {
                mainHandler.post(sensorsListener::requiresLocationOn);
            } else if (ble && (ctx.getSensorsManager().getBleSensor() == null || !ctx.getSensorsManager().getBleSensor().isActive())) {
                mainHandler.post(sensorsListener::requiresBLEOn);
            }
            if (wifi && !((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                mainHandler.post(sensorsListener::requiresWifiOn);
            }
        });
    }

    /**
     * The NaoContext of the running service, or null: stopping or switching sensors starts no
     * service.
     */
    private NaoContext runningContext() {
        return NaoServiceManager.getService() == null ? null : NaoServiceManager.getService().getNaoContext();
    }

    public void stopListening() {
        NaoContext ctx = runningContext();
        if (ctx != null) {
            ctx.getSensorsManager().applyLoggerSettings(false, false, false, false);
            ctx.getSensorsManager().setLocationListener(null);
            ctx.removeObserver(this);
        }
    }

    /**
     * Note the order: SensorProxyManager.applyLoggerSettings takes (wifi, ble, mems, gps).
     */
    public void switchSensors(boolean wifi, boolean gps, boolean compass, boolean ble) {
        this.mems = compass;
        this.gps = gps;
        NaoContext ctx = runningContext();
        if (ctx != null) {
            ctx.getSensorsManager().applyLoggerSettings(wifi, ble, compass, gps);
        }
    }

    /**
     * Starts writing the .gwl log to fileName, replacing any log being written. The e-mail flag
     * is kept by the caller; this layer sends no mail.
     */
    public synchronized void startLogging(String fileName, boolean email) {
        stopLogging();
        try {
            new File(fileName).getParentFile().mkdirs();
            log = new FileWriter(fileName);
            log.write("# gwl " + key + " " + System.currentTimeMillis() + "\n");
        } catch (IOException e) {
            Log.alwaysError(TAG, "Cannot write the log " + fileName + ": " + e.getMessage());
            log = null;
        }
    }

    public synchronized void stopLogging() {
        if (log != null) {
            try {
                log.close();
            } catch (IOException e) {
                Log.alwaysError(TAG, "Cannot close the log: " + e.getMessage());
            }
            log = null;
        }
    }

    private synchronized void writeLine(String line) {
        if (log != null) {
            try {
                log.write(System.currentTimeMillis() + ";" + line + "\n");
            } catch (IOException e) {
                Log.alwaysError(TAG, "Cannot write the log: " + e.getMessage());
            }
        }
    }

    public void recordMarker(long epoch, double latitude, double longitude, double height, int zoneId) {
        writeLine("MARKER;" + epoch + ";" + latitude + ";" + longitude + ";" + height + ";" + zoneId);
    }

    /**
     * Logs every measurement; BLE ones also give the beacons seen, all of them and those of the
     * key's sites (the UUIDs of its app.json).
     */
    @Override
    public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        writeLine(sensorType + ";" + hex);
        if (sensorType == TSENSORTYPE.BLE) {
            ArrayList<LoggerBeaconData> all = new ArrayList<>(), filtered = new ArrayList<>();
            for (PositioningEngine.Advert a : PositioningEngine.parseBle(data)) {
                LoggerBeaconData d = new LoggerBeaconData(a.babId(), a.time, telemetry(a.serviceData.get(TELEMETRY)));
                all.add(d);
                if (a.uuid != null && uuids.contains(a.uuid)) {
                    filtered.add(d);
                }
            }
            mainHandler.post(() -> {
                listener.onBleListChanged(all);
                listener.onFilteredBleListChanged(filtered);
            });
        }
    }

    /**
     * A beacon's telemetry frame as the JSON status the app reads, or "" for none. The frame is big
     * endian: the beacon's address (6 bytes), status, occupied battery slots, advertising power
     * (int8 dBm), then advertising interval (ms), minimum voltage (mV), maximum voltage delta (mV),
     * used capacity (mAh) and average current (uA), 2 bytes each.
     */
    static String telemetry(byte[] frame) {
        if (frame == null || frame.length < 19) {
            return "";
        }
        ByteBuffer in = ByteBuffer.wrap(frame);
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            address.append(i > 0 ? ":" : "").append(String.format("%02X", in.get() & 0xff));
        }
        try {
            return new JSONObject().put("identifier", address).put("status", in.get() & 0xff)
                    .put("occuped_batterie_slots", in.get() & 0xff).put("advertising_power", in.get())
                    .put("advertising_interval", in.getShort() & 0xffff).put("voltage_min", in.getShort() & 0xffff)
                    .put("voltage_delta_max", in.getShort() & 0xffff).put("used_capacity", in.getShort() & 0xffff)
                    .put("average_current", in.getShort() & 0xffff).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public void NotifyWifiAPsNumberUpdate(int count) {
        mainHandler.post(() -> listener.onWifiAPsNumberChanged(count));
    }

    @Override
    public void NotifyBleBeaconsNumberUpdate(int count) {
        mainHandler.post(() -> listener.onBleBeaconsNumberChanged(count));
    }

    /**
     * Downloads the key's app.json and PDBs from the distribution root (NAOServicesConfig's root
     * URL); the result reaches syncListener on the main thread.
     */
    public void synchronize(String apiKey, NAOSyncListener syncListener) {
        String k = NAOServiceHandle.appKey(apiKey);
        PrefHelper.put(context, "[logger]logs_app_key", k);
        withNaoContext(ctx -> ctx.synchronize(k, new SyncListenerAdapter(new ContextWrapper(context), TAG, syncListener)));
    }

    /**
     * The regions the rules of the key's active alerts watch, as polygons (vertices lat, lon and
     * the region's altitude), each once.
     */
    public List<CGeofencePolygon> regionsOfAllActiveAlerts(String apiKey) {
        String k = NAOServiceHandle.appKey(apiKey);
        List<CGeofencePolygon> res = new ArrayList<>();
        try {
            Set<Integer> ids = new HashSet<>();
            for (NaoAlert alert : INAOServiceManager.parseAlertsFromFile(new File(INAOServiceManager.getAppDir(root(), k), "app.json").getPath(), k)) {
                for (NAOAlertRule rule : alert.getRules()) {
                    ids.add(rule.getRegionId());
                }
            }
            JSONArray regions = new JSONObject(INAOServiceManager.getAppJsonStringFromRootPath(root(), k)).optJSONArray("regions");
            for (int i = 0; regions != null && i < regions.length(); i++) {
                JSONObject r = regions.getJSONObject(i);
                if (!ids.contains(r.getInt("id"))) {
                    continue;
                }
                List<CPolygonVertex> vertices = new ArrayList<>();
                JSONArray polygon = r.getJSONArray("polygon");
                for (int j = 0; j < polygon.length(); j++) {
                    vertices.add(new CPolygonVertex(polygon.getJSONArray(j).getDouble(1), polygon.getJSONArray(j).getDouble(0), r.optDouble("alt", -9.999999E06)));
                }
                res.add(new CGeofencePolygon(vertices, new CGeofenceData(r.getInt("id"), r.optString("name"), r.optInt("building_id"), r.optString("category"))));
            }
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "No alert regions for " + k + ": " + e);
        }
        return res;
    }
}
