package com.telmeno.naosdk.api;

/**
 * One vertex of a geofence polygon. An altitude of -9.999999E06 means unknown.
 */
public class CPolygonVertex {
    private final double lat;
    private final double lon;
    private final double alt;

    public CPolygonVertex(double lat, double lon, double alt) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public double getAlt() { return alt; }
}
