/*
 * STAND-IN FOR THE POSITIONING ENGINE. The engine that turned the sensors' data into fixes and
 * alerts was native code that is not served; this small Java class takes its place so that the
 * SDK layer runs. It is not that engine and does none of its signal processing: it reads the BLE
 * measurements the sensors report (BleMeasurement bytes), matches them with the beacons of the
 * PDBs the synchronization stored (format "stub-pdb/1" of the cloud stand-in, written by its
 * Store.generatePdb), and computes a fix as the centroid of the matched beacons weighted by
 * their RSSI. It reports the fix status and the site entered, and fires geofence and alert events
 * by testing each fix against the regions and alerts of the application's app.json.
 */
package stub.engine;

import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.storage.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One engine per application key, fed with the sensors' data through notifyOfNewData. Listeners
 * are called on the thread that delivers the data.
 */
public class PositioningEngine implements ISensorObserver {

    public static final String VERSION = "stand-in engine 1.0";
    /** Without a beacon fix for this long the fix is lost, and an external location may stand in. */
    static final long FIX_TIMEOUT_MS = 5000;
    /** Rules that hold on entering their region; the others hold on leaving it. */
    static final Set<TALERTRULE> ENTER_RULES = EnumSet.of(TALERTRULE.ENTERRULE, TALERTRULE.NEARRULE,
            TALERTRULE.ISINSIDEGEOFENCERULE, TALERTRULE.ENTERGEOFENCERULE);

    private static volatile LocationFix lastBeaconFix;

    /** What the handles hear from the engine; each overrides what it uses. */
    public interface Listener {
        default void onFix(LocationFix fix) {}
        default void onStatus(TNAOFIXSTATUS status) {}
        default void onEnterSite(String name) {}
        default void onExitSite(String name) {}
        default void onEnterRegion(int regionId, String name) {}
        default void onExitRegion(int regionId, String name) {}
        default void onAlert(NaoAlert alert) {}
        default void onBeacons(List<Advert> adverts) {}
    }

    /** One advertisement of a BleMeasurement; uuid is null when it is no iBeacon frame. */
    public static class Advert {
        public long time;
        public String mac;
        public int rssi;
        public String uuid;
        public int major, minor;
        /** The service data of the advertisement, by 16-bit service UUID. */
        public final Map<Integer, byte[]> serviceData = new HashMap<>();

        /** The beacon's babId: the first two bytes of the UUID, then major and minor; 0 for no iBeacon. */
        public long babId() {
            return uuid == null ? 0L : Long.parseLong(uuid.substring(0, 4), 16) << 32 | (long) major << 16 | minor;
        }
    }

    static class Beacon {
        Set<String> ids = new HashSet<>();
        double lon, lat, alt;
        int rssi1m, siteId;
    }

    static class Region {
        int id;
        String name;
        double alt;
        JSONArray polygon;
    }

    private final String appDir;
    private final String key;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Beacon> beacons = new ArrayList<>();
    private final List<Region> regions = new ArrayList<>();
    private final Map<Integer, String> siteNames = new HashMap<>();
    private final Set<Integer> inside = new HashSet<>();
    private List<NaoAlert> alerts = new ArrayList<>();
    private String versions = "";
    private TNAOFIXSTATUS status;
    private String site;
    private long lastFixTime;

    /**
     * appDir is the key's folder under ".nao", holding app.json and the pdbs folder.
     */
    public PositioningEngine(String appDir, String key) {
        this.appDir = appDir;
        this.key = key;
        load();
    }

    public static LocationFix getLastBeaconFix() {
        return lastBeaconFix;
    }

    /**
     * (Re)reads app.json and every PDB of the key's folder. A missing or broken file leaves its
     * part empty, so the engine then finds no beacons.
     */
    public synchronized void load() {
        beacons.clear();
        regions.clear();
        siteNames.clear();
        StringBuilder v = new StringBuilder();
        try {
            JSONObject app = new JSONObject(FileUtils.readFile(new File(appDir, "app.json").getPath()));
            JSONArray sites = app.optJSONArray("sites");
            for (int i = 0; sites != null && i < sites.length(); i++) {
                siteNames.put(sites.getJSONObject(i).getInt("id"), sites.getJSONObject(i).optString("name"));
            }
            JSONArray rs = app.optJSONArray("regions");
            for (int i = 0; rs != null && i < rs.length(); i++) {
                JSONObject o = rs.getJSONObject(i);
                Region r = new Region();
                r.id = o.getInt("id");
                r.name = o.optString("name");
                r.alt = o.optDouble("alt", 0);
                r.polygon = o.getJSONArray("polygon");
                regions.add(r);
            }
            alerts = INAOServiceManager.parseAlertsFromFile(new File(appDir, "app.json").getPath(), key);
        } catch (Exception e) {
            android.util.Log.w("PositioningEngine", "Cannot read app.json of " + appDir + ": " + e);
        }
        File[] pdbs = new File(appDir, "pdbs").listFiles();
        for (int p = 0; pdbs != null && p < pdbs.length; p++) {
            try {
                JSONObject pdb = new JSONObject(FileUtils.readFile(pdbs[p].getPath()));
                v.append(v.length() == 0 ? "" : ", ").append(pdb.optInt("id")).append(':').append(pdb.optInt("generation_id"));
                JSONArray bs = pdb.getJSONArray("beacons");
                for (int i = 0; i < bs.length(); i++) {
                    JSONObject o = bs.getJSONObject(i);
                    Beacon b = new Beacon();
                    b.ids.add(o.optString("mac_address").toUpperCase(Locale.US));
                    b.ids.add(id(o.optString("uuid"), o.optInt("major"), o.optInt("minor")));
                    b.ids.add(id(o.optString("custom_uuid"), o.optInt("custom_major"), o.optInt("custom_minor")));
                    b.lon = o.getDouble("lon");
                    b.lat = o.getDouble("lat");
                    b.alt = o.optDouble("alt", 0);
                    b.rssi1m = o.optInt("rssi_1m", -59);
                    b.siteId = pdb.optInt("site_id", pdb.optInt("id"));
                    beacons.add(b);
                }
            } catch (Exception e) {
                android.util.Log.w("PositioningEngine", "Cannot read PDB " + pdbs[p] + ": " + e);
            }
        }
        versions = v.toString();
    }

