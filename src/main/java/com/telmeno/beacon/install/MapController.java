/*
 * Keeps the app-wide zone selection for the map as an eager singleton shared with MapDataManager,
 * whose site bundle supplies the zone list. It holds the selected zone, a pending zone, the
 * BuildingPanel view and the NaoMapController presenter. setView must come before any method that
 * touches the view, and attachMapPresenter before selectZone. A zone must also be selected before
 * findRegionById, findZoneById or isOutside. setSelectedZone notifies the one registered listener,
 * and selectZone moves the presenter's floor, records the zone being left and updates the view.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.FloorNode;
import com.telmeno.d.presenter.NaoMapController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.layers.RouteLayer;
import com.telmeno.naologger.views.panel.BuildingPanel;

import java.util.List;

public class MapController {

	private static final MapController INSTANCE = new MapController();

	public static final MapController getInstance() {
		return INSTANCE;
	}

	public interface SelectionListener {
		void onZoneChanged(Building selectedZone);
	}

	private NaoMapController mapPresenter;
	private RouteLayer locationOverlay;
	private Building selectedZone;
	private SelectionListener selectionListener;

	private BuildingPanel mapView;

	/**
	 * The view is refreshed in both cases so the panel redraws right after the switch.
	 */
	public void setNavigationEnabled(boolean showEditor) {
		if (showEditor) {
			mapView.enableUpdates();
		} else {
			mapView.disableUpdates();
		}

		mapView.refresh();
	}

	public void switchZone(Building z) {
		mapView.selectBuilding(z.getBuildingName());
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	public void setView(BuildingPanel mapView) {
		this.mapView = mapView;
	}

	/**
	 * The check compares references, so passing the already selected object notifies no one; null
	 * is accepted and is reported to the listener as null.
	 */
	public void setSelectedZone(Building newSelection) {
		if (selectedZone != newSelection) {
			selectedZone = newSelection;
			// The field is read once so the null check and the call use the same listener.
			SelectionListener listener = selectionListener;
			if (listener != null) {
				listener.onZoneChanged(selectedZone);
			}
		}
	}

	public void attachMapPresenter(NaoMapController mapPresenter) {
		this.mapPresenter = mapPresenter;
		NaoMapView mv = mapPresenter.getMapView();

		// The overlay gets this controller so it can read selection and pending zone state while
		// drawing.
		locationOverlay = new RouteLayer(mapPresenter.getMapView(), this);

		mv.getOverlayFactory().getOverlays().add(locationOverlay);
	}

	public Building findZoneByName(String buildingName) {
		for (Building b : getZones()) {
			// Exact, case-sensitive match; the first zone in list order wins, and null comes back
			// when none match.
			if (b.getBuildingName().compareTo(buildingName) == 0) {
				return b;
			}
		}

		return null;
	}

	public Building findZoneById(int buildingId) {
		FloorNode node = findRegionById(buildingId);
		if (node != null) {
			return node.getBuilding();
		}
		return null;
	}

	public List<Building> getZones() {
		// Requires a site bundle in MapDataManager; before setSiteBundle the bundle is null.
		return MapDataManager.getInstance().getMapData().getBuildings();
	}

	public Building getSelectedZone() {
		return selectedZone;
	}

	public FloorNode getCurrentRegion() {
		return mapPresenter != null ? mapPresenter.getCurrentFloor() : null;
	}

	public Building getDefaultZone() {
		// Falls back to the first zone when none is named "outside"; with an empty list the result
		// is null.
		Building building = findZoneByName("outside");
		if (building == null && getZones().size() > 0) {
			building = getZones().get(0);
		}

		return building;
	}

	public FloorNode findRegionById(int id) {
		// The selected zone is searched first, then every zone in list order.
		FloorNode r = selectedZone.findNodeByCellId(id);
		if (r != null) {
			return r;
		}

		for (Building b : getZones()) {
			r = b.findNodeByCellId(id);
			if (r != null) {
				return r;
			}
		}

		return null;
	}

	public Building findOutsideZone() {
		for (Building z : getZones()) {
			if (z.getBuildingName().equals("outside"))
				return z;
		}

		return null;
	}

	private Building pendingZone = null;

	public Building getPendingZone() {
		return pendingZone;
	}

	public boolean hasMultipleZones() {
		return getZones().size() > 1;
	}

	public boolean isOutside() {
		// Requires a selected zone, as with findRegionById.
		return selectedZone.getBuildingName().equals("outside");
	}

	public void selectZone(Building z, boolean animate) {

		FloorNode cr = mapPresenter.getCurrentFloor();
		if (cr == null) {
			// With no current floor the map jumps to the new zone's ground node and the pending
			// zone is left as it was.
			mapPresenter.setFixAnimated(z.getGroundNode(), animate);
		} else if (cr.getBuilding() != z) {
			// keep the current elevation in the new zone if it has such a floor
			FloorNode fn = z.findNodeByElevation(cr.getElevation());
			// Zones without a floor at that elevation fall back to their ground node.
			if (fn == null) {
				fn = z.getGroundNode();
			}

			mapPresenter.setFixAnimated(fn, animate);
			// This runs before setSelectedZone, so the zone being left, not the new one, is
			// recorded as pending.
			setCandidateZone(selectedZone);
		}

		// When the current floor already belongs to z, only the selection and the view change.
		setSelectedZone(z);
		mapView.selectBuilding(z.getBuildingName());
	}

	public void setCandidateZone(Building pendingZone) {
		this.pendingZone = pendingZone;
		// The refresh lets the view show the new pending zone at once.
		mapView.refresh();
	}
}
