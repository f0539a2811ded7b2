/*
 * Evaluation step on MainController. activate shows categories only, turns off logging, service
 * location, all services and Wi-Fi scanning, and hides the tracking map view before applying
 * NaoSettings. deactivate releases the site lock, runs one follow-up, refreshes logging state,
 * sets the map view's visibility from labelsVisible and forces the header, footer, menu, scores,
 * stats and log flags on. getMode returns TrackLog.EVALUATION_TYPE.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.views.NaoSettings;

public class EvaluationStep implements SetupStep {
    private MainController app;

    public EvaluationStep(MainController app) {
        this.app = app;
    }

    @Override
    public String getName() {
        return "Evaluation";
    }

    /**
     * The map's path layer draws every session again (setVisible(false)) once evaluation ends.
     */
    @Override
    public void activate() {
        app.showCategoriesOnly();
        app.disableLogging();
        app.stopServiceLocation();
        app.stopAllServices();
        app.stopWifiScan();
        app.getTrackingManager().getMapView().setVisible(false);
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.EVALUATION_TYPE;
    }

    @Override
    public void deactivate() {
        app.releaseSiteLock();
        // Exactly one follow-up runs: with trackables the mode display is updated; otherwise a
        // device-centric app gets handleError(null); otherwise checkPendingMode runs.
        if (app.hasTrackables()) {
            app.updateModeDisplay();
        } else if (app.isDeviceCentric()) {
            app.handleError(null);
        } else {
            app.checkPendingMode();
        }

        app.refreshLoggingState();

        // The map's path layer follows labelsVisible, while the panels below are forced on, not restored
        // to earlier values.
        app.getTrackingManager().getMapView().setVisible(NaoSettings.getInstance().labelsVisible);
        NaoSettings.getInstance().showHeader = true;
        NaoSettings.getInstance().showFooter = true;
        NaoSettings.getInstance().showMenu = true;

        NaoSettings.getInstance().showScores = true;
        NaoSettings.getInstance().showStats = true;
        NaoSettings.getInstance().showLog = true;
    }
}
