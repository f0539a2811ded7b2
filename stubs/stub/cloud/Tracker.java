/*
 * Stand-in for the cloud's live trackable positions (part of the cloud stand-in, see CloudStub): the real broker and
 * location service can't be had here. It runs a real MQTT broker (Moquette) and walks every trackable along its site's
 * graph at the trackable's speed; every 2 s it publishes the positions to the site's mqtt_topic as the JSON array the
 * app parses (tag_id, lon, lat, alt, loc_updated_at, loc_uncertainty, zone_ids, measurements, debug_enabled);
 * a measurement's source is the label of the installed beacon that heard the trackable (the app looks it up in its
 * beacon list).
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static stub.cloud.Store.all;
import static stub.cloud.Store.d;
import static stub.cloud.Store.i;
import static stub.cloud.Store.s;

class Tracker {
    static final long PERIOD = 2000;

    /** A position of a trackable. */
    static class Fix {
        double lon, lat, alt, uncertainty;
        long at;
        List<String> zones = new ArrayList<>();
        boolean ble;
        String beacon; // label of the nearest installed beacon, the measurement's source
    }

    /** A graph node: position and floor altitude; neighbours by id. */
    static class Node {
        double lon, lat, alt;
        int building;
        List<String> next = new ArrayList<>();
    }

    /** Where a trackable walks: from node a to node b, done metres along. */
    static class Walk {
        String a, b;
        double done;
        Random rnd;
        Fix fix;
    }

    final Store store;
    final Server broker = new Server();
    final Map<Integer, Walk> walks = new HashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    Tracker(Store store, int port) throws IOException {
        this.store = store;
        Properties p = new Properties();
        p.setProperty("port", String.valueOf(port));
        p.setProperty("host", "0.0.0.0");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("netty.epoll", "false");
        broker.startServer(p);
        timer.scheduleAtFixedRate(this::tick, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    void stop() {
        timer.shutdownNow();
        broker.stopServer();
    }

    Fix fix(int trackable) {
        Walk w = walks.get(trackable);
        return w == null ? null : w.fix;
    }

    /** The walkable graph of a site: every building graph of its deployments, node ids prefixed by the building. */
    Map<String, Node> graph(JsonObject site) {
        Map<String, Node> nodes = new HashMap<>();
        for (JsonObject dep : Store.where(store.deployments, "site_id", i(site, "id")))
            for (JsonObject b : all(dep.getAsJsonArray("buildings"))) {
                int bid = i(b, "id");
                JsonObject g = store.graphs.get(bid);
                if (g == null) continue;
                Map<String, double[]> at = new HashMap<>();
                for (JsonObject n : all(g.getAsJsonArray("n"))) at.put(s(n, "id"), new double[]{d(n, "mx"), d(n, "my")});
                Map<String, Double> alt = new HashMap<>();
                for (JsonObject f : all(b.getAsJsonArray("floors"))) alt.put(String.valueOf(i(f, "id")), store.floorAlt(f, site));
                for (JsonObject level : all(g.getAsJsonArray("d")))
                    for (JsonObject f : all(level.getAsJsonArray("lvl")))
                        for (JsonObject e : all(f.getAsJsonArray("l"))) link(nodes, bid, at, s(e, "n1"), s(e, "n2"), alt.get(s(f, "id")), alt.get(s(f, "id")));
                for (JsonObject c : all(g.getAsJsonArray("cl")))
                    if (c.has("f1") && c.has("f2")) link(nodes, bid, at, s(c, "n1"), s(c, "n2"), alt.get(s(c, "f1")), alt.get(s(c, "f2")));
            }
        return nodes;
    }

    static void link(Map<String, Node> nodes, int bid, Map<String, double[]> at, String n1, String n2, Double alt1, Double alt2) {
        if (at.get(n1) == null || at.get(n2) == null || alt1 == null || alt2 == null) return;
        Node a = node(nodes, bid, n1, at.get(n1), alt1), b = node(nodes, bid, n2, at.get(n2), alt2);
        a.next.add(bid + ":" + n2);
        b.next.add(bid + ":" + n1);
    }

    static Node node(Map<String, Node> nodes, int bid, String id, double[] at, double alt) {
        Node n = nodes.computeIfAbsent(bid + ":" + id, k -> new Node());
        n.lon = at[0];
        n.lat = at[1];
        n.alt = alt;
        n.building = bid;
        return n;
    }

    static double metres(double lon1, double lat1, double alt1, double lon2, double lat2, double alt2) {
        double dy = (lat2 - lat1) * Store.M_PER_DEG, dx = (lon2 - lon1) * Store.M_PER_DEG * Math.cos(Math.toRadians(lat1));
        return Math.sqrt(dx * dx + dy * dy + (alt2 - alt1) * (alt2 - alt1));
    }

    void tick() {
        try {
            Map<String, byte[]> out = new HashMap<>();
            synchronized (store) {
                for (JsonObject site : all(store.sites)) {
                    Map<String, Node> nodes = graph(site);
                    JsonArray payload = new JsonArray();
                    for (JsonObject t : Store.where(store.trackables, "site_id", i(site, "id"))) {
                        Fix f = move(i(t, "id"), nodes, t.has("speed") ? d(t, "speed") : 1.0, site);
                        if (f == null) continue;
                        JsonObject r = Store.obj("tag_id", i(t, "id"), "lon", f.lon, "lat", f.lat, "alt", Math.round(f.alt), "loc_updated_at", f.at,
                                "loc_uncertainty", f.uncertainty, "zone_ids", f.zones);
                        if (f.ble) r.add("measurements", Store.G.toJsonTree(new Object[]{Store.obj("source", f.beacon)}));
                        if (Store.is(t, "debug_enabled")) r.addProperty("debug_enabled", true);
                        payload.add(r);
                    }
                    if (payload.size() > 0) out.put(s(site, "mqtt_topic"), Store.G.toJson(payload).getBytes(StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, byte[]> e : out.entrySet())
                broker.internalPublish(MqttMessageBuilders.publish().topicName(e.getKey()).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                        .payload(Unpooled.copiedBuffer(e.getValue())).build(), "cloud-stub");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Moves a trackable PERIOD further along the graph; null when its site has no walkable graph. */
    Fix move(int id, Map<String, Node> nodes, double speed, JsonObject site) {
        Walk w = walks.get(id);
        if (nodes.isEmpty()) {
            walks.remove(id);
            return null;
        }
        if (w == null || !nodes.containsKey(w.a) || !nodes.containsKey(w.b) || !nodes.get(w.a).next.contains(w.b)) {
            Random rnd = w == null ? new Random(id) : w.rnd;
            w = new Walk();
            w.rnd = rnd;
            List<String> ids = new ArrayList<>(nodes.keySet());
            java.util.Collections.sort(ids);
            w.a = w.b = ids.get(rnd.nextInt(ids.size()));
            walks.put(id, w);
        }
        double left = speed * PERIOD / 1000.0;
        for (int guard = 0; guard < 100; guard++) {
            Node a = nodes.get(w.a), b = nodes.get(w.b);
            double len = Math.max(0.5, metres(a.lon, a.lat, a.alt, b.lon, b.lat, b.alt));
            if (!w.a.equals(w.b) && w.done + left < len) {
                w.done += left;
                break;
            }
            left -= w.a.equals(w.b) ? 0 : len - w.done;
            List<String> next = new ArrayList<>(b.next);
            if (next.size() > 1) next.remove(w.a);   // don't turn back unless at a dead end
            if (next.isEmpty()) break;
            w.a = w.b;
            w.b = next.get(w.rnd.nextInt(next.size()));
            w.done = 0;
        }
        Node a = nodes.get(w.a), b = nodes.get(w.b);
        double len = Math.max(0.5, metres(a.lon, a.lat, a.alt, b.lon, b.lat, b.alt)), k = w.a.equals(w.b) ? 0 : Math.min(1, w.done / len);
        Fix f = new Fix();
        f.lon = a.lon + (b.lon - a.lon) * k;
        f.lat = a.lat + (b.lat - a.lat) * k;
        f.alt = a.alt + (b.alt - a.alt) * k;
        f.at = Store.now();
        double nearest = Double.MAX_VALUE;
        for (JsonObject p : store.planOf(a.building)) {
            double m = metres(f.lon, f.lat, f.alt, d(p, "lon"), d(p, "lat"), d(p, "alt"));
            if (Math.abs(d(p, "alt") - f.alt) < 2 && store.beacon(p) != null && m < nearest) {
                nearest = m;
                f.beacon = s(store.beacon(p), "label");
            }
        }
        f.ble = nearest < 15;
        f.uncertainty = f.ble ? Math.round((1 + nearest / 4) * 10) / 10.0 : 10;
        for (JsonObject z : Store.where(store.zones, "site_id", i(site, "id")))
            if (i(z, "building_id") == a.building && Math.abs(d(z, "alt") - f.alt) < 2 && Store.inside(z.getAsJsonArray("polygon"), f.lon, f.lat))
                f.zones.add(String.valueOf(i(z, "id")));
        w.fix = f;
        return f;
    }
}
