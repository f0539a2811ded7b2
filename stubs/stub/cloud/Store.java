/*
 * Stand-in for the cloud's database (part of the cloud stand-in, see CloudStub): the real servers can't be had here.
 * It loads the data set of stubs/data into memory, answers every query from it, applies what POSTs send, keeps uploads
 * in a work folder and builds PDBs and each application's app.json from the site's data. Nothing here is canned.
 */
package stub.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

class Store {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    // measurement_type of an upload -> key prefix of its counters in the deployment JSON
    static final String[][] COVERAGE = {{"constitutive", "constit_coverage"}, {"evaluation", "eval_coverage"},
            {"tracking_constitutive", "tracking_constit_coverage"}, {"tracking_evaluation", "tracking_eval_coverage"}};
    static final long DAY = 86400000L, BATTERY_LIFE = 3 * 365 * DAY, MFA_VALIDITY = 600000L;
    static final double M_PER_DEG = 111195.0;

    /** A refusal: HTTP status plus the {"error","message"} body the app shows. */
    static class Fail extends RuntimeException {
        final int code;
        final String error;

        Fail(int code, String error, String message) {
            super(message);
            this.code = code;
            this.error = error;
        }
    }

    final File data, work;
    final String loggerSecret;
    final int mqttPort;
    final Random rnd = new Random();
    final JsonArray users, sites, deployments, beacons, plan, replacements, zones, trackables, apps, missions;
    final JsonArray logs = new JsonArray(), positions = new JsonArray();
    final Map<Integer, JsonObject> graphs = new HashMap<>(), pdbs = new HashMap<>();
    final Map<Integer, Long> graphTime = new HashMap<>(), planTime = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String[]> mfaCodes = new HashMap<>();
    final Map<String, JsonObject> tickets = new HashMap<>(), uploads = new HashMap<>();
    final Map<Integer, Map<Integer, String>> reports = new HashMap<>();
    Tracker tracker;

    Store(File data, File work, int mqttPort) throws IOException {
        this.data = data;
        this.work = work;
        this.mqttPort = mqttPort;
        users = load("users.json");
        sites = load("sites.json");
        deployments = load("deployments.json");
        beacons = load("beacons.json");
        plan = load("plan_bluespots.json");
        replacements = load("beacon_replacements.json");
        zones = load("zones.json");
        trackables = load("trackables.json");
        apps = load("applications.json");
        missions = load("missions.json");
        loggerSecret = read(new File(data, "logger_secret_key.txt")).trim();
        long planMod = new File(data, "plan_bluespots.json").lastModified();
        for (JsonObject d : all(deployments))
            for (JsonObject b : all(d.getAsJsonArray("buildings"))) {
                int id = i(b, "id");
                File g = new File(data, "graphs/" + id + ".json");
                if (g.exists()) {
                    graphs.put(id, JsonParser.parseString(read(g)).getAsJsonObject());
                    graphTime.put(id, g.lastModified());
                }
                planTime.put(id, planMod);
            }
    }

    // ---- small JSON helpers

