/*
 * Learning step on MainController: activate turns off logging and shows categories only before
 * applying NaoSettings; deactivate updates the mode display only when trackables exist, releases
 * the site lock, refreshes logging state and forces the header, footer, menu and log flags on.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.views.NaoSettings;

public class LearningStep implements SetupStep{
    private MainController app;

    public LearningStep(MainController app) {
        this.app = app;
    }

    @Override
    public String getName() {
        return "Learning";
    }

    @Override
    public void activate() {
        app.disableLogging();
        app.showCategoriesOnly();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.CONSTITUTIVE_TYPE;
    }

    @Override
    public void deactivate() {
        if (app.hasTrackables()) {
            app.updateModeDisplay();
        }
        app.releaseSiteLock();

        app.refreshLoggingState();
        // Set to true, not restored, and with no NaoSettings.apply call in this method.
        NaoSettings.getInstance().showHeader = true;
        NaoSettings.getInstance().showFooter = true;
        NaoSettings.getInstance().showMenu = true;

        NaoSettings.getInstance().showLog = true;
    }
}
