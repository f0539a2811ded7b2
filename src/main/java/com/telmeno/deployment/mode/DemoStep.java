/*
 * Demo step on MainController: activate turns off logging, all services, Wi-Fi scanning and
 * service location and stops the logging controller; deactivate restarts logging, releases the
 * site lock, refreshes logging state, then picks what follows.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.views.NaoSettings;

public class DemoStep implements SetupStep  {
    private MainController app;

    public DemoStep(MainController app) {
        this.app = app;
    }

    @Override
    public String getName() {
        return "Demo";
    }

    @Override
    public void activate() {
        app.disableLogging();
        app.stopAllServices();
        app.stopWifiScan();
        app.stopServiceLocation();
        app.getLoggingController().stopLogging();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.DEMO_TYPE;
    }

    @Override
    public void deactivate() {
        app.getLoggingController().startLogging();
        app.releaseSiteLock();
        app.refreshLoggingState();
        // Outside beta, handleError(null) runs only for a device-centric app; in beta, the feature
        // flag plus uploaded new logs calls schedulePdbGeneration and stops there, otherwise
        // device-centric alone leads to handleError(null).
        if (!app.isBetaEnvironment()) {
            if (!app.isDeviceCentric()) return;
        } else {
            if (app.hasFeatureFlag() && app.hasUploadedNewLogsFlag()) {
                app.schedulePdbGeneration();
                return;
            } else if (!app.isDeviceCentric()) return;
        }

        app.handleError(null);
    }

}
