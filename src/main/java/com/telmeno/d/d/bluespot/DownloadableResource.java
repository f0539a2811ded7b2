/*
 * Base class for resources that are fetched into a local file and tracked by a timestamp kept in
 * preferences. execute runs getAltitude, which downloads getUrl() to getLocalPath() and returns
 * "success" or a failure value. deliverResult then stores sourceTime under a key built from the
 * connection config id, the runtime class and the resource id. isStale compares that stored time
 * with sourceTime. Subclasses change what is fetched, and how freshness is judged, by overriding
 * getUrl, getAltitude, isStale or the key and time methods.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;

import okhttp3.Response;

import java.io.File;

public abstract class DownloadableResource extends AsyncTaskRunner {

    protected int resourceId;
    protected long sourceTime;

    public DownloadableResource(int resourceId, long sourceTime){
        this.resourceId = resourceId;
        this.sourceTime = sourceTime;
    }

    @Override
    public boolean isSuccess(String state) {
        // The comparison ignores case, and null counts as failure.
        return state != null && state.equalsIgnoreCase("success");
    }

    @Override
    public boolean isPersistent() {
        // A resource is persistent exactly while isStale holds.
        return isStale();
    }

    @Override
    public String getName() {
        return getFileName();
    }

    @Override
    public void deliverResult(String result) {
        // The time is stored only after a success, so a failed run leaves the earlier stored time,
        // and hence the staleness, unchanged.
        super.deliverResult(result);
        if (isSuccess(result)) {
            storeTime(sourceTime);
        }
    }

    @Override
    public String execute() {
        return getAltitude();
    }

    protected String getAltitude() {
        FileUtils.deletePath(getLocalPath());
        Response response = HttpHelperHolder.getInstance().getHttpHelper().downloadFile(getUrl(), getLocalPath(), null);
        if (response != null && response.isSuccessful()) {
            response.close();
            return "success";
        }
        if (response != null) {
            response.close();
        }
        // An empty string fails isSuccess just as null does.
        return "";
    }

    public String getUrl() {
        // The query sends the time of the last successful fetch, as kept under getPreferenceKey().
        return ApiUrls.buildObjectUrl(this) + "&last_update_at=" + getStoredTime();
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getFileName() {
        return new File(getLocalPath()).getName();
    }

    public String getLocalPath() {
        return StorageDirs.pathFor(this);
    }

    public boolean existsLocally() {
        return new File(getLocalPath()).exists();
    }

    protected long getStoredTime() {
        return PrefsStore.getInstance().getLong(getPreferenceKey());
    }

    /**
     * -1 means no time is stored. Example: with sourceTime 200, a stored 150 is stale, while a
     * stored 200 with the file present is not.
     */
    public boolean isStale() {
        return !existsLocally() ||
                getStoredTime() == -1 ||
                getStoredTime() < sourceTime;
    }

    protected String getPreferenceKey() {
        // Because the key uses getClass(), two subclasses with the same resource id keep separate
        // times. Each connection config id also gets its own set of keys.
        return "User_" + ConnectionConfigHolder.getInstance().getConfig().getId() + "_" + this.getClass().toString() + "_" + resourceId + "_" + "locallyModifiedAt";
    }

    protected void storeTime(long sourceTime) {
        PrefsStore.getInstance().putLong(getPreferenceKey(), sourceTime);
    }

    public void setSourceTime(long sourceTime) {
        this.sourceTime = sourceTime;
    }

}
