/*
 * Moves a BluespotController into and out of beacon configuration. activate ends install mode,
 * stops listening, scanning and overlay updates, hides the overlay, disables logging and moves the
 * session to its background service and service environment before NaoSettings is applied.
 * deactivate creates mission directories for the current API key, resets and stops the session's
 * logging services, resumes listening, then rebuilds the beacon view and overlay and refreshes
 * logging state. getMode always returns TrackLog.UNKNOWN_NAME.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.storage.StorageDirs;
import com.telmeno.naologger.views.NaoSettings;

public class BeaconConfigStep implements SetupStep {
    private BluespotController controller;

    public BeaconConfigStep(BluespotController controller) {
        this.controller = controller;
    }

    @Override
    public String getName() {
        return "Beacon Conf.";
    }

    @Override
    public void activate() {
        controller.endInstallMode();
        controller.stopListening();
        controller.getBeaconView().stopScanning();
        controller.stopScanner();
        controller.stopOverlayUpdates();
        controller.hideMapOverlay();
        controller.getSession().disableLogging();
        controller.getSession().startBackgroundService();
        controller.getSession().setServiceEnvironment();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.UNKNOWN_NAME;
    }

    @Override
    public void deactivate() {
        // The directories are keyed by the API key from DeploymentEnvironmentController and are
        // created before the session state is reset.
        StorageDirs.createMissionDirs(DeploymentEnvironmentController.getInstance().getApiKey());
        controller.getSession().resetServiceState();
        controller.getSession().stopLoggingServices();
        controller.startListening();
        controller.getSession().showModeStatus();
        // The panel's buttons end this method off, because resetFlags runs after updateState.
        controller.getBeaconView().updateState();
        controller.getBeaconView().resetFlags();
        controller.updateOverlay(true, false);
        controller.getBeaconView().refresh();
        controller.getSession().refreshLoggingState();
    }
}
