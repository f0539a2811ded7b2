/*
 * Pairs two GeoPoints so that Track can store its longest edge and derive that edge's direction.
 */
package com.telmeno.beacon;

import com.telmeno.storage.GeoMath;

public class Segment {

	private GeoPoint start, end;
	
	
	public Segment(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}
	
	
	// Initial great-circle bearing from start to end
	public float computeBearing() {

	    Double startLon = GeoMath.toRadians(start.getLongitude());
	    Double startLat = GeoMath.toRadians(start.getLatitude());
	    Double endLon = GeoMath.toRadians(end.getLongitude());
	    Double endLat = GeoMath.toRadians(end.getLatitude());

	    Double dLongitude = endLon - startLon;

	    // atan2 measures clockwise from north: an end due east of a start on the equator gives
	    // atan2(sin dLon, 0), a quarter turn, and due west gives minus a quarter turn.
	    return GeoMath.toDegrees(Math.atan2(Math.sin(dLongitude) * Math.cos(endLat),
	            Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLongitude)));
	}
}
