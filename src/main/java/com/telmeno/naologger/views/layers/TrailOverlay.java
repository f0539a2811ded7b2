/*
 * Once the route sketch has an end, computes a route from the current position and draws red
 * arrows along it on the current floor. While the sketch is only ready, it draws a flag icon at
 * the screen center instead. isEnabled requires a position from the service controller or the
 * network provider.
 */
package com.telmeno.naologger.views.layers;
import android.graphics.Color;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Vertex;
import com.telmeno.d.presenter.NetworkLocationProvider;
import com.telmeno.beacon.install.RouteSketch;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

import java.util.LinkedList;

public class TrailOverlay extends MapOverlay {

	public TrailOverlay(MapRenderer drawer, NaoMapView mapView) {
		super(drawer, mapView);
	}

	private void drawTrail() {
		if (RouteSketch.getInstance().hasEnd()) {
			FloorNode floor = mapView.getNaoMapController().getCurrentFloor();
			// The service controller's fix is preferred, with the network provider as the
			// fallback.
			PositionFix posFix = NaoServiceController.getInstance() != null ? NaoServiceController.getInstance().getLocation() : null;
			if (posFix == null) {
				posFix = NetworkLocationProvider.getInstance().getLocation();
			}
			// Adds the current point and recomputes the route on every draw.
			RouteSketch.getInstance().addTempRoute(posFix.getPoint());
			LinkedList<Vertex> route = RouteSketch.getInstance().computeRoute();
			if (route != null) {
				int index = 0;
				Vertex lastNode = route.getFirst();
				for (Vertex node : route) {
					// The first vertex only seeds lastNode. Each later vertex gets an arrow from
					// the one before it when both are on this floor, with a width of 50 / scale so
					// it keeps one screen size.
					if (index > 0) {
						if (lastNode.isOnFloor(floor) && node.isOnFloor(floor)) {
							drawer.drawArrowLine(lastNode.getPosition(), node.getPosition(), Color.RED, 50 / drawer.getScale());
						}
						lastNode = node;
					}
					index++;
				}
			}
		} else if (RouteSketch.getInstance().isReady()) {
			// Scale and rotation are undone at the center so the flag stays upright and fixed in
			// size, then restored in reverse order.
			drawer.scaleAtCenter(1 / drawer.getScale());
			drawer.rotateAtCenter(-drawer.getRotationDegrees());
			drawer.drawIcon(8, drawer.getCenterX() - (mapView.getIconProvider().getFlagIconWidth() / 2), drawer.getCenterY() - (mapView.getIconProvider().getFlagIconHeight() / 2));
			drawer.rotateAtCenter(drawer.getRotationDegrees());
			drawer.scaleAtCenter(drawer.getScale());
		}
	}

	@Override
	public void draw() {
		if (isEnabled()) {
			drawTrail();
		}
	}

	protected boolean isEnabled() {
		return NaoSettings.getInstance().trailEnabled && ((NaoServiceController.getInstance() != null && NaoServiceController.getInstance().hasLocation()) || NetworkLocationProvider.getInstance().hasLocation());
	}
}
