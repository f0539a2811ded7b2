/*
 * While the trail setting is on, draws a red dashed line from the map center to the current
 * session's last marker during logging, plus a cross icon at the screen center.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Color;

import com.telmeno.beacon.TimedPoint;
import com.telmeno.beacon.install.LogSessionController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

import java.util.ArrayList;

/**
 * Displays a line from the map center to the last recorded point
 * of the current session, and a marker at the center.
 */
public class TrailLayer extends MapOverlay{
	
	
	public TrailLayer(MapRenderer drawer, NaoMapView mapView) {
		super(drawer, mapView);
	}


	@Override
	public void draw() {
		if (isEnabled()){
			drawLastSegment();
			drawScaleMarker();
		}
	}

	
	protected boolean isEnabled(){
		return NaoSettings.getInstance().displayTrail;
	}


	private void drawScaleMarker(){
		// Scaled so the icon shows at 0.8 of its size whatever the zoom.
		drawer.scaleAtCenter(0.8f / drawer.getScale());
		float pos[] = new float[2];
		pos[0]=  this.drawer.getCenterX();
		pos[1] =  this.drawer.getCenterY();
		drawer.drawIcon(0, pos[0] - mapView.getIconProvider().getCrossIconWidth()/2, pos[1]-  mapView.getIconProvider().getCrossIconHeight()/2);
		// This undoes the earlier scale, since 1/(0.8/s) = 1.25s.
		drawer.scaleAtCenter(drawer.getScale()*1.25f);
	}


	private void drawLastSegment() {
		if (LogSessionController.getInstance().getCurrentSession()==null){
			return;
		}
		ArrayList<TimedPoint> points = LogSessionController.getInstance().getCurrentSession().getMarkers();
		TimedPoint last = null;
		if(points.size()>0){
			last = points.get(points.size()-1);
		}
		
		if (last!=null && LogSessionController.getInstance().isLogging()){
			// Dividing the width by the scale keeps the drawn width constant across zoom levels.
			drawer.drawDashedLine(drawer.getCenter(), last.getPoint(), Color.RED , 5f /drawer.getScale());
		}
	}

}
