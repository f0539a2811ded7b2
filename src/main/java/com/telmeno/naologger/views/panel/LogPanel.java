/*
 * Drives the logging controls: a play toggle that starts or stops logging through the
 * LogSessionController, and a marker button with a count label. Visibility comes from the shared
 * NaoSettings flags showLog and sessionActive, which refresh reads and resetPlayState clears at
 * the end of attach. The click, long-click and checked-change listeners cooperate through the
 * userToggle flag, so only presses made on this panel reach the logger.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.presenter.MainController;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.naologger.views.NaoSettings;

public class LogPanel extends BasePanel<MainController.MainView2> {

    private LogSessionController callback;
    private ImageButton markerButton;
    private TextView markerLabel;
    private ToggleButton playButton;

    /**
     * Set by the click handlers just before they call setChecked, and consumed and cleared by the
     * checked-change listener.
     */
    boolean userToggle = false;

    public LogPanel(LogSessionController callback) {
        this.callback = callback;
    }

    @Override
    public void refresh() {
        // The play button follows showLog, while the marker button and its label both follow
        // sessionActive.
        setVisible(playButton, NaoSettings.getInstance().showLog);
        setVisible(markerButton, NaoSettings.getInstance().sessionActive);
        setVisible(markerLabel, NaoSettings.getInstance().sessionActive);
    }

    public void resetPlayState() {
        // Clearing both flags and refreshing hides the play button, the marker button and the
        // label; the toggle's checked state itself is left as it is.
        NaoSettings.getInstance().showLog = false;
        NaoSettings.getInstance().sessionActive = false;
        refresh();
    }

    @Override
    public void attach(MainController.MainView2 v, Context ctx) {
        super.attach(v, ctx);

        playButton = (ToggleButton) view.getRootView().findViewById(R.id.log_play_button);

        markerButton = (ImageButton)view.getRootView().findViewById(R.id.log_marker_button);
        markerLabel = (TextView)view.getRootView().findViewById(R.id.log_marker_label);

        // Long press toggles logging in either direction
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The flag is raised first so the checked-change listener accepts the flip; for
                // example, checked to unchecked ends in stopLogging.
                userToggle = true;
                playButton.setChecked(!playButton.isChecked());

                // Returning true consumes the long press, so the plain click listener below does
                // not also fire for it.
                return true;
            }
        });

        // A simple click can only start logging
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When unchecked, a tap checks the toggle and so starts logging; when already
                // checked, a tap only shows a notice, so stopping always needs the long press.
                if (!playButton.isChecked()) {
                    userToggle = true;
                    playButton.setChecked(true);
                } else {
                    if (getView() != null)
                        getView().showNotice("long press to stop");
                }
            }
        });

        // Only changes flagged by userToggle reach the logger; any other change is reverted
        playButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (userToggle) {
                    if (isChecked)
                        callback.startLogging();
                    else
                        callback.stopLogging();

                    userToggle = false;
                } else {
                    playButton.setChecked(!isChecked);
                }
            }
        });

        markerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.sendLastLog();
            }
        });

        // Runs after the listeners are set, so the panel starts with its controls hidden until the
        // settings flags are raised and refresh is called again.
        resetPlayState();
    }

    /**
     * Valid only after attach, which looks up markerLabel.
     */
    public void setMarkerCount(int nb) {
        markerLabel.setText(Integer.toString(nb));
    }
}
