/*
 * Pairs a GeoPoint with an Edge measurement, both fixed at construction; DistanceComparator orders
 * these pairs by the point's distance.
 */
package com.telmeno.beacon;

public class LocatedMeasurement {

    private Edge measurement;
    private GeoPoint point;

    public LocatedMeasurement(GeoPoint point, Edge measurement){
        this.point = point;
        this.measurement = measurement;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public Edge getMeasurement() {
        return measurement;
    }
}
