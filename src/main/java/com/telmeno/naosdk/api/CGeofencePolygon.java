package com.telmeno.naosdk.api;

import java.util.List;

/**
 * Outline of a geofence region with the data of the region it belongs to.
 */
public class CGeofencePolygon {
    private final List<CPolygonVertex> vertices;
    private final CGeofenceData geofenceData;

    public CGeofencePolygon(List<CPolygonVertex> vertices, CGeofenceData geofenceData) {
        this.vertices = vertices;
        this.geofenceData = geofenceData;
    }

    public List<CPolygonVertex> getVertices() { return vertices; }
    public CGeofenceData getGeofenceData() { return geofenceData; }
}
