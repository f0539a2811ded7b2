package com.telmeno.deployment.mode;

/**
 * One setup mode. ModeController.selectMode calls activate on the step being left and deactivate
 * on the step being entered. getMode returns a TrackLog constant.
 */
public interface SetupStep {
    String getName();
    String getMode();
    void activate();
    void deactivate();
}
