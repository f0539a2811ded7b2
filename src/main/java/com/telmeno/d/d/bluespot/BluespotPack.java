/*
 * Keeps the beacon devices of one building, edits them locally and turns the edits into server
 * requests. setPacks replaces the list with a fetched one, keeping each slot's manual mark and
 * rebuilding the slot map; addPack, removePack and the mark methods change devices in place. save
 * writes the delta JSON and stores sourceTime + 1, which keeps needsUpdate true until the
 * deployment plan PUT, or the SequentialSyncTask wrapping it, succeeds, stores sourceTime again
 * and deletes the delta file. Negative flags mark locally created devices, and pendingPacks holds
 * removed devices that were not yet synced.
 */
package com.telmeno.d.d.bluespot;

import android.util.Log;

import androidx.core.util.Pair;

import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.Building;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.naologger.service.HttpHelperHolder;

import okhttp3.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BluespotPack extends DownloadableResource {
    private ArrayList<BeaconDevice> packs = new ArrayList<>();
    /**
     * Removed devices whose isSynced was false; cleared by setPacks and trimmed by addPack when a
     * new device takes the same local id.
     */
    private ArrayList<BeaconDevice> pendingPacks = new ArrayList<>();
    private boolean forced = false;
    /**
     * Set only by markInstalled when a device becomes manual, and cleared by setPacks; it gates
     * the babids post.
     */
    private boolean hasPendingUpdate = false;
    private SiteBundle project;
    private Building session;
    /**
     * Devices keyed by slot, rebuilt only in setPacks; devices added later with addPack are not
     * put in it.
     */
    private HashMap<Integer, BeaconDevice> packsById = new HashMap<>();
    public static final DateFormat dateFormat;

    static {
        new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss +s", Locale.ENGLISH);
    }

    public BluespotPack(Building session, long minTime) {
        super(session.getCoordinateSystem().getResourceId(), minTime);
        this.project = session.getCoordinateSystem();
        this.session = session;
    }

    /**
     * Looks up a removed, unsynced device by its flags value, which for local devices is the
     * negative id from nextLocalId.
     */
    public BeaconDevice findPendingById(int flags2) {
        for (BeaconDevice beaconDevice : pendingPacks) {
            if (beaconDevice.getFlags() == flags2) {
                return beaconDevice;
            }
        }
        return null;
    }

    protected PostTextTask getDeploymentPlanPostable() {
        if (needsDeployment()) {
            String bluespotsJsonStr = JsonHelper.toBluespotJsonString(this, true);
            Log.d(BluespotPack.class.getSimpleName(), "getBluespotDeployementPlanPostable >> bluespotsJsonStr: " + bluespotsJsonStr);
            // Sends the plan as form field "bluespot_deployment_plan" with "_method" set to "put".
            // An empty response body counts as success, which commits the stored time and deletes
            // the delta file.
            return new PostTextTask(ApiUrls.bluespotsUrl(getSession()), "bluespot_deployment_plan", bluespotsJsonStr, "_method", "put") {
                @Override
                public boolean isSuccess(String str) {
                    boolean isSuccess = str.isEmpty();
                    if (isSuccess) {
                        BluespotPack.this.storeTime(BluespotPack.this.sourceTime);
                        FileUtils.deleteFile(BluespotPack.this.getSavePath());
                    }
                    return isSuccess;
                }
            };
        }
        return null;
    }

    public ArrayList<BeaconDevice> getPacks() {
        return this.packs;
    }

    public HashMap<Integer, BeaconDevice> getPacksById() {
        return this.packsById;
    }

    public Building getSession() {
        return this.session;
    }

    /**
     * Space-separated babIds of manual devices with a trailing space; for example, babIds 12 and
     * 34 give "12 34 ".
     */
    public String getActiveNames() {
        String names = "";
        for (BeaconDevice beaconDevice : this.packs) {
            if (beaconDevice.isManual()) {
                names = names + beaconDevice.getBabId() + " ";
            }
        }
        return names;
    }

    public SiteBundle getProject() {
        return this.project;
    }

    public Collection<String> getSelectedNames() {
        Collection<String> selectedNames = new ArrayList<>();
        for (BeaconDevice pack : this.packs) {
            if (pack.isScanEnabled()) {
                selectedNames.add(pack.getCustomAdvId());
            }
        }
        return selectedNames;
    }

    protected PostTextTask getBabidsPostable() {
        if (hasPendingUpdateFlag()) {
            // Built only while hasPendingUpdate is set; success needs the response text to contain
            // "beacons updated".
            return new PostTextTask(ApiUrls.seenBeaconsUrl(), "babids", getActiveNames(), "secret_key", "SECRET_KEY_PLACEHOLDER") {
                @Override
                public boolean isSuccess(String str) {
                    return str.contains("beacons updated");
                }
            };
        }
        return null;
    }

    public String getSavePath() {
        return StorageDirs.installDeltaFile(this);
    }

    /**
     * Returns one below the lowest negative flag, or -1 when no flag is negative. For example,
     * flags 5, -1 and -3 give -4, so the new id is below every current device's flag.
     */
    public int nextLocalId() {
        int minVal = 0;
        for (BeaconDevice pack : this.packs) {
            if (pack.getFlags() < 0 && pack.getFlags() < minVal) {
                minVal = pack.getFlags();
            }
        }
        return minVal - 1;
    }

    /**
     * Snapshot keys minus the custom advertising ids of scan-enabled devices; removeAll drops
     * every copy of a matching name.
     */
    public Collection<String> getRemovedNames() {
        Collection<String> removed = new ArrayList<>();
        removed.addAll(getKnownNames());
        removed.removeAll(getSelectedNames());
        return removed;
    }

    public int countSelected() {
        int count = 0;
        for (BeaconDevice pack : this.packs) {
            if (pack.isManual()) {
                count++;
            }
        }
        return count;
    }

    public int countEnabled() {
        int count = 0;
        for (BeaconDevice pack : this.packs) {
            if (pack.isIdentityChanged()) {
                count++;
            }
        }
        return count;
    }

    public int countNewNames() {
        return getSelectedNames().size();
    }

    /**
     * Only the babids request is collected here; the deployment plan goes through getUpdateTask
     * instead.
     */
    public List<PostTextTask> getPostables() {
        List<PostTextTask> postRequests = new ArrayList<>();
        PostTextTask baIdsPostable = getBabidsPostable();
        if (baIdsPostable != null) {
            postRequests.add(baIdsPostable);
        }
        return postRequests;
    }

    public ArrayList<BeaconDevice> getPendingPacks() {
        return pendingPacks;
    }

    public Collection<String> getAllLabels() {
        Collection<String> labels = new ArrayList<>();
        for (BeaconDevice pack : this.packs) {
            if (!pack.getCustomAdvId().isEmpty()) {
                labels.add(pack.getCustomAdvId());
            }
        }
        return labels;
    }

    public Collection<String> getKnownNames() {
        return this.project.getSurveyData().getSnapshotKeys();
    }

    public int countPacks() {
        return this.packs.size();
    }

    public SequentialSyncTask getUpdateTask() {
        // Null when needsDeployment is false; SequentialSyncTask receives it as is.
        final PostTextTask deploymentPlanPostable = getDeploymentPlanPostable();
        final BluespotPack bluespotPack = this;
        return new SequentialSyncTask(deploymentPlanPostable, this) {
            @Override
            public boolean isSuccess(String str) {
                // Only the exact string "success" counts. The stored time then returns to
                // sourceTime and the delta file is deleted, as in the plan's own isSuccess.
                if ("success".equals(str)) {
                    bluespotPack.storeTime(bluespotPack.sourceTime);
                    FileUtils.deleteFile(BluespotPack.this.getSavePath());
                    return true;
                }
                return false;
            }

            @Override
            public String getName() {
                return "BluespotPack Update";
            }
        };
    }

    public boolean isForced() {
        return this.forced;
    }

    public boolean hasPendingUpdateFlag() {
        return this.hasPendingUpdate;
    }

    public boolean hasActiveBluespot() {
        for (BeaconDevice pack : this.packs) {
            if (pack != null && pack.isEncrypted() && pack.isScanEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** A beacon that BeaconLayer marks for attention: identity changed or batteries to replace. */
    public boolean needsAttention() {
        for (BeaconDevice pack : this.packs) {
            if (pack.isIdentityChanged() || pack.needsBatteryReplacement()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any device has a negative (local) flag or is connected, or when removed devices
     * wait in pendingPacks.
     */
    public boolean needsDownload() {
        for (BeaconDevice pack : this.packs) {
            if ((pack != null && pack.getFlags() < 0) || pack.isConnected()) {
                return true;
            }
        }
        return this.pendingPacks.size() > 0;
    }

    /**
     * Reloads devices from stored JSON and fills babId and name from the survey snapshots. It then
     * marks every device with a custom advertising id as pending.
     */
    public void reloadBoundary() {
        JsonHelper.loadBluespots(this);
        bindPacks();
        for (BeaconDevice pack : this.packs) {
            if (!pack.getCustomAdvId().isEmpty()) {
                pack.markPending();
            }
        }
    }

    protected void bindPacks() {
        GraphSnapshot.SnapshotMap labels = this.project.getSurveyData().getSnapshots();
        for (BeaconDevice pack : this.packs) {
            // Devices with a previous identity keep their babId and name instead of taking the
            // snapshot values.
            if (pack.getPreviousIdentity() == null) {
                applyTimestamp(pack, labels);
                applyLabel(pack);
            }
        }
    }

    public boolean needsDeployment() {
        return isForced() || needsUpdate();
    }

    public boolean needsUpdate() {
        // save stores sourceTime + 1, so any local save makes this true until an accepted
        // deployment stores sourceTime again.
        return needsDownload() || getStoredTime() > this.sourceTime;
    }

    public void setPacks(ArrayList<BeaconDevice> fetchedList) {
        // Remembers the slots marked manual before the list is replaced, so the mark survives a
        // refetch; for example, a manual device in slot 3 leaves the fetched slot-3 device manual.
        Set<Integer> selected = new HashSet();
        for (BeaconDevice beaconDevice : this.packs) {
            if (beaconDevice.isManual()) {
                selected.add(beaconDevice.getSlot());
            }
        }
        this.packs = fetchedList;
        this.pendingPacks = new ArrayList();
        setUpdatePending(false);
        setForced(false);
        this.packsById.clear();
        for (BeaconDevice pack : this.packs) {
            // With duplicate slots, the later device wins in packsById.
            this.packsById.put(pack.getSlot(), pack);
            if (selected.contains(pack.getSlot())) {
                pack.setManual(true);
            }
        }
    }

    public boolean save() {
        String packsJson = JsonHelper.toDeltaJsonString(this, true);
        // A null delta JSON leaves both the file and the stored time untouched.
        if (packsJson == null) {
            return false;
        }
        com.telmeno.helpers.Log.restricted("JsonHelper", "DBG_INSTALL save() >> BluespotPack: " + packsJson);
        try {
            String fileName = getSavePath();
            FileUtils.writeFile(packsJson, fileName);
            // Storing one past sourceTime is what needsUpdate detects as an unsent local change.
            storeTime(this.sourceTime + 1);
            return true;
        } catch (IOException e) {
            com.telmeno.helpers.Log.writeToLog(BluespotPack.class.getSimpleName(), "Cannot save Beacon: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public void bindPack(BeaconDevice pack) {
        applyTimestamp(pack, this.project.getSurveyData().getSnapshots());
    }

    /**
     * Snapshot entries are Pairs keyed by custom advertising id, with the babId (Long) first and
     * the display name second; applyLabel reads the second half.
     */
    public void applyTimestamp(BeaconDevice pack, GraphSnapshot.SnapshotMap labels) {
        String name = pack.getCustomAdvId();
        if (labels.containsKey(name)) {
            pack.setBabId((Long) ((Pair) labels.get(name)).first);
        }
    }

    public void setForced(boolean val) {
        this.forced = val;
    }

    public void setUpdatePending(boolean val) {
        this.hasPendingUpdate = val;
    }

    public void applyLabel(BeaconDevice pack) {
        GraphSnapshot.SnapshotMap labels = this.project.getSurveyData().getSnapshots();
        if (labels.containsKey(pack.getCustomAdvId())) {
            pack.setBeaconName((String) ((Pair) labels.get(pack.getCustomAdvId())).second);
        }
    }

    @Override
    protected String getAltitude() {
        String result = super.getAltitude();
        // The old life-status file is deleted first, so a failed download does not leave a
        // previous copy behind.
        FileUtils.deletePath(StorageDirs.lifeStatusFile(this));
        Response response = HttpHelperHolder.getInstance().getHttpHelper().downloadFile(ApiUrls.beaconsDashboardUrl(this.project, this.session.getBuildingNumber()), StorageDirs.lifeStatusFile(this), null);
        // Succeeds only when the inherited download returned "success" and the dashboard response
        // is successful; the response is closed on either path.
        if (response == null || !response.isSuccessful() || result == null || !result.equals("success")) {
            if (response != null) {
                response.close();
            }
            return null;
        }
        response.close();
        return "success";
    }

    /**
     * Each key is matched by findPackByKey, and unknown keys are skipped. hasPendingUpdate is set
     * only when a device switches to manual, while lastSeen is written for every match.
     */
    public void markInstalled(long[] updated, Long lastSeen) {
        for (long val : updated) {
            BeaconDevice beaconDevice = findPackByKey(val);
            if (beaconDevice != null) {
                if (!beaconDevice.isManual()) {
                    beaconDevice.setManual(true);
                    setUpdatePending(true);
                }
                beaconDevice.setLastSeen(lastSeen);
            }
        }
    }

    /**
     * Visible devices are all cleared first, so afterwards only the listed ones among them stay
     * scan-enabled. Listed devices that are not visible are enabled too, while unlisted hidden
     * ones keep their state.
     */
    public void markSelected(long[] updated) {
        for (BeaconDevice beaconDevice : this.packs) {
            if (beaconDevice.isVisible()) {
                beaconDevice.setScanEnabled(false);
            }
        }
        for (long val : updated) {
            BeaconDevice beaconDevice = findPackByKey(val);
            if (beaconDevice != null) {
                beaconDevice.setScanEnabled(true);
            }
        }
    }

    /**
     * Same two-pass pattern as markSelected, applied to the locked flag.
     */
    public void markVisible(long[] updated) {
        for (BeaconDevice beaconDevice : this.packs) {
            if (beaconDevice.isVisible()) {
                beaconDevice.setLocked(false);
            }
        }
        for (long val : updated) {
            BeaconDevice beaconDevice = findPackByKey(val);
            if (beaconDevice != null) {
                beaconDevice.setLocked(true);
            }
        }
    }

    @Override
    public boolean isStale() {
        return true;
    }

    public void addPack(BeaconDevice pack) {
        // The device gets a fresh negative id, an empty custom advertising id and synced set to
        // true, so removing it later does not add it to pendingPacks.
        int localId = nextLocalId();
        pack.setFlags(localId);
        pack.setConfigured(false);
        pack.withCustomAdvId("");
        pack.setSynced(true);
        this.packs.add(pack);
        Iterator it = this.pendingPacks.iterator();
        BeaconDevice toRemove = null;
        while (it.hasNext()) {
            BeaconDevice item = (BeaconDevice) it.next();
            if (item.getFlags() == localId) {
                toRemove = item;
                break;
            }
        }
        // toRemove stays null when no pending device has this id.
        this.pendingPacks.remove(toRemove);
    }

    public void removePack(BeaconDevice pack) {
        boolean required = this.packs.remove(pack);
        // ArrayList.add returns true, so removing a listed device always saves; unsynced devices
        // are also kept in pendingPacks.
        if (required && !pack.isSynced()) {
            required = this.pendingPacks.add(pack);
        }
        if (required) {
            save();
        }
    }

    public BeaconDevice findPackByKey(long babId) {
        for (BeaconDevice pack : this.packs) {
            // Only the low 22 bits of the ids are compared
            if (pack.getBabId() != null && (pack.getBabId() & 4194303 ^ 4194303 & babId) == 0) {
                return pack;
            }
        }
        return null;
    }

    public BeaconDevice findPackByName(String name) {
        for (BeaconDevice pack : this.packs) {
            if (pack.getCustomAdvId().equals(name)) {
                return pack;
            }
        }
        return null;
    }

    /**
     * Compares the beacon name from index start onward; for example, name "AB1234" with start 2
     * matches suffix "1234". Names no longer than start never match.
     */
    public BeaconDevice findPackBySuffix(String suffix, int start) {
        for (BeaconDevice pack : this.packs) {
            if (pack.getBeaconName() != null && !pack.getBeaconName().isEmpty() && pack.getBeaconName().length() > start && pack.getBeaconName().substring(start).equals(suffix)) {
                return pack;
            }
        }
        return null;
    }

    public BeaconDevice findPackById(int id) {
        for (BeaconDevice pack : this.packs) {
            if (pack.getFlags() == id) {
                return pack;
            }
        }
        return null;
    }
}
