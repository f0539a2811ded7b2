/*
 * Highlights zones near the map center and puts count badges on zones that have a category count.
 * On onMagneticField it selects the zone nearest the given screen point, when the manager's zone
 * is in demo mode. Both drawing steps read the overlay manager's visible items and counts; the
 * other listener callbacks do nothing.
 */
package com.telmeno.naologger.views.layers;
import android.graphics.Color;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.GeofenceZone;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Track;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.MapOverlayManager;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NearestNaoOverlay extends MapOverlay implements PositionListener {

    private MapOverlayManager overlayManager;

    public NearestNaoOverlay(NaoMapView mapView, MapOverlayManager overlayManager) {
		super(mapView.getCurrentBaseLayer(), mapView);
		this.overlayManager = overlayManager;
		mapView.addListener(this);
	}

	private void highlightNearbyNaos() {
		if (overlayManager.getItems() != null) {
			List<Track> markers = new ArrayList<>();
			List<GeofenceZone> items = overlayManager.getVisibleItems();
			// Runs only when less than 400 m fits on screen, and then only for zones whose
			// centroid lies within 200 m of the map center.
			if (drawer.getMetersPerScreen() < 400.0) {
				for (GeofenceZone item : items) {
					if (item.getPolygon().getCentroid().distanceTo(drawer.getCenter()) < 200.0) {
						// A zone with an altitude is skipped unless it belongs to no building or
						// to the selected one, and sits on the current floor.
						if (item.hasAltitude() && (!isVisibleTo(item) || !isOnCurrentRoute(item.getPolygon()))) {
							continue;
						}
						int color = getSegmentColor(item);
						Track track = item.getPolygon();
						// The color is stored in the zone's own polygon, which is then passed to
						// drawMarkers.
						track.setTrackId(color);
						// In demo mode, a zone with a category count gets an empty label because
						// drawNaoLabels shows its count instead.
						String label = (overlayManager.getCategoryCounts() != null && overlayManager.getCategoryCounts().containsKey(String.valueOf(item.getRegionId()))) && overlayManager.isDemo() ? "" : item.getZoneName();
						track.setLabel(label);
						markers.add(track);
						// ORing with 0xFF000000 forces full opacity on whatever color
						// getSegmentColor returned.
						drawer.drawShape(item.getPolygon(), 0xFF000000 | color, 0.2f);
					}
				}
				drawer.drawMarkers(markers, Color.WHITE, 30, 0xFF000000, 6.0f);
			}
		}
	}

	private void drawNaoLabels() {
		if (overlayManager.getCategoryCounts() != null) {
			for (GeofenceZone nao : overlayManager.getVisibleItems()) {
				if (nao.getPolygon().getCentroid().matchesAltitude(mapView.getNaoMapController().getCurrentFloor())) {
					Integer count = overlayManager.getCategoryCounts().get(String.valueOf(nao.getRegionId()));
					if (count != null) {
						drawLabel(nao, count);
					}
				}
			}
		}
	}

	private void drawLabel(GeofenceZone nao, int count) {
		GeoPoint p = nao.getPolygon().getCentroid();
		// The radius is divided by the scale so the circle keeps one screen size, and the text is
		// turned by minus the map rotation so it reads upright.
		drawer.drawPointCircle(p, 30 / drawer.getScale(), 0xffffff00);
		drawer.drawTextAt(String.valueOf(count), p, 60, -drawer.getRotationDegrees(), 0xff000000, Color.BLACK, 0);
	}

	private GeofenceZone findNearestNao(float[] floatXY) {
		GeofenceZone selectedNao = null;
		// Starting at 100 means only zones closer than 100 m to the point can win.
		double closeDist = 100.0;
		for (GeofenceZone nao : overlayManager.getVisibleItems()) {
			GeoPoint navPt = nao.getPolygon().getCentroid();
			if (navPt.matchesAltitude(mapView.getNaoMapController().getCurrentFloor())) {
				GeoPoint naoPt = drawer.unproject(floatXY);
				double distNao = navPt.distanceTo(naoPt) + ((double) (new Random().nextInt(1) - 1) / 1000.0);
				if (distNao < closeDist) {
					closeDist = distNao;
					selectedNao = nao;
				}
			}
		}
		// The winner must also lie within 200 screen pixels: at scale 2 and 10 px/m that is 200 /
		// 20 = 10 m.
		if (closeDist < 200.0f / (drawer.getScale() * drawer.getPixelsPerMeter())) {
			return selectedNao;
		}
		return null;
	}

	private boolean isVisibleTo(GeofenceZone nao) {
		// A building id of zero or less counts as visible from any building.
		return nao.getBuildingId() <= 0 || nao.getBuildingId() == MapController.getInstance().getSelectedZone().getBuildingNumber();
	}

	protected int getSegmentColor(GeofenceZone nao) {
		// The first matching rule sets the color: zone colors in demo mode, then selected zones in
		// demo mode, then altitude alone.
		if (NaoSettings.getInstance().zoneColors && overlayManager.isDemo()) {
			return nao.getOrder();
		}
		if (nao.isSelected() && overlayManager.isDemo()) {
			return nao.hasAltitude() ? -2013200640 : 12833936;
		}
		return nao.hasAltitude() ? 587137024 : 13930706;
	}

	protected boolean isOnCurrentRoute(Track track) {
		// Only the altitude of the track's first point is compared with the current floor.
		return GeoPoint.isWithinTolerance(track.getPoints().get(0).getAltitude(), mapView.getNaoMapController().getCurrentFloor());
	}

	@Override
	public void onLocationUpdate(PositionFix location) {
	}

	@Override
	public void onRotation(float[] rotationXY) {
	}

	@Override
	public void onMagneticField(float[] floatXY) {
		// Any exception during lookup or selection is logged and dropped, so it does not reach the
		// caller.
		try {
			GeofenceZone nao = findNearestNao(floatXY);
			if (nao != null && overlayManager.getZone().isDemo()) {
				overlayManager.selectZone(nao);
			}
		} catch (Exception ex) {
			Log.alwaysError(NearestNaoOverlay.class.getSimpleName(), "Exception: " + ex);
		}
	}

	@Override
	public void onSensorFix(FloorNode newFloor, float[] floatXY) {
	}

	@Override
    public void draw() {
		if (isEnabled()) {
			highlightNearbyNaos();
			drawNaoLabels();
		}
	}

	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().nearestNaoEnabled;
	}
}
