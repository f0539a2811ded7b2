/*
 * Mutable longitude/latitude/altitude point with great-circle distance and lookups against the map
 * singleton. findRegion scans every zone's nodes for a floor whose tracks contain the point, and
 * findNearest picks a node of the selected zone by elevation. TOLERANCE and MAX_DISTANCE are
 * public and writable, so changing them alters the altitude and proximity checks of every
 * instance. equals and hashCode compare exact bit patterns, while isSamePoint uses ==.
 */
package com.telmeno.beacon;

import com.telmeno.beacon.install.MapController;
import com.telmeno.storage.GeoMath;

public class GeoPoint {


	public static double TOLERANCE = .5;
	public static double MAX_DISTANCE = .75;
	private double longitude;
	private double latitude;
	private double altitude;


	
	
	public GeoPoint(double longitude, double latitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}


	public static boolean isWithinTolerance(double altitude, FloorNode fn) {
		return Math.abs(altitude - fn.getElevation()) < TOLERANCE;
	}
	

	/**
	 * Haversine formula with R in kilometres, so the result is in metres: points one degree of
	 * latitude apart give 6371 × π/180 × 1000 ≈ 111195 m.
	 */
	public double distanceTo(GeoPoint gp) {
	    final int R = 6371; // Radius of the earth
	
	    Double latDistance = GeoMath.toRadians(gp.getLatitude()-latitude);
	    Double lonDistance = GeoMath.toRadians(gp.getLongitude()-longitude);
	    Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
	            + Math.cos(GeoMath.toRadians(latitude)) * Math.cos(GeoMath.toRadians(gp.getLatitude()))
	            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
	    Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double distance = R * c * 1000; // convert to meters
	
	    return distance;
	}


	public double getAltitude() {
		return altitude;
	}


	/**
	 * Returns the first zone, in getZones order, where isInRegion succeeds strictly, so the
	 * altitude must exactly equal a track's first point; null when none does.
	 */
	public Building findRegion() {
		for (Building zone: MapController.getInstance().getZones()) {
			for (FloorNode fn: zone.getNodes()) {
				if (isInRegion(fn, true)) {
					return zone;
				}
			}
		}
		return null;
	}


	/**
	 * Takes the first node in list order whose elevation is within TOLERANCE, not the one closest
	 * in distance; null when none matches.
	 */
	public FloorNode findNearest() {
		for (FloorNode fn: MapController.getInstance().getSelectedZone().getNodes()) {
			if (matchesAltitude(fn)) {
				return fn;
			}
		}
		return null;
	}


	public double getLatitude() {
		return latitude;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null ) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a GeoPoint.
		if (GeoPoint.class != obj.getClass()) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;
		// Bit comparison makes NaN equal NaN and 0.0 differ from -0.0, the reverse of what
		// isSamePoint's == does.
		if (Double.doubleToLongBits(altitude) != Double
				.doubleToLongBits(other.altitude)) {
			return false;
		}
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude)) {
			return false;
		}
		return Double.doubleToLongBits(longitude) == Double
				.doubleToLongBits(other.longitude);
	}


	public double getLongitude() {
		return longitude;
	}


	public boolean matchesAltitude(FloorNode fn) {
		return isWithinTolerance(getAltitude(), fn);
	}


	public boolean isInRegion(FloorNode fn, boolean strictly) {
		if (fn.getFloor() != null) {
			for (Track track: fn.getFloor().getTracks()) {
				if (track.containsPoint(this, strictly)) {
					return true;
				}
			}
		}
		return false;
	}


	public boolean isNearby(GeoPoint gp) {
		// Altitude must match exactly; distance is in metres, so 0.75 means within three quarters
		// of a metre.
		return altitude == gp.altitude && distanceTo(gp) <= MAX_DISTANCE;
	}


	public boolean isSamePoint(GeoPoint gp) {
		return longitude == gp.longitude && latitude == gp.latitude && altitude == gp.altitude;
	}


	/**
	 * Floor level of reference minus the level of findNearest's node; -1000 when no node matches.
	 */
	public int compareByDistance(FloorNode reference) {
		FloorNode zeroPoint = findNearest();
		if (zeroPoint != null) {
			return reference.getFloorLevel() - zeroPoint.getFloorLevel();			
		} else {
			return -1000;
		}
	}


	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(altitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}


	@Override
	public String toString() {
		return "" + longitude + ", " + latitude + ", " + altitude;
	}

}
