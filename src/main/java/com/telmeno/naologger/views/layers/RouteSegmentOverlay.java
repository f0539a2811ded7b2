/*
 * Replaces the parent's route drawing with node dots and selection highlights, and sets the
 * editor's title from the selected edge. It keeps the parent's registration with the map view and
 * editor but empties onRotation and onSensorFix, so no snapping or floor handling runs for it.
 */
package com.telmeno.naologger.views.layers;
import android.graphics.Color;

import com.telmeno.beacon.Edge;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.Vertex;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

import java.util.ArrayList;

public class RouteSegmentOverlay extends RouteOverlay {
	public RouteSegmentOverlay(MapRenderer drawer, NaoMapView mapView) {
		super(drawer, mapView);
	}

	private void drawSegmentHighlights() {
		GraphSession graph = MapEditor.getInstance().getGraph();
		if (graph == null) {
			return;
		}

		float pixelsPerMeter = drawer.getPixelsPerMeter();
		Vertex selectedStart = MapEditor.getInstance().getSelectedNode();
		Edge selectedEdge = MapEditor.getInstance().getSelectedEdge();
		float lw = (float)(pixelsPerMeter * 0.6);
		float r = lw / 2.0f;

		ArrayList<Vertex> nodes = graph.getNodesByFloor(mapView.getNaoMapController().getCurrentFloor());

		// Node dots appear only when less than 200 m fits on screen, and only for nodes within 100
		// m of the center.
		if (drawer.getMetersPerScreen() < 200.0) {
			for (Vertex node : nodes) {
				if (node.getPosition().distanceTo(drawer.getCenter()) < 100.0) {
					// Nodes with two or more entries in getEdges() get a different color from
					// the rest.
					int rColor = node.getEdges().size() >= 2 ? -15678448 : -26317;
					drawer.drawPointCircle(node.getPosition(), r, rColor);
				}
			}
		}

		if (selectedStart != null) {
			ArrayList<Vertex> n = selectedStart.getNeighbors();
			if (n.size() >= 1) {
				for (Vertex m : n) {
					drawer.drawPointCircle(m.getPosition(), r, Color.RED);
				}
			}
			// A selected node takes precedence: its neighbors get red dots and it gets a dot 1.5
			// times larger. The selected edge's line is drawn only when no node is selected.
			drawer.drawPointCircle(selectedStart.getPosition(), (float)(r * 1.5), Color.RED);
		} else if (selectedEdge != null) {
			GeoPoint startPoint = selectedEdge.getStartVertex().getPosition();
			GeoPoint endPoint = selectedEdge.getEndVertex().getPosition();
			drawer.drawLine(startPoint, endPoint, Color.RED, lw);
			drawer.drawPointCircle(startPoint, r, Color.RED);
			drawer.drawPointCircle(endPoint, r, Color.RED);
		}

		// The title is rewritten every frame, and set to empty when no edge is selected or segment
		// info is off.
		if (selectedEdge != null && NaoSettings.getInstance().showSegmentInfo) {
			MapEditor.getInstance().showTitle("segment: " + selectedEdge.getEdgeId() + ", nao: " + selectedEdge.getCost() + ", t: " + selectedEdge.getKind());
		} else {
			MapEditor.getInstance().showTitle("");
		}
	}

	/**
	 * This empty override keeps the parent's snapping from running for this overlay.
	 */
	@Override
	public void onRotation(float[] rotationXY) {
	}

	@Override
	public void onSensorFix(FloorNode newFloor, float[] floatXY) {
	}

	@Override
	public void draw() {
		if (isEnabled()) {
			drawSegmentHighlights();
		}
	}

	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().segmentHighlights;
	}
}
