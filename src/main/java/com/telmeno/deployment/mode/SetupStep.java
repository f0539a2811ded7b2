package com.telmeno.deployment.mode;

/**
 * One setup mode. activate runs on entering it and deactivate on leaving it. getMode returns a
 * TrackLog constant.
 */
public interface SetupStep {
    String getName();
    String getMode();
    void activate();
    void deactivate();
}
