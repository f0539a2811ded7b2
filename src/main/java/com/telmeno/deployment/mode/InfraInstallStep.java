package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.NaoSettings;

public class InfraInstallStep implements SetupStep {
    private BluespotController controller;

    public InfraInstallStep(BluespotController controller) {
        this.controller = controller;
    }

    @Override
    public String getName() {
        return "Infra. Install";
    }

    /**
     * The configurator stops (the map, not the beacon-conf view, stays shown) after settings are
     * applied, and the service environment is set last.
     */
    @Override
    public void activate() {
        controller.getSession().disableLogging();
        controller.endInstallMode();
        controller.getBeaconView().resetFlags();
        controller.getBeaconView().resetSearchState();
        controller.getBeaconView().hideControls();
        controller.hideMapOverlay();
        NaoSettings.getInstance().apply();
        controller.getConfigurator().stop();
        controller.getSession().setServiceEnvironment();
    }

    @Override
    public String getMode() {
        return TrackLog.INSTALL_TYPE;
    }

    /**
     * Releases the site lock and starts install mode before the view is restored. The configurator
     * stops only after logging has restarted.
     */
    @Override
    public void deactivate() {
        controller.getSession().releaseSiteLock();
        controller.getSession().stopLoggingServices();
        controller.getSession().refreshLoggingState();
        controller.startInstallMode();

        controller.getBeaconView().updateState();
        controller.getBeaconView().showMainScreen();
        controller.getBeaconView().showControls();
        controller.getBeaconView().runNextStep();
        controller.getBeaconView().pauseSearch();
        controller.getSession().startLogging();
        controller.showMapOverlay();
        controller.getConfigurator().stop();
    }
}
