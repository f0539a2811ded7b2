/*
 * Beacon emulation step on a BluespotController. activate stops Bluespot emulation, enables beacon
 * selection, clears the view's flags, hides the overlay and stops its updates, drops the photo
 * requirement and sets the service environment before applying NaoSettings. deactivate stops
 * logging, releases the site lock, disables selection, ends install mode, requires photos again,
 * starts emulation if enabled and restarts overlay updates.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.NaoSettings;

public class BeaconEmulationStep implements SetupStep {
    private BluespotController controller;

    public BeaconEmulationStep(BluespotController controller) {
        this.controller = controller;
    }

    @Override
    public String getName() {
        return "Beacon Emulation";
    }

    @Override
    public void activate() {
        controller.stopBluespotEmulation();
        controller.enableBeaconSelection();
        controller.getBeaconView().resetFlags();
        controller.hideMapOverlay();
        controller.stopOverlayUpdates();
        controller.setPhotoRequired(false);
        controller.getSession().setServiceEnvironment();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.UNKNOWN_NAME;
    }

    @Override
    public void deactivate() {
        controller.getSession().stopLoggingServices();
        controller.getSession().releaseSiteLock();
        controller.disableBeaconSelection();
        controller.endInstallMode();
        controller.setPhotoRequired(true);
        controller.getBeaconView().updateState();

        controller.startEmulationIfEnabled();
        // Set to true whatever startEmulationIfEnabled decided.
        NaoSettings.getInstance().emulationActive = true;

        controller.updateOverlay(true, false);
        controller.startOverlayUpdates();
    }
}
