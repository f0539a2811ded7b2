/*
 * Draws the editor's route graph near the view, highlights the selected node's links and snaps
 * positions onto graph edges. onRotation rewrites the coordinate array it receives with the
 * snapped point and moves the anchor node while merging. onSensorFix loads the new floor into the
 * editor and, while logging with snapping on, moves the selection to a neighbor on that floor.
 */
package com.telmeno.naologger.views.layers;
import android.graphics.Color;

import com.telmeno.beacon.Edge;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Vertex;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

import java.util.ArrayList;

public class RouteOverlay extends MapOverlay implements PositionListener {

	public RouteOverlay(MapRenderer drawer, NaoMapView mapView) {
		super(drawer, mapView);
		mapView.addListener(this);
		// Registers this overlay with the editor as its toolbar during construction.
		MapEditor.getInstance().setToolbar(this);
	}

	private void drawRoutes() {
		if (MapEditor.getInstance().getGraph() == null) {
			return;
		}
		float lw = (float)(drawer.getPixelsPerMeter() * 0.6);
		if (MapEditor.getInstance().isSnapping()) {
			// Lines are drawn half as wide while the editor is snapping.
			lw /= 2.0f;
		}

		// The list is cleared every frame and refilled by drawRouteSegment. It holds only the
		// edges drawn in the latest frame and stays empty when more than 200 m fits on screen.
		MapEditor.getInstance().getCandidateEdges().clear();

		Vertex selectedStart = MapEditor.getInstance().getSelectedNode();
		if (drawer.getMetersPerScreen() < 200.0) {
			ArrayList<Edge> edges = MapEditor.getInstance().getFloorEdges();
			if (edges != null) {
				for (Edge edge : edges) {
					drawRouteSegment(edge, Color.BLUE, lw);
				}
			}
			ArrayList<Edge> floorLinks = MapEditor.getInstance().getFloorLinks();
			if (floorLinks != null) {
				for (Edge floorLink : floorLinks) {
					drawRouteSegment(floorLink, -16735745, lw);
				}
			}
		}

		// Lines to selectedStart's lower neighbors are drawn first, so lines to higher neighbors
		// paint over them.
		if (selectedStart != null) {
			for (Vertex n : selectedStart.getLowerNeighbors()) {
				GeoPoint startPoint = selectedStart.getPosition();
				GeoPoint endPoint = n.getPosition();
				drawer.drawLine(startPoint, endPoint, -2131796484, lw);
			}
		}
		if (selectedStart != null) {
			for (Vertex n : selectedStart.getHigherNeighbors()) {
				GeoPoint startPoint = selectedStart.getPosition();
				GeoPoint endPoint = n.getPosition();
				drawer.drawLine(startPoint, endPoint, -1090052, lw);
				drawer.drawPointCircle(startPoint, lw / 2.0f, -1090052);
				drawer.drawPointCircle(endPoint, lw / 2.0f, -1090052);
			}
		}
	}

	private void drawRouteSegment(Edge edge, int color, float lw) {
		if (edge != null) {
			GeoPoint startPoint = edge.getStartVertex().getPosition();
			GeoPoint endPoint = edge.getEndVertex().getPosition();
			double metesPerScreen = drawer.getMetersPerScreen();
			GeoPoint edgePoint = edge.projectPoint(drawer.getCenter());
			// The edge is drawn only if the point edge.projectPoint returns for the center lies
			// within half the screen width in meters: with 200 m on screen, that allows 100 m.
			if (edgePoint.distanceTo(drawer.getCenter()) < metesPerScreen / 2.0) {
				drawer.drawLine(startPoint, endPoint, color, lw);
				drawer.drawPointCircle(startPoint, lw / 2.0f, color);
				drawer.drawPointCircle(endPoint, lw / 2.0f, color);
				MapEditor.getInstance().getCandidateEdges().add(edge);
			}
		}
	}

	private float[] snapToRoute(float x, float y) {
		float[] xy = {x, y};
		GeoPoint point = drawer.unproject(xy);
		// Converts 60 screen pixels to meters: at scale 1 and 20 px/m that is 3 m.
		float tolerance = 60 / (drawer.getScale() * drawer.getPixelsPerMeter());
		GeoPoint snappedPoint = MapEditor.getInstance().snapToEdge(point, tolerance);
		if (snappedPoint != null) {
			return drawer.projectPoint(snappedPoint);
		}
		// With no edge in range, the input point is returned unchanged.
		return xy;
	}

	@Override
	public void onLocationUpdate(PositionFix location) {
	}

	@Override
	public void onRotation(float[] rotationXY) {
		if (isEnabled() && MapEditor.getInstance().getGraph() != null) {
			// Snapping applies when route snapping is on during logging outside the "Infra.
			// Install" mode, or whenever the editor is snapping; the caller's array is changed in
			// place.
			if ((NaoSettings.getInstance().routeSnapping && LogSessionController.getInstance().isLogging() && !mapView.getNaoMapController().getMode().equals("Infra. Install")) || MapEditor.getInstance().isSnapping()) {
				float[] xy = snapToRoute(rotationXY[0], rotationXY[1]);
				rotationXY[0] = xy[0];
				rotationXY[1] = xy[1];
			}
			if (MapEditor.getInstance().isMerging()) {
				// Uses the coordinates after any snapping above.
				GeoPoint point = drawer.unproject(rotationXY);
				MapEditor.getInstance().getAnchorNode().setPosition(point);
			}
		}
	}

	@Override
	public void onMagneticField(float[] floatXY) {
	}

	@Override
	public void onSensorFix(FloorNode newFloor, float[] floatXY) {
		// The floor is loaded on every floor change, whichever branch follows.
		MapEditor.getInstance().loadFloor(newFloor);
		if (NaoSettings.getInstance().routeSnapping && LogSessionController.getInstance().isLogging() && !mapView.getNaoMapController().getMode().equals("Infra. Install")) {
			Vertex selectedNode = MapEditor.getInstance().getSelectedNode();
			// Moves the selection to the first neighbor on the new floor and animates the map to
			// it at the current scale. Its latitude and longitude go through the floor's active
			// link into local coordinates.
			if (selectedNode != null && !selectedNode.isOnFloor(newFloor)) {
				ArrayList<Vertex> n = selectedNode.getNeighborsOnFloor(newFloor);
				if (n.size() > 0) {
					float[] xy = new float[2];
					Vertex m = n.get(0);
					newFloor.getActiveLink().convertToLocal(m.getPosition().getLatitude(), m.getPosition().getLongitude(), xy);
					MapEditor.getInstance().setSelectedNode(m);
					mapView.animateMapTo(xy, drawer.getScale());
				}
			}

			// The view and the candidate zone are reset whenever route snapping applies, even if no
			// node changed.
			mapView.getNaoMapController().resetView();
			MapController.getInstance().setCandidateZone(null);
		} else {
			// Outside logging with route snapping, each floor change clears the selection.
			MapEditor.getInstance().clearSelection();
		}
	}

	@Override
	public void draw() {
		if (isEnabled()) {
			drawRoutes();
		}
	}

	public void centerOnRoute() {
		// Moves the view center onto the nearest edge within tolerance, or leaves it where it is.
		float[] centerXY = snapToRoute(drawer.getCenterX(), drawer.getCenterY());
		drawer.setCenter(centerXY[0], centerXY[1]);
	}

	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().routeFollowing;
	}

	public void setRouteFollowing(boolean b) {
        // Writes the shared setting that isEnabled reads.
        NaoSettings.getInstance().routeFollowing = b;
    }
}
