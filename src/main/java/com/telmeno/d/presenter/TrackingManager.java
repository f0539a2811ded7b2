package com.telmeno.d.presenter;

import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.StatusInfo;
import com.telmeno.concurrent.ThreadPools;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.service.DebugSettings;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.storage.ApiUrls;

/**
 * Sends the device's positions to the site's record-location endpoint while tracking is enabled
 * (DebugSettings.testMode, off at start). Each position is posted on the worker pool as the form
 * fields user_id, lon, lat, alt, loc_uncertainty and loc_updated_at (epoch ms; the time of sending
 * when the fix has no timestamp); the reply is only logged.
 */
public class TrackingManager {
    private static final TrackingManager instance = new TrackingManager();

    public static TrackingManager getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return DebugSettings.getInstance().testMode;
    }

    public void setEnabled(boolean enabled) {
        DebugSettings.getInstance().testMode = enabled;
    }

    public void sendPosition(PositioningConfig site, StatusInfo user, PositionFix fix) {
        if (!isEnabled()) {
            return;
        }
        final String url = ApiUrls.recordLocationUrl(site);
        final String[] params = {"user_id", String.valueOf(user.getId()),
                "lon", String.valueOf(fix.getLongitude()), "lat", String.valueOf(fix.getLatitude()),
                "alt", String.valueOf(fix.getAltitude()), "loc_uncertainty", String.valueOf(fix.getAccuracy()),
                "loc_updated_at", String.valueOf(fix.getTimestamp() != null ? fix.getTimestamp().getTime() : System.currentTimeMillis())};
        ThreadPools.getInstance().getWorkerPool().submit(new Runnable() {
            @Override
            public void run() {
                String reply = HttpHelperHolder.getInstance().getHttpHelper().postText(url, params);
                Log.restricted(TrackingManager.class.getSimpleName(), "record_location >> " + reply);
            }
        });
    }
}
