/*
 * Detects entering and leaving a beacon area from per-beacon states, keeping all state behind the
 * Callbacks interface. A beacon moves to state 1 when seen (onBeaconSeen) and to state 2 when its
 * last sighting is older than a timeout (checkLostBeacons). shouldTriggerEnter and
 * shouldTriggerExit read those states and flip the inside and exit flags through the callbacks.
 * triggExitRegion forces an exit and asks the callbacks to stop monitoring.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.os.Build;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Set;

public class GeofenceMonitor {
    private final String tag = GeofenceMonitor.class.getSimpleName();

    private final Callbacks callbacks;

    public GeofenceMonitor(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private boolean isEnterTriggered() {
        return callbacks.isEnterTriggered();
    }

    private void setInsideArea(boolean b) {
        callbacks.setInsideArea(b);
    }

    private void setExitState(boolean b) {
        callbacks.setExitState(b);
    }

    public void stopMonitoring() {
        callbacks.onMonitoringStopped();
    }

    public int getBeaconCount() {
        return callbacks.getBeaconCount();
    }

    public boolean isInsideRegion() {
        return callbacks.isInsideRegion();
    }

    /**
     * Records the sighting before checking, so the beacon just seen counts toward the enter rule.
     * Returns whether this call caused the enter.
     */
    public boolean onBeaconSeen(String beaconId, Long timeMs) {
        callbacks.setBeaconState(beaconId, 1); // beacon seen
        callbacks.setBeaconTime(beaconId, timeMs);
        return shouldTriggerEnter();
    }

    public void setSignalLevel(int signalLevel) {
        callbacks.setSignalLevel(signalLevel);
    }

    public void setBeaconCount(int count) {
        callbacks.setBeaconCount(count);
    }

    public boolean shouldTriggerEnter() {
        boolean enterTriggered = false;
        // Fires only on a transition: enter must not be triggered yet and exactly one beacon must
        // be in state 1, as with the first beacon sighted. Two seen beacons at once, or an enter
        // already triggered, leave the flags untouched.
        if (!isEnterTriggered() && callbacks.getBeaconsByState(1).size() == 1) {
            // If enter is not triggered yet and exactly one beacon is seen in the area, we trigger enter
            Log.restricted(tag, "shouldTriggEnterMonitoringRegion >> trigg Enter AREA");
            setInsideArea(true);
            setExitState(false);
            enterTriggered = true;
        }
        return enterTriggered;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean shouldTriggerExit() {
        boolean exitTriggered = false;
        HashMap<String, Integer> states = callbacks.getBeaconStates();
        // No beacon is seen anymore and at least one has been lost (state 1 = seen, 2 = lost)
        if (!states.containsValue(1) && states.containsValue(2) && !isInsideRegion()) {
            Log.restricted(tag, "shouldTriggExitMonitoringRegion >> trigg Exit AREA");
            setExitState(true);
            setInsideArea(false);
            exitTriggered = true;
        }
        return exitTriggered;
    }

    /**
     * Exits unconditionally, whatever the beacon states, and sets both flags before monitoring is
     * stopped.
     */
    public void triggExitRegion() {
        Log.alwaysWarn(tag, ">> triggExitRegion");
        setExitState(true);
        setInsideArea(false);
        // stop beacon check job
        stopMonitoring();
    }

    public boolean checkLostBeacons() {
        int timeout = callbacks.getTimeoutSeconds();
        // A value of -1 from the callbacks means unset and falls back to 180 seconds.
        timeout = timeout == -1 ? 180 : timeout; // default timeout
        boolean lostSomeBeacons;

        // The callbacks decide which beacons are stale, given the timeout and the current time.
        // Each one returned is marked lost, and the method returns true if there was at least one.
        Set<String> lostBeaconts = callbacks.getLostBeacons(timeout, System.currentTimeMillis());
        for (String beaconName : lostBeaconts) {
            callbacks.setBeaconState(beaconName, 2); // beacon lost
        }
        lostSomeBeacons = lostBeaconts.size() > 0;
        return lostSomeBeacons;
    }

    public interface Callbacks {

        void onMonitoringStopped();

        boolean isInsideRegion();

        boolean isEnterTriggered();

        void setExitState(boolean b);

        int getBeaconCount();

        void setSignalLevel(int signalLevel);

        HashMap<String, Integer> getBeaconStates();

        int getTimeoutSeconds();

        void setInsideArea(boolean b);

        Set<String> getBeaconsByState(int beaconSeenSomeTimes);

        Set<String> getLostBeacons(long timeout, long timeMillis);

        void setBeaconState(String beaconName, int beaconLost);

        void setBeaconTime(String beaconId, long timeMs);

        void setBeaconCount(int count);
    }
}
