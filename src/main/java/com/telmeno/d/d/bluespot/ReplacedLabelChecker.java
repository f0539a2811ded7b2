/*
 * Tells whether a beacon label has been replaced, using a map loaded through
 * JsonHelper.loadBeaconReplacements or, failing that, the selected zone's saved boundary delta
 * file.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.install.MapController;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplacedLabelChecker extends DownloadableResource {

    private SiteBundle project;

    private Map<String, String> replacedLabels = new HashMap<>();

    public ReplacedLabelChecker(SiteBundle project) {
        super(project.getSite().getSourceType(), -1);
        this.project = project;
    }

    /**
     * Reads the JSON array at the selected zone's boundary save path. It returns true when an
     * entry's "replacedLabel" equals the name, ignoring case, and its "number" is above 0. No
     * selected zone, a missing file or bad JSON gives false after logging.
     */
    private boolean hasStoredReplacement(String beaconName) {
        Building building = MapController.getInstance().getSelectedZone();

        if (building != null) {
            try {
                JSONArray storedLabels = new JSONArray(FileUtils.readFile(building.getBoundary().getSavePath()));

                for (int i = 0; i < storedLabels.length(); i++) {
                    JSONObject storedLabelandQuantity = storedLabels.getJSONObject(i);

                    if (storedLabelandQuantity.has("replacedLabel") && storedLabelandQuantity.getString("replacedLabel").equalsIgnoreCase(beaconName)) {
                        if (storedLabelandQuantity.getInt("number") > 0) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.alwaysWarn(ReplacedLabelChecker.class.getSimpleName(), ex.getMessage());
            }
        }

        return false;
    }

    public SiteBundle getProject() {
        return this.project;
    }

    /**
     * The map lookup is case-sensitive, while the stored-file check ignores case.
     */
    public boolean isReplaced(String label) {
        Log.restricted(ReplacedLabelChecker.class.getSimpleName(), label + " replaced? " + (replacedLabels.keySet().contains(label) || hasStoredReplacement(label)));
        return replacedLabels.keySet().contains(label) || hasStoredReplacement(label);
    }

    public void reload() {
        JsonHelper.loadBeaconReplacements(this);
    }

    public void setReplacedLabels(Map<String, String> replacedLabels) {
        this.replacedLabels = replacedLabels;
    }
}
