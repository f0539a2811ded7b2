/*
 * Draws the location provider's current fix as an icon at its map position. It adds an accuracy
 * circle when enabled and a signed floor-offset label when the fix is off the displayed floor.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.d.presenter.LocationProvider;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

public class DeltaOverlay extends LocationLayer {

	public DeltaOverlay(MapRenderer renderer, NaoMapView mapView, LocationProvider locationProvider) {
		super(renderer, mapView, locationProvider);
	}

	@Override
	public void drawDelta() {
		PositionFix pf = locationProvider.getLocation();
		if (pf == null) {
			return;
		}
		float accuracy = pf.getAccuracyToDisplay();
		int[] p = {(int) pf.getNaoPosX(), (int) pf.getNaoPosY()};
		// The map scale is divided out around the point so the icon keeps one screen size; the
		// final call multiplies it back.
		drawer.scaleAt(1 / drawer.getScale(), p[0], p[1]);
		GeoPoint locPt = new GeoPoint(pf.getLongitude(), pf.getLatitude(), pf.getAltitude());
		int compare = locPt.compareByDistance(view.getNaoMapController().getCurrentFloor());
		if (NaoSettings.getInstance().showAccuracyCircle && compare == 0 && accuracy > 0.0f) {
			// The radius in pixels carries the scale factor divided out above: 5 m accuracy at 10
			// px/m and scale 2 gives 100.
			double r = accuracy * drawer.getPixelsPerMeter() * drawer.getScale();
			drawer.drawCircle(p[0], p[1], (int) r, 1346349525);
		}
		String info = null;
		int iconId = compare == 0 ? 9 : 0;
		// A compare of -3 gives the label "+3" and a compare of 2 gives "-2"; a fix on the current
		// floor gets no label.
		if (compare < 0) {
			info = "+" + (-compare);
			iconId = 6;
		} else if (compare > 0) {
			info = "" + (-compare);
			iconId = 5;
		}
		drawer.drawLabeledIcon(iconId, p[0], p[1], info);
		drawer.scaleAt(drawer.getScale(), p[0], p[1]);
	}
}