    JsonArray load(String name) throws IOException {
        return JsonParser.parseString(read(new File(data, name))).getAsJsonArray();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static int i(JsonObject o, String k) {
        return o.get(k).getAsInt();
    }

    static double d(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean is(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonElement get(JsonObject o, String k) {
        return o == null || !o.has(k) ? JsonNull.INSTANCE : o.get(k);
    }

    static List<JsonObject> all(JsonArray a) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : a) r.add(e.getAsJsonObject());
        return r;
    }

    static List<JsonObject> where(JsonArray a, String k, Object v) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : all(a)) if (String.valueOf(v).equals(s(o, k))) r.add(o);
        return r;
    }

    static JsonObject byId(JsonArray a, int id) {
        List<JsonObject> r = where(a, "id", id);
        return r.isEmpty() ? null : r.get(0);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2)
            o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : G.toJsonTree(kv[k + 1]));
        return o;
    }

    static JsonElement parse(String text, String what) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new Fail(422, "invalid_" + what, "Cannot read " + what + ": " + e.getMessage());
        }
    }

    static String fmt(String pattern, long t) {
        return new SimpleDateFormat(pattern).format(t);
    }

    String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < bytes; k++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

    // ---- lookups with access checks

    JsonObject user(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw new Fail(401, "unauthorized", "Sign in first: a valid remember_token is required");
        return byId(users, id);
    }

    JsonObject site(JsonObject user, int id) {
        JsonObject s = byId(sites, id);
        if (s == null) throw new Fail(404, "not_found", "No site " + id);
        for (JsonElement e : user.getAsJsonArray("site_ids")) if (e.getAsInt() == id) return s;
        throw new Fail(403, "forbidden", "No access to site " + id);
    }

    JsonObject deployment(JsonObject user, int id) {
        JsonObject d = byId(deployments, id);
        if (d == null) throw new Fail(404, "not_found", "No deployment " + id);
        site(user, i(d, "site_id"));
        return d;
    }

    JsonObject depOf(int buildingId) {
        for (JsonObject d : all(deployments))
            if (byId(d.getAsJsonArray("buildings"), buildingId) != null) return d;
        return null;
    }

    JsonObject building(JsonObject user, int id) {
        JsonObject d = depOf(id);
        if (d == null) throw new Fail(404, "not_found", "No building " + id);
        return byId(deployment(user, i(d, "id")).getAsJsonArray("buildings"), id);
    }

    /** The building of a site, refused when it belongs to another site. */
    JsonObject building(JsonObject site, String id) {
        JsonObject d = id == null || !id.matches("\\d+") ? null : depOf(Integer.parseInt(id));
        if (d == null || i(d, "site_id") != i(site, "id")) throw new Fail(404, "not_found", "No building " + id + " in this site");
        return byId(d.getAsJsonArray("buildings"), Integer.parseInt(id));
    }

    File floorFile(JsonObject user, int id, String ext) {
        for (JsonObject d : all(deployments))
            for (JsonObject b : all(d.getAsJsonArray("buildings")))
                if (byId(b.getAsJsonArray("floors"), id) != null) {
                    deployment(user, i(d, "id"));
                    File f = new File(data, "floors/" + id + ext);
                    if (!f.exists()) throw new Fail(404, "not_found", "Floor " + id + " has no " + ext);
                    return f;
                }
        throw new Fail(404, "not_found", "No floor " + id);
    }

    JsonObject siteOfBuilding(int buildingId) {
        return byId(sites, i(depOf(buildingId), "site_id"));
    }

    double floorAlt(JsonObject floor, JsonObject site) {
        return d(floor, "relative_altitude") + i(site, "msl") + i(site, "geoid_height");
    }

    /** The floor of a building whose altitude is nearest to alt. */
    JsonObject floorAt(int buildingId, double alt) {
        JsonObject site = siteOfBuilding(buildingId), best = null;
        for (JsonObject f : all(byId(depOf(buildingId).getAsJsonArray("buildings"), buildingId).getAsJsonArray("floors")))
            if (best == null || Math.abs(floorAlt(f, site) - alt) < Math.abs(floorAlt(best, site) - alt)) best = f;
        return best;
    }

    List<JsonObject> planOf(int buildingId) {
        return where(plan, "building_id", buildingId);
    }

    List<JsonObject> sitePlan(int siteId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject d : where(deployments, "site_id", siteId))
            for (JsonObject b : all(d.getAsJsonArray("buildings"))) r.addAll(planOf(i(b, "id")));
        return r;
    }

    JsonObject beacon(JsonObject planEntry) {
        return planEntry.has("beacon_id") ? byId(beacons, i(planEntry, "beacon_id")) : null;
    }

    JsonObject beaconByLabel(String label) {
        for (JsonObject b : all(beacons)) if (s(b, "label").equalsIgnoreCase(label)) return b;
        return null;
    }

    static String identity(JsonObject b) {
        return "iBeacon@" + s(b, "uuid") + ":" + i(b, "major") + ":" + i(b, "minor");
    }

    // ---- sign-in

    JsonObject userByEmail(String email) {
        for (JsonObject u : all(users)) if (s(u, "email").equalsIgnoreCase(email)) return u;
        return null;
    }

    /** users/code_mfa: 200 when the user has no MFA; otherwise a fresh code is "mailed" to the outbox and 202 returned. */
    int mfa(String email) throws IOException {
        JsonObject u = email == null ? null : userByEmail(email);
        if (u == null || !is(u, "mfa")) return 200;
        String code = String.format("%06d", rnd.nextInt(1000000));
        mfaCodes.put(s(u, "email").toLowerCase(), new String[]{code, String.valueOf(now() + MFA_VALIDITY)});
        File mail = new File(work, "outbox/" + s(u, "email") + ".txt");
        mail.getParentFile().mkdirs();
        Files.write(mail.toPath(), ("Your verification code: " + code + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("[cloud-stub] MFA code for " + email + ": " + code + " (also in " + mail + ")");
        return 202;
    }

    /** The logger_secret_key the app sends with the sign-in and the beacon search must be the data set's; it grants nothing else. */
    void logger(String secret) {
        if (!loggerSecret.equals(secret)) throw new Fail(403, "invalid_logger", "Unknown logger application");
    }

    JsonObject login(Map<String, String> form, String host) {
        logger(form.get("logger_secret_key"));
        JsonObject u = userByEmail(String.valueOf(form.get("email")));
        if (u == null || !s(u, "password").equals(form.get("password")))
            throw new Fail(401, "invalid_credentials", "Invalid email or password");
        if (is(u, "mfa")) {
            String[] sent = mfaCodes.remove(s(u, "email").toLowerCase());
            if (sent == null || Long.parseLong(sent[1]) < now() || !sent[0].equals(form.get("mfa_code")))
                throw new Fail(401, "invalid_mfa_code", "Invalid or expired verification code");
        }
        String token = null;
        for (Map.Entry<String, Integer> e : tokens.entrySet()) if (e.getValue() == i(u, "id")) token = e.getKey();
        if (token == null) tokens.put(token = hex(16), i(u, "id"));
        JsonArray ss = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("site_ids")) ss.add(siteJson(byId(sites, e.getAsInt()), token, host, true));
        return obj("id", i(u, "id"), "name", s(u, "name"), "remember_token", token, "admin", is(u, "admin"), "groups", get(u, "groups"), "sites", ss);
    }

    // ---- sites, deployments, buildings, floors

    JsonObject siteJson(JsonObject site, String token, String host, boolean sessions) {
        JsonObject s = site.deepCopy();
        s.addProperty("mqtt_topic_url", "tcp://" + host + ":" + mqttPort);
        if (sessions) {
            JsonArray a = new JsonArray();
            for (JsonObject d : where(deployments, "site_id", i(site, "id"))) a.add(deploymentJson(d, token));
            s.add("deployment_sessions", a);
        }
        return s;
    }

    JsonObject deploymentJson(JsonObject d, String token) {
        JsonObject r = obj("id", i(d, "id"), "dbbuild_status", s(d, "dbbuild_status"), "status", s(d, "status"));
        long graph = 0;
        JsonArray bs = new JsonArray();
        for (JsonObject b : all(d.getAsJsonArray("buildings"))) {
            int id = i(b, "id");
            graph = Math.max(graph, graphTime.getOrDefault(id, 0L));
            JsonArray fs = new JsonArray();
            for (JsonObject f : all(b.getAsJsonArray("floors"))) fs.add(floorJson(f, token));
            bs.add(obj("id", id, "name", s(b, "name"), "coverage_modified_at", planTime.get(id), "floors", fs));
        }
        r.addProperty("graph_modified_at", graph);
        for (String[] c : COVERAGE) {
            long t = 0;
            List<JsonObject> l = logsOf(i(d, "id"), c[0], null);
            for (JsonObject log : l) t = Math.max(t, log.get("uploaded_at").getAsLong());
            r.addProperty(c[1] + "_modified_at", t);
            r.addProperty(c[1] + "_nb_logs", l.size());
        }
        r.add("buildings", bs);
        return r;
    }

    JsonObject floorJson(JsonObject f, String token) {
        int id = i(f, "id");
        File png = new File(data, "floors/" + id + ".png"), ps = new File(data, "floors/" + id + ".psjson");
        String q = "?src=naoservice&remember_token=" + token;
        JsonObject r = obj("id", id, "name", s(f, "name"), "level_number", i(f, "level_number"),
                "relative_altitude", d(f, "relative_altitude"), "ext", png.exists() ? ".png" : null,
                "blueprint_modified_at", png.lastModified(), "blueprint_url", png.exists() ? "/floors/" + id + ".png" + q : null,
                "blueprint_json_url", ps.exists() ? "/floors/" + id + ".psjson" + q : null,
                "georeference_modified_at", new File(data, "floors/" + id + ".xml").lastModified());
        if (png.exists()) {
            try {
                byte[] h = Files.readAllBytes(png.toPath()); // IHDR: width and height at bytes 16 and 20
                r.addProperty("blueprint_width", ((h[16] & 255) << 24) | ((h[17] & 255) << 16) | ((h[18] & 255) << 8) | (h[19] & 255));
                r.addProperty("blueprint_height", ((h[20] & 255) << 24) | ((h[21] & 255) << 16) | ((h[22] & 255) << 8) | (h[23] & 255));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return r;
    }

    JsonObject graph(JsonObject dep, JsonObject building) {
        if (byId(dep.getAsJsonArray("buildings"), i(building, "id")) == null)
            throw new Fail(404, "not_found", "Building " + i(building, "id") + " is not in deployment " + i(dep, "id"));
        JsonObject g = graphs.get(i(building, "id"));
        return g != null ? g : obj("id", 0, "sys", "wgs84", "src", "web", "n", new JsonArray(), "d", new JsonArray(), "cl", new JsonArray());
    }

    /** draw_graph: stores the graph under the building whose floors it names, as the next revision. */
    long drawGraph(JsonObject dep, String text) {
        JsonObject g;
        Set<String> named = new HashSet<>();
        try {
            g = parse(text, "graph").getAsJsonObject();
            g.getAsJsonArray("n").size();
            for (JsonObject level : all(g.getAsJsonArray("d")))
                for (JsonObject f : all(level.getAsJsonArray("lvl"))) named.add(s(f, "id"));
            for (JsonObject c : all(g.getAsJsonArray("cl"))) {
                if (c.has("f1")) named.add(s(c, "f1"));
                if (c.has("f2")) named.add(s(c, "f2"));
            }
        } catch (RuntimeException e) {
            if (e instanceof Fail) throw e;
            throw new Fail(422, "invalid_graph", "The graph needs n, d[].lvl[] and cl: " + e.getMessage());
        }
        for (JsonObject b : all(dep.getAsJsonArray("buildings"))) {
            Set<String> floors = new HashSet<>();
            for (JsonObject f : all(b.getAsJsonArray("floors"))) floors.add(String.valueOf(i(f, "id")));
            if (named.isEmpty() || !floors.containsAll(named)) continue;
            int id = i(b, "id");
            JsonObject old = graphs.get(id);
            g.addProperty("id", old == null ? 1 : i(old, "id") + 1);
            graphs.put(id, g);
            graphTime.put(id, now());
            return graphTime.get(id);
        }
        throw new Fail(422, "invalid_graph", "The graph's floors " + named + " are not the floors of one building of deployment " + i(dep, "id"));
    }

    // ---- beacons

    JsonArray shipped(JsonObject site) {
        JsonArray a = new JsonArray();
        for (JsonObject b : where(beacons, "site_id", i(site, "id")))
            a.add(G.toJsonTree(new Object[]{b.get("babid").getAsLong(), s(b, "label"), s(b, "mac_address")}));
        return a;
    }

    JsonArray planJson(JsonObject site, JsonObject building) {
        JsonArray a = new JsonArray();
        for (JsonObject p : planOf(i(building, "id"))) {
            JsonObject r = p.deepCopy(), b = beacon(p);
            r.remove("building_id");
            r.add("label", b != null ? b.get("label") : get(p, "label"));
            r.add("babid", get(b, "babid"));
            r.add("adv_id_full", b == null ? JsonNull.INSTANCE : G.toJsonTree(identity(b)));
            // the identity the site gives this spot: site UUID, building as major, slot as minor
            r.addProperty("custom_adv_id", "iBeacon@" + s(site, "beacon_uuid") + ":" + (i(building, "id") & 0xffff) + ":" + i(p, "id"));
            a.add(r);
        }
        return a;
    }

    JsonArray dashboard(JsonObject building) {
        JsonArray a = new JsonArray();
        long now = now();
        for (JsonObject p : planOf(i(building, "id"))) {
            JsonObject b = beacon(p);
            Integer battery = b == null || b.get("battery").isJsonNull() ? null : i(b, "battery");
            String date = s(b, "battery_date");
            Long seen = b == null || b.get("last_seen_at").isJsonNull() ? null : b.get("last_seen_at").getAsLong();
            Integer notSeen = seen == null ? null : (int) ((now - seen) / DAY), eol = null;
            try {
                if (date != null) eol = (int) ((new SimpleDateFormat("yyyy/MM/dd").parse(date).getTime() + BATTERY_LIFE - now) / DAY);
            } catch (java.text.ParseException e) {
                date = null;
            }
            String status = b == null || battery == null && eol == null ? "unknown"
                    : battery != null && battery == 0 ? "dead"
                    : battery != null && battery < 10 || eol != null && eol < 0 ? "critical"
                    : battery != null && battery < 30 || eol != null && eol < 90 || notSeen != null && notSeen > 7 ? "warning" : "healthy";
            a.add(obj("id", i(p, "id"), "mac_address", get(b, "mac_address"), "days_not_seen", notSeen, "battery", battery,
                    "hw_issue", get(b, "hw_issue"), "days_before_or_after_end_of_life", eol, "life_status", status,
                    "battery_date", date == null ? "Unknown" : date));
        }
        return a;
    }

    /** Floor coverage: a 20 m square around every beacon of the floor. */
    JsonArray coverages(JsonObject building) {
        JsonArray a = new JsonArray();
        JsonObject site = siteOfBuilding(i(building, "id"));
        for (JsonObject f : all(building.getAsJsonArray("floors"))) {
            JsonArray polys = new JsonArray();
            for (JsonObject p : planOf(i(building, "id"))) {
                if (Math.abs(d(p, "alt") - floorAlt(f, site)) > 2) continue;
                double lon = d(p, "lon"), lat = d(p, "lat"), dy = 10 / M_PER_DEG, dx = dy / Math.cos(Math.toRadians(lat));
                polys.add(G.toJsonTree(new double[][]{{lon - dx, lat - dy}, {lon + dx, lat - dy}, {lon + dx, lat + dy}, {lon - dx, lat + dy}}));
            }
            a.add(obj("floor_id", i(f, "id"), "polygons", polys));
        }
        return a;
    }

    JsonArray search(JsonObject user, String label) {
        JsonArray a = new JsonArray();
        Set<String> mine = new HashSet<>();
        for (JsonElement e : user.getAsJsonArray("site_ids")) mine.add(e.getAsString());
        for (JsonObject b : all(beacons)) {
            if (label == null || !s(b, "label").toLowerCase().contains(label.toLowerCase())) continue;
            if (s(b, "site_id") != null && !mine.contains(s(b, "site_id"))) continue;
            JsonElement seen = b.get("last_seen_at");
            a.add(obj("label", s(b, "label"), "id", i(b, "id"), "babid", b.get("babid"), "babid_hex", Long.toHexString(b.get("babid").getAsLong()),
                    "name", s(b, "name"), "mac_address", s(b, "mac_address"), "uuid", s(b, "uuid"),
                    "days_not_seen", seen.isJsonNull() ? null : (now() - seen.getAsLong()) / DAY, "battery", b.get("battery")));
        }
        return a;
    }

    int seen(String babids) {
        int n = 0;
        for (String id : babids == null ? new String[0] : babids.trim().split("\\s+")) {
            if (id.isEmpty()) continue;
            for (JsonObject b : all(beacons))
                if (b.get("babid").getAsLong() == Long.decode(id)) {
                    b.addProperty("last_seen_at", now());
                    n++;
                }
        }
        return n;
    }

    static final String[] PLAN_KEYS = {"lon", "lat", "alt", "is_beacon", "is_ble_listener", "tags", "comment", "provider",
            "encryption_enabled_at", "encryption_key", "encrypted_uuid", "rotation_period", "nb_batteries", "tx_power",
            "tx_period_ms", "voltage_min", "voltage_delta_max", "used_capacity", "average_current"};

    /** plan_bluespots PUT: updates, adds ("number":"") and deletes ("deleted":true) spots of one building. */
    void updatePlan(JsonObject site, JsonObject building, String text) {
        int bid = i(building, "id"), number = 0, slot = 0;
        for (JsonObject p : all(plan)) {
            number = Math.max(number, i(p, "number"));
            slot = Math.max(slot, i(p, "id"));
        }
        for (JsonObject o : all(parse(text, "bluespot_deployment_plan").getAsJsonArray())) {
            String num = s(o, "number");
            JsonObject p = null;
            for (JsonObject e : planOf(bid)) if (num != null && !num.isEmpty() && String.valueOf(i(e, "number")).equals(num)) p = e;
            if (o.has("deleted")) {
                if (p != null) plan.remove(p);
                continue;
            }
            if (p == null) plan.add(p = obj("number", ++number, "id", ++slot, "building_id", bid));
            for (String k : PLAN_KEYS) if (o.has(k)) p.add(k, o.get(k));
            String label = s(o, "label"), replaced = s(o, "replacedLabel");
            JsonObject b = label == null ? null : beaconByLabel(label);
            p.remove("label");
            p.remove("beacon_id");
            if (b != null) {
                p.addProperty("beacon_id", i(b, "id"));
                b.addProperty("site_id", i(site, "id"));
            } else if (label != null) p.addProperty("label", label);
            if (b != null && replaced != null && !replaced.isEmpty() && !replaced.equalsIgnoreCase(label))
                replacements.add(obj("site_id", i(site, "id"), "old_label", replaced, "new_label", s(b, "label"),
                        "date", fmt("yyyy-MM-dd HH:mm:ss", now()), "physical_beacon_id", i(b, "id")));
            if (b != null && o.has("new_batteries_at")) {
                b.addProperty("battery_date", s(o, "new_batteries_at").substring(0, 10).replace('-', '/'));
                b.addProperty("battery", 100);
            }
        }
        planTime.put(bid, now());
    }

    // ---- trackables

    JsonArray trackablesJson(JsonObject site) {
        JsonArray a = new JsonArray();
        for (JsonObject t : where(trackables, "site_id", i(site, "id"))) {
            JsonObject r = t.deepCopy();
            r.remove("speed");
            Tracker.Fix f = tracker.fix(i(t, "id"));
            r.add("lon", f == null ? JsonNull.INSTANCE : G.toJsonTree(f.lon));
            r.add("lat", f == null ? JsonNull.INSTANCE : G.toJsonTree(f.lat));
            r.add("alt", f == null ? JsonNull.INSTANCE : G.toJsonTree(Math.round(f.alt)));
            r.add("loc_uncertainty", f == null ? JsonNull.INSTANCE : G.toJsonTree(f.uncertainty));
            if (f != null) r.addProperty("loc_updated_at", fmt("yyyy/MM/dd HH:mm:ss", f.at));
            r.add("zones", G.toJsonTree(f == null ? new ArrayList<String>() : f.zones));
            r.addProperty("is_present", f != null && now() - f.at < 300000);
            for (String k : new String[]{"debug_enabled", "debug_server_time", "debug_logger_time"}) if (!r.has(k)) r.add(k, JsonNull.INSTANCE);
            a.add(r);
        }
        return a;
    }

    /** start/stop_logging_multiple: switches the server-side debug logging of the listed trackables. */
    int logging(JsonObject site, String ids, boolean on) {
        int n = 0;
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JsonObject t = id.trim().isEmpty() ? null : byId(trackables, Integer.parseInt(id.trim()));
            if (t == null || i(t, "site_id") != i(site, "id")) continue;
            t.addProperty("debug_enabled", on);
            t.addProperty("debug_server_time", now());
            n++;
        }
        return n;
    }

    /** record_location: keeps the position a user's device sent (people tracking); returns how many the site holds. */
    int recordLocation(JsonObject site, Map<String, String> form) {
        JsonObject p = G.toJsonTree(form).getAsJsonObject();
        p.addProperty("site_id", i(site, "id"));
        positions.add(p);
        System.out.println("[cloud-stub] position recorded: " + G.toJson(p));
        return where(positions, "site_id", i(site, "id")).size();
    }

    // ---- measurement uploads

    List<JsonObject> logsOf(int dep, String type, String building) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject l : all(logs))
            if (i(l, "deployment_id") == dep && (type == null || type.equals(s(l, "type"))) && (building == null || building.equals(s(l, "building_id"))))
                r.add(l);
        return r;
    }

    JsonObject ticket(JsonObject dep, Map<String, String> q) {
        String id = hex(12), type = q.getOrDefault("measurement_type", "unknown");
        tickets.put(id, obj("deployment_id", i(dep, "id"), "type", type, "building_id", q.get("building_id"), "comment", q.get("comment")));
        // The reply copies the fields of an S3 browser POST upload, where S3 puts the uploaded
        // file's name in place of ${filename} in the key. Unlike S3, this stub hands out no policy
        // or signature: the form only has to send back the ticket id, which storeUpload looks up
        // in tickets.
        return obj("url", "/s3/measurements", "key", "deployments/" + i(dep, "id") + "/" + type + "/${filename}", "ticket", id, "success_action_status", "201");
    }

    /** The upload target: checks the ticket, stores the file under its key. */
    String storeUpload(Map<String, String> form, String fileName, byte[] content) throws IOException {
        JsonObject t = tickets.get(form.get("ticket"));
        if (t == null) throw new Fail(403, "invalid_ticket", "Unknown upload ticket");
        if (fileName == null || form.get("key") == null) throw new Fail(400, "missing_file", "The form needs key and a file");
        String key = form.get("key").replace("${filename}", new File(fileName).getName());
        // S3 stores any key that the signed policy's conditions allow and treats ".." as plain
        // characters. This stub instead requires the key to start with the ticket's
        // deployments/<id>/ prefix and refuses "..", because the key becomes a file path under
        // work/uploads on the next line.
        if (!key.startsWith("deployments/" + i(t, "deployment_id") + "/") || key.contains("..")) throw new Fail(403, "invalid_key", "Key outside the ticket");
        File f = new File(work, "uploads/" + key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        JsonObject u = t.deepCopy();
        u.addProperty("path", f.getPath());
        uploads.put(key, u);
        return key;
    }

    /** upload_measurements POST file=<key>: the upload becomes a log of the deployment. */
    void confirmUpload(JsonObject dep, String key) {
        JsonObject u = key == null ? null : uploads.get(key);
        if (u == null || i(u, "deployment_id") != i(dep, "id")) throw new Fail(404, "not_found", "No upload " + key);
        String name = new File(key).getName().replaceAll("\\.zip$", "");
        logs.add(obj("deployment_id", i(dep, "id"), "type", s(u, "type"), "building_id", s(u, "building_id"), "comment", s(u, "comment"),
                "name", name, "key", key, "uploaded_at", now()));
    }

    JsonArray logsJson(JsonObject dep, String type, String building) {
        String actions = s(byId(sites, i(dep, "site_id")), "allowed_actions");
        JsonArray a = new JsonArray();
        for (JsonObject l : logsOf(i(dep, "id"), type, building))
            a.add(obj("name", s(l, "name"), "wifi", actions.contains("Wi-Fi"), "ble", actions.contains("BLE"), "type", s(l, "type"),
                    "comment", s(l, "comment"), "markers", new JsonArray()));
        return a;
    }

    // ---- PDB and distribution root

    /** Builds the site's PDB (format "stub-pdb/1": one JSON object of its floors, beacons, zones and route graphs) from the deployment's data. */
    JsonObject generatePdb(JsonObject dep) {
        JsonObject site = byId(sites, i(dep, "site_id"));
        if (!s(site, "allowed_actions").contains("Generate PDB")) throw new Fail(403, "forbidden", "PDB generation is not allowed on this site");
        JsonArray floors = new JsonArray(), bcs = new JsonArray(), zs = new JsonArray();
        JsonObject gs = new JsonObject();
        for (JsonObject b : all(dep.getAsJsonArray("buildings"))) {
            int bid = i(b, "id");
            for (JsonObject f : all(b.getAsJsonArray("floors")))
                floors.add(obj("id", i(f, "id"), "building_id", bid, "name", s(f, "name"), "level", i(f, "level_number"), "altitude", floorAlt(f, site)));
            for (JsonObject p : planOf(bid)) {
                JsonObject be = beacon(p);
                if (be == null || p.has("is_beacon") && !is(p, "is_beacon")) continue;
                bcs.add(obj("label", s(be, "label"), "babid", be.get("babid"), "mac_address", s(be, "mac_address"), "uuid", s(be, "uuid"),
                        "major", i(be, "major"), "minor", i(be, "minor"), "custom_uuid", s(site, "beacon_uuid"), "custom_major", bid & 0xffff,
                        "custom_minor", i(p, "id"), "lon", d(p, "lon"), "lat", d(p, "lat"), "alt", d(p, "alt"),
                        "floor_id", i(floorAt(bid, d(p, "alt")), "id"), "building_id", bid, "rssi_1m", -59));
            }
            if (graphs.containsKey(bid)) gs.add(String.valueOf(bid), graphs.get(bid));
        }
        for (JsonObject z : where(zones, "site_id", i(site, "id")))
            zs.add(obj("id", i(z, "id"), "name", s(z, "name"), "category", s(z, "category"), "building_id", i(z, "building_id"),
                    "floor_id", i(floorAt(i(z, "building_id"), d(z, "alt")), "id"), "alt", d(z, "alt"), "polygon", z.get("polygon")));
        JsonObject old = pdbs.get(i(site, "id"));
        JsonObject pdb = obj("format", "stub-pdb/1", "id", i(site, "id"), "generation_id", old == null ? 1 : i(old, "generation_id") + 1,
                "date", String.valueOf(now()), "site_id", i(site, "id"), "deployment_id", i(dep, "id"),
                "floors", floors, "beacons", bcs, "zones", zs, "graphs", gs);
        pdbs.put(i(site, "id"), pdb);
        return pdb;
    }

    JsonObject appByKey(String key) {
        for (JsonObject a : all(apps)) if (key.equals(s(a, "service_key")) || key.equals(s(a, "debug_key"))) return a;
        throw new Fail(404, "not_found", "No application with this key");
    }

    JsonObject appJson(JsonObject app, String host) {
        JsonObject site = byId(sites, i(app, "site_id")), pdb = pdbs.get(i(site, "id"));
        long date = pdb == null ? 0 : Long.parseLong(s(pdb, "date"));
        Set<String> uuids = new TreeSet<>();
        uuids.add(s(site, "beacon_uuid"));
        List<JsonObject> spots = sitePlan(i(site, "id"));
        for (JsonObject p : spots) {
            date = Math.max(date, Math.max(planTime.get(i(p, "building_id")), graphTime.getOrDefault(i(p, "building_id"), 0L)));
            if (beacon(p) != null) uuids.add(s(beacon(p), "uuid"));
        }
        JsonArray regions = new JsonArray();
        for (JsonObject z : where(zones, "site_id", i(site, "id"))) {
            List<String> inside = new ArrayList<>();
            for (JsonObject p : spots)
                if (i(p, "building_id") == i(z, "building_id") && Math.abs(d(p, "alt") - d(z, "alt")) < 2 && beacon(p) != null
                        && inside(z.getAsJsonArray("polygon"), d(p, "lon"), d(p, "lat"))) inside.add(s(beacon(p), "label"));
            regions.add(obj("id", i(z, "id"), "name", s(z, "name"), "category", s(z, "category"), "building_id", i(z, "building_id"),
                    "alt", d(z, "alt"), "polygon", z.get("polygon"), "beacons", inside));
        }
        JsonArray ps = new JsonArray();
        if (pdb != null)
            ps.add(obj("id", i(pdb, "id"), "date", s(pdb, "date"), "generation_id", i(pdb, "generation_id"), "file", "pdbs/" + i(pdb, "id") + ".jscx"));
        return obj("date", date, "name", s(app, "name"),
                "sites", new JsonObject[]{obj("id", i(site, "id"), "name", s(site, "name"), "lat", d(site, "latitude"), "lon", d(site, "longitude"),
                        "radius", d(site, "radius"), "uuids", uuids)},
                "alerts", app.get("alerts"), "regions", regions, "beacon_monitoring", obj("enable", is(app, "beacon_monitoring")),
                "analytics", obj("enabled_auto", is(app, "analytics_auto")), "pdbs", ps,
                "tracking", obj("url", "tcp://" + host + ":" + mqttPort, "topic", "sites/" + i(site, "id") + "/devices"));
    }

    /** The SDK's uploads of a key (analytics, beacon_reports): the file is kept under <work>/<kind>/<key>/. */
    int storeReport(String key, String kind, Map<String, String> form, String fileName, byte[] content) throws IOException {
        appByKey(key);
        if (content == null) throw new Fail(400, "missing_file", "The form needs a file");
        File f = new File(work, kind + "/" + key + "/" + form.get("identifier") + "-" + new File(fileName).getName());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return new String(content, StandardCharsets.UTF_8).split("\n").length;
    }

    JsonObject pdbFile(JsonObject app, int id) {
        JsonObject pdb = pdbs.get(i(app, "site_id"));
        if (pdb == null || i(pdb, "id") != id) throw new Fail(404, "not_found", "No PDB " + id + " for this application");
        return pdb;
    }

    static boolean inside(JsonArray polygon, double x, double y) {
        boolean in = false;
        for (int k = 0, j = polygon.size() - 1; k < polygon.size(); j = k++) {
            double xi = polygon.get(k).getAsJsonArray().get(0).getAsDouble(), yi = polygon.get(k).getAsJsonArray().get(1).getAsDouble();
            double xj = polygon.get(j).getAsJsonArray().get(0).getAsDouble(), yj = polygon.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // ---- beacon-configuration missions

    JsonArray missionsJson(JsonObject site) {
        JsonArray a = new JsonArray();
        for (JsonObject m : where(missions, "site_id", i(site, "id"))) {
            Map<Integer, String> rep = reports.getOrDefault(i(m, "id"), new HashMap<>());
            JsonArray bs = new JsonArray();
            boolean done = true;
            for (JsonElement slot : m.getAsJsonArray("slots"))
                for (JsonObject p : sitePlan(i(site, "id")))
                    if (i(p, "id") == slot.getAsInt()) {
                        JsonObject b = beacon(p);
                        String state = rep.getOrDefault(slot.getAsInt(), "NOT_SEEN");
                        done &= state.equals("PROCESSED") || state.equals("NOT_APPLICABLE");
                        bs.add(obj("id", i(p, "id"), "flags", i(p, "number"), "mac_address", get(b, "mac_address"), "babid", get(b, "babid"),
                                "label", b != null ? b.get("label") : get(p, "label"), "state", state));
                    }
            a.add(obj("id", i(m, "id"), "name", s(m, "name"), "state", rep.isEmpty() ? "NON_EXECUTED" : done ? "COMPLETED" : "IN_PROGRESS",
                    "configuration", m.get("configuration"), "beacons", bs));
        }
        return a;
    }

    /** The firmware zip (firmwares/<id>.zip) that a mission of one of the user's sites flashes. */
    File firmwareFile(JsonObject user, int id) {
        for (JsonObject m : all(missions))
            if (i(m.getAsJsonObject("configuration"), "firmware_id") == id) {
                site(user, i(m, "site_id"));
                File f = new File(data, "firmwares/" + id + ".zip");
                if (f.exists()) return f;
            }
        throw new Fail(404, "not_found", "No firmware " + id);
    }

    /** A mission report: [{"id": slot, "state": "<BeaconState>"}, ...]. */
    int report(JsonObject user, int missionId, String text) {
        JsonObject m = byId(missions, missionId);
        if (m == null) throw new Fail(404, "not_found", "No mission " + missionId);
        site(user, i(m, "site_id"));
        Map<Integer, String> rep = reports.computeIfAbsent(missionId, k -> new HashMap<>());
        JsonArray a = parse(text, "report").getAsJsonArray();
        for (JsonObject r : all(a)) rep.put(i(r, "id"), s(r, "state"));
        return a.size();
    }
}
