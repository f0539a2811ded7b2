/*
 * Tracking step on a TrackableController. activate resets and hides the control panel, pauses its
 * view, disables search, shows the map overlay, clears showTracking without applying NaoSettings
 * and turns map overlay mode off. deactivate clears the current trackable, dismisses, unfilters
 * and refreshes the panel, then chooses between two endings and applies NaoSettings.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.naologger.views.NaoSettings;

public class TrackingStep implements  SetupStep {
    private TrackableController tracking;

    public TrackingStep(TrackableController tracking) {
        this.tracking = tracking;
    }

    @Override
    public String getName() {
        return "Tracking";
    }

    @Override
    public void deactivate() {
        tracking.setCurrentTrackable(null);
        tracking.getControlPanel().dismissView();
        tracking.getControlPanel().clearFilters();
        tracking.getControlPanel().refresh();
        // With no logging trackables the panel view is suspended; otherwise map overlay mode goes
        // back on and applyVisible runs.
        if(!tracking.hasLoggingTrackables()) {
            tracking.getControlPanel().suspendView();
        } else {
            tracking.setMapOverlayMode(true);
            tracking.applyVisible();
        }
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.UNKNOWN_NAME;
    }

    @Override
    public void activate() {
        tracking.getControlPanel().resetButtonStates();
        tracking.getControlPanel().hidePanels();
        tracking.getControlPanel().pauseView();
        tracking.getControlPanel().disableSearch();
        tracking.showMapOverlay();
        NaoSettings.getInstance().showTracking = false;
        tracking.setMapOverlayMode(false);
    }
}
