/*
 * Keeps one shared list of TrackLog sessions and drives the logging lifecycle around it.
 * startLogging checks that the service context allows logging, sets the shared NaoSettings flags
 * and starts services on the MainController. startSession then appends a TrackLog, and the list's
 * last element becomes the current session that addEntry, queueEvent, sendLastLog and recordEvent
 * write into. stopLogging clears the flags, calls stopSession (which hands the list to the zone
 * node named after the current mode) and stops services. setSession must come first, since it
 * supplies the MainController most methods dereference and builds the EventReporter.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.TimedPoint;
import com.telmeno.beacon.TrackLog;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.service.DebugSettings;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.panel.LogPanel;
import com.telmeno.naologger.views.panel.SignalCountsPanel;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.storage.StringUtils;
import com.telmeno.storage.UiHelper;

import java.util.ArrayList;
import java.util.Date;

public class LogSessionController {
    private final static LogSessionController instance = new LogSessionController();
    /**
     * Null until the first startSession, and again after setSession; restoreSession may set it to
     * a zone node's record list or to null. The current session is always the last element.
     */
    private ArrayList<TrackLog> sessions = null;
    private boolean logging = false;
    private MainController session;

    /**
     * When true, startLogging in the "Evaluation" mode with no trackables also stops monitoring.
     */
    public boolean debugMode = false;
    private LogPanel logControls;
    private SignalCountsPanel overlayView;
    private EventReporter logUploader;
    /**
     * Set to a random four-character token only in evaluation deployments with upload enabled, and
     * reset to empty by stopSession. It tags the entry, position and exit reports so they can be
     * matched.
     */
    private String sessionToken = "";

    /**
     * Returns 0 when there is no current session; stopLogging uses this to decide between showing
     * categories and the toast.
     */
    private int getMarkerCount() {
        if (getCurrentSession() == null) {
            return 0;
        } else {
            return getCurrentSession().getMarkerCount();
        }
    }

    public static final LogSessionController getInstance() {
        return instance;
    }

    /**
     * A current site must already be set in SiteRegistry, because its flags are read without a
     * null check. The new log's index is the list size before adding, so a third session gets 2.
     * BLE is on only if both the site and the caller enable it.
     */
    public void startSession(String user, String mode, boolean bleEnabled, boolean wifiEnabled) {
        PositioningConfig positioningConfig = SiteRegistry.getInstance().getCurrentSite();
        if (sessions == null) {
            sessions = new ArrayList<>();
        }
        TrackLog newSession;
        if (session.getDeployment().isEvaluation() && NaoSettings.getInstance().uploadEnabled) {
            // Otherwise the token keeps its previous value, which is empty after any stopSession.
            sessionToken = StringUtils.randomAlphanumeric(4);
        }
        newSession = new TrackLog(mode, sessions.size(), user, session.getModeName(), positioningConfig.isWifiEnabled(), positioningConfig.isBleEnabled() &&
                bleEnabled, wifiEnabled, sessionToken);
        sessions.add(newSession);
        newSession.upload();
        if (session.getDeployment().isEvaluation() && NaoSettings.getInstance().uploadEnabled) {
            // The entry report uses the new session's own start time, so it matches the stored
            // log.
            logUploader.logEntry(newSession.getStartTime(), sessionToken);
        }
        logging = true;
    }

    public void stopSession() {
        // Infra-install deployments always run this block, even when no log is active; the logging
        // flag is cleared in every case.
        if ((logging && getCurrentSession() != null) || session.getDeployment().isInfraInstall()) {
            session.resetSession();
            if (session.getDeployment().isEvaluation() && NaoSettings.getInstance().uploadEnabled) {
                logUploader.logExit(System.currentTimeMillis(), sessionToken);
            }
            sessionToken = "";
            // The node is looked up by mode name and receives the whole list, including sessions
            // of other modes; restoreSession reads the same node back.
            ModifiedDataUpload upload = session.getBeaconManager().getSelectedZone().getNodeById(session.getModeName());
            if (upload != null) {
                upload.setPending(false);
                upload.setRecords(sessions);
            }
        }
        logging = false;
    }

    public void updateCount(int markerCount) {
        logControls.setMarkerCount(markerCount);
    }

    public void addEntry(PositionFix fix) {
        // A mode switch restores the new mode's stored sessions after the mode started its log
        // (Demo): with none stored there is no current session to take the fix.
        if (isLogging() && getCurrentSession() != null) {
            getCurrentSession().reportMarkerAt(fix.getPoint(), fix.getTimestamp());
        }
    }

    /**
     * Needs a current session. Returns 0 when the marker is rejected, otherwise whatever addMarker
     * returns; sendLastLog treats 0 as "not logged".
     */
    public long queueEvent(GeoPoint point) {
        ArrayList<TimedPoint> markers = getCurrentSession().getMarkers();
        int count = markers.size();
        Date now = new Date();
        // ignore a marker placed within 500 ms of the previous one
        if (count != 0) {
            Date previous = markers.get(count - 1).getTimestamp();
            // Example: previous marker at 12.300 s and now at 12.700 s gives 400 ms, so the tap is
            // dropped; at 12.900 s it gives 600 ms and is kept.
            long elapsed = now.getTime() - previous.getTime();
            if (elapsed <= 500) {
                return 0L;
            }
        }
        return getCurrentSession().addMarker(point);
    }

    public boolean recordEvent(String name, int count, ArrayList<String> serial, String uuid) {
        return getCurrentSession().writeLogXml(name, count, serial, uuid);
    }

    /**
     * Deletes the last log's files before dropping it from the list; does nothing when the list is
     * null or empty.
     */
    public void discardLastSession() {
        if (sessions != null && sessions.size() > 0) {
            sessions.get(sessions.size() - 1).deleteFiles();
            sessions.remove(sessions.size() - 1);
        }
    }

    public TrackLog getCurrentSession() {
        TrackLog currentSession = null;
        if (sessions != null && sessions.size() > 0) {
            currentSession = sessions.get(sessions.size() - 1);
        }
        return currentSession;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public MainController getSession() {
        return session;
    }

    public SignalCountsPanel getOverlayView() {
        return overlayView;
    }

    /**
     * Keeps only logs whose mode equals the controller's current mode name, in list order; returns
     * an empty list when there are none.
     */
    public ArrayList<TrackLog> getSessionsForSite() {
        ArrayList<TrackLog> filtered = new ArrayList<>();
        if (sessions != null) {
            for (TrackLog record : sessions) {
                if (record.getMode().equals(session.getModeName())) {
                    filtered.add(record);
                }
            }
        }
        return filtered;
    }


    public void refreshOverlay() {
        if (overlayView != null) {
            overlayView.hideCounters();
        }
    }

    public boolean isLogging() {
        return logging;
    }

    /**
     * Marks the map's screen center in the current session. The position is reported only when the
     * marker was accepted (non-zero result).
     */
    public void sendLastLog() {
        session.getMapView().vibrate(new long[]{0, 100, 0});
        GeoPoint currentPosition = session.getTrackingManager().getScreenCenter();
        Long loggedEvent = queueEvent(currentPosition);
        if (session.getDeployment().isEvaluation() && NaoSettings.getInstance().uploadEnabled && loggedEvent != 0) {
            logUploader.logPosition(loggedEvent, currentPosition.getLatitude(),
                    currentPosition.getLongitude(), currentPosition.getAltitude(), sessionToken);
        }
        session.refreshTrackingView();
        // Shows the full marker count, so a rejected tap leaves the number unchanged.
        updateCount(getCurrentSession().getMarkers().size());
    }

    public void startLogging() {
        if (NaoServiceManager.getService() != null
                && NaoServiceManager.getService().getNaoContext() != null
                && NaoServiceManager.getService().getNaoContext().config.isLoggingAllowed()) {
            NaoSettings.getInstance().loggingEnabled = true;
            updateCount(0);
            MapEditor.getInstance().activateTool();
            NaoSettings.getInstance().sessionActive = true;
            NaoSettings.getInstance().idle = false;
            NaoSettings.getInstance().stopped = false;
            logControls.refresh();
            session.startLogging();
            session.releaseSiteLock();
            // These extra service changes apply only in the "Evaluation" mode when no trackables
            // are present.
            session.stopServiceLogging(true);

            if ("Evaluation".equals(session.getDeployment().getActiveModeName())
                    && !session.hasTrackables()) {
                if (debugMode) {
                    session.stopMonitoring();
                }
                if (DebugSettings.getInstance().testMode) {
                    session.resumeService();
                }
                if (DebugSettings.getInstance().traceEnabled) {
                    session.stopGpsService();
                }
            }
        } else {
            UiHelper.showAlert(getSession().getActivity(),"Logging issue."+"A site configuration problem is detected. \nPlease contact our support team.");
        }

    }

    /**
     * The NaoSettings flags are cleared first, while the logging field stays set, so stopSession
     * below still sees an active log and stores it. Marker count is checked before the services
     * stop.
     */
    public void stopLogging() {
        NaoSettings.getInstance().hasPendingLog = false;
        NaoSettings.getInstance().loggingEnabled = false;
        session.getTrackableManager().clearAll();
        NaoSettings.getInstance().sessionActive = false;
        NaoSettings.getInstance().idle = true;
        NaoSettings.getInstance().stopped = true;
        logControls.refresh();
        if (getMarkerCount() > 0) {
            logControls.getView().showCategoriesOnly();
        } else {
            session.getView().showToast("No markers in log. Current log is discarded.");
        }
        stopSession();
        session.stopAllServices();
        session.stopWifiScan();
        session.disableLogging();
        session.stopServiceLocation();
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
    }

    public void setLogControls(LogPanel logPanel) {
        this.logControls = logPanel;
    }

    /**
     * With no node for the label, sessions becomes null and there is no current session; otherwise
     * later startSession calls append to the node's list.
     */
    public void restoreSession(String label) {
        MapController mapController = MapController.getInstance();
        ModifiedDataUpload match = mapController.getSelectedZone().getNodeById(label);
        sessions = match == null ? null : match.getRecords();
    }

    /**
     * Replacing the controller drops the in-memory session list and creates a new reporter bound
     * to it.
     */
    public void setSession(MainController session) {
        this.session = session;
        logUploader = new EventReporter(session);
        sessions = null;
    }

    public void setOverlayView(SignalCountsPanel overlayView) {
        this.overlayView = overlayView;
    }

    /**
     * Forwards the value to setApCount; does nothing when no overlay view is set.
     */
    public void setOverlayAlpha(int zoom) {
        if (overlayView != null) {
            overlayView.setApCount(zoom);
        }
    }

    /**
     * Forwards the value to setBluespotCount; does nothing without an overlay view.
     */
    public void setOverlayZoom(int count) {
        if (overlayView != null) {
            overlayView.setBluespotCount(count);
        }
    }

    /**
     * Forwards the value to setFilteredBluespotCount; does nothing without an overlay view.
     */
    public void setOverlayColor(int count){
        if (overlayView != null) {
            overlayView.setFilteredBluespotCount(count);
        }
    }

    /**
     * Toggles the overlay's filtered display; does nothing without an overlay view.
     */
    public void setOverlayVisible(boolean isDebug) {
        if (overlayView != null) {
            overlayView.setFilteredVisible(isDebug);
        }
    }

    public void toggleOverlay() {
        if (overlayView != null) {
            overlayView.showCounters();
        }
    }
}
