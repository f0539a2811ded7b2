/*
 * Graph editing step on a MapEditor and the LogSessionController singleton. activate toggles the
 * session overlay, turns snapping off and disables the editing tool before applying NaoSettings;
 * deactivate turns snapping and the tool back on, refreshes the overlay and sets the header,
 * footer, editor, graph and nodes flags to true.
 */
package com.telmeno.deployment.mode;

import com.telmeno.beacon.TrackLog;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoSettings;

public class GraphEditStep implements SetupStep {
    private MapEditor graphEditor;

    public GraphEditStep(MapEditor graphEditor) {
        this.graphEditor = graphEditor;
    }

    @Override
    public String getName() {
        return "Graph Edit";
    }

    @Override
    public void activate() {
        LogSessionController.getInstance().toggleOverlay();
        graphEditor.setSnapping(false);
        graphEditor.disableTool();
        NaoSettings.getInstance().apply();
    }

    @Override
    public String getMode() {
        return TrackLog.UNKNOWN_NAME;
    }

    @Override
    public void deactivate() {
        graphEditor.setSnapping(true);
        graphEditor.enableTool();
        LogSessionController.getInstance().refreshOverlay();
        // These flags are forced to true rather than restored, and NaoSettings.apply is not called
        // in this method.
        NaoSettings.getInstance().showHeader = true;
        NaoSettings.getInstance().showFooter = true;

        NaoSettings.getInstance().showEditor = true;
        NaoSettings.getInstance().showGraph = true;
        NaoSettings.getInstance().showNodes = true;
    }
}
