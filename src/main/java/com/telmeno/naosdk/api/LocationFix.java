/*
 * An immutable position fix that reaches clients through INAOLocationClient.onNewLocation and
 * IOSLocationRequestListener.onLocationResponse; the constructor sets all eight values and the
 * getters only read them back.
 */
package com.telmeno.naosdk.api;

/**
 * One position fix handed to the engine. Longitude comes before latitude, as in the app's
 * PositionFix and GeoPoint.
 */
public class LocationFix {
    private final long time;
    private final double longitude;
    private final double latitude;
    private final double altitude;
    private final float accuracy;
    private final float bearing;
    /**
     * Read altitude together with this flag, which hasAltitude returns.
     */
    private final boolean altitudeValid;
    private final boolean indoor;

    /**
     * Longitude comes before latitude and both are doubles, so a call that swaps them still
     * compiles but gives a transposed point.
     */
    public LocationFix(long time, double longitude, double latitude, double altitude, float accuracy, float bearing, boolean altitudeValid, boolean indoor) {
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.altitudeValid = altitudeValid;
        this.indoor = indoor;
    }

    public long getTime() { return time; }
    public double getLongitude() { return longitude; }
    public double getLatitude() { return latitude; }
    public double getAltitude() { return altitude; }
    public float getAccuracy() { return accuracy; }
    public float getBearing() { return bearing; }
    public boolean hasAltitude() { return altitudeValid; }
    public boolean isIndoor() { return indoor; }
}
