/*
 * Models one installed beacon: its identity, slot, tags, health status and menu state, and the
 * attribute writes that configure it. The current identity is paired with previousIdentity, and
 * isIdentityChanged compares the two. That result decides which menu entries getActions offers and
 * which attributes buildInstallResetConfiguration writes. The raw statusJson is parsed on demand
 * by getOccupiedSlots and isStatusOk, while the parsed BeaconStatus feeds needsBatteryReplacement.
 * The menu actions are inner classes that set the device's actionLabel and syncPending before
 * handing off to a BluespotController, and the build*Configuration methods wrap attribute lists,
 * tagged with slot and customAdvId, in BeaconConfiguration objects.
 */
package com.telmeno.beacon;

import android.text.format.DateUtils;

import com.telmeno.beacon.install.BluespotController;
import com.telmeno.advertisement.ByteUtils;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.fota.AttributeType;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconAttribute;
import com.telmeno.naosdk.fota.BeaconConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconDevice {
    /**
     * Slot of this beacon in the configuration profile; passed into every BeaconConfiguration
     * built here and into toBeacon.
     */
    protected int slot;
    protected int flags;
    /**
     * Current identity. previousIdentity holds the one last recorded by updatePreviousIdentity or
     * refreshIdentity, and a difference between them makes the sync action appear.
     */
    protected BeaconIdentity identity;
    protected BeaconIdentity previousIdentity;
    protected boolean configured;
    /**
     * Empty means no custom advertisement ID; hasCustomAdvId, getActions and RemoveBeaconAction's
     * availability all depend on it being non-empty.
     */
    protected String customAdvId = "";
    protected boolean encrypted;
    protected String beaconName = "";
    protected String shortName = "";
    /**
     * Millisecond timestamp, checked with DateUtils.isToday in needsBatteryReplacement.
     */
    protected long lastSeen;
    protected boolean connected;
    /**
     * Parsed status; null until set, which makes needsBatteryReplacement return false.
     */
    protected BeaconStatus status;
    protected boolean paired;
    protected boolean readOnly;
    protected boolean visible = true;
    /**
     * Label of the last chosen menu action; written by setSelectedAction, by each action's
     * execute, and emptied by clearSelectedAction.
     */
    protected String actionLabel;
    protected boolean busy = false;
    protected BeaconMenuAction selectedAction;
    protected GeoPoint location;
    protected String vendorName = "Example Vendor";
    /**
     * getTags returns this live list, so callers that change it change this device; setTags and
     * copyFrom replace the reference instead of copying entries.
     */
    private List<String> tags = new ArrayList<>();
    protected boolean locked;
    /**
     * Nullable numeric ID; updatePreviousIdentity overwrites it with the identity's numeric ID,
     * and toBeacon sends 0 when it is null.
     */
    protected Long babId;

    /**
     * Raw status JSON; empty means no status, which getOccupiedSlots reports as -1 and isStatusOk
     * as false.
     */
    protected String statusJson = "";
    /**
     * Once true, an UNKNOWN health state no longer triggers needsBatteryReplacement; setStatus
     * turns it on for encrypted beacons reported HEALTHY.
     */
    protected boolean manual;
    protected boolean maintenance;
    protected String scanLabel = "";
    protected boolean scanEnabled;
    protected boolean syncPending;
    protected boolean encryptionEnabled;

    /**
     * Returns a fixed prefix only for manufacturers that Manufacturers.isPartner accepts,
     * otherwise an empty string.
     */
    public static String vendorPrefix(String manufacturer) {
        return Manufacturers.isPartner(manufacturer) ? "ACME" : "";
    }

    public List<String> getTags() {
        return tags;
    }

    protected boolean hasHistory;
    protected boolean pending;
    protected boolean synced;

    /**
     * Clears the pending sync flag and asks the user to scan the replacement beacon; getActions
     * offers it only when a custom advertisement ID exists.
     */
    private class ReplaceBeaconAction extends BeaconMenuAction {
        public ReplaceBeaconAction() {
            super("Replace beacon");
        }

        @Override
        public void execute(BluespotController controller) {
            // getLabel resolves to this action's own label, so the action's label is copied into
            // the device's actionLabel.
            setLabel(getLabel());
            setSyncPending(false);
            controller.getBeaconView().showMessageText("Scan the beacon you want to install");
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    /**
     * Clears the pending sync flag and starts the controller's reset task with true; offered under
     * the same condition as beacon replacement.
     */
    private class ReplaceBatteryAction extends BeaconMenuAction {
        public ReplaceBatteryAction() {
            super("Replace battery");
        }

        @Override
        public void execute(BluespotController controller) {
            setLabel(getLabel());
            setSyncPending(false);
            controller.launchResetTask(true);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    /**
     * Starts the controller's configuration task with false; getActions adds it only when the
     * identity changed and a custom advertisement ID is set.
     */
    private class SyncAdvIdAction extends BeaconMenuAction {
        public SyncAdvIdAction() {
            super("Synchronize Adv ID");
        }

        @Override
        public void execute(BluespotController controller) {
            setLabel(getLabel());
            setSyncPending(false);
            controller.launchConfigurationTask(false);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    private class RemoveBeaconAction extends BeaconMenuAction {
        public RemoveBeaconAction() {
            super("Remove beacon");
        }

        @Override
        public void execute(BluespotController controller) {
            // Unlike the other actions, leaves syncPending as it was.
            setLabel(getLabel());
            controller.removeBeacon();
        }

        /**
         * Reports available only while customAdvId is non-empty, even though getActions always
         * lists it.
         */
        @Override
        public boolean isAvailable() {
            return !getCustomAdvId().isEmpty();
        }
    }

    private class AddPhotoAction extends BeaconMenuAction {
        public AddPhotoAction()  {
            super("Add photo");
        }

        @Override
        public void execute(BluespotController controller) {
            // The selected action is dropped, but actionLabel still receives this action's label. This
            // differs from clearSelectedAction, which empties the label.
            selectedAction = null;
            setLabel(getLabel());
            controller.takePhoto(BeaconDevice.this);
        }

        @Override
        public boolean isAvailable() {
            // Always false, so by the BeaconMenuAction contract this entry is listed by getActions
            // but not meant to be displayed.
            return false;
        }
    }

    /**
     * Create a default beacon based on a known babId.
     */
    public BeaconDevice(Long babId, double lng, double lat, double alt) {
        // Argument order is longitude, latitude, altitude, matching the GeoPoint constructor.
        this(babId, new GeoPoint(lng,lat,alt));
    }

    /**
     * Only babId and location are set; identity and status stay null, so buildAdvConfiguration and
     * similar calls need setIdentity first.
     */
    public BeaconDevice(Long babId, GeoPoint loc) {
        this.babId = babId;
        this.location = loc;
    }

    /**
     * Counts how many of the two lowest bits of mapping are set; higher bits are ignored. Example:
     * mapping 3 gives spare 1 plus paired 1, returning 2; mapping 2 gives 0 + 1 = 1.
     */
    public static int decodeSlots(int mapping) {
        int gridPairedCount = 0;
        int gridSpareCount = gridPairedCount + (mapping & 0x1);
        gridPairedCount += (mapping & 0x2) / 2;
        return gridSpareCount + gridPairedCount;
    }

    /**
     * Requires identity to be set. Produces the plain-advertisement list in order: format, UUID,
     * major, minor, all taken from identity.
     */
    private ArrayList<BeaconAttribute> buildAdvAttributes() {
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();

        BeaconAttribute adv;
        // Format value 1 is written for the default UUID, 0 for any other.
        if (identity.isDefaultUuid()) {
            // Advertisement format
            adv = new BeaconAttribute("adv format", "42533131-322D-4D2D-412D-505354001700",
                    AttributeType.UINT8, new byte[]{1});
        } else {
            adv = new BeaconAttribute("adv format", "42533131-322D-4D2D-412D-505354001700",
                    AttributeType.UINT8, new byte[]{0});
        }
        BeaconAttribute uuid = new BeaconAttribute("UUID", "42533131-322D-4D2D-412D-505354001401",
                AttributeType.STRING128, ByteUtils.stringToBytes(identity.getUuid()));
        BeaconAttribute major = new BeaconAttribute("Major", "42533131-322D-4D2D-412D-505354001402",
                AttributeType.UINT16, ByteUtils.intToBytes(identity.getMajor()));
        BeaconAttribute minor = new BeaconAttribute("Minor", "42533131-322D-4D2D-412D-505354001403",
                AttributeType.UINT16, ByteUtils.intToBytes(identity.getMinor()));

        attributes.add(adv);
        attributes.add(uuid);
        attributes.add(major);
        attributes.add(minor);

        return attributes;
    }

    /**
     * Encrypted-advertisement list: format value 2, then key, rotation period and UUID drawn from
     * the ClientInfo's name, count and version. The UUID attribute reuses the characteristic ID of
     * the plain UUID in buildAdvAttributes.
     */
    private ArrayList<BeaconAttribute> buildEncryptionAttributes(PositioningConfig.ClientInfo encryption) {
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();

        BeaconAttribute adv = new BeaconAttribute("Adv format", "42533131-322D-4D2D-412D-505354001700",
                AttributeType.UINT8, new byte[]{2});
        BeaconAttribute key = new BeaconAttribute("Encryption key", "aaaaaaaa-bbbb-cccc-dddd-000000000001",
                AttributeType.STRING128, ByteUtils.stringToBytes(encryption.getName()));
        BeaconAttribute rotation = new BeaconAttribute("Ciphering rotation period hour",
                "aaaaaaaa-bbbb-cccc-dddd-000000000002", AttributeType.UINT8,
                ByteUtils.intToBytes(encryption.getCount()));
        BeaconAttribute uuid = new BeaconAttribute("UUID for encrypted beacon",
                "42533131-322D-4D2D-412D-505354001401", AttributeType.STRING128,
                ByteUtils.stringToBytes(encryption.getVersion()));


        attributes.add(adv);
        attributes.add(key);
        attributes.add(rotation);
        attributes.add(uuid);

        return attributes;
    }

    public void setBeaconName(String name) {
        beaconName = name;
    }

    public String getStatusJson() {
        return statusJson;
    }

    public void setConnected(boolean state) {
        connected = state;
    }

    /**
     * Decodes the occupied battery slot mapping from statusJson through decodeSlots. Returns -1
     * when statusJson is empty, not valid JSON, or lacks an integer under that key, because getInt
     * throws JSONException in those cases.
     */
    public int getOccupiedSlots() {
        if (statusJson.isEmpty()) {
            return -1;
        }

        JSONObject status;
        try {
            status = new JSONObject(statusJson);

            int mapping = status.getInt("occuped_batterie_slots");
            return decodeSlots(mapping);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void setPaired(boolean pairedState) {
        paired = pairedState;
    }

    public boolean hasIdentity() {
        return (identity != null);
    }

    public void setFlags(int aFlags) {
        flags = aFlags;
    }

    public boolean hasTags() {
        return !getTags().isEmpty();
    }

    public void setScanHint(String scanHint) {

    }

    /**
     * No status or no status date means false. CRITICAL or DEAD health returns true unless the
     * status date falls in the current month of the current year, so a status stamped by
     * markBatteryReplaced holds it off until the month changes. UNKNOWN returns true unless the
     * beacon is manual or was last seen today. HEALTHY, WARNING and null health return false.
     */
    public boolean needsBatteryReplacement() {
        if (status == null || status.getDate() == null)
            return false;

        Calendar today = Calendar.getInstance();
        Calendar statusDate = Calendar.getInstance();
        today.setTime(new Date());
        statusDate.setTime(status.getDate());

        // Month and year must both match; the same month of another year counts as different.
        boolean sameMonth = (today.get(Calendar.MONTH) == statusDate.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == statusDate.get(Calendar.YEAR));

        BeaconStatus.HealthState health = status.getBeacon();
        if (health == BeaconStatus.HealthState.CRITICAL || health == BeaconStatus.HealthState.DEAD)
            return !sameMonth;
        else if (health == BeaconStatus.HealthState.UNKNOWN) {
            return !manual && !DateUtils.isToday(getLastSeen());
        }
        return false;
    }

    public void setLocation(GeoPoint loc) {
        location = loc;
    }

    /**
     * True when an identity is set and either no previous identity was recorded or the identity
     * strings differ; false whenever identity is null.
     */
    public boolean isIdentityChanged() {
        if (hasIdentity()) {
            if (previousIdentity == null)
                return true;

            if (!getIdentity().getIdentity().equals(getPreviousIdentity().getIdentity()))
                return true;
        }
        return false;
    }

    public void setBrand(String brand) {
        vendorName = brand;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setScanLabel(String label) {
        scanLabel = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setStatusJson(String json) {
        statusJson = json;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean hasBeaconName() {
        return BluespotController.isRandomMacAddress(beaconName);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isManual() {
        return manual;
    }

    /**
     * Converts this device to the SDK Beacon. A babId outside int range is only logged through the
     * NAO context; if that context is unavailable the NAOException is printed and conversion goes
     * on.
     */
    public Beacon toBeacon() {
        try {
            if (babId != null && (babId < Integer.MIN_VALUE || babId > Integer.MAX_VALUE)) {
                NAOServicesConfig.getNaoContextOrThrow().writeToLog("Bluespot",
                        "::toBeacon" + babId + " cannot be cast to int without changing its value.");
            }
        } catch (NAOException naoEx) {
            naoEx.printStackTrace();
        }

        // A null babId is sent as 0.
        long id = (babId != null) ? babId : 0;
        Log.restricted(BeaconDevice.class.getSimpleName(), "babid from toBeacon() id : " + slot + " - " + customAdvId + " - babid : " + id + " - " + beaconName);
        return new Beacon(slot, beaconName, id, customAdvId, flags);
    }

    public boolean isSyncPending() {
        return syncPending;
    }

    /**
     * Clears pending in both branches; adds the tag once, since addTag skips duplicates, or
     * removes it from the live tag list.
     */
    public void setUnverified(boolean unverified) {
        this.pending = false;
        if (unverified) {
            addTag("unverified");
        } else {
            getTags().remove("unverified");
        }
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /**
     * Copies placement and bookkeeping from another device, not its identity or flags.
     * updatePreviousIdentity runs before setBabId because it overwrites babId from the identity's
     * numeric ID; setBabId then restores the source's own babId. The tag list is shared with the
     * source, not copied.
     */
    public void copyFrom(BeaconDevice device) {
        setLocation(device.getLocation());
        customAdvId = device.getCustomAdvId();
        updatePreviousIdentity(device.getPreviousIdentity());
        setBabId(device.getBabId());
        setShortName(device.getShortName());
        tags = device.getTags();
        // When the source has history, a status is created if missing and only its date is copied;
        // the hasHistory flag itself is not copied.
        if (device.hasHistory()) {
            if (getStatus() == null)
                status = new BeaconStatus();

            if (device.getStatus() != null && device.getStatus().getDate() != null)
                getStatus().setDate(device.getStatus().getDate());
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Tolerates a null customAdvId, unlike the isEmpty calls in getActions and RemoveBeaconAction.
     */
    public boolean hasCustomAdvId() {
        return (customAdvId != null && !customAdvId.isEmpty());
    }

    public boolean hasHistory() {
        return hasHistory;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * Only null counts as absent, so the default empty label returns true.
     */
    public boolean hasScanLabel() {
        return scanLabel != null;
    }

    /**
     * True only when statusJson parses and its "status" field is the integer 1; empty, unparsable
     * or missing values give false.
     */
    public boolean isStatusOk() {
        if (statusJson.isEmpty()) {
            return false;
        }

        JSONObject status;
        try {
            status = new JSONObject(statusJson);

            int beaconStatus = status.getInt("status");
            return beaconStatus == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Keeps tags free of duplicates.
     */
    public void addTag(String tag) {
        if (!tags.contains(tag))
            tags.add(tag);
    }

    /**
     * Cleared again by setUnverified, whichever value it receives.
     */
    public void markPending() {
        pending = true;
    }

    /**
     * Discard the selected action and its label.
     */
    public void clearSelectedAction() {
        // actionLabel is cleared only when an action was selected.
        if (getSelectedAction() != null) {
            setSelectedAction(null);
            setLabel("");
        }
    }

    /**
     * Update hasHistory and status data to mark the battery as changed.
     */
    public void markBatteryReplaced() {
        setConnected(true);
        setHasHistory(true);
        if (getStatus() == null)
            setStatus(new BeaconStatus());
        // Stamping the status with the current time keeps needsBatteryReplacement false for
        // CRITICAL or DEAD health until the month changes.
        getStatus().setDate(new Date());
    }

    /**
     * Set slot of beacon in configuration profile.
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Builds entries in a fixed order. Replace beacon and replace battery come first, only with a
     * custom advertisement ID. Add photo and remove follow; they are always listed and filter
     * themselves through isAvailable. Sync comes last, when the identity changed and a custom ID
     * exists.
     */
    public List<BeaconMenuAction> getActions() {
        List<BeaconMenuAction> options = new ArrayList<>();

        if (hasCustomAdvId()) {
            options.add(new ReplaceBeaconAction());
            options.add(new ReplaceBatteryAction());
        }
        options.add(new AddPhotoAction());
        options.add(new RemoveBeaconAction());
        if (isIdentityChanged() && !getCustomAdvId().isEmpty())
            options.add(new SyncAdvIdAction());

        return options;
    }

    /**
     * Update previousIdentity tracker with the current identity.
     */
    public void refreshIdentity() {
        // Afterwards isIdentityChanged returns false; when identity is non-null this also
        // overwrites babId with its numeric ID.
        updatePreviousIdentity(getIdentity());
    }

    /**
     * Retrieve the numeric Id for this beacon.
     */
    public Long getBabId() {
        return (babId != null) ? babId : null;
    }

    public void setSynced(boolean state) {
        synced = state;
    }

    public void setBabId(Long babid) {
        babId = babid;
    }

    public String getShortName() {
        return shortName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public BeaconMenuAction getSelectedAction() {
        return selectedAction;
    }

    public void setCountHint(int charges) {
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    public BeaconIdentity getPreviousIdentity() {
        return previousIdentity;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public BeaconIdentity getIdentity() {
        return identity;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public int getSlot() {
        return slot;
    }

    public BeaconConfiguration buildAdvConfiguration() {
        // The description embeds customAdvId; the attributes come from identity, which must be
        // set.
        return new BeaconConfiguration(slot, "custom adv id: " + customAdvId, -1, buildAdvAttributes());
    }

    public void setShortName(String name) {
        shortName = name;
    }

    public void setSyncPending(boolean state) {
        syncPending = state;
    }

    public BeaconConfiguration buildEncryptionConfiguration(PositioningConfig.ClientInfo encryption) {
        return new BeaconConfiguration(slot, "encryption: " + customAdvId, -1, buildEncryptionAttributes(encryption));
    }

    /**
     * Install sequence: factory reset first, then encryption or advertisement settings, then a
     * delayed reboot last. With no encryption and an unchanged identity, only the reset and the
     * reboot are sent.
     */
    public BeaconConfiguration buildInstallResetConfiguration(PositioningConfig.ClientInfo encryption) {
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();

        BeaconAttribute factoryReset = new BeaconAttribute("Factory reset", "aaaaaaaa-bbbb-cccc-ffff-000000000001",
                AttributeType.UINT8, new byte[0]);
        BeaconAttribute delayedReboot = new BeaconAttribute("Delayed Reboot", "42533131-322D-4D2D-412D-505354001005",
                AttributeType.UINT8, new byte[0]);

        attributes.add(factoryReset);
        // Encryption settings take precedence over a changed identity
        if (encryption != null) {
            attributes.addAll(buildEncryptionAttributes(encryption));
        } else if (isIdentityChanged()) {
            attributes.addAll(buildAdvAttributes());
        }
        attributes.add(delayedReboot);

        return new BeaconConfiguration(slot, "install reset: " + customAdvId, -1, attributes);
    }

    public void setSelectedAction(BeaconMenuAction action) {
        selectedAction = action;
        // Passing null keeps the old actionLabel. Use clearSelectedAction to clear both.
        if (selectedAction != null)
            setLabel(selectedAction.getLabel());
    }

    public void setLabel(String label) {
        actionLabel = label;
    }

    public void setIdentity(BeaconIdentity identity) {
        this.identity = identity;
    }

    /**
     * Returns this device so the call can be chained after construction.
     */
    public BeaconDevice withCustomAdvId(String customAdvId) {
        this.customAdvId = customAdvId;
        return this;
    }

    public String getCustomAdvId() {
        return customAdvId;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    /**
     * babId follows the new identity's numeric ID, which becomes null for identities getNumericId
     * cannot convert; a null identity leaves babId unchanged.
     */
    public void updatePreviousIdentity(BeaconIdentity identity) {
        previousIdentity = identity;
        if (identity != null)
            babId = identity.getNumericId();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public BeaconStatus getStatus() {
        return status;
    }

    public void setUnusedFlag(boolean unusedFlag) {
        encryptionEnabled = unusedFlag;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public String getBeaconName() {
        return beaconName;
    }

    /**
     * Maintenance reset: seven counter and sensor resets with empty values, followed by a reboot
     * as the final attribute.
     */
    public BeaconConfiguration buildResetConfiguration() {
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();

        BeaconAttribute batteryCount = new BeaconAttribute("Reset batery count",
                "aaaaaaaa-bbbb-cccc-ffff-000000000009", AttributeType.UINT8, new byte[0]);
        BeaconAttribute consumedMah = new BeaconAttribute("Reset consumed mAh",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000a", AttributeType.UINT8, new byte[0]);
        BeaconAttribute bootCount = new BeaconAttribute("Reset boot count",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000b", AttributeType.UINT8, new byte[0]);
        BeaconAttribute connectionCount = new BeaconAttribute("Reset connection count",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000c", AttributeType.UINT8, new byte[0]);
        BeaconAttribute hijackCount = new BeaconAttribute("Reset hijack count",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000d", AttributeType.UINT8, new byte[0]);
        BeaconAttribute systemTemp = new BeaconAttribute("Reset system temp",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000e", AttributeType.UINT8, new byte[0]);
        BeaconAttribute systemVoltage = new BeaconAttribute("Reset system voltage",
                "aaaaaaaa-bbbb-cccc-ffff-00000000000f", AttributeType.UINT8, new byte[0]);
        BeaconAttribute reboot = new BeaconAttribute("Reboot",
                "42533131-322D-4D2D-412D-505354001003", AttributeType.UINT8, new byte[0]);

        attributes.add(batteryCount);
        attributes.add(consumedMah);
        attributes.add(bootCount);
        attributes.add(connectionCount);
        attributes.add(hijackCount);
        attributes.add(systemTemp);
        attributes.add(systemVoltage);
        attributes.add(reboot);

        return new BeaconConfiguration(slot, "maintenance reset: " + customAdvId, -1, attributes);
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public int getFlags() {
        return flags;
    }

    public void setLastSeenHint(long lastSeen) {
    }

    public GeoPoint getLocation() {
        return location;
    }

    public String getBrand() {
        return vendorName;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Sets manual when an encrypted beacon reports HEALTHY but never clears it, so the flag
     * persists through later status changes.
     */
    public void setStatus(BeaconStatus status) {
        this.status = status;
        if (isEncrypted() && status != null && status.getBeacon() == BeaconStatus.HealthState.HEALTHY)
            setManual(true);
    }

    public String getScanLabel() {
        return scanLabel;
    }

    public void setHasHistory(boolean hasHistory) {
        this.hasHistory = hasHistory;
    }
}
