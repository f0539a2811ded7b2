/*
 * Downloads one building's floor coverage JSON to a local file and then applies it to that
 * building's floor nodes. The resource id is the building number, and the URL comes from
 * ApiUrls.floorCoveragesUrl instead of the base query URL. reloadNavigation reads the saved file
 * and sets each parsed floor on the node it matches.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.Floor;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.naologger.service.HttpHelperHolder;

import okhttp3.Response;

import java.io.IOException;

public class BuildingCoverageDownload extends DownloadableResource {

    private Building building;
    private SiteBundle bundle;

    public BuildingCoverageDownload(Building building, SiteBundle bundle, long sourceTime) {
        super(building.getBuildingNumber(), sourceTime);
        this.building = building;
        this.bundle = bundle;
    }

    @Override
    public boolean isRetryable() {
        // Returning false keeps this download out of SiteBundle.existsLocally, so a missing
        // coverage file never makes the bundle look incomplete.
        return false;
    }

    @Override
    protected String getAltitude() {
        // The old file is deleted before the request starts. A failed download returns null, which
        // isSuccess treats the same as the base class's empty string.
        FileUtils.deletePath(getLocalPath());
        Response response = HttpHelperHolder.getInstance().getHttpHelper().downloadFile(getUrl(), getLocalPath(), null);
        if (response != null && response.isSuccessful()) {
            response.close();
            return "success";
        }
        if (response != null) {
            response.close();
        }
        return null;
    }

    @Override
    public String getUrl() {
        return ApiUrls.floorCoveragesUrl(building.getBuildingNumber());
    }

    public int getBuildingId() {
        return building.getBuildingNumber();
    }

    public SiteBundle getBundle() {
        return bundle;
    }

    public void reloadNavigation() {
        try {
            String coverageJson = FileUtils.readFile(getLocalPath());
            for (Floor floor : JsonHelper.parseBuildingCoverage(coverageJson)) {
                // Each floor goes to the node whose cell id equals its floor number. If reading
                // throws an IOException, the error is only logged and no floor is set.
                building.findNodeByCellId(floor.getFloorNumber()).setFloor(floor);
            }
        } catch (IOException e) {
            AndroidLog.logError(BuildingCoverageDownload.class.getSimpleName(), "Cannot load building coverage");
        }
    }
}
