/*
 * Orders LocatedMeasurement objects by ascending distance of their points from a fixed origin, so
 * sorting puts the nearest first.
 */
package com.telmeno.beacon;

import java.util.Comparator;

public class DistanceComparator implements Comparator<LocatedMeasurement> {
    GeoPoint origin;
    
    DistanceComparator(GeoPoint refPoint){
        this.origin = refPoint;
    }
    
    @Override
    public int compare(LocatedMeasurement point1, LocatedMeasurement point2) {
        return Double.compare(point1.getPoint().distanceTo(origin), point2.getPoint().distanceTo(origin));
    }
}
