/*
 * Tracks a set of recorded track logs for one bundle and tag, and works out which of them still
 * have to be uploaded. Two times are kept in preferences: a per-instance stored time keyed by
 * resource id and tag, and a last-successful-upload time keyed by the current map data. Both are
 * compared as numeric date keys. filterRecords checks the given records against the uploaded list
 * in the local file, writes the remaining ones to a delta file, and countPendingRecords counts
 * both files. isStale uses that count against the limit. The pending flag is set by deliverResult
 * and used by isModifiedSince when no stored time exists.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;
import com.telmeno.helpers.TimeUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ModifiedDataUpload extends DownloadableResource {

    /**
     * Replaced as a whole by setRecords. getRecordsInView filters this list on each call.
     */
    private ArrayList<TrackLog> records = new ArrayList<TrackLog>();
    private String tag = null;
    /**
     * -1 means no limit, so the pending count never makes the resource stale.
     */
    private int limit = -1;
    /**
     * Starts true, so before the first delivery, records with no stored time count as modified.
     */
    private boolean pending = true;
    private SiteBundle bundle;
    private Building building;

    public ModifiedDataUpload(SiteBundle bundle, Building building, long sourceTime, int limit, String tag) {
        super(bundle.getResourceId(), sourceTime);
        this.bundle = bundle;
        this.limit = limit;
        this.tag = tag;
        this.building = building;
    }

    public static boolean containsRecord(TrackLog coverage, ArrayList<TrackLog> forClause) {
        boolean isContains = false;
        // The loop stops at the first log name that matches, ignoring case.
        for (Iterator<TrackLog> iterator = forClause.iterator(); iterator.hasNext() && !isContains; ) {
            TrackLog trackLog = iterator.next();
            isContains = trackLog.getLogName().equalsIgnoreCase(coverage.getLogName());
        }
        return isContains;
    }

    public static Long getLastUploadTime() {
        // The key depends on the current map data's resource id, so each map keeps its own
        // last-upload time.
        return PrefsStore.getInstance().getLong("lastSucceededUpload_" + MapDataManager.getInstance().getMapData().getResourceId());
    }

    public static boolean needsUpload(TrackLog coverage) {
        // A track with no start date always needs upload.
        if (coverage.getStartDate() == null) {
            return true;
        }
        long startTime = toDateKey(coverage.getStartDate());
        // Both sides are numeric date keys, so a track that started before the last successful
        // upload needs upload.
        return  startTime < getLastUploadTime();
    }

    public static void setLastUploadTime(long time) {
        PrefsStore.getInstance().putLong("lastSucceededUpload_" + MapDataManager.getInstance().getMapData().getResourceId(), time);
    }

    public static Long toDateKey(Date date) {
        try {
            // The format must yield only digits. Otherwise the NumberFormatException is printed
            // and 0 is returned, which is earlier than any stored time.
            String converted = TimeUtils.DATE_KEY_FORMAT.format(date);
            return Long.valueOf(converted);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0l;
        }
    }

    public ArrayList<TrackLog> getRecords() {
        return records;
    }

    public String getTag() {
        return tag;
    }

    public void startUpload() {
        // true is passed through to JsonHelper.loadCoverage together with this instance.
        JsonHelper.loadCoverage(this, true);
    }

    public ArrayList<TrackLog> filterRecords(ArrayList<TrackLog> records) {
        try {
            ArrayList<TrackLog> records2 = new ArrayList<>();
            String uploadedCoverageJson = FileUtils.readFile(getLocalPath());
            ArrayList<TrackLog> uploadedCoverages = JsonHelper.parseCoverage(uploadedCoverageJson);
            for (TrackLog coverage : records) {
                // A record is dropped when it needs upload and is either already in the uploaded
                // file or modified since the last upload. Every other record is kept, and the kept
                // list becomes the delta file.
                if (needsUpload(coverage) &&
                        (containsRecord(coverage, uploadedCoverages) || isModifiedSince(coverage))) {
                } else {
                    records2.add(coverage);
                }
            }
            if (records2.size() > 0) {
                String coverageJson = JsonHelper.coverageToJsonString(records2);
                FileUtils.writeFile(coverageJson, StorageDirs.coverageDeltaFile(this));
            } else {
                // An empty result deletes the delta file, so countPendingRecords adds nothing from
                // it.
                FileUtils.deletePath(StorageDirs.coverageDeltaFile(this));
            }
            return records2;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null is returned only when reading the local file fails.
        return null;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRecords(ArrayList<TrackLog> records) {
        this.records = records;
        // The records are stored unfiltered. The filter call only refreshes the delta file, and
        // its result is discarded.
        filterRecords(records);
    }

    public boolean isModifiedSince(TrackLog coverage) {
        long storedTime = getStoredTime();
        String lastUpload =  null;
        try {
            // A clone is used so that setting GMT here does not change the zone of the shared
            // DATE_KEY_FORMAT.
            DateFormat formatter = (DateFormat) TimeUtils.DATE_KEY_FORMAT.clone();
            // The zone is set before parsing, so parse and format use the same zone.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = formatter.parse(getLastUploadTime().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moving back 15 seconds widens the window, so a stored time just before the recorded
            // upload still counts as modified.
            int seconds = -15;
            calendar.add(Calendar.SECOND, seconds);
            lastUpload = formatter.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (getStoredTime() != -1) {
            // If parsing failed, lastUpload is null and Long.MIN_VALUE is used, so any stored time
            // other than -1 counts as modified.
            long tracks = lastUpload != null ? Long.valueOf(lastUpload) : Long.MIN_VALUE;
            return storedTime > tracks;
        } else {
            return pending;
        }
    }

    @Override
    public void deliverResult(String result) {
        // getStoredTime is read before super.deliverResult stores the new time, so it reflects the
        // previous delivery.
        pending = (isSuccess(result) && getStoredTime() != -1 && sourceTime == -1);
        super.deliverResult(result);
    }

    @Override
    protected long getStoredTime() {
        return PrefsStore.getInstance().getLong(getPreferenceKey());
    }

    @Override
    public boolean isStale() {
        // The resource counts as fresh only when the file exists, the stored time is at least
        // sourceTime, and the pending count is within the limit. Example: with limit 5, seven
        // pending records make it stale.
        if (existsLocally() && getStoredTime() >= sourceTime) {
            int pending = countPendingRecords();
            if (pending <= limit || limit == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getPreferenceKey() {
        // The tag is part of the key, so uploads for the same resource but with different tags
        // keep separate times.
        return "User_" + ConnectionConfigHolder.getInstance().getConfig().getId() + "_" + ModifiedDataUpload.class.toString() + "_" + resourceId + "_" + tag + "_locallyModifiedAt";
    }

    @Override
    protected void storeTime(long sourceTime) {
        PrefsStore.getInstance().putLong(getPreferenceKey(), sourceTime);
    }

    public void clearRecords() {
        records.clear();
    }

    public Building getBuilding() {
        return building;
    }

    public SiteBundle getBundle() {
        return bundle;
    }

    public int countPendingRecords() {
        try {
            if (!FileUtils.fileExists(getLocalPath())) {
                // -1 signals that no local file exists, which is different from a count of zero.
                return -1;
            }
            String json = FileUtils.readFile(getLocalPath());
            ArrayList<TrackLog> recordedTracks = JsonHelper.parseCoverage(json);
            if (FileUtils.fileExists(StorageDirs.coverageDeltaFile(this))) {
                json = FileUtils.readFile(StorageDirs.coverageDeltaFile(this));
                ArrayList<TrackLog> deltaRoutes = JsonHelper.parseCoverage(json);
                for (TrackLog routeInfo : deltaRoutes) {
                    // Delta records are added only if needsUpload holds. Nothing is deduplicated
                    // against the local list.
                    if (needsUpload(routeInfo)) {
                        recordedTracks.add(routeInfo);
                    }
                }
            }
            return recordedTracks.size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A read failure counts as zero pending records.
        return 0;
    }

    public ArrayList<TrackLog> getRecordsInView() {
        PositioningConfig site = SiteRegistry.getInstance().getCurrentSite();
        ArrayList<TrackLog> trackList = new ArrayList<>();
        for (TrackLog trackLog : records) {
            // The records are filtered against the site that is current at call time.
            if (trackLog.isUploadAllowed(site)) {
                trackList.add(trackLog);
            }
        }
        return trackList;
    }
}
