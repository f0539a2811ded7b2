/*
 * Converts between JSON text and the app's site, building, beacon, trackable, graph and coverage
 * models, in both directions. Inbound, parseAuthResponse stores the logged-in user and then
 * rebuilds the global site registry, and each site's deployment sessions are filled by
 * applyBuildingsJson. That method creates or resets the per-session and per-building download
 * objects whose local paths the load* methods later read and parse. Outbound, toBluespotJson,
 * toDeltaJson, graphToJson and coverageToJson turn edited models back into JSON, and their *String
 * wrappers return null when building fails. Most parsers catch JSON errors, log them and return
 * partial, empty or null results instead of throwing.
 */
package com.telmeno.storage;

import android.location.Location;
import android.webkit.URLUtil;

import androidx.core.util.Pair;

import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.BeaconIdentity;
import com.telmeno.beacon.BeaconStatus;
import com.telmeno.beacon.BoundingBox;
import com.telmeno.beacon.Building;
import com.telmeno.beacon.Edge;
import com.telmeno.beacon.Floor;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.GeofenceZone;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.StatusInfo;
import com.telmeno.beacon.TimedPoint;
import com.telmeno.beacon.Track;
import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.Vertex;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.d.d.bluespot.AppJsonSyncTask;
import com.telmeno.d.d.bluespot.BeaconGroup;
import com.telmeno.d.d.bluespot.BeaconLogger;
import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.BuildingCoverageDownload;
import com.telmeno.d.d.bluespot.FloorGraph;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.d.d.bluespot.GraphSnapshot;
import com.telmeno.d.d.bluespot.LocationResource;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.ProjectedNode;
import com.telmeno.d.d.bluespot.ReplacedLabelChecker;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.d.d.bluespot.WorldFile;
import com.telmeno.d.d.bluespot.WorldFileMapLayer;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.DeploymentEnvironmentController.DeploymentInfo;
import com.telmeno.d.presenter.DeploymentEnvironmentController.PdbInfo;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.TimeUtils;
import com.telmeno.models.NaoApplication;
import com.telmeno.models.NetworkMeasurement;
import com.telmeno.models.RegionList;
import com.telmeno.models.SortableRegion;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Several methods write to global singletons
 * (SiteRegistry, ConnectionConfigHolder, MapController reads) and to static lists, so callers see
 * effects beyond the return value.
 */
public class JsonHelper {

