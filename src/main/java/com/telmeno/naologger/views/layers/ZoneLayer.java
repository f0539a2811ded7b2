/*
 * Draws the current floor's track shapes while zone display is on, only below 400 meters per
 * screen and only for tracks whose centroid lies within 200 of the map center. The listener
 * callbacks do nothing.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Track;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

/**
 * Displays the drawn zones when needed.
 */
public class ZoneLayer extends MapOverlay implements PositionListener{

	public ZoneLayer(NaoMapView mapView) {
		super(mapView.getCurrentBaseLayer(), mapView);
		mapView.addListener(this);
	}

	@Override
	public void onLocationUpdate(PositionFix location) {}

	@Override
	public void onSensorFix(FloorNode location, float[] offset) {}

	@Override
	public void onRotation(float[] beacon) {}

	@Override
	public void onMagneticField(float[] location) {}

	@Override
	public void draw() {
		if (isEnabled()){
			drawZones();
		}
	}

	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().displayZones;
	}
	
	private void drawZones(){
		FloorNode currentNode = mapView.getNaoMapController().getCurrentFloor();
		// Skips floors that are absent, have no floor data or have no tracks.
		if (currentNode!=null&&currentNode.getFloor()!=null
				&&currentNode.getFloor().getTracks().size()>0&&this.drawer.getMetersPerScreen()<400){
			for (Track way:currentNode.getFloor().getTracks()){
				if (way.getCentroid().distanceTo(this.drawer.getCenter())<200){

					// Each drawn track's id is overwritten with the same constant before it is
					// drawn with width 0.2.
					way.setTrackId(0x88FFBB00);
					drawer.drawShape(way, 0xFFFFBB00, 0.2f);
				}
			}
		}
		
	}

}
