/*
 * Holds the single loaded SiteBundle for the app and reloads its parts on request. Storing a
 * bundle also asks MapController for a default zone and selects it, and MapController reads the
 * zone list back through this singleton. refreshMapData needs a bundle set first, because it reads
 * the bundle without a null check.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.Building;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.SiteBundle;

public class MapDataManager {
	private static final MapDataManager INSTANCE = new MapDataManager();

	public static final MapDataManager getInstance() {
		return INSTANCE;
	}

	private SiteBundle mapData = null;

	public SiteBundle getMapData() {
		return mapData;
	}

	/**
	 * Requires map data to be set. Each part reloads only when present. Navigation reloads only
	 * when its file exists locally.
	 */
	public void refreshMapData() {
		if (mapData.getSurveyData() != null) {
			mapData.getSurveyData().reload();
		}

		if (mapData.getNotes() != null) {
			mapData.getNotes().reloadNotes();
		}

		if (mapData.getBuilding() != null) {
			mapData.getBuilding().reload();
		}

		if (mapData.getMeasurements() != null) {
			mapData.getMeasurements().reloadMeasurements();

		}

		if (mapData.getBuildings() != null) {
			for (Building b : mapData.getBuildings()) {

				if (b.getOrigin() != null) {
					b.getOrigin().reloadOrigin();
				}

				if (b.getBoundary() != null) {
					b.getBoundary().reloadBoundary();
				}

				// Every node in the building's collection starts an upload on each refresh,
				// without a presence check.
				for (ModifiedDataUpload m : b.getNodeCollection()) {
					m.startUpload();
				}

				if (b.getNavigationData() != null && b.getNavigationData().existsLocally()) {
					b.getNavigationData().reloadNavigation();
				}
			}
		}
	}

	public void setSiteBundle(SiteBundle mapData) {
		// The field must be assigned before getDefaultZone, because MapController.getZones reads
		// the zone list from this manager.
		this.mapData = mapData;

		Building    defaultZone = MapController.getInstance ().getDefaultZone();
		// Selecting here notifies MapController's listener if the default zone differs from the
		// previous selection.
		MapController.getInstance().setSelectedZone(defaultZone);
	}
}
