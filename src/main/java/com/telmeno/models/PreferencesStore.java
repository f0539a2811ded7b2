/*
 * Persists beacon-region state for GeofenceMonitor in SharedPreferences, so it survives process
 * restarts. Per-UUID integer states sit in one file and per-UUID last-seen times in another, while
 * scalar settings and flags live in the default preferences. Every write uses apply, so it is
 * visible in memory at once and reaches disk asynchronously.
 */
package com.telmeno.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesStore implements GeofenceMonitor.Callbacks {

    private final SharedPreferences areaStatesPrefs;
    private final SharedPreferences areaTimestampPrefs;
    private final SharedPreferences defaultPrefs;

    /**
     * Each file is opened through the application context, so the store keeps no reference to a
     * shorter-lived context.
     */
    public PreferencesStore(Context context) {
        areaStatesPrefs = context.getApplicationContext()
                .getSharedPreferences("beacons_area_states",
                        Context.MODE_PRIVATE);
        areaTimestampPrefs = context.getApplicationContext()
                .getSharedPreferences("beacon_area_timestamp",
                        Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
    }

    @Override
    public void setBeaconState(String uuid, int state) {
        areaStatesPrefs.edit().putInt(uuid, state).apply();
    }

    @Override
    public int getBeaconCount() {
        // Reads the same "exit_period_job" key that setBeaconCount writes, defaulting to -1 when
        // it is unset.
        return defaultPrefs.getInt("exit_period_job", -1);
    }

    @Override
    public void setBeaconCount(int jobId) {
        defaultPrefs.edit().putInt("exit_period_job", jobId).apply();
    }

    @Override
    public void onMonitoringStopped() {
        // Only the two per-beacon files are cleared. The flags and values in the default
        // preferences remain.
        areaStatesPrefs.edit().clear().apply();
        areaTimestampPrefs.edit().clear().apply();
    }

    @Override
    public Set<String> getBeaconsByState(int state) {
        // A linear scan over all stored states that returns an empty set when no UUID has the
        // given state.
        Set<String> areas = new HashSet<>();

        for (Map.Entry<String, Integer> entry : getBeaconStates().entrySet()) {

            if (entry.getValue() == state) {
                areas.add(entry.getKey());
            }
        }
        return areas;
    }

    @Override
    public HashMap<String, Integer> getBeaconStates() {
        // The cast relies on every entry in this file being an int, as written by setBeaconState.
        return (HashMap<String, Integer>) areaStatesPrefs.getAll();
    }

    @Override
    public void setInsideArea(boolean triggered) {
        defaultPrefs.edit().putBoolean("is_enter_trigged", triggered).apply();
    }

    @Override
    public void setExitState(boolean triggered) {
        defaultPrefs.edit().putBoolean("is_exit_trigged", triggered).apply();
    }

    @Override
    public Set<String> getLostBeacons(long periodSeconds, long now) {
        // Entries with a timestamp of 0 or below are ignored. With a 30 s period, a beacon last
        // seen at 1000000 ms counts as lost once now reaches 1030000, since equality qualifies.
        Set<String> areas = new HashSet<>();

        for (Map.Entry<String, Long> entry : getAreaTimestamps().entrySet()) {

            long timestamp = entry.getValue();
            if (timestamp > 0 && timestamp + (periodSeconds * 1000) <= now) {
                areas.add(entry.getKey());
            }
        }
        return areas;
    }

    @Override
    public boolean isEnterTriggered() {
        return defaultPrefs.getBoolean("is_enter_trigged", false);
    }

    @Override
    public void setBeaconTime(String uuid, long timestamp) {
        areaTimestampPrefs.edit().putLong(uuid, timestamp).apply();
    }

    @Override
    public boolean isInsideRegion() {
        // Returns the "is_exit_trigged" flag that setExitState writes, defaulting to false.
        return defaultPrefs.getBoolean("is_exit_trigged", false);
    }

    @Override
    public int getTimeoutSeconds() {
        // Shares the "exit_area_time" key with setSignalLevel, with -1 when it is unset.
        return defaultPrefs.getInt("exit_area_time", -1);
    }

    @Override
    public void setSignalLevel(int exitAreaTime) {
        defaultPrefs.edit().putInt("exit_area_time", exitAreaTime).apply();
    }

    public HashMap<String, Long> getAreaTimestamps() {
        // The cast holds only while every entry is a long, as setBeaconTime writes.
        return (HashMap<String, Long>) areaTimestampPrefs.getAll();
    }
}
