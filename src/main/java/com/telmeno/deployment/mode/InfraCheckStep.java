/*
 * Infrastructure check step on a BluespotController. activate unbinds the configurator, disables
 * logging, resets and hides the beacon view's controls and hides the overlay before applying
 * NaoSettings; deactivate ends install mode, rebinds the configuration service, releases the site
 * lock, refreshes logging state and restores the beacon view and overlay.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.NaoSettings;

public class InfraCheckStep implements SetupStep {
    private BluespotController controller;

    public InfraCheckStep(BluespotController controller) {
        this.controller = controller;
    }

    @Override
    public String getName() {
        return "Infra. Check";
    }

    @Override
    public void activate() {
        // Paired with bindConfService in deactivate.
        controller.getConfigurator().unbind();
        controller.getSession().disableLogging();
        controller.getBeaconView().resetFlags();
        controller.getBeaconView().resetSearchState();
        controller.getBeaconView().hideControls();
        controller.hideMapOverlay();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.UNKNOWN_NAME;
    }

    @Override
    public void deactivate() {
        controller.endInstallMode();
        controller.getConfigurator().bindConfService(); // "Replace battery" resets through the configuration service
        controller.getSession().releaseSiteLock();
        controller.getSession().refreshLoggingState();
        controller.getBeaconView().updateState();
        controller.getBeaconView().showMainScreen();
        controller.getBeaconView().showControls();
        // runNextStep is called before pauseSearch, and the overlay is shown only after both.
        controller.getBeaconView().runNextStep();
        controller.getBeaconView().pauseSearch();
        controller.showMapOverlay();
    }
}
