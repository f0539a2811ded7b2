/*
 * Draws the recorded track of each logging session on the current floor as dots joined by lines.
 * The session being logged gets its own colors, and setVisible(true) limits drawing to the current
 * session.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.TimedPoint;
import com.telmeno.beacon.TrackLog;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

import java.util.ArrayList;

public class PathOverlay extends MapOverlay {
	private boolean onlyCurrent = false;

	public PathOverlay(NaoMapView mapView) {
		super(mapView.getCurrentBaseLayer(), mapView);
	}

	private void drawPathSegments(TrackLog trackLog, MapRenderer drawer, boolean currentSession) {
		// This is read before the null check, so a current floor must be set whenever this method
		// runs.
		GeoReferenceResource geo = mapView.getNaoMapController().getCurrentFloor().getActiveLink();
		if (trackLog != null) {
			int doneColor = currentSession ? -6227296 : -15678448;
			int currentColor = currentSession ? -26317 : -15678448;
			float lw = (float)(drawer.getPixelsPerMeter() * 0.6);
			// The dot radius is a little over half the line width, so each dot covers the joint
			// between lines.
			float r = (float)(lw / 2.0f * 1.01);
			ArrayList<TimedPoint> markers = trackLog.getMarkers();
			if (markers.size() > 0) {
				// The first marker gets its dot here because the loop below only dots the later
				// end of each pair.
				if (markers.get(0).getPoint().matchesAltitude(geo.getGroup())) {
					drawer.drawPointCircle(markers.get(0).getPoint(), r, doneColor);
				}
				for (int i = 1; i < markers.size(); i++) {
					if (markers.get(i) != null && markers.get(i - 1) != null) {
						GeoPoint a = markers.get(i).getPoint();
						GeoPoint b = markers.get(i - 1).getPoint();
						// A segment with both ends on this floor uses the done color. For the live
						// session, a segment with just one end on this floor is still drawn, in
						// the current color.
						if (a.matchesAltitude(geo.getGroup()) && b.matchesAltitude(geo.getGroup())) {
							drawer.drawOffsetLine(a, b, lw / 4.0f, doneColor, r);
							drawer.drawPointCircle(a, r, doneColor);
						} else if (currentSession && (a.matchesAltitude(geo.getGroup()) || b.matchesAltitude(geo.getGroup()))) {
							drawer.drawOffsetLine(a, b, lw / 4.0f, currentColor, r);
							drawer.drawPointCircle(a, r, currentColor);
						}
					}
				}
			}
		}
	}

	private void drawAllPaths() {
		ArrayList<TrackLog> sessions = LogSessionController.getInstance().getSessionsForSite();
		if (sessions != null) {
			TrackLog currentSession = LogSessionController.getInstance().getCurrentSession();
			boolean isLogging = LogSessionController.getInstance().isLogging();
			for (TrackLog session : sessions) {
				if (!onlyCurrent || currentSession == session) {
					drawPathSegments(session, drawer, isLogging && currentSession == session);
				}
			}
		}
	}

	@Override
	public void draw() {
		if (isEnabled()) {
			drawAllPaths();
		}
	}

	public void setVisible(boolean b) {
		this.onlyCurrent = b;
	}

	protected boolean isEnabled() {
		return NaoSettings.getInstance().pathsEnabled;
	}
}
