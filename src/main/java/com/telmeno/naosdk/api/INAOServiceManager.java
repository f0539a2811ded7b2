package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.storage.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the files the SDK synchronizes for an application key.
 */
public interface INAOServiceManager {

    /**
     * The key's folder under the ".nao" root: the root, then the first half of the key (integer
     * division, as StorageDirs.hashedDir). The root may end with a separator or not.
     */
    static File getAppDir(String rootPath, String key) {
        return new File(rootPath, key.substring(0, key.length() / 2));
    }

    /**
     * The text of the key's app.json, or null when it was never synchronized or cannot be read.
     * The encoded app.jsonx form is not read.
     */
    static String getAppJsonStringFromRootPath(String rootPath, String key) {
        try {
            return FileUtils.readFile(new File(getAppDir(rootPath, key), "app.json").getPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads the alerts of a file: either an app.json, whose "alerts" are taken, or a bare array of
     * alerts. Alerts whose "is_on" is false are left out. Each rule is {"type": a TALERTRULE name,
     * "region_id"}; the key names the application the file belongs to.
     */
    static List<NaoAlert> parseAlertsFromFile(String path, String key) throws IOException, JSONException {
        String text = FileUtils.readFile(path).trim();
        JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("alerts");
        List<NaoAlert> alerts = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject a = array.getJSONObject(i);
            if (!a.optBoolean("is_on", true)) {
                continue;
            }
            ArrayList<NAOAlertRule> rules = new ArrayList<>();
            JSONArray rs = a.optJSONArray("rules");
            for (int j = 0; rs != null && j < rs.length(); j++) {
                JSONObject r = rs.getJSONObject(j);
                rules.add(new NAOAlertRule(0, TALERTRULE.valueOf(r.getString("type")), r.optInt("region_id", -1), -1, -1));
            }
            alerts.add(new NaoAlert(a.getInt("id"), a.optString("name"), a.optString("content"), rules, 0L, 0L));
        }
        return alerts;
    }
}
