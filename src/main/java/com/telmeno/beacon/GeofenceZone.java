/*
 * Wraps a polygon Track with a zone's name, region, building, category and selection flag, built
 * either from explicit values or from a platform geofence record.
 */
package com.telmeno.beacon;

import com.telmeno.naosdk.api.CGeofencePolygon;
import com.telmeno.naosdk.api.CPolygonVertex;

import java.util.Comparator;

public class GeofenceZone {
	private Track polygon;
	protected String zoneName;
	private String category;
	protected int regionId;
	protected int buildingId;
	private boolean selected;
	private boolean altitudeKnown;
	private int order;

	/**
	 * The altitude is assumed known, and the zone starts unselected.
	 */
	public GeofenceZone(int regionId, String name, int buildingId, Track polygon, int order, String category) {
		this.regionId = regionId;
		this.zoneName = name;
		this.buildingId = buildingId;
		this.polygon = polygon;
		this.order = order;
		this.selected = false;
		this.altitudeKnown = true;
		this.category = category;
	}

	public GeofenceZone(CGeofencePolygon polygon) { // built from a platform geofence record
	    // Vertices are copied into a fresh track in record order, each as longitude, latitude,
	    // altitude.
	    this.polygon = new Track(0, "", 0);
	    for (CPolygonVertex point : polygon.getVertices()) {
	      this.polygon.addPoint(new GeoPoint(point.getLon(), point.getLat(), point.getAlt()));
	    }
	    this.zoneName = polygon.getGeofenceData().getName();
	    this.regionId = polygon.getGeofenceData().getRegionId();
	    this.buildingId = polygon.getGeofenceData().getBuildingId();
	    this.category = polygon.getGeofenceData().getCategory();
	    this.selected = false;
	    // altitude is unknown when the first vertex carries the sentinel value
	    this.altitudeKnown = polygon.getVertices().get(0).getAlt() != -9.999999E06;
	}

	public int getOrder() { return order; }
	public String getCategory() { return category; }
	public Track getPolygon() { return polygon; }
	public int getBuildingId() { return buildingId; }
	public int getRegionId() { return regionId; }
	public boolean hasAltitude() { return altitudeKnown; }
	public boolean isSelected() { return selected; }
	public void setSelected(Boolean selected) { this.selected = selected; }
	public String getZoneName() { return zoneName; }
	
	public static class ZoneComparator implements Comparator<GeofenceZone> {
		@Override
		public int compare(GeofenceZone a, GeofenceZone b) { 
			// Delegates to Track.AreaComparator on the two polygons, creating a new comparator for
			// each comparison.
			return (new Track.AreaComparator()).compare(a.getPolygon(), b.getPolygon());
		}
	} // ZoneComparator

} // GeofenceZone
