/*
 * Download resource for a site bundle that is keyed by the bundle's resource id and uses the
 * site's display name as its URL. It also holds one mutable Location object, created in the
 * constructor and updated in place by setLocation.
 */
package com.telmeno.d.d.bluespot;

import android.location.Location;
import android.webkit.URLUtil;

import com.telmeno.models.NetworkMeasurement;
import com.telmeno.naologger.service.HttpHelperHolder;

import okhttp3.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LocationResource extends DownloadableResource {

    private Location location;
    private SiteBundle bundle;

    public LocationResource(final SiteBundle bundle, long sourceTime) {
        // The bundle must be non-null, since its resource id is read here.
        super(bundle.getResourceId(), sourceTime);
        this.bundle = bundle;
        if (location == null) {
            location = new Location(NetworkMeasurement.typeName);
        }
    }

    @Override
    protected String getAltitude() {
        // Unlike the base version, the existing local file is not deleted before the request.
        Response response = HttpHelperHolder.getInstance().getHttpHelper().downloadFile(getUrl(), getLocalPath(), null);
        if (response != null && response.isSuccessful()) {
            response.close();
            return "success";
        }
        if (response != null) {
            response.close();
        }
        return "";
    }

    @Override
    public String getUrl() {
        return getSiteUrl();
    }

    @Override
    public boolean isStale() {
        return existsLocally() || (!getUrl().isEmpty() && URLUtil.isValidUrl(getUrl()));
    }

    public int getBuildingId() {
        return bundle.getResourceId();
    }

    public String getSiteUrl() {
        return bundle.getSite().getDisplayName();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // The fields are copied into the held Location instead of replacing it, so objects already
        // returned by getLocation see the change.
        this.location.set(location);
    }

    /**
     * No time zone is set, so formatting uses the device's default zone; the 'T' and 'Z' are
     * literal text.
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
}
