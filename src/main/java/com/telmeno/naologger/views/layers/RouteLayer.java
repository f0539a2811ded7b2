/*
 * Draws the tracks of the pending zone in red and keeps the map controller's zone choice in step
 * with position and map movement. Drawing and location-driven switching run only when the
 * controller has several zones. Location updates, when auto-switching is on, set the candidate
 * zone and switch to the region found, or to the outside zone. Sensor fixes switch to the fix's
 * building. While outside, map movement sets the candidate zone from the map center during
 * logging, or from a screen point otherwise.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Color;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Track;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.beacon.install.MapController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

/**
 * Manages the drawing of waying when needed.
 */
public class RouteLayer extends MapOverlay implements PositionListener {

	MapController route;

	public RouteLayer(NaoMapView mapView, MapController route) {
		super(mapView.getCurrentBaseLayer(), mapView);
		this.route = route;
		mapView.addListener(this);
	}
	
	/**
	 * Draws the tracks of the zone's floors at the current elevation.
	 * @param route
	 */
	private void drawRoute(Building route){
		for (FloorNode node:route.getNodes()){
			// Only floors whose elevation equals the current region's elevation contribute tracks.
			if (node.getElevation()==this.route.getCurrentRegion().getElevation()){
				if(node.getFloor()!=null){
					for (Track way:node.getFloor().getTracks()){
						drawer.drawShape(way, Color.RED, 1.0f);
					}
				}
			}
		}
	}
	
	private void drawCurrentRoute() {
		Building zone = route.getPendingZone();
		// Both are required because drawRoute reads the current region's elevation.
		if (zone!=null&&route.getCurrentRegion()!=null){
			drawRoute(zone);
		}
	}

	@Override
	public void draw() {
		if (isEnabled()){
			if (route.isOutside()){
				drawCurrentRoute();
			}
		}
	}
	
	/**
	 * Move to another zone once the user has crossed the border, 
	 * based on the actual zone which the user is heading for.
	 */
	@Override
	public void onLocationUpdate(PositionFix location) {
		// The candidate is set to the raw region found, even when the switch below falls back to
		// the outside zone.
		if (isEnabled() &&NaoSettings.getInstance().autoZoneSwitch ){
			Building foundRegion = location.getPoint().findRegion();
			this.route.setCandidateZone(foundRegion);
				
			// A fix that is not indoor uses the outside zone even if a region was found.
			if (foundRegion==null||!location.isIndoor()){
				foundRegion = this.route.findOutsideZone();
			}
			if (foundRegion!=null){
				this.route.switchZone(foundRegion);
			}
		}
	}

	@Override
	public void onSensorFix(FloorNode from, float[] location) {
		// This switch runs without the isEnabled check used by onLocationUpdate.
		this.route.switchZone(from.getBuilding());
	}

	@Override
	public void onRotation(float[] location) {
		if (this.route.isOutside()&&LogSessionController.getInstance().isLogging()
				&&NaoSettings.getInstance().zoneLocked == false){
			GeoPoint center = drawer.getCenter();
			if(this.route.getCurrentRegion()!=null){
				// The lookup point takes the current region's elevation before findRegion is
				// called.
				center.setAltitude(this.route.getCurrentRegion().getElevation());
			}
			Building foundRegion = center.findRegion();
			this.route.setCandidateZone(foundRegion);
			
		}
	}

	@Override
	public void onMagneticField(float[] location) {
		if (this.route.isOutside()&&!LogSessionController.getInstance().isLogging()){
			// Unlike onRotation, this uses the given screen point rather than the map center, and
			// runs only when not logging.
			GeoPoint center = drawer.unproject(location);
			if(this.route.getCurrentRegion()!=null){
				center.setAltitude(this.route.getCurrentRegion().getElevation());
			}
			Building foundRegion = center.findRegion();
			this.route.setCandidateZone(foundRegion);
		}
	}

	@Override
	public boolean isEnabled() {
		return this.route.hasMultipleZones();
	}

}
