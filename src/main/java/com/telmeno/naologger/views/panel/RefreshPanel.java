/*
 * A click first settles the beacon controller's state and then asks MainController to synchronise
 * with the server; attach wires this up and leaves the button hidden.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.presenter.MainController;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.views.NaoSettings;

/**
 * Server synchronisation button, shown only when showHeader is set (the entries of
 * Evaluation, Learning and Graph Edit set it).
 */
public class RefreshPanel extends BasePanel<MainController.MainView2> {

    private MainController controller;
    private ImageButton refreshButton;

    public RefreshPanel(MainController controller) {
        this.controller = controller;
    }

    @Override
    public void refresh() {
        setVisible(refreshButton, NaoSettings.getInstance().showHeader);
    }

    /**
     * NaoSettings is reached through getInstance, so clearing showHeader here changes the flag for
     * every reader of that instance, not just this panel.
     */
    public void resetRefreshState() {
        NaoSettings.getInstance().showHeader = false;
        refresh();
    }

    @Override
    public void attach(MainController.MainView2 v, Context ctx) {
        super.attach(v, ctx);

        refreshButton = (ImageButton)view.getRootView().findViewById(R.id.main_view_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While listening, a running mission blocks the sync with a long toast and an
                // early return; otherwise the current configuration is cleared first. While
                // installing, the selected beacon is cleared by passing null. In any other state
                // the sync runs directly.
                if (controller.getBluespotController().isListening()) {
                    if (controller.getBluespotController().isMissionRunning()) {
                        ToastCompat.showCompatToast(view.getHostActivity(), "Please stop current beacon mission before synchronization", Toast.LENGTH_LONG);
                        return;
                    }
                    controller.getBluespotController().getConfigurator().clearCurrentConfig();
                } else if (controller.getBluespotController().isInstalling()) {
                    controller.getBluespotController().selectBeacon(null);
                }
                controller.synchronizeWithServer();
            }
        });

        // Starts hidden until showHeader is set again.
        resetRefreshState();
    }
}
