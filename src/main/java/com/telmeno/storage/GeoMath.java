/*
 * Stateless angle and distance helpers: degree and radian conversion, clamping, symmetric
 * wrapping, and a great-circle distance that relies on clamp to keep acos in range.
 */
package com.telmeno.storage;

public class GeoMath {
    public static double toRadians(double val) {
        return val * (Math.PI / 180);
    }

    public static double square(double val) {
        return val*val;
    }

    /**
     * The input is narrowed to float before multiplying, so the result has float precision;
     * Math.PI comes out as about 180.0f.
     */
    public static float toDegrees(double val) {
        return (float) val * 180.0f / 3.1415927f;
    }

    public static double clamp(double val, double min, double max) {
        if (val < min)
            return min;

        if (val > max)
            return max;

        return val;
    }

    /**
     * Spherical law of cosines on a sphere of radius 6,371,000 m, with all four inputs in degrees.
     */
    public static double distanceMeters(double lat, double lon, double lastLatitude, double lastLongitude) {
        final double earth_radius = 6371000.0;
        double lat1 = lat * Math.PI / 180.0;
        double sin1 = Math.sin(lat1);
        double lat2 = lastLatitude * Math.PI / 180.0;
        double sin2 = Math.sin(lat2);
        double cos1 = Math.cos(lat1);
        double cos2 = Math.cos(lat2);
        double long1 = lon * Math.PI / 180.0;
        double long2 = lastLongitude * Math.PI / 180.0;
        // Rounding can push the cosine sum slightly past 1 or -1 for equal or opposite points;
        // clamping keeps acos from returning NaN, so two equal points give 0 m.
        double cos = Math.acos(clamp(sin1 * sin2 +
                cos1 * cos2 *
                        Math.cos(long1 - long2), -1.0, 1.0));

        double distance = cos * earth_radius;
        return distance;
    }

    /**
     * Shifts val by at most one offset toward the range from -offset/2 to offset/2; with offset
     * 2π, val 4 becomes about -2.283.
     */
    public static double wrapSymmetric(double offset, double val) {
        if (val > offset / 2)
            val -= offset;

        if (val < -(offset / 2))
            val += offset;

        return val;
    }

    public static double wrapRadians(float mAngle) {
        return wrapSymmetric(2*Math.PI, mAngle);
    }
}
