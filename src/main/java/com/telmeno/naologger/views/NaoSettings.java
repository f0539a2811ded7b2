/*
 * Holds the flags in one instance, created when the class is first used. The private constructor
 * runs reset once, so every field starts at its default. load then overwrites only the user
 * settings that were saved, and apply saves them. All three calls act on that one instance. Each
 * saved setting lives in PrefsStore as the string "true" or "false", under the key "[settings]"
 * plus the field name; for example, showGraph is stored under "[settings]showGraph". The display,
 * feature and state flags are never stored, so each start sees them as reset leaves them.
 */
package com.telmeno.naologger.views;

import com.telmeno.storage.PrefsStore;

/**
 * Process-wide UI and feature flags, read and written directly through the fields. reset turns
 * the display and feature flags on and every state flag off. The user's map settings (the boxes
 * of SettingsDialog) are saved by apply and read back by load.
 */
public class NaoSettings {

    // user settings, kept by apply and load
    public boolean allowUnshipped, enableDebug, showBluespots, showFloorCoverage, showGpsLocation,
            showGraph, showGraphType, showListeners, showLogs, showOsLocation, showTrackable, snapToGraph;

    // display and feature flags
    public boolean advancedInstallEnabled, allowContinueWithoutCheck, autoZoneSwitch, beaconVisible,
            compassEnabled, displayEncrypted, displayTrail, displayVisible, displayZones,
            evaluationEnabled, followHeading, followLocation, gpsVisible, interruptAnimations,
            labelsVisible, loggingVisible, mapVisible, markersEnabled, modeSpinnerEnabled,
            nearestNaoEnabled, pathsEnabled, rotationEnabled, routeFollowing, routeSnapping,
            segmentHighlights, selectionEnabled, showAccuracyCircle, showAddTool, showDeleteTool,
            showDragTool, showEditor, showFooter, showHeader, showItinerary, showLog, showLogMarker,
            showLogPlay, showMapLock, showMenu, showNetworkLocation, showNodes,
            showScores, showSegmentInfo, showStats, showTrackables, showTracking, showValidTool,
            tagVisible, trailEnabled, uploadEnabled, useFusedLocation, useGpsLocation, zoneColors,
            zoneLocked;

    // state
    public boolean emulationActive, fixAvailable, fixLogging, hasPendingLog, hasSelection,
            headingChanged, idle, loggingEnabled, mapLocked, measurementStalled, sessionActive,
            stopAnimationPending, stopped;

    /**
     * The instance is built eagerly, so getInstance never returns null.
     */
    private static final NaoSettings instance = new NaoSettings();

    private NaoSettings() {
        reset();
    }

    public static NaoSettings getInstance() {
        return instance;
    }

    /**
     * Only the fields in memory change; the saved values stay in PrefsStore, so calling load after
     * reset brings the user's saved settings back.
     */
    public void reset() {
        // Six user settings default to on and the other six to off.
        showBluespots = showFloorCoverage = showGraph = showListeners = showLogs = showTrackable = true;
        allowUnshipped = enableDebug = showGpsLocation = showGraphType = showOsLocation = snapToGraph = false;

        autoZoneSwitch = beaconVisible = compassEnabled = displayEncrypted = displayTrail = displayVisible
                = displayZones = evaluationEnabled = followLocation = gpsVisible = interruptAnimations
                = labelsVisible = loggingVisible = mapVisible = markersEnabled = modeSpinnerEnabled
                = nearestNaoEnabled = pathsEnabled = rotationEnabled = routeSnapping = segmentHighlights
                = selectionEnabled = showAccuracyCircle = showAddTool = showDeleteTool = showDragTool
                = showFooter = showHeader = showItinerary = showLogMarker = showLogPlay = showMapLock
                = showMenu = showTrackables = showValidTool = tagVisible = trailEnabled
                = uploadEnabled = useFusedLocation = useGpsLocation = zoneColors = true;
        // showLog and showEditor default to off here, the same state that apply leaves them in.
        advancedInstallEnabled = allowContinueWithoutCheck = followHeading = routeFollowing = showEditor
                = showLog = showNetworkLocation = showNodes = showScores = showSegmentInfo = showStats
                = showTracking = zoneLocked = false;

        // All thirteen state flags start off.
        emulationActive = fixAvailable = fixLogging = hasPendingLog = hasSelection = headingChanged = idle
                = loggingEnabled = mapLocked = measurementStalled = sessionActive = stopAnimationPending
                = stopped = false;
    }

    /**
     * Reads back the user settings saved by apply; a setting never saved keeps its value.
     */
    public void load() {
        // Each read is independent of the others, so their order does not matter; a field with no
        // saved value keeps what reset or earlier code gave it.
        allowUnshipped = read("allowUnshipped", allowUnshipped);
        enableDebug = read("enableDebug", enableDebug);
        showBluespots = read("showBluespots", showBluespots);
        showFloorCoverage = read("showFloorCoverage", showFloorCoverage);
        showGpsLocation = read("showGpsLocation", showGpsLocation);
        showGraph = read("showGraph", showGraph);
        showGraphType = read("showGraphType", showGraphType);
        showListeners = read("showListeners", showListeners);
        showLogs = read("showLogs", showLogs);
        showOsLocation = read("showOsLocation", showOsLocation);
        showTrackable = read("showTrackable", showTrackable);
        snapToGraph = read("snapToGraph", snapToGraph);
    }

    /**
     * Saves the user settings. The steps call it on leaving a mode, so it also hides that mode's
     * log and graph tools; the next mode's entry shows its own.
     */
    public void apply() {
        // These two flags are display flags, not user settings, so they change only in memory and
        // are not written.
        showLog = showEditor = false;
        write("allowUnshipped", allowUnshipped);
        write("enableDebug", enableDebug);
        write("showBluespots", showBluespots);
        write("showFloorCoverage", showFloorCoverage);
        write("showGpsLocation", showGpsLocation);
        write("showGraph", showGraph);
        write("showGraphType", showGraphType);
        write("showListeners", showListeners);
        write("showLogs", showLogs);
        write("showOsLocation", showOsLocation);
        write("showTrackable", showTrackable);
        write("snapToGraph", snapToGraph);
    }

    /**
     * getStringOr returns the null default for a key never written, so the current value is kept.
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other stored text,
     * such as "yes", reads as false.
     */
    private static boolean read(String name, boolean current) {
        String value = PrefsStore.getInstance().getStringOr("[settings]" + name, null);
        return value != null ? Boolean.parseBoolean(value) : current;
    }

    /**
     * String.valueOf writes "true" or "false", which read turns back into the same boolean.
     */
    private static void write(String name, boolean value) {
        PrefsStore.getInstance().putString("[settings]" + name, String.valueOf(value));
    }
}