    /**
     * Rebuilds the site registry from the "sites" array of an authentication response. The
     * registry list is replaced before parsing starts, so if the outer array is missing the
     * registry stays empty and false is returned. A failure inside one site only logs and skips
     * that site, and the method still returns true even when every site was skipped.
     */
    private static boolean loadSites(JSONObject obj) {
        SiteRegistry.getInstance().setSites(new ArrayList<>());
        String sessionId = "";
        // site code and battery count carry over to the next site when missing
        String siteCode = "";
        // -1 means no battery count has been seen yet. For example, if site A gives nb_batteries 3
        // and the next site B omits it, B is built with 3.
        int nbBat = -1;
        try {
            JSONArray sites = obj.getJSONArray("sites");
            for (int k = 0; k < sites.length(); k++) {
                // parse a site
                JSONObject site = sites.getJSONObject(k);
                String name = site.getString("name");
                if (site.has("code")) {
                    siteCode = site.getString("code");
                }
                // A missing or unreadable bucket_region falls back to "-us". Unlike code and
                // nb_batteries, this value is set again for every site, so it never carries over.
                try {
                    sessionId = site.getString("bucket_region");
                } catch (Exception e) {
                    AndroidLog.logWarning("LogHelper", e.getMessage());
                    sessionId = "-us";
                }
                // A missing id, msl, geoid_height, longitude, latitude or country throws into the
                // catch at the end of this block and drops the whole site. Only radius,
                // allowed_actions and services have local fallbacks, and full_address becomes ""
                // when absent or null.
                try {
                    int siteId = site.getInt("id");

                    int msl = site.getInt("msl");
                    int geoidHeight = site.getInt("geoid_height");
                    double lon = site.getDouble("longitude");
                    double lat = site.getDouble("latitude");
                    // radius is 0 when the key is absent or not numeric.
                    double rad = 0;
                    try {
                        rad = site.getDouble("radius");
                    } catch (Exception e) {
                        rad = 0;
                    }
                    String country = site.getString("country");
                    String address = site.isNull("full_address") ? "" : site.getString("full_address");
                    // hasApp is true only when allowed_actions exists and is a non-empty string.
                    // It decides below whether deployment sessions are parsed, so a site without
                    // actions gets no bundles and no provider.
                    String action = "";
                    Boolean hasApp = false;
                    try {
                        action = site.getString("allowed_actions");
                        hasApp = !action.equalsIgnoreCase("");
                    } catch (Exception e) {
                        hasApp = false;
                    }

                    String services = "";
                    try {
                        services = site.getString("services");
                        // Keeps only letters, digits, commas and underscores. For example, "nav,
                        // tracking!" becomes "nav,tracking".
                        services = services.replaceAll("[^A-Za-z0-9,_]", "");
                    } catch (Exception e) {
                        AndroidLog.logWarning("JsonHelper", "Site " + siteId + " no defined service");
                    }

                    if (site.has("nb_batteries")) {
                        nbBat = site.getInt("nb_batteries");
                    }

                    // Both helpers catch their own errors and return null instead of throwing, so
                    // a bad mqtt or encryption block does not drop the site. The config is then
                    // built with a null value. parseEncryptionConfig also returns null when the
                    // site has no encryption block.
                    PositioningConfig.ServerInfo apiKeys = parseMqttInfo(site);
                    PositioningConfig.ClientInfo encryptionConf = parseEncryptionConfig(site);
                    PositioningConfig pos = new PositioningConfig(siteId, name, siteCode, lon, lat, rad, country, address,
                            hasApp, geoidHeight, msl, nbBat, action, services, apiKeys, encryptionConf);
                    // The session id is set after construction because it is not a constructor
                    // argument.
                    pos.setSessionId(sessionId);

                    String address2 = "";
                    List<SiteBundle> bundles = new ArrayList<SiteBundle>();
                    if (hasApp) {
                        // When hasApp is true, deployment_sessions is required, and its absence
                        // drops the site. Each bundle is linked to pos before applyBuildingsJson
                        // runs, because that method reads session.getSite() to build its notes and
                        // measurement objects.
                        JSONArray deploys = site.getJSONArray("deployment_sessions");
                        for (int j = 0; j < deploys.length(); j++) {
                            JSONObject deploy = deploys.getJSONObject(j);
                            int id = deploy.getInt("id");
                            SiteBundle bundle = new SiteBundle(id, -1);
                            bundle.setSite(pos);
                            applyBuildingsJson(bundle, deploy);
                            bundles.add(bundle);
                        }
                    }
                    pos.setSites(bundles);
                    address2 = pos.getDisplayName();
                    // A provider is attached only when the display name is non-empty, is a valid
                    // URL by URLUtil, no provider exists yet and at least one bundle was parsed.
                    // The isEmpty check is what makes bundles.get(size - 1) valid. The provider
                    // always wraps the last session in payload order.
                    if (!address2.isEmpty() && URLUtil.isValidUrl(address2) && !pos.hasProvider() && !bundles.isEmpty()) {
                        SiteBundle b = bundles.get(bundles.size() - 1);
                        pos.setProvider(new LocationResource(b, -1));
                    }
                    // The site is added only after every field and session has been parsed, so a
                    // site that fails part-way never enters the registry from this loop.
                    SiteRegistry.getInstance().getSites().add(pos);
                } catch (Exception e) {
                    AndroidLog.logError(JsonHelper.class.getSimpleName(), e.getMessage());
                }
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the logged-in user from the response object and stores it in ConnectionConfigHolder.
     * id, name and remember_token are required. admin defaults to false and groups is optional.
     * The holder is written only at the end, so a failure returns false and leaves the previous
     * config in place.
     */
    private static boolean parseUser(JSONObject obj) {
        try {
            // parse response user
            int id = obj.getInt("id");
            String name = obj.getString("name");
            AndroidLog.logInfo("parseJsonUser", "Logger user " + name);

            String token = obj.getString("remember_token");
            boolean superuser = false;
            try {
                superuser = obj.getBoolean("admin");
            } catch (JSONException e) {
            }
            StatusInfo user = new StatusInfo(id, name, token, superuser);
            JSONArray groups = obj.optJSONArray("groups"); // optional, e.g. ["Graph Edit"]
            // The loop checks groups for null on each pass, so when optJSONArray finds no groups
            // array no group is added.
            for (int k = 0; groups != null && k < groups.length(); k++) user.getGroups().add(groups.getString(k));
            ConnectionConfigHolder.getInstance().setConfig(user);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies a life-status JSON array to the devices of pack, matched by the entry's id through
     * getPacksById. Entries whose id matches no device are parsed and discarded. A malformed entry
     * throws a JSONException that ends the loop, so earlier devices keep their update and later
     * ones are left untouched.
     */
    private static List<BeaconStatus> applyBatteryInfo(String jstring, BluespotPack pack) {
        List<BeaconStatus> result = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(jstring);
            for (int k = 0; k < json.length(); k++) {
                BeaconStatus status = new BeaconStatus();
                JSONObject batteryInfo = json.getJSONObject(k);
                int id = batteryInfo.getInt("id");
                String macAddress = "";
                if (!batteryInfo.isNull("mac_address")) {
                    // Dotted MAC addresses are rewritten with colons, for example "aa.bb.cc"
                    // becomes "aa:bb:cc". A null or missing address leaves it as "".
                    macAddress = batteryInfo.getString("mac_address").replace(".", ":");
                }
                // Each field is set only when present and non-null, so BeaconStatus keeps its own
                // defaults for the rest. days_not_seen is stored through setCycleCount and is used
                // again below to derive the last-seen time.
                if (!batteryInfo.isNull("days_not_seen")) {
                    status.setCycleCount(batteryInfo.getInt("days_not_seen"));
                }
                if (!batteryInfo.isNull("battery")) {
                    status.setBatteryLevel(batteryInfo.getInt("battery"));
                }
                if (!batteryInfo.isNull("hw_issue")) {
                    status.setActive(batteryInfo.getBoolean("hw_issue"));
                }
                if (!batteryInfo.isNull("days_before_or_after_end_of_life")) {
                    status.setSpare(batteryInfo.getInt("days_before_or_after_end_of_life"));
                }
                if (!batteryInfo.isNull("life_status")) {
                    // The value is uppercased before the enum lookup, so the server may send it in
                    // any case. A value that names no HealthState constant makes valueOf throw
                    // IllegalArgumentException.
                    status.setBeacon(BeaconStatus.HealthState.valueOf(batteryInfo.getString("life_status").toUpperCase()));
                }
                if (!batteryInfo.isNull("battery_date")) {
                    // The literal "Unknown", in any case, leaves the date unset. Any other value
                    // is tried against MONTH_DATE_FORMAT, then SLASH_DATE_FORMAT, then
                    // SPACED_DATE_FORMAT, in that order. If all three fail, only an error is
                    // logged and the date stays unset.
                    if (!batteryInfo.getString("battery_date").equalsIgnoreCase("Unknown")) {
                        try {
                            status.setDate(BeaconStatus.MONTH_DATE_FORMAT.parse(batteryInfo.getString("battery_date")));
                        } catch (ParseException e) {
                            Log.restricted(JsonHelper.class.getSimpleName(), "cannot parse life status date -> will try with new format 1");
                            try {
                                status.setDate(BeaconStatus.SLASH_DATE_FORMAT.parse(batteryInfo.getString("battery_date")));
                            } catch (ParseException e1) {
                                Log.restricted(JsonHelper.class.getSimpleName(), "cannot parse life status date -> will try with new format 2");
                                try {
                                    status.setDate(BeaconStatus.SPACED_DATE_FORMAT.parse(batteryInfo.getString("battery_date")));
                                } catch (ParseException e2) {
                                    Log.alwaysError(JsonHelper.class.getSimpleName(), "cannot parse life status date with new format 2");
                                }
                            }
                        }
                    }
                }
                BeaconDevice packed = pack.getPacksById().get(id);
                if (packed != null) {
                    packed.setStatus(status);
                    packed.setBeaconName(macAddress);
                    // Last seen is rebuilt as now minus the days_not_seen count. For example, a
                    // value of 3 gives now minus 259,200,000 ms.
                    packed.setLastSeen(Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(status.getCycleCount()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a map of location records, keyed by each record's getKind, for tags the trackable
     * repository already knows. Unknown tag_id values are skipped. Any JSON error makes the whole
     * method return null rather than a partial map, so callers must handle null.
     */
    public static Map<Integer, WifiScanRecord> parseTagLocations(String jstr, TrackableController trackControl) {
        Map<Integer, WifiScanRecord> tags = new HashMap<>();
        try {
            JSONArray json = new JSONArray(jstr);
            for (int k = 0; k < json.length(); k++) {
                JSONObject tag = json.getJSONObject(k);
                int tagId = tag.getInt("tag_id");
                if (trackControl.getRepository().findBeaconById(tagId) != null) {
                    WifiScanRecord logger = new WifiScanRecord(trackControl.getRepository().findBeaconById(tagId));
                    // The location branch runs only when lon exists and is non-null. In that
                    // branch zone_ids, lat, alt, loc_updated_at and loc_uncertainty are all
                    // required, and missing any of them makes the method return null.
                    if (tag.has("lon") && !tag.isNull("lon")) {
                        // update location data
                        JSONArray zoneIdsJson = tag.getJSONArray("zone_ids");
                        String[] zoneIds = new String[zoneIdsJson.length()];
                        for (int i = 0; i < zoneIdsJson.length(); i++) {
                            zoneIds[i] = zoneIdsJson.getString(i);
                        }
                        // The set removes duplicate sources. For example, three measurements with
                        // sources A, A and B give {A, B}.
                        Set<String> siteCodes = new HashSet<>(); // keep track of unique measurement sources
                        if(tag.has("measurements")) {
                            JSONArray measurements = tag.getJSONArray("measurements");
                            for(int i=0; i<measurements.length(); i++) {
                               JSONObject measure = (JSONObject)measurements.get(i);
                               String code = measure.getString("source");
                               siteCodes.add(code);
                            }
                        }
                        // The debug argument is tag.has("debug_enabled"), so it is true whenever
                        // the key exists, whatever its value.
                        logger.update(tag.getDouble("lon"), tag.getDouble("lat"), tag.getInt("alt"), tag.getString("loc_updated_at"), tag.getDouble("loc_uncertainty"),
                                tag.has("debug_enabled"), zoneIds, siteCodes);
                    } else {
                        // last time a device is seen
                        logger.setTimestampText(tag.getString("loc_updated_at"));
                    }
                    // A later entry with the same kind replaces an earlier one in the map.
                    tags.put(logger.getKind(), logger);
                }
            }
            return tags;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses an array of three-element arrays [db_id, label, mac] into a map keyed by label. A
     * JSON error stops parsing and returns the entries gathered so far.
     */
    public static GraphSnapshot.SnapshotMap parseShippedBluespotLabels(String json) {
        GraphSnapshot.SnapshotMap snapshots = new GraphSnapshot.SnapshotMap(); // Long,String = db_id, mac address
        try {
            JSONArray jsonArr = new JSONArray(json);
            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                // The element is re-parsed from its string form, so both a nested array and a
                // string holding array text are accepted.
                JSONArray shippedBeacon = new JSONArray(jsonArr.get(i).toString());                                        // parse beacon json
                String shortId = shippedBeacon.get(1).toString();
                // Long.decode accepts decimal, hex with 0x or # and octal with a leading zero. For
                // example, "0x1F" gives 31 and "010" gives 8.
                Long id = Long.decode(shippedBeacon.get(0).toString());
                String mac = shippedBeacon.get(2).toString().replace(".", ":");
                // A repeated label overwrites the earlier (id, mac) pair.
                snapshots.put(shortId, new Pair<>(id, mac));  // add (db_id,mac) by label
            }
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "JSONException parseShippedBluespotLabelsJsonStr " + e.getMessage());
        }
        return snapshots;
    }

    /**
     * Parses a trackables array into a list, isolating each record. A record that throws is logged
     * and skipped. parseTrackable returns null for most field errors, and those nulls are dropped
     * too. Invalid outer JSON gives an empty list.
     */
    public static ArrayList<WifiScanRecord> parseTrackables(String trackablesStr) {
        ArrayList<WifiScanRecord> beacons = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(trackablesStr);
            for (int k = 0; k < json.length(); k++) {
                try {
                    WifiScanRecord pos = parseTrackable(json.getJSONObject(k));
                    if (pos != null) {
                        beacons.add(pos);
                    }
                } catch (JSONException e) {
                    AndroidLog.logError("JsonHelper", "parsing trackables array " + e.getMessage()); // invalid individual record
                }
            }
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "JSONException parsing trackables.json " + e.getMessage()); // not empty array, nor coherent json
        }
        return beacons;
    }

    /**
     * Parses geofence zones. parseGeofence returns null for a bad zone, which is skipped. An
     * element that is not an object ends the loop, keeping the zones parsed before it.
     */
    private static ArrayList<GeofenceZone> parseGeofences(String zonesStr) {
        ArrayList<GeofenceZone> beacons = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(zonesStr);
            for (int k = 0; k < json.length(); k++) {
                JSONObject zoneJson = json.getJSONObject(k);
                GeofenceZone pos = parseGeofence(zoneJson);
                if (pos != null)
                    beacons.add(pos);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beacons;
    }

    /**
     * Serialises only edited devices: those connected, written as "modified", or synced, written
     * as "added". Pending devices follow as deletion markers. These keys match what parseBluespots
     * reads back ("added" to setSynced, "modified" to setConnected, and also replacedLabel,
     * lifestatus_modified and new_batteries_at), so the output can be saved and merged again
     * later.
     */
    public static JSONArray toDeltaJson(BluespotPack bluespotPack, boolean useApiId) throws JSONException {

        JSONArray beacons = new JSONArray();
        List<BeaconDevice> packs = bluespotPack.getPacks();
        List<BeaconDevice> pendingPacks = bluespotPack.getPendingPacks();

        BeaconDevice device;
        for (int i = 0; i < packs.size(); i++) {
            device = packs.get(i);
            if (device.isConnected() || device.isSynced()) {
                JSONObject obj = new JSONObject();
                // "number" is written only when useApiId is true. parseBluespot reloads an entry
                // without it with flags 0, while deletion markers below always carry their number.
                if (useApiId) {
                    obj.put("number", device.getFlags());
                }
                obj.put("lon", device.getLocation().getLongitude());
                obj.put("lat", device.getLocation().getLatitude());
                obj.put("alt", device.getLocation().getAltitude());
                // custom advertizing id
                obj.put("label", device.getCustomAdvId());
                obj.put("babid", device.getBabId());
                if (device.getPreviousIdentity() != null) {
                    obj.put("adv_id_full", device.getPreviousIdentity().getIdentity());
                }
                // bluespot flag config
                if (device.isSynced()) {
                    obj.put("added", true);
                }
                if (device.isConnected()) {
                    obj.put("modified", true);
                }
                // The scan label is written only when non-empty, unlike toBluespotJson, which
                // writes it whenever hasScanLabel is true.
                if (device.hasScanLabel()) {
                    if (!device.getScanLabel().isEmpty()) {
                        obj.put("replacedLabel", device.getScanLabel());
                    }
                }
                if (device.isEncrypted()){
                    obj.put("is_ble_listener", true);
                }
                if (device.hasTags()) {
                    obj.put("tags", new JSONArray(device.getTags()));
                }
                if (!device.getShortName().isEmpty()) {
                    obj.put("comment", device.getShortName());
                }
                // The battery date uses BluespotPack.dateFormat, the same format parseBluespots
                // uses to read new_batteries_at back.
                if (device.hasHistory()) {
                    obj.put("lifestatus_modified", true);
                    obj.put("new_batteries_at", BluespotPack.dateFormat.format(device.getStatus().getDate()));
                }

                // The client info is the site's encryption settings built by
                // parseEncryptionConfig. It is null when the site has no
                // beacon_encryption_configuration, and then no encryption keys are written.
                PositioningConfig.ClientInfo encryptionParam = bluespotPack.getSession().getCoordinateSystem().getSite().getClientInfo();
                if(encryptionParam != null && device.isEncryptionEnabled()) {
                    if(device.isConnected() || device.isSynced()) {
                        if (device.hasHistory()) { // a beacon with no status (its check failed) has no date, as in new_batteries_at
                            obj.put("encryption_enabled_at", BluespotPack.dateFormat.format(device.getStatus().getDate()));
                        }
                        // Each getter maps back to the JSON key it was read from in
                        // parseEncryptionConfig: getName to encryption_key, getVersion to
                        // encrypted_uuid and getCount to rotation_period.
                        obj.put("encryption_key", encryptionParam.getName());
                        obj.put("encrypted_uuid", encryptionParam.getVersion());
                        obj.put("rotation_period", encryptionParam.getCount());
                        android.util.Log.d("JsonHelper", "toDeltaJson >> encryption: rotation_period=" + encryptionParam.getCount());
                    }
                }

                // device telemetry
                if (!device.getStatusJson().isEmpty()) {
                    // When the telemetry has occuped_batterie_slots, the six other fields below
                    // are required. A missing one throws JSONException out of this method, and
                    // toDeltaJsonString then returns null.
                    JSONObject status = new JSONObject(device.getStatusJson());
                    if (status.has("occuped_batterie_slots")) {
                        obj.put("nb_batteries", BeaconDevice.decodeSlots(status.getInt("occuped_batterie_slots")));
                        obj.put("tx_power", status.getInt("advertising_power"));
                        obj.put("tx_period_ms", status.getInt("advertising_interval"));
                        obj.put("voltage_min", status.getInt("voltage_min"));
                        obj.put("voltage_delta_max", status.getDouble("voltage_delta_max"));
                        obj.put("used_capacity", status.getInt("used_capacity"));
                        obj.put("average_current", status.getDouble("average_current"));
                    }
                    android.util.Log.d("JsonHelper", "toDeltaJson >> telemetry: " + device.getStatusJson());
                }

                beacons.put(obj);
            }
        }
        // Each pending device becomes {number, deleted: true}. parseBluespots moves devices with
        // those numbers back into the pending list when the file is reloaded.
        for (int i = 0; i < pendingPacks.size(); i++) {
            device = pendingPacks.get(i);
            int number = device.getFlags();
            JSONObject obj = new JSONObject();
            obj.put("number", number);
            obj.put("deleted", true);
            beacons.put(obj);
        }
        return beacons;
    }

    /**
     * The useOriginalAdvId flag is passed on as toDeltaJson's useApiId. Returns null after logging
     * when building fails.
     */
    public static String toDeltaJsonString(BluespotPack bluespotPack, boolean useOriginalAdvId) {
        String delta = null;
        try {
            JSONArray array = JsonHelper.toDeltaJson(bluespotPack, useOriginalAdvId);
            delta = array.toString();
        } catch (JSONException e) {
            Log.writeToLog(JsonHelper.class.getSimpleName(), "Cannot create json from BluespotPack :" + e.getMessage());
            e.printStackTrace();
        }
        return delta;
    }

    /**
     * Serialises the full beacon set for export. Inclusion is wider than in toDeltaJson: a device
     * that is encryption-enabled with non-empty telemetry is written even when it is neither
     * modified nor added. Pending devices are appended as deletion markers.
     */
    public static JSONArray toBluespotJson(BluespotPack bluespotPack, boolean useOriginalAdvId) throws JSONException {
        JSONArray beacons = new JSONArray();
        List<BeaconDevice> packs = bluespotPack.getPacks();
        List<BeaconDevice> pendingPacks = bluespotPack.getPendingPacks();

        BeaconDevice device;
        for (int i = 0; i < packs.size(); i++) {
            device = packs.get(i);
            if (device.isConnected() || device.isSynced() || (device.isEncryptionEnabled() && !device.getStatusJson().isEmpty())) {
                JSONObject obj = new JSONObject();
                if (useOriginalAdvId) {
                    // A negative flags value is written as an empty string for "number".
                    if (device.getFlags() < 0) {
                        obj.put("number", "");
                    } else {
                        obj.put("number", device.getFlags());
                    }
                    // Here the identity goes to adv_id, while toDeltaJson writes adv_id_full.
                    // parseBluespot reads both and prefers adv_id_full when both are present.
                    if (device.getPreviousIdentity() != null) {
                        obj.put("adv_id", device.getPreviousIdentity().getIdentity());
                    }
                }
                // bluespot definition
                obj.put("lon", device.getLocation().getLongitude());
                obj.put("lat", device.getLocation().getLatitude());
                obj.put("alt", device.getLocation().getAltitude());
                // custom advertizing id
                obj.put("label", (device.getCustomAdvId().isEmpty()) ? null : device.getCustomAdvId());
                // Both flags are always written here. parseBluespot reads them back with defaults
                // of true for is_beacon and false for is_ble_listener.
                obj.put("is_beacon", device.isVisible());
                obj.put("is_ble_listener", device.isEncrypted());

                PositioningConfig.ClientInfo encryptionParam = bluespotPack.getSession().getCoordinateSystem().getSite().getClientInfo();
                if(encryptionParam != null && device.isEncryptionEnabled()) {
                    // Encryption keys need the device to be modified or added as well. A device
                    // included only through the telemetry clause gets telemetry but no encryption
                    // keys.
                    if(device.isConnected() || device.isSynced()) {
                        if (device.hasHistory()) { // a beacon with no status (its check failed) has no date, as in new_batteries_at
                            obj.put("encryption_enabled_at", BluespotPack.dateFormat.format(device.getStatus().getDate()));
                        }
                        obj.put("encryption_key", encryptionParam.getName());
                        obj.put("encrypted_uuid", encryptionParam.getVersion());
                        obj.put("rotation_period", encryptionParam.getCount());
                    }
                }

                // device telemetry
                if (!device.getStatusJson().isEmpty()) {
                    // Here telemetry is written only for encryption-enabled devices, while
                    // toDeltaJson writes it for any included device with telemetry.
                    if(device.isEncryptionEnabled()) {
                        JSONObject status = new JSONObject(device.getStatusJson());
                        if (status.has("occuped_batterie_slots")) {
                            obj.put("nb_batteries", BeaconDevice.decodeSlots(status.getInt("occuped_batterie_slots")));
                            obj.put("tx_power", status.getInt("advertising_power"));
                            obj.put("tx_period_ms", status.getInt("advertising_interval"));
                            obj.put("voltage_min", status.getInt("voltage_min"));
                            obj.put("voltage_delta_max", status.getDouble("voltage_delta_max"));
                            obj.put("used_capacity", status.getInt("used_capacity"));
                            obj.put("average_current", status.getDouble("average_current"));
                        }
                    }
                }

                // Written whenever hasScanLabel is true, even when the label is empty.
                if (device.hasScanLabel()) {
                    obj.put("replacedLabel", device.getScanLabel());
                }
                if (device.hasTags()) {
                    obj.put("tags", new JSONArray(device.getTags()));
                }
                if (!device.getShortName().isEmpty()) {
                    obj.put("comment", device.getShortName());
                }
                if (device.hasHistory()) {
                    obj.put("new_batteries_at", BluespotPack.dateFormat.format(device.getStatus().getDate()));
                }
                // provider is always written. parseBluespot turns a null or missing value into
                // "unknown".
                obj.put("provider", device.getBrand());
                beacons.put(obj);
            }
        }
        for (int i = 0; i < pendingPacks.size(); i++) {
            device = pendingPacks.get(i);
            int number = device.getFlags();
            JSONObject obj = new JSONObject();
            obj.put("number", number);
            obj.put("deleted", true);
            beacons.put(obj);
        }
        return beacons;
    }

    /**
     * Serialises coverage logs. Marker coordinates are rounded through Locale.US formatting, which
     * forces a dot decimal separator. For example, longitude 2.35222229 becomes 2.3522223 at seven
     * decimals and altitude 35.46 becomes 35.5 at one decimal.
     */
    public static JSONArray coverageToJson(ArrayList<TrackLog> logs) throws JSONException {

        JSONArray jsonLogs = new JSONArray();
        for (TrackLog log : logs) {
            JSONObject jsonLog = new JSONObject();
            jsonLog.put("name", log.getLogName());
            jsonLog.put("type", log.getMode());
            // wifi comes from isEnabled and ble from isRemote, the same keys parseCoverage passes
            // back to the TrackLog constructor.
            jsonLog.put("wifi", log.isEnabled());
            jsonLog.put("ble", log.isRemote());
            jsonLog.put("storeDirPath", log.getDirectory());
            // date is written only when a start date exists. parseCoverage treats a missing date
            // as no start date.
            if (log.getStartDate() != null) {
                jsonLog.put("date", log.getStartTimeString());
            }
            // markers is omitted when null, but parseCoverage requires the key, so such a log is
            // skipped on reload.
            if (log.getMarkers() != null) {
                List<List<Double>> data = new ArrayList<>();
                for (TimedPoint p : log.getMarkers()) {
                    List<Double> pnt = new ArrayList<>();
                    pnt.add(Double.parseDouble(String.format(Locale.US, "%.7f", p.getPoint().getLongitude())));
                    pnt.add(Double.parseDouble(String.format(Locale.US, "%.7f", p.getPoint().getLatitude())));
                    pnt.add(Double.parseDouble(String.format(Locale.US, "%.1f", p.getPoint().getAltitude())));
                    data.add(pnt);
                }
                // The markers are stored as a Java List, not a JSONArray. coverageToJsonString
                // strips the quotes that end up around its bracketed text.
                jsonLog.put("markers", data);
            }
            jsonLogs.put(jsonLog);
        }
        return jsonLogs;
    }

    /**
     * mx holds longitude and my holds latitude. Altitude is not written, because loadGraph
     * rebuilds it from the floor elevations.
     */
    public static JSONObject vertexToJson(Vertex vertex) throws JSONException {

        JSONObject nodeJson = new JSONObject();
        nodeJson.put("id", vertex.getName());
        nodeJson.put("mx", vertex.getPosition().getLongitude());
        nodeJson.put("my", vertex.getPosition().getLatitude());
        return nodeJson;
    }

    /**
     * A cross-floor edge carries its two floor cell ids in f1 and f2 and never a cost. A
     * same-floor edge carries its cost in nao only when it differs from LinkSource.UNKNOWN.code.
     * loadGraph reads a missing nao as weight -1 and rebuilds cross-floor edges with the UNKNOWN
     * code.
     */
    public static JSONObject edgeToJson(Edge edge, boolean isCrossFloor) throws JSONException {

        JSONObject edgeJson = new JSONObject();
        edgeJson.put("id", edge.getEdgeId());
        edgeJson.put("n1", edge.getStartVertex().getName());
        edgeJson.put("n2", edge.getEndVertex().getName());
        edgeJson.put("t", edge.getKind().code);
        if (isCrossFloor) {
            edgeJson.put("f1", edge.getStartVertex().getCellId());
            edgeJson.put("f2", edge.getEndVertex().getCellId());
        } else {
            if (edge.getCost() != Edge.LinkSource.UNKNOWN.code) {
                edgeJson.put("nao", edge.getCost());
            }
        }
        return edgeJson;
    }

    /**
     * Builds {id, sys, src, n: nodes, d: [{lvl: floors with their edges}], cl: cross-floor edges},
     * the layout loadGraph reads. Each array is attached to its parent before being filled. This
     * works because put keeps a reference to the same JSONArray.
     */
    public static JSONObject graphToJson(GraphSession session) throws JSONException {

        JSONObject graphJson = new JSONObject();
        graphJson.put("id", session.getLevelId());
        graphJson.put("sys", "wgs84");
        graphJson.put("src", "logger");

        JSONArray nodeJsonArray = new JSONArray();
        graphJson.put("n", nodeJsonArray);
        JSONArray floorJsonArray = new JSONArray();
        graphJson.put("d", floorJsonArray);

        JSONObject levelJson = new JSONObject();
        JSONArray edgeJsonArray = new JSONArray();
        levelJson.put("lvl", edgeJsonArray);
        floorJsonArray.put(levelJson);

        JSONArray clusterJsonArray = new JSONArray();
        graphJson.put("cl", clusterJsonArray);

        // A node that fails to convert is logged and skipped, and the remaining nodes are still
        // written.
        for (Vertex node : session.getNodes()) {
            try {
                JSONObject nodeJson = vertexToJson(node);
                nodeJsonArray.put(nodeJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One entry is written per floor of the session's building. The floor id is written as a
        // string, which loadGraph converts back with Integer.valueOf.
        for (FloorNode floor : session.getBuilding().getNodes()) {
            List<Edge> edges = session.getWalkwaysFor(floor);
            JSONObject floorJson = new JSONObject();
            floorJson.put("id", String.valueOf(floor.getCellId()));
            floorJson.put("z", floor.getFloorLevel());
            floorJson.put("n", floor.getNodeName());
            floorJson.put("alt", floor.getElevation());

            JSONArray edgesJson = new JSONArray();
            floorJson.put("l", edgesJson);
            for (Edge edge : edges) {
                JSONObject edgeJson = edgeToJson(edge, false);
                edgesJson.put(edgeJson);
            }
            edgeJsonArray.put(floorJson);
        }

        // Cross-floor edges go to "cl" with their floor ids instead of under a floor.
        for (Edge edge : session.getFloorEdges()) {
            JSONObject edgeJson = edgeToJson(edge, true);
            clusterJsonArray.put(edgeJson);
        }
        return graphJson;
    }

    /**
     * Returns null after logging when building fails. Otherwise only the character count is
     * logged, not the content.
     */
    public static String toBluespotJsonString(BluespotPack bluespotPack, boolean useOriginalAdvId) {
        String json = null;
        try {
            JSONArray beacons = JsonHelper.toBluespotJson(bluespotPack, useOriginalAdvId);
            json = beacons.toString();
            Log.restricted("JsonHelper", "toJsonString >> BluespotPack: " + json.length() + " chars");
        } catch (JSONException e) {
            Log.writeToLog(JsonHelper.class.getSimpleName(), "Cannot create json from BluespotPack :" + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when building fails.
     */
    public static String graphToJsonString(GraphSession session) {
        String json = null;
        try {
            JSONObject object = JsonHelper.graphToJson(session);
            json = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Serialises coverage and removes the quotes around the stringified markers list. For example,
     * "markers":"[[2.3522223, 48.8566, 35.5]]" becomes "markers":[[2.3522223, 48.8566, 35.5]].
     * Returns null on JSONException.
     */
    public static String coverageToJsonString(ArrayList<TrackLog> logs) {
        String json = null;
        try {
            JSONArray beacons = JsonHelper.coverageToJson(logs);
            json = beacons.toString();
            json = json.replaceAll("]\"", "]");
            json = json.replaceAll("\"[\\[]", "[");
        } catch (JSONException e) {
            Log.restricted("JsonHelper", "error: " + e.getMessage());
        }
        return json;
    }

    /**
     * A coverage download is created only when the building has none and the time is not -1. An
     * existing one always takes the new time, including -1.
     */
    private static void updateBuildingCoverage(Building node, SiteBundle session, long sourceTime) {
        if (node.getNavigationData() == null) {
            if (sourceTime != -1) {
                BuildingCoverageDownload logs = new BuildingCoverageDownload(node, session, sourceTime);
                node.setNavigationData(logs);
            }
        } else if (node.getNavigationData() != null) {
            node.getNavigationData().setSourceTime(sourceTime);
        }
    }

    /**
     * Finds the building's coverage-stats node by key. It creates the node when absent, and
     * otherwise updates its source time and record limit in place.
     */
    private static void updateCoverageStats(String id, SiteBundle session, Building node, long sourceTime, int records) {
        ModifiedDataUpload modifTime = node.getNodeById(id);
        if (modifTime == null) {
            modifTime = new ModifiedDataUpload(session, node, sourceTime, records, id);
            node.addNode(modifTime);
        } else {
            modifTime.setSourceTime(sourceTime);
            modifTime.setLimit(records);
        }
    }

    /**
     * Updates a deployment session from its payload. It first refreshes the status fields. It then
     * creates, or resets to source time -1, the session-level download objects. Once the step
     * index passes 1, it rebuilds the building list and, for each building, refreshes its graph,
     * coverage and beacon download objects. Buildings already known to the session are reused, and
     * new ones are built with their floors.
     */
    public static void applyBuildingsJson(SiteBundle session, JSONObject payload) {
        long locationTime;
        Long graphTime, coverageTime;
        int recordLimit;
        List<Building> buildingList = new ArrayList<Building>();

        try {
            // The three calls share one try, and dbbuild_status is read first. If that key is
            // missing, the progress and step updates are also skipped, and the error is ignored.
            session.onUploadError(payload.getString("dbbuild_status"));
            session.onUploadProgress(null);
            session.setStepFromName(payload.getString("status"));

        } catch (Exception e) {
        }
        // Each session-level object is created once with source time -1, and on later calls an
        // existing one is reset to -1.
        if (session.getSurveyData() == null) {
            GraphSnapshot newGraphId = new GraphSnapshot(session, -1);
            session.setSurveyData(newGraphId);
        } else {
            if (session.getSurveyData() != null) {
                session.getSurveyData().setSourceTime(-1);
            }
        }
        if (session.getNotes() == null) {
            BeaconGroup file = new BeaconGroup(session.getSite(), -1);
            session.setNotes(file);
        } else {
            session.getNotes().setSourceTime(-1);
        }
        // An existing measurements object is kept as is, with no source-time reset.
        if (session.getMeasurements() == null) {
            FloorGraph beaconDownload = new FloorGraph(session.getSite().getSourceType(), session.getSiteId(), -1);
            session.setMeasurements(beaconDownload);
        }
        if (session.getOfflineTask() == null) {
            // The offline task uses the PRODUCTION environment and the online task uses BETA.
            AppJsonSyncTask loginTask = new AppJsonSyncTask(session, DeploymentEnvironmentController.Environment2.PRODUCTION, -1);
            session.setOfflineTask(loginTask);
        } else {
            session.getOfflineTask().setSourceTime(-1);
        }
        if (session.getOnlineTask() == null) {
            AppJsonSyncTask primaryTask = new AppJsonSyncTask(session, DeploymentEnvironmentController.Environment2.BETA, -1);
            session.setOnlineTask(primaryTask);
        } else {
            session.getOnlineTask().setSourceTime(-1);
        }
        // replaced labels
        if (session.getBuilding() == null) {
            ReplacedLabelChecker replacedLabelLoader = new ReplacedLabelChecker(session);
            session.setBuilding(replacedLabelLoader);
        }
        // The step set from "status" above decides whether buildings are parsed at all. When
        // "status" is missing, the step from a previous call applies.
        if (session.getStepIndex() > 1) {
            try {
                JSONArray buildingArray = payload.getJSONArray("buildings");

                for (int i = 0; i < buildingArray.length(); i++) {
                    JSONObject buildingJson = buildingArray.getJSONObject(i);
                    // A building already in the session is reused without rebuilding its floors,
                    // and only its download times are refreshed below.
                    Building building = session.getBuildingById(buildingJson.getInt("id"));

                    if (building == null) {
                        building = new Building();
                        building.setBuildingNumber(buildingJson.getInt("id"));
                        building.setBuildingName(buildingJson.getString("name"));

                        // add floor nodes
                        List<FloorNode> floors = new ArrayList<FloorNode>();
                        JSONArray floorArray = buildingJson.getJSONArray("floors");
                        for (int j = 0; j < floorArray.length(); j++) {
                            JSONObject floorJson = floorArray.getJSONObject(j);
                            FloorNode floor = new FloorNode();
                            floor.setCellId(floorJson.getInt("id"));
                            floor.setNodeName(floorJson.getString("name"));
                            floor.setFloorLevel(floorJson.getInt("level_number"));
                            floor.setBaseElevation(floorJson.getDouble("relative_altitude"));
                            floor.setBuilding(building);
                            // update floor links
                            String ext = floorJson.getString("ext");
                            locationTime = floorJson.getLong("blueprint_modified_at");
                            String blueprintUrl = floorJson.getString("blueprint_url");
                            String jsonUrl = floorJson.getString("blueprint_json_url");

                            // getString turns a JSON null into the text "null", so the comparison
                            // against "null" is what detects an absent link.
                            if (jsonUrl != null && !jsonUrl.equalsIgnoreCase("null")) { // outdoor link
                                ProjectedNode outdoor = new ProjectedNode(floor, jsonUrl, locationTime);
                                floor.setOutdoorLink(outdoor);
                            }
                            if (blueprintUrl != null && !blueprintUrl.equalsIgnoreCase("null")) {
                                // An indoor layer needs both a blueprint URL and an extension. Its
                                // world file also requires georeference_modified_at,
                                // blueprint_width and blueprint_height.
                                if (!ext.equalsIgnoreCase("null")) {
                                    WorldFileMapLayer indoorLink = new WorldFileMapLayer(floor, blueprintUrl, locationTime, ext);
                                    WorldFile indoor = new WorldFile(indoorLink, floorJson.getLong("georeference_modified_at"),
                                            floorJson.getInt("blueprint_width"), floorJson.getInt("blueprint_height")
                                    );
                                    indoorLink.setWorldFile(indoor);
                                    floor.setIndoorLink(indoorLink);
                                }
                            }
                            // A floor for which hasLink is false is not kept in the building.
                            if (floor.hasLink()) {
                                floors.add(floor);
                            }
                        }
                        building.setNodes(floors);
                        building.setCoordinateSystem(session);
                    }
                    // update nav graph
                    try {
                        // graph_modified_at is read from the session payload, not from the
                        // building object, so every building gets the same graph time, or -1 when
                        // the key is absent.
                        graphTime = payload.getLong("graph_modified_at");
                    } catch (JSONException e) {
                        graphTime = Long.valueOf(-1);
                    }
                    updateGraphModified(building, graphTime);
                    // update coverage data
                    Map<String, String> keys = new HashMap<>();
                    keys.put(TrackLog.CONSTITUTIVE_TYPE, "constit_coverage");
                    keys.put(TrackLog.EVALUATION_TYPE, "eval_coverage");
                    keys.put("tracking_" + TrackLog.CONSTITUTIVE_TYPE, "tracking_constit_coverage");
                    keys.put("tracking_" + TrackLog.EVALUATION_TYPE, "tracking_eval_coverage");
                    for (String key : keys.keySet()) {
                        try {
                            coverageTime = payload.getLong(keys.get(key) + "_modified_at");
                        } catch (JSONException e) {
                            coverageTime = Long.valueOf(-1L);
                        }
                        try {
                            recordLimit = payload.getInt(keys.get(key) + "_nb_logs");
                        } catch (JSONException e2) {
                            recordLimit = -1;
                        }
                        updateCoverageStats(key, session, building, coverageTime, recordLimit);
                    }
                    // update building coverage
                    try {
                        // The building-level coverage time comes from the building's own object.
                        coverageTime = buildingJson.getLong("coverage_modified_at");
                    } catch (JSONException e2) {
                        coverageTime = Long.valueOf(-1L);
                    }
                    updateBuildingCoverage(building, session, coverageTime);

                    // The building's beacon pack is created once and is reset to source time -1 on
                    // later calls.
                    if(building.getBoundary() == null){
                        // bluespots
                        BluespotPack beacons = new BluespotPack(building, -1);
                        building.setBoundary(beacons);
                    }
                    else{
                        building.getBoundary().setSourceTime(-1);
                    }
                    // The list is rebuilt on every call, so a building absent from this payload is
                    // dropped from the session, even though surviving objects are reused.
                    buildingList.add(building);
                }
            } catch (JSONException e) {
            }
            session.setBuildings(buildingList);
        }
    }

    /**
     * Returns true once the payload parses as an object, even if applyBuildingsJson skipped parts
     * of it.
     */
    public static boolean parseBuildings(SiteBundle session,String payload) {
        try {
            JSONObject obj = new JSONObject(payload);
            applyBuildingsJson(session, obj);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true whenever the outer object parses, because applyShipLocation catches its own
     * errors.
     */
    public static boolean parseShipLocation(SiteBundle session, String payload) {
        try {
            JSONObject obj = new JSONObject(payload);
            applyShipLocation(session, obj);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * A graph session is created when the building has none. An existing one takes the new source
     * time only when isNewerThanSaved returns false, and otherwise keeps its time.
     */
    private static void updateGraphModified(Building node, long sourceTime) {
        if (node.getOrigin() == null) {
            GraphSession graph = new GraphSession(node, sourceTime);
            node.setOrigin(graph);
        } else if (!node.getOrigin().isNewerThanSaved()) {
            node.getOrigin().setSourceTime(sourceTime);
        }
    }

    /**
     * Expects {payload: {shipLocation: {latitude, longitude, locationTimestamp},
     * shipLocationStats: {heading}}}. The location is pushed to the site only after every field
     * and the timestamp have been parsed, so any failure drops this update and only prints the
     * stack trace.
     */
    private static void applyShipLocation(SiteBundle session, JSONObject payload) {
        try {
            JSONObject payloadObj = payload.getJSONObject("payload");
            Location location = new Location(NetworkMeasurement.typeName);
            String timeStr = payloadObj.getJSONObject("shipLocation").getString("locationTimestamp");
            location.setLatitude(payloadObj.getJSONObject("shipLocation").getDouble("latitude"));
            location.setLongitude(payloadObj.getJSONObject("shipLocation").getDouble("longitude"));
            // The heading goes through BigDecimal only to become the float that setBearing takes.
            location.setBearing(BigDecimal.valueOf(payloadObj.getJSONObject("shipLocationStats").getDouble("heading")).floatValue());    // bearing is DOUBLE, not INT
            location.setTime(LocationResource.timestampFormat.parse(timeStr).getTime());
            session.getSite().pushLocation(location);
            Log.restricted("JsonHelper", "updateSiteDynamicLocation >> LAT:" + location.getLatitude()
                    + ", LON:" + location.getLongitude()
                    + ", BEA:" + location.getBearing()
                    + ", DATE:" + location.getTime()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends and or creates a JSONArray to a physical file
     *
     * @param data JSON formatted String
     * @param path path to file
     * @return boolean success of operation
     */
    public static boolean appendJsonArrayFile(String data, String path)
    {
        JSONArray jsonArray;
        try
        {
            // If the file exists then read its content into a string, then convert it into a json array.
            // otherwise start from an empty new array
            if (!FileUtils.fileExists(path))
            {
                jsonArray = new JSONArray();
            }
            else
            {
                jsonArray = new JSONArray(FileUtils.readFile(path));
            }
            // data must be JSON array text, and only its first element is appended. An empty array
            // makes get(0) throw, which returns false with the file unchanged. A corrupt existing
            // file also returns false without writing. The whole file is read and rewritten on
            // every call.
            JSONArray addedData = new JSONArray(data);
            // Add the json element and overwrite the file content
            jsonArray.put(addedData.get(0));
            FileUtils.writeFile(jsonArray.toString(), path);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the application list from a JSON array. The static region lists, the application
     * list and the current selection are cleared first, so any parse failure leaves them empty.
     * Applications are created through the NaoApplication constructor, and the array index is
     * passed as the first argument.
     */
    public static void loadApplications(String str, boolean fromLocalExecutionEnvironment)
    {
        RegionList.regions.clear();
        SortableRegion.regions.clear();
        NaoApplication.list.clear();
        NaoApplication.current = null;
        try {
            JSONArray json = new JSONArray(str);

            for (int j = 0; j < json.length(); j++) {
                JSONObject obj = json.getJSONObject(j);
                String appName = obj.getString("name");
                // An empty name is replaced by "undefined".
                if (appName.isEmpty()) {
                    appName = "undefined";
                }
                String alrKey = "";
                if (obj.has("debug_key")) {
                    alrKey = obj.getString("debug_key");
                }
                String servKey = obj.getString("service_key");
                // In local mode, an application is skipped unless a file exists for its debug key
                // or its service key. The index j keeps its array position even after a skip, so
                // if element 0 is skipped the next application is created with 1.
                // getNaoContextOrThrow can throw NAOException, which ends the whole loop.
                if(fromLocalExecutionEnvironment
                        && !(FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().fileStorage.getAppFilePath(alrKey))
                        || FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().fileStorage.getAppFilePath(servKey)))) {
                    continue; // skips applications not installed locally in the application cache
                }
                new NaoApplication(j, appName, servKey, alrKey);
           }
        } catch (JSONException | NAOException e) {
            Log.alwaysError("JsonHelper", "Error buildDataFromApplicationsJson " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads beacons in three ordered steps. First the base list replaces the packs. Then
     * life-status data is applied to those packs by id. Then saved local edits, if their file
     * exists, are merged by parseBluespots, so edits override base values. If the base or
     * life-status file cannot be read, the IOException stops the sequence, and later steps do not
     * run.
     */
    public static void loadBluespots(BluespotPack layer) {
        try {
            layer.setPacks(JsonHelper.parseBluespotList(FileUtils.readFile(layer.getLocalPath())));
            applyBatteryInfo(FileUtils.readFile(StorageDirs.lifeStatusFile(layer)), layer);
            String path = layer.getSavePath();
            if (FileUtils.fileExists(path)) {
                JsonHelper.parseBluespots(layer, FileUtils.readFile(path));
            }
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the bluespots.json file");
        }
    }

    /**
     * Replaces the checker's map of old label to new label with the one read from its local file.
     * A read failure leaves the previous map.
     */
    public static void loadBeaconReplacements(final ReplacedLabelChecker layer) {
        try {
            layer.setReplacedLabels(parseBluespotReplacements(FileUtils.readFile(layer.getLocalPath())));
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the beacon_replacements.json file");
        }
    }

    /**
     * Combines the base coverage logs with the delta file's logs, after the layer's filterRecords
     * has filtered the delta. The records are replaced only after both reads succeed, so an
     * unreadable base file leaves the existing records untouched.
     */
    public static void loadCoverage(final ModifiedDataUpload layer, boolean forceCoveragePolygon) {
        try {
            ArrayList<TrackLog> records = JsonHelper.parseCoverage(FileUtils.readFile(layer.getLocalPath()));
            if (FileUtils.fileExists(StorageDirs.coverageDeltaFile(layer))) {
                ArrayList<TrackLog> offsetRecords = JsonHelper.parseCoverage(FileUtils.readFile(StorageDirs.coverageDeltaFile(layer)));
                records.addAll(layer.filterRecords(offsetRecords));
            }
            layer.clearRecords();
            layer.setRecords(records);
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the coverage.json file");
        }
    }

    /**
     * Rebuilds the navigation graph from its local file after initLists resets it. Node altitudes
     * and floor ids come from the floors in MapController's zones, looked up by cell id. Any
     * exception is caught once at the end, so a failure part-way keeps the nodes and edges added
     * before it.
     */
    public static void loadGraph(GraphSession layer) {
        layer.initLists();
        // load floor elevations
        Map<Integer, Double> elevMap = new HashMap<>();
        List<Building> buildings = MapController.getInstance().getZones();
        for (Building b : buildings) {
            for (FloorNode f : b.getNodes()) {
                elevMap.put(f.getCellId(), f.getElevation());
            }
        }
        // start reading json
        Map<String, Vertex> nodeMap = new HashMap<>();
        try {
            JSONObject json = new JSONObject(FileUtils.readFile(layer.getLocalPath()));
            layer.setRevision(json.getInt("id"));

            JSONArray nodes = json.getJSONArray("n");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = (JSONObject) nodes.get(i);
                double mx = node.getDouble("mx");
                double my = node.getDouble("my");
                GeoPoint geo = new GeoPoint(mx, my, 0);
                // Ids are turned into strings so that numeric and text ids share keys. For
                // example, 12 and "12" map to the same vertex.
                Vertex vertex = new Vertex(geo, String.valueOf(node.get("id")));
                layer.addNode(vertex);
                nodeMap.put(String.valueOf(node.get("id")), vertex);
            }
            JSONArray levels = json.getJSONArray("d");
            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = (JSONObject) levels.get(i);
                JSONArray floors = level.getJSONArray("lvl");
                for (int j = 0; j < floors.length(); j++) {
                    JSONObject floor = (JSONObject) floors.get(j);
                    int id = Integer.valueOf(floor.getString("id"));
                    // Every floor id in the file must exist among MapController's floors.
                    // Otherwise the null from get cannot unbox to double, and the broad catch ends
                    // the load.
                    double alt = elevMap.get(id);
                    JSONArray edges = floor.getJSONArray("l");
                    for (int k = 0; k < edges.length(); k++) {
                        JSONObject edge = (JSONObject) edges.get(k);
                        Vertex start = nodeMap.get(String.valueOf(edge.get("n1")));
                        Vertex end = nodeMap.get(String.valueOf(edge.get("n2")));
                        // Both endpoints take this floor's altitude and cell id. A node used by
                        // edges on several floors keeps the values of the last one read.
                        start.setAltitude(alt);
                        end.setAltitude(alt);
                        start.setCellId(id);
                        end.setCellId(id);
                        // A missing nao gives weight -1. A missing "t" gives type code 0 for floor
                        // edges, against 3 for cross-floor edges below.
                        int weight = -1;
                        if (edge.has("nao")) {
                            weight = edge.getInt("nao");
                        }
                        layer.addEdgeWithLabel(start, end, Edge.EdgeKind.fromCode(edge.has("t") ? edge.getInt("t") : 0), String.valueOf(edge.get("id")), weight);
                    }
                }
            }
            JSONArray clusters = json.getJSONArray("cl");
            for (int i = 0; i < clusters.length(); i++) {
                JSONObject cluster = (JSONObject) clusters.get(i);
                Vertex start = nodeMap.get(String.valueOf(cluster.get("n1")));
                Vertex end = nodeMap.get(String.valueOf(cluster.get("n2")));
                // f1 and f2 are written as numbers by edgeToJson and read here as strings that
                // getString coerces. For example, 7 is read as "7" and becomes 7 again. Without
                // both keys, the endpoints keep the floor data set while reading floor edges.
                if (cluster.has("f1") && cluster.has("f2")) {
                    int fi = Integer.valueOf(cluster.getString("f1"));
                    int fj = Integer.valueOf(cluster.getString("f2"));
                    start.setCellId(fi);
                    start.setAltitude(elevMap.get(fi));
                    end.setCellId(fj);
                    end.setAltitude(elevMap.get(fj));
                }
                // Cross-floor edges always get the UNKNOWN cost code, matching edgeToJson, which
                // never writes a cost for them.
                layer.addEdgeWithLabel(start, end, Edge.EdgeKind.fromCode(cluster.has("t") ? cluster.getInt("t") : 3), String.valueOf(cluster.get("id")), Edge.LinkSource.UNKNOWN.code);
            }
        } catch (Exception e) {
            AndroidLog.logError("JsonHelper", "Error while reading Graph JSON file" + e.getMessage());
        }
    }

    /**
     * Loads a floor's polygons, each an array of [coordinates, id, label, optional extra label],
     * and sets the floor's bounding box. When the file is missing it returns before clearing, so
     * the old entries stay.
     */
    public static void loadFloorPolygons(ProjectedNode floor) {
        try {
            if (!FileUtils.fileExists(floor.getLocalPath())) {
                return;
            }
            floor.clearEntries();
            JSONArray polygons = new JSONObject(FileUtils.readFile(floor.getLocalPath())).getJSONArray("polygons");
            // The bounds start as min 10000 and max -10000. If no point qualifies, they stay that
            // way and the box is inverted.
            double minx = 10000d, maxx = -10000d, miny = 10000d, maxy = -10000d;
            String holeLabel = null;

            for (int i = 0; i < polygons.length(); i++) {

                int id = 0;
                JSONArray coords;
                Track homogeneousPoly = null;
                try {
                    JSONArray points = polygons.getJSONArray(i);
                    coords = points.getJSONArray(0);
                    id = points.getInt(1);
                    holeLabel = points.getString(2);
                    String extraLabel = null;
                    try{
                        extraLabel = points.getString(3);
                    }
                    catch (Exception e){
                    }
                    // The polygon is built at the floor group's elevation, and its label is kept
                    // in holeLabel.
                    homogeneousPoly = new Track(holeLabel,extraLabel,id);
                    for (int j = 0; j < coords.length(); j++) {
                        JSONArray geo = coords.getJSONArray(j);
                        double x = geo.getDouble(0), y = geo.getDouble(1);
                        homogeneousPoly.addPoint(new GeoPoint(x, y, floor.getGroup().getElevation()));
                        // A point widens the bounds only once the polygon built so far has
                        // getMaxDistance above 1, so the first points of a polygon may be left out
                        // of the box.
                        if (homogeneousPoly.getMaxDistance() > 1) {
                            if (x < minx)
                                minx = x;
                            if (x > maxx)
                                maxx = x;
                            if (y < miny)
                                miny = y;
                            if (y > maxy)
                                maxy = y;
                        }
                    }
                    // The ring is closed before any area is computed. Polygons with a max segment
                    // are kept only when their area is above 0.1. Those without one are logged and
                    // dropped.
                    homogeneousPoly.closeRing();
                    if (homogeneousPoly.getMaxSegment() != null) {
                        homogeneousPoly.computeArea();
                        if (homogeneousPoly.getArea() > 0.1) {
                            floor.addEntry(homogeneousPoly);
                            // The centroid is computed after the polygon has been added to the
                            // floor.
                            homogeneousPoly.computeCentroid();
                        }
                    } else {
                        AndroidLog.logWarning("JsonHelper", "Cannot add polygon " + homogeneousPoly.getLabel() + " (" + homogeneousPoly.getPoints().size() + " pts)");
                    }
                } catch (Exception e) {
                    // continue
                }
            }
            floor.setProjection(new BoundingBox(minx, maxx, miny, maxy));
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the floor.psjson file");
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "Cannot read the floor.psjson file");
            e.printStackTrace();
        }

    }

    /**
     * Replaces the layer's label map with the parsed file. A read failure leaves the old map.
     */
    public static void loadShippedBluespots(GraphSnapshot layer) {
        try {
            GraphSnapshot.SnapshotMap beacons = JsonHelper.parseShippedBluespotLabels(FileUtils.readFile(layer.getLocalPath()));
            layer.setSnapshots(beacons);
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the shipped_bluespots.json file");
        }
    }

    /**
     * Replaces the layer's trackables with the parsed file. A new record whose existing
     * counterpart, with the same kind, is enabled inherits that record's timestamp text. This
     * happens only when the layer already had beacons.
     */
    public static void loadTrackables(final BeaconGroup layer) {
        try {
            ArrayList<WifiScanRecord> updated = JsonHelper.parseTrackables(FileUtils.readFile(layer.getLocalPath()));
            if (layer.getBeacons() != null) {
                for (WifiScanRecord b : updated) {
                    WifiScanRecord trackable = layer.findBeaconById(b.getKind());
                    if (trackable != null && trackable.getEnabled()) {
                        b.setTimestampText(trackable.getTimestampText()); // retains last logged timestamp
                    }
                }
            }
            layer.setBeacons(updated);

        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError("JsonHelper", "Cannot read the trackables.json file");
        }
    }

    /**
     * Copies fields from the first entry of the parent graph's unshipped-beacons file whose label
     * matches the layer's label, ignoring case. Only keys present in the entry are copied, and
     * nullable ones also need a non-null value. A null layer label returns at once. Any error is
     * only printed, and fields already copied remain set.
     */
    public static void applyTrackableFields(final BeaconLogger layer) {
        String beaconJson;
        if (layer.getLabel() == null) {
            return;
        }
        try {
            beaconJson = FileUtils.readFile(StorageDirs.unshippedBeaconsFile(layer.getParentGraph()));
            JSONArray json = new JSONArray(beaconJson);
            for (int k = 0; k < json.length(); k++) {
                JSONObject trackable = json.getJSONObject(k);
                if (trackable.has("label") && trackable.getString("label").equalsIgnoreCase(layer.getLabel())) {
                    if (trackable.has("id")) {
                        layer.setBeaconId(trackable.getInt("id"));
                    }
                    if (trackable.has("babid")) {
                        layer.setBabid(trackable.getLong("babid"));
                    }
                    if (trackable.has("babid_hex")) {
                        layer.setBabidHex(trackable.getString("babid_hex"));
                    }
                    if (trackable.has("name") && !trackable.isNull("name")) {
                        layer.setBeaconName(trackable.getString("name"));
                    }
                    if (trackable.has("mac_address") && !trackable.isNull("mac_address")) {
                        layer.setMacAddress(trackable.getString("mac_address").replace(".", ":"));
                    }
                    if (trackable.has("uuid")) {
                        layer.setUuid(trackable.getString("uuid"));
                    }
                    if (trackable.has("days_not_seen") && !trackable.isNull("days_not_seen")) {
                        layer.setDaysNotSeen(trackable.getInt("days_not_seen"));
                    }
                    if (trackable.has("battery") && !trackable.isNull("battery")) {
                        layer.setBatteryLevel(trackable.getInt("battery"));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadGeofences(FloorGraph layer) {
        try {
            layer.setChildren(JsonHelper.parseGeofences(FileUtils.readFile(layer.getLocalPath())));
        } catch (IOException e) {
            e.printStackTrace();
            AndroidLog.logError(JsonHelper.class.getSimpleName(), "Cannot read " + layer.getLocalPath());
        }
    }

    /**
     * Summarises a deployment JSON object. "date" is required. sites, alerts, regions,
     * beacon_monitoring and analytics are optional, with 0 or false as defaults. For example,
     * regions [{beacons:[1]}, {beacons:[]}] gives 2 regions, of which 1 has beacons. The sixth
     * constructor argument is always 0. Any exception returns null.
     */
    public static DeploymentEnvironmentController.DeploymentInfo parseSummaryJson(String jsonStr) {
        List<PdbInfo> pdbSummaryInfos = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            long lastUpdateDateInMills = json.getLong("date");
            int sitesCount = 0;
            if (json.has("sites")) {
                sitesCount = json.getJSONArray("sites").length();
            }
            int enabledAlertsCount = 0;
            if (json.has("alerts")) {
                JSONArray alertsArr = json.getJSONArray("alerts");
                for (int i = 0; i < alertsArr.length(); i++) {
                    // Only alerts whose is_on is true are counted.
                    if (((JSONObject) alertsArr.get(i)).getBoolean("is_on")) {
                        enabledAlertsCount++;
                    }
                }
            }
            int regionsCount = 0;
            int regionsWithBeaconsCount = 0;
            if (json.has("regions")) {
                JSONArray regionsArr = json.getJSONArray("regions");
                regionsCount = regionsArr.length();
                for (int i = 0; i < regionsArr.length(); i++) {
                    if (((JSONObject) regionsArr.get(i)).getJSONArray("beacons").length() != 0) {
                        regionsWithBeaconsCount++;
                    }
                }
            }
            boolean isBeaconMonitoringEnabled = false;
            if (json.has("beacon_monitoring")) {
                isBeaconMonitoringEnabled = json.getJSONObject("beacon_monitoring").getBoolean("enable");
            }
            boolean isAnalyticsServiceEnabled = false;
            if (json.has("analytics")) {
                isAnalyticsServiceEnabled = json.getJSONObject("analytics").getBoolean("enabled_auto");
            }
            if (json.has("pdbs")) {
                JSONArray pdbsArr = json.getJSONArray("pdbs");
                for (int i = 0; i < pdbsArr.length(); i++) {
                    int id = ((JSONObject) pdbsArr.get(i)).getInt("id");
                    String date = ((JSONObject) pdbsArr.get(i)).getString("date");
                    // generation_id defaults to -1 when absent.
                    int generationId = -1;
                    if (((JSONObject) pdbsArr.get(i)).has("generation_id")) {
                        generationId = ((JSONObject) pdbsArr.get(i)).getInt("generation_id");
                    }
                    pdbSummaryInfos.add(new PdbInfo(id, date, generationId));
                }
            }
            return new DeploymentInfo(lastUpdateDateInMills, sitesCount, enabledAlertsCount, regionsCount, regionsWithBeaconsCount, 0,
                    isBeaconMonitoringEnabled, isAnalyticsServiceEnabled, pdbSummaryInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one BeaconDevice. lon, lat and alt are the only required keys: a missing one throws
     * JSONException to the caller. Every other field falls back with a warning. "number" goes to
     * flags (default 0), "id" to slot (0), "beacon_id" to setCountHint (0), babid to null and
     * label to "".
     */
    protected static BeaconDevice parseBluespot(JSONObject bluespotJson) throws JSONException {

        int slot = 0;
        int flags = 0;
        String customAdvId = "";
        int id = 0;
        Long babid;
        double longitude = 0;
        double latitude = 0;
        double altitude = 0;
        BeaconIdentity customAdvIdentity = null;
        BeaconIdentity identity = null;
        String comment = "";
        ArrayList<String> tags = new ArrayList<>();
        Boolean beacon = true;
        Boolean supervised = false;
        String brand = "";

        try {
            flags = bluespotJson.getInt("number");
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot number");
        }
        try {
            slot = bluespotJson.getInt("id");
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot id");
        }
        try {
            id = bluespotJson.getInt("beacon_id");
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot beacon_id");
        }
        try {
            babid = bluespotJson.getLong("babid");
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot babid");
            babid = null;
        }
        longitude = bluespotJson.getDouble("lon");
        latitude = bluespotJson.getDouble("lat");
        altitude = bluespotJson.getDouble("alt");
        try {
            customAdvId = bluespotJson.getString("label");
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot label");
        }

        // A JSON null label reaches here as the text "null" and is treated as no label.
        if (customAdvId.equalsIgnoreCase("null")) {
            customAdvId = "";
        }
        try {
            if (!bluespotJson.isNull("custom_adv_id")) {
                customAdvIdentity = new BeaconIdentity(bluespotJson.getString("custom_adv_id"));
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot custom adv id");
        }
        try {
            if (!bluespotJson.isNull("adv_id")) {
                identity = new BeaconIdentity(bluespotJson.getString("adv_id"));
            }
            // adv_id_full overrides adv_id when both are present.
            if (!bluespotJson.isNull("adv_id_full")) {
                identity = new BeaconIdentity(bluespotJson.getString("adv_id_full"));
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot adv id");
        }
        try {
            if (!bluespotJson.isNull("comment")) {
                comment = bluespotJson.getString("comment");
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "comment");
        }
        try {
            if (!bluespotJson.isNull("tags")) {
                JSONArray array = bluespotJson.getJSONArray("tags");
                for (int j = 0; j < array.length(); j++) {
                    // Tags are read up to the first element that fails, and the tags before it are
                    // kept.
                    try {
                        tags.add(array.getString(j));
                    } catch (Exception e) {
                        Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "tags");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "tags");
        }
        try {
            if (!bluespotJson.isNull("is_beacon")) {
                beacon = bluespotJson.getBoolean("is_beacon");
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "is_beacon");
        }
        try {
            if (!bluespotJson.isNull("is_ble_listener")) {
                supervised = bluespotJson.getBoolean("is_ble_listener");
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "is_ble_listener");
        }
        try {
            // A null or missing provider, or a read error, becomes "unknown".
            if (!bluespotJson.isNull("provider")) {
                brand = bluespotJson.getString("provider");
            } else {
                brand = "unknown";
            }
        } catch (Exception e) {
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "provider");
            brand = "unknown";
        }

        BeaconDevice newClusterPack = new BeaconDevice(
                babid, longitude, latitude, altitude
        );
        newClusterPack.setSlot(slot);
        newClusterPack.setCountHint(id);
        newClusterPack.withCustomAdvId(customAdvId);
        newClusterPack.setFlags(flags);
        // The adv_id or adv_id_full identity becomes the previous identity, while custom_adv_id
        // becomes the current identity.
        newClusterPack.updatePreviousIdentity(identity);
        newClusterPack.setIdentity(customAdvIdentity);

        newClusterPack.setTags(tags);
        newClusterPack.setShortName(comment);
        newClusterPack.setVisible(beacon);
        newClusterPack.setEncrypted(supervised);
        newClusterPack.setBrand(brand);
        return newClusterPack;
    }

    /**
     * Returns null when the site has no beacon_encryption_configuration block, or when that block
     * lacks encryption_key, encrypted_uuid or rotation_period.
     */
    public static PositioningConfig.ClientInfo parseEncryptionConfig(JSONObject site) {
        try {
            PositioningConfig.ClientInfo params = null;
            if (site.has("beacon_encryption_configuration")) {
                JSONObject configInfo = site.getJSONObject("beacon_encryption_configuration");
                params = new PositioningConfig.ClientInfo(configInfo.getString("encryption_key"), configInfo.getString("encrypted_uuid"),
                        configInfo.getInt("rotation_period"));
            }
            return params;
        } catch (Exception e) {
            Log.alwaysError("JSONHelper", "getEncryptionConfigurationInfo: " + e.getMessage());
            return null;
        }

    }

    /**
     * Builds a zone from its polygon, with every point at the zone's "alt". The building_id value
     * is passed as the zone's site id. site_id is read only so that a zone without it is rejected.
     * A JSON error returns null.
     */
    private static GeofenceZone parseGeofence(JSONObject geoJson) {
        try {
            int id = geoJson.getInt("id");
            String name = geoJson.getString("name");
            int siteId = geoJson.getInt("building_id");
            geoJson.getInt("site_id");
            int color = Track.parseColor(geoJson.getString("color"));
            String type = geoJson.getString("category");
            double elevation = geoJson.getDouble("alt");
            Track area = new Track();
            JSONArray coords = geoJson.getJSONArray("polygon");
            for (int i = 0; i < coords.length(); i++) {
                JSONArray geo = coords.getJSONArray(i);
                double x = geo.getDouble(0), y = geo.getDouble(1);
                GeoPoint point = new GeoPoint(x, y, elevation);
                area.addPoint(point);
            }
            return new GeofenceZone(id, name, siteId, area, color, type);
        } catch (JSONException e) {
            AndroidLog.logError(JsonHelper.class.getSimpleName(), "cannot parse geofence from zones " + e.getMessage());
        }
        return null;
    }

    /**
     * With an "mqtt" block, all five of its keys are required. Without one, a default ServerInfo
     * is used. In both cases, site-level mqtt_topic_url sets the API key and mqtt_topic sets the
     * host. Any error returns null.
     */
    public static PositioningConfig.ServerInfo parseMqttInfo(JSONObject site) {
        try {
            PositioningConfig.ServerInfo result = null;
            if (site.has("mqtt")) {
                JSONObject mqttJson = site.getJSONObject("mqtt");
                String endpoint = mqttJson.getString("endpoint");
                String topic = mqttJson.getString("topic");
                String accessKeyId = mqttJson.getString("access_key_id");
                String secretAccessKey = mqttJson.getString("secret_access_key");
                String token = mqttJson.getString("session_token");
                result = new PositioningConfig.ServerInfo(endpoint, topic, accessKeyId, secretAccessKey, token);
            } else {
                result = new PositioningConfig.ServerInfo();
            }

            if (site.has("mqtt_topic_url")) {
                String apiKey = site.getString("mqtt_topic_url");
                result.setApiKey(apiKey);
            }
            if (site.has("mqtt_topic")) {
                String host = site.getString("mqtt_topic");
                result.setHost(host);
            }
            return result;
        } catch (Exception e) {
            Log.alwaysError("JSONHelper", "getMqttSiteInfo: " + e.getMessage());
            return null;
        }

    }

    /**
     * Builds one trackable record. id, site_id, name, code, kind, tracking_id, zones, category and
     * color are required. Nullable location and debug fields default to 0, "" or false. The JSON
     * "kind" value is held in id and the JSON "id" in kind, and both are passed in that order.
     * Every exception is caught and null is returned.
     */
    protected static WifiScanRecord parseTrackable(JSONObject logger) throws JSONException {
        WifiScanRecord beacon = null;
        try {
            int kind = logger.getInt("id");
            int siteId = logger.getInt("site_id");
            String label = logger.getString("name");
            String code = logger.getString("code");
            String id = logger.getString("kind");
            String hexUuid = logger.getString("tracking_id");
            String mac = logger.isNull("mac_address") ? "" : logger.getString("mac_address");
            double lon = logger.isNull("lon") ? 0 : logger.getDouble("lon");
            double lat = logger.isNull("lat") ? 0 : logger.getDouble("lat");
            int alt = logger.isNull("alt") ? 0 : logger.getInt("alt");
            String ts = "null";
            try {
                // ts holds the epoch milliseconds as text. It stays the literal "null" when the
                // timestamp is missing or unparseable.
                ts = String.valueOf(WifiScanRecord.dateFormat.parse(logger.getString("loc_updated_at")).getTime());
               } catch (Exception e) {}
            double accuracy = logger.isNull("loc_uncertainty") ? 0 : logger.getDouble("loc_uncertainty");

            JSONArray zoneIdsJson = logger.getJSONArray("zones");
            String[] zoneIds = new String[zoneIdsJson.length()];
            for (int i = 0; i < zoneIdsJson.length(); i++) {
                zoneIds[i] = zoneIdsJson.optString(i);
            }
            boolean present = (logger.isNull("is_present")) ? false : logger.getBoolean("is_present");
            String category = logger.getString("category");
            String color = logger.getString("color");

            //server side debug
            boolean debug = (logger.isNull("debug_enabled")) ? false : logger.getBoolean("debug_enabled");
            long server_time = (logger.isNull("debug_server_time")) ? 0 : logger.getLong("debug_server_time");
            long logger_time = (logger.isNull("debug_logger_time")) ? 0 : logger.getLong("debug_logger_time");
            int loggerId = 0;
            try {
                if (!logger.isNull("logger_id")) {
                    String loggerIdHex = logger.getString("logger_id");
                    // "naocloud", in any case, maps to -1. Any other value is read as hex, for
                    // example "1a" gives Integer.decode("0x1a") = 26. An unparseable value leaves
                    // 0.
                    if(loggerIdHex.equalsIgnoreCase("naocloud")) {
                        loggerId = -1;
                    }
                    else {
                        loggerId = Integer.decode("0x" + loggerIdHex);
                    }
                }
            }
            catch(Exception e) {;}

            beacon = new WifiScanRecord(kind, siteId, label, code, id, hexUuid, mac, lon, lat, alt, ts, accuracy, zoneIds, present, category, color, debug, server_time, logger_time, loggerId);

        } catch (Exception e) {
            e.printStackTrace();
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "error parsing trackable " + e.getMessage());
        }
        return beacon;
    }

    /**
     * Accepts text that parses as either an object or an array. A bare value such as "42" returns
     * false.
     */
    public static boolean isValidJson(String jsonInString) {
        try {
            JSONObject obj = new JSONObject(jsonInString);
            return true;
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
                return true;
            } catch (JSONException e1) {
                return false;
            }
        }
    }

    /**
     * Returns the summary, or null when parseSummaryJson returns null.
     */
    public static DeploymentInfo trySummaryJson(String result) {
        DeploymentInfo summary = null;
        try {
            summary = JsonHelper.parseSummaryJson(result);
            return summary;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return summary;
    }

    /**
     * Returns null when the text is not an object or has no "message" key.
     */
    public static String parseMessage(String result) {
        try {
            String message = new JSONObject(result).getString("message");
            return message;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * The && short-circuits, so sites are loaded only after the user parses. A failed user leaves
     * the site registry as it was.
     */
    public static boolean parseAuthResponse(String result) {
        try {
            JSONObject json = new JSONObject(result);
            boolean success = JsonHelper.parseUser(json) && JsonHelper.loadSites(json);
            return success;
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "Can not parse authen response (" + result.length() + " chars)");
        }
        return false;
    }

    /**
     * Each entry must have old_label, new_label, date and physical_beacon_id, and the map stores
     * old label to new label. A missing key ends parsing with the pairs gathered so far. A
     * repeated old label keeps the last new label.
     */
    public static Map<String, String> parseBluespotReplacements(String rep) {
        Map<String, String> replacedLabels = new HashMap<>(); // old_label -> new_label
        try {
            JSONArray json = new JSONArray(rep);
            int len = json.length();
            for (int i = 0; i < len; i++) {
                JSONObject oldLabel = new JSONObject(json.get(i).toString()); // parse beacon json
                String old_label = oldLabel.getString("old_label");
                String new_label = oldLabel.getString("new_label");
                String datestr = oldLabel.getString("date");
                int id = oldLabel.getInt("physical_beacon_id");
                replacedLabels.put(old_label, new_label);
            }
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "JSONException parseBluespotReplacementsJsonStr " + e.getMessage());
        }
        return replacedLabels;
    }

    /**
     * Merges saved edit entries into the layer's live pack and pending lists in place. A deletion
     * moves matching packs to pending. Any other entry updates the first pack with the same
     * number, or is appended as a new pack. A bad entry is logged and skipped.
     */
    public static void parseBluespots(BluespotPack layer, String bluespotsStr) {
            List<BeaconDevice> packs = layer.getPacks();
            List<BeaconDevice> pendingPacks = layer.getPendingPacks();
            try {
                JSONArray json = new JSONArray(bluespotsStr);
                for (int k = 0; k < json.length(); k++) {
                    try {
                        JSONObject jsonBluepot = json.getJSONObject(k);
                        // deleted flag
                        boolean deleted = false;
                        // A missing "deleted" key means the entry is not a deletion.
                        try {
                            deleted = jsonBluepot.getBoolean("deleted");
                        } catch (JSONException e) {;} // event is not deleted
                        if (deleted) {
                            int number = jsonBluepot.getInt("number");
                            for (BeaconDevice pack : packs) {
                                if (pack.getFlags() == number) {
                                    // findPendingById keeps a number from being added to pending
                                    // twice.
                                    if (layer.findPendingById(pack.getFlags()) == null) {
                                        pendingPacks.add(pack);
                                    }
                                }
                            }
                            // removeAll takes every pending device out of packs, not only those
                            // matched by this entry.
                            packs.removeAll(pendingPacks);
                        } else {
                            BeaconDevice newPack = JsonHelper.parseBluespot(jsonBluepot);
                            boolean isSynced = false;
                            try {
                                isSynced = jsonBluepot.getBoolean("added");
                            } catch (JSONException e) {
                                isSynced = false;
                            }
                            boolean isModified = false;
                            try {
                                isModified = jsonBluepot.getBoolean("modified");
                            } catch (JSONException e) {
                                isModified = false;
                            }
                            try {
                                 if(jsonBluepot.has("replacedLabel")) {
                                    newPack.setScanLabel(jsonBluepot.getString("replacedLabel"));
                                }
                            } catch (JSONException e) {;}
                            boolean hasHistory = false;
                            try {
                                // An entry without lifestatus_modified reaches the catch and logs
                                // an error, and hasHistory stays false. With the flag set,
                                // new_batteries_at must parse with BluespotPack.dateFormat, or the
                                // status is not set.
                                hasHistory = jsonBluepot.getBoolean("lifestatus_modified");
                                newPack.setHasHistory(hasHistory);
                                if (hasHistory) {
                                    BeaconStatus status = new BeaconStatus();
                                    status.setDate(BluespotPack.dateFormat.parse(jsonBluepot.getString("new_batteries_at")));
                                    newPack.setStatus(status);
                                }
                            } catch (Exception e) {
                                Log.alwaysError(JsonHelper.class.getSimpleName(), e.getMessage());
                            }
                            // The synced flag is set on newPack before matching, so it reaches an
                            // existing pack only through copyFrom. The connected flag is set only
                            // on a matched pack.
                            newPack.setSynced(isSynced);
                            int number = newPack.getFlags();
                            boolean found = false;
                            for (BeaconDevice pack : packs) {
                                if (pack.getFlags() == number) {
                                    // stores a new config
                                    pack.copyFrom(newPack);
                                    pack.setConnected(isModified);
                                    pack.setHasHistory(hasHistory);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                packs.add(newPack);
                            }
                        }
                    } catch (JSONException e) {
                        AndroidLog.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                AndroidLog.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
            }
        }

    /**
     * Parses each element on its own. An element that is not an object, or lacks lon, lat or alt,
     * is logged and skipped.
     */
    public static ArrayList<BeaconDevice> parseBluespotList(String bluespotsStr) {
        ArrayList<BeaconDevice> beacons = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(bluespotsStr);
            for (int k = 0; k < json.length(); k++) {
                try {
                    JSONObject jsonBluepot = json.getJSONObject(k);
                    BeaconDevice beacon = JsonHelper.parseBluespot(jsonBluepot);
                    beacons.add(beacon);
                } catch (JSONException e) {
                    AndroidLog.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
        }
        return beacons;
    }

    /**
     * Expects [{floor_id, polygons: [[[x, y], ...], ...]}], with every point at altitude 0. Any
     * JSON error stops parsing and returns the floors completed before it.
     */
    public static List<Floor> parseBuildingCoverage(String bluespotsStr) {
        List<Floor> coverage = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(bluespotsStr);
            for (int k = 0; k < json.length(); k++) {
                JSONObject jsonFloor = json.getJSONObject(k);
                Floor floor = new Floor();
                int level = jsonFloor.getInt("floor_id");
                floor.setFloorNumber(level);
                JSONArray jsonPolygons = jsonFloor.getJSONArray("polygons");
                for (int i = 0; i < jsonPolygons.length(); i++) {
                    Track area = new Track();
                    JSONArray coords = jsonPolygons.getJSONArray(i);
                    for (int j = 0; j < coords.length(); j++) {
                        JSONArray geo = coords.getJSONArray(j);
                        double x = geo.getDouble(0);
                        double y = geo.getDouble(1);
                        area.addPoint(new GeoPoint(x, y, 0));
                    }
                    floor.addArea(area);
                }
                coverage.add(floor);
            }
        } catch (JSONException e) {
            Log.alwaysError(JsonHelper.class.getClass().getSimpleName(), "cannot parse building coverage file: " + e.getMessage());
        }
        return coverage;

    }

    /**
     * Parses coverage logs for parseCoverage's counterpart coverageToJson. name, wifi, ble,
     * markers ([x, y, z] points) and type are required, while date and storeDirPath are optional.
     * A log that fails a key or its date format is logged and skipped.
     */
    public static ArrayList<TrackLog> parseCoverage(String coverageStr) {
        ArrayList<TrackLog> coverage = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(coverageStr);
            for (int k = 0; k < json.length(); k++) {
                try {
                    JSONObject jsonLog = json.getJSONObject(k);
                    String name = jsonLog.getString("name");
                    boolean wifi = jsonLog.getBoolean("wifi");
                    boolean ble = jsonLog.getBoolean("ble");
                    JSONArray pathArray = jsonLog.getJSONArray("markers");
                    ArrayList<TimedPoint> points = new ArrayList<>();
                    for (int i = 0; i < pathArray.length(); i++) {
                        JSONArray gbl = pathArray.getJSONArray(i);
                        double x = gbl.getDouble(0), y = gbl.getDouble(1);
                        double z = gbl.getDouble(2);
                        GeoPoint point = new GeoPoint(x, y, z);
                        points.add(new TimedPoint(point));
                    }
                    String date = "";
                    if (jsonLog.has("date")) {
                        date = jsonLog.getString("date");
                    }
                    String type = jsonLog.getString("type");
                    TrackLog log = new TrackLog(name, points, wifi, ble, type);
                    if (jsonLog.has("storeDirPath")) {
                        log.setDirectory(jsonLog.getString("storeDirPath"));
                    }
                    if (!date.isEmpty()) {
                        // The date must match TimeUtils.dateFormat. A mismatch throws
                        // ParseException and drops this log.
                        log.setStartDate(TimeUtils.dateFormat.parse(date));
                    }
                    coverage.add(log);

                } catch (JSONException e) {
                    AndroidLog.logError("JsonHelper", "JSONException parseCoverageJsonStr " + e.getMessage());
                } catch (ParseException e) {
                    AndroidLog.logError("JsonHelper", "JSONException cannot parse date: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            AndroidLog.logError("JsonHelper", "JSONException parseCoverageJsonStr " + e.getMessage());
        }
        return coverage;
    }
}