    private static String id(String uuid, int major, int minor) {
        return uuid.replace("-", "").toUpperCase(Locale.US) + "/" + major + "/" + minor;
    }

    /** "id:generation" of each PDB loaded, comma separated. */
    public String getDatabaseVersions() {
        return versions;
    }

    public boolean hasBeacons() {
        return !beacons.isEmpty();
    }

    public void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    @Override
    public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
        if (sensorType == TSENSORTYPE.BLE) {
            onBleData(parseBle(data));
        }
    }

    /**
     * Reads a BleMeasurement: uint16 length, uint16 count, then per item an 8-byte time, a field
     * count and fields of type (1 byte), length (2) and value. RSSI (type 1) is sent as its
     * magnitude; type 9 is the MAC, type 5 a manufacturer block (id little endian, then data),
     * type 6 service data of a 16-bit UUID (big endian, then data). A truncated buffer keeps the
     * items read before the cut.
     */
    public static List<Advert> parseBle(byte[] data) {
        List<Advert> res = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUnsignedShort();
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                Advert a = new Advert();
                a.time = in.readLong();
                int fields = in.readUnsignedByte();
                for (int f = 0; f < fields; f++) {
                    int type = in.readUnsignedByte();
                    byte[] v = new byte[in.readUnsignedShort()];
                    in.readFully(v);
                    if (type == 1 && v.length == 2) {
                        a.rssi = -((v[0] & 0xff) << 8 | v[1] & 0xff);
                    } else if (type == 9) {
                        a.mac = new String(v, StandardCharsets.US_ASCII).toUpperCase(Locale.US);
                    } else if (type == 5 && v.length >= 25 && (v[0] & 0xff) == 0x4C && v[1] == 0 && v[2] == 0x02 && v[3] == 0x15) {
                        StringBuilder u = new StringBuilder();
                        for (int k = 4; k < 20; k++) {
                            u.append(String.format("%02X", v[k] & 0xff));
                        }
                        a.uuid = u.toString();
                        a.major = (v[20] & 0xff) << 8 | v[21] & 0xff;
                        a.minor = (v[22] & 0xff) << 8 | v[23] & 0xff;
                    } else if (type == 6 && v.length >= 2) {
                        a.serviceData.put((v[0] & 0xff) << 8 | v[1] & 0xff, Arrays.copyOfRange(v, 2, v.length));
                    }
                }
                res.add(a);
            }
        } catch (IOException e) {
            android.util.Log.w("PositioningEngine", "Truncated BLE measurement: " + e);
        }
        return res;
    }

    private Beacon find(Advert a) {
        for (Beacon b : beacons) {
            if ((a.mac != null && b.ids.contains(a.mac)) || (a.uuid != null && b.ids.contains(id(a.uuid, a.major, a.minor)))) {
                return b;
            }
        }
        return null;
    }

    /**
     * Weighted centroid: each matched beacon weighs 1/d², d being the distance its RSSI gives with
     * the beacon's 1 m RSSI and a path-loss exponent of 2. The altitude is the weighted one, the
     * accuracy the weighted RMS distance of the beacons from the fix (1 m at least).
     */
    synchronized void onBleData(List<Advert> adverts) {
        long now = System.currentTimeMillis();
        Map<Beacon, Integer> seen = new HashMap<>();
        List<Advert> known = new ArrayList<>();
        for (Advert a : adverts) {
            Beacon b = find(a);
            if (b != null) {
                known.add(a);
                if (!seen.containsKey(b) || seen.get(b) < a.rssi) {
                    seen.put(b, a.rssi);
                }
            }
        }
        if (!known.isEmpty()) {
            for (Listener l : listeners) {
                l.onBeacons(known);
            }
        }
        if (seen.isEmpty()) {
            if (status == TNAOFIXSTATUS.NAO_FIX_AVAILABLE && now - lastFixTime > FIX_TIMEOUT_MS) {
                setStatus(TNAOFIXSTATUS.NAO_TEMPORARY_UNAVAILABLE);
                exitSite();
            }
            return;
        }
        double sw = 0, lon = 0, lat = 0, alt = 0;
        Beacon nearest = null;
        double best = 0;
        for (Map.Entry<Beacon, Integer> e : seen.entrySet()) {
            Beacon b = e.getKey();
            double d = Math.pow(10, (b.rssi1m - e.getValue()) / 20.0);
            double w = 1 / (d * d);
            sw += w;
            lon += w * b.lon;
            lat += w * b.lat;
            alt += w * b.alt;
            if (w > best) {
                best = w;
                nearest = b;
            }
        }
        lon /= sw;
        lat /= sw;
        alt /= sw;
        double var = 0;
        for (Map.Entry<Beacon, Integer> e : seen.entrySet()) {
            double d = Math.pow(10, (e.getKey().rssi1m - e.getValue()) / 20.0);
            double m = meters(lon, lat, e.getKey().lon, e.getKey().lat);
            var += m * m / (d * d);
        }
        LocationFix fix = new LocationFix(now, lon, lat, alt, (float) Math.max(1, Math.sqrt(var / sw)), 0f, true, true);
        lastFixTime = now;
        lastBeaconFix = fix;
        setStatus(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
        String name = siteNames.get(nearest.siteId);
        if (name != null && !name.equals(site)) {
            exitSite();
            site = name;
            for (Listener l : listeners) {
                l.onEnterSite(name);
            }
        }
        report(fix);
    }

    /**
     * A location from outside the engine (the site's location provider). It stands as the fix,
     * with a coarse status, only while no beacon fix came for FIX_TIMEOUT_MS.
     */
    public synchronized void setExternalLocation(LocationFix fix) {
        if (System.currentTimeMillis() - lastFixTime > FIX_TIMEOUT_MS) {
            setStatus(TNAOFIXSTATUS.NAO_COARSE_LOCATION);
            report(fix);
        }
    }

    /** Tells the listeners the status the engine starts in: out of service without any PDB. */
    public synchronized void reportStatus(Listener l) {
        l.onStatus(status != null ? status : beacons.isEmpty() ? TNAOFIXSTATUS.NAO_OUT_OF_SERVICE : TNAOFIXSTATUS.NAO_TEMPORARY_UNAVAILABLE);
    }

    private void setStatus(TNAOFIXSTATUS s) {
        if (s != status) {
            status = s;
            for (Listener l : listeners) {
                l.onStatus(s);
            }
        }
    }

    private void exitSite() {
        if (site != null) {
            for (Listener l : listeners) {
                l.onExitSite(site);
            }
            site = null;
        }
    }

    /**
     * Sends the fix, then the region changes it makes. A region holds the fix when the fix is in
     * its polygon and, for a fix with an altitude, within 2 m of the region's altitude (its floor).
     */
    private void report(LocationFix fix) {
        for (Listener l : listeners) {
            l.onFix(fix);
        }
        for (Region r : regions) {
            boolean in = (!fix.hasAltitude() || Math.abs(fix.getAltitude() - r.alt) < 2) && contains(r.polygon, fix.getLongitude(), fix.getLatitude());
            if (in && inside.add(r.id)) {
                for (Listener l : listeners) {
                    l.onEnterRegion(r.id, r.name);
                }
                fireAlerts(r.id, true);
            } else if (!in && inside.remove(r.id)) {
                for (Listener l : listeners) {
                    l.onExitRegion(r.id, r.name);
                }
                fireAlerts(r.id, false);
            }
        }
    }

    /** An active alert fires when one of its rules is on this region and holds on this change. */
    private void fireAlerts(int regionId, boolean enter) {
        for (NaoAlert a : alerts) {
            for (NAOAlertRule r : a.getRules()) {
                if (r.getRegionId() == regionId && ENTER_RULES.contains(r.getType()) == enter) {
                    for (Listener l : listeners) {
                        l.onAlert(a);
                    }
                    break;
                }
            }
        }
    }

    /** Ray casting over the [lon, lat] vertices. */
    static boolean contains(JSONArray polygon, double x, double y) {
        boolean in = false;
        for (int i = 0, j = polygon.length() - 1; i < polygon.length(); j = i++) {
            JSONArray pi = polygon.optJSONArray(i), pj = polygon.optJSONArray(j);
            double xi = pi.optDouble(0), yi = pi.optDouble(1), xj = pj.optDouble(0), yj = pj.optDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** Distance in metres on a local flat earth, good at the scale of a site. */
    public static double meters(double lon1, double lat1, double lon2, double lat2) {
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * 6371000;
        double dy = Math.toRadians(lat2 - lat1) * 6371000;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
