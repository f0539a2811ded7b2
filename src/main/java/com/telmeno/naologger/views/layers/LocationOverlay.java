/*
 * Keeps two markers, one fed by updateFusedLocation and one by updateLocation, and draws each one
 * when its setting is on. Each update turns the Android Location into a PositionFix held in a
 * field and projects it to map coordinates. It then starts a 500 ms animation that writes
 * interpolated map positions into that same PositionFix each frame, and draw reads them, so the
 * marker glides to the new point. The PositionListener callbacks do nothing; the constructor only
 * registers the overlay with the map view.
 */
package com.telmeno.naologger.views.layers;

import android.location.Location;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

public class LocationOverlay extends MapOverlay implements PositionListener {
    /**
     * Created by the first updateLocation call and updated in place after that; until then it is
     * null, which hides its marker.
     */
    private PositionFix gpsLocation;
    /**
     * Follows the same lifecycle as gpsLocation, but is fed by updateFusedLocation.
     */
    private PositionFix networkLocation;
    protected NaoMapView mapView2;
    public final String logTag = LocationOverlay.class.getSimpleName();

    /**
     * A translate animation whose only effect is to write the interpolated point into the given
     * PositionFix; it leaves the Transformation untouched.
     */
    private class LocationAnimation extends TranslateAnimation {
        float fromX;
        float fromY;
        PositionFix location;
        float toX;
        float toY;

        public LocationAnimation(float fromX, float toX, float fromY, float toY) {
            super(fromX, toX, fromY, toY);
            this.fromX = fromX;
            this.toX = toX;
            this.fromY = fromY;
            this.toY = toY;
        }

        /**
         * Starts from the fix's current map position, so a new animation continues from wherever
         * the marker is drawn now.
         */
        public LocationAnimation(PositionFix location, float toX, float toY) {
            this(location.getNaoPosX(), toX, location.getNaoPosY(), toY);
            this.location = location;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear blend: going from (100, 200) to (140, 240), time 0.5 gives (120, 220).
            float dx = this.fromX + ((this.toX - this.fromX) * interpolatedTime);
            float dy = this.fromY + ((this.toY - this.fromY) * interpolatedTime);
            this.location.setNaoPos(dx, dy);
        }
    }

    public LocationOverlay(MapRenderer drawer, NaoMapView mapView) {
        super(drawer, mapView);
        mapView2 = mapView;
        mapView.addListener(this);
    }

    @Override
    public void onLocationUpdate(PositionFix location) {
    }

    @Override
    public void onRotation(float[] rotationXY) {
    }

    @Override
    public void onMagneticField(float[] floatXY) {
    }

    @Override
    public void onSensorFix(FloorNode newFloor, float[] floatXY) {
    }

    @Override
    public void draw() {
        if (isEnabled()) {
            drawLocationMarkers();
        }
    }

    public void drawLocationMarkers() {
        Log.restricted(logTag, "drawOSLocation >> ");
        // Each icon is drawn with the map scale divided out around its point and then restored, so
        // it keeps one screen size at every zoom.
        if (this.networkLocation != null && NaoSettings.getInstance().showOsLocation) {
            int[] p = new int[]{(int) this.networkLocation.getNaoPosX(), (int) this.networkLocation.getNaoPosY()};
            this.drawer.scaleAt(1.0f / this.drawer.getScale(), p[0], p[1]);
            this.drawer.drawCenteredIcon(20, p[0], p[1]);
            this.drawer.scaleAt(this.drawer.getScale(), p[0], p[1]);
        }
        if (this.gpsLocation != null && NaoSettings.getInstance().showGpsLocation) {
            int[] p = new int[]{(int) this.gpsLocation.getNaoPosX(), (int) this.gpsLocation.getNaoPosY()};
            this.drawer.scaleAt(1.0f / this.drawer.getScale(), p[0], p[1]);
            this.drawer.drawRotatedIcon(21, p[0], p[1]);
            this.drawer.scaleAt(this.drawer.getScale(), p[0], p[1]);
        }
    }

    public void updateFusedLocation(Location location) {
        if (this.networkLocation == null) {
            // The altitude is the current floor's elevation when a floor is shown, otherwise the
            // Location's own altitude.
            this.networkLocation = new PositionFix(location.getLongitude(), location.getLatitude(), this.mapView2.getNaoMapController().getCurrentFloor() != null ? this.mapView2.getNaoMapController().getCurrentFloor().getElevation() : location.getAltitude(), location.getAccuracy(), 0.0f, location.getBearing(), location.hasAltitude(), 0.0f);
        } else {
            this.networkLocation.updatePositionFull(location.getLongitude(), location.getLatitude(), this.mapView2.getNaoMapController().getCurrentFloor() != null ? this.mapView2.getNaoMapController().getCurrentFloor().getElevation() : location.getAltitude(), location.getAccuracy(), 0.0f, location.getBearing(), location.hasAltitude(), 0.0f);
        }
        GeoPoint destinationPoint = new GeoPoint(this.networkLocation.getLongitude(), this.networkLocation.getLatitude(), this.networkLocation.getAltitude());
        // Gives the animation target in the same map coordinates that getNaoPosX and getNaoPosY
        // return.
        float[] naoPos = this.drawer.projectPoint(destinationPoint);
        AnimationSet animation = new AnimationSet(true);
        animation.setFillEnabled(true);
        TranslateAnimation translate = new LocationAnimation(this.networkLocation, naoPos[0], naoPos[1]);
        translate.setDuration(500);
        animation.addAnimation(translate);
        // While the map is moving no animation starts. The fix then holds the new coordinates, but
        // its map position stays at the old point until a later update animates it.
        if (!this.mapView2.getNaoMapController().isMoving()) {
            this.mapView2.startAnimation(animation);
        }
    }

    public void updateLocation(Location location) {
        Log.restricted(this.logTag, "onGpsLocationUpdates >> lco: " + location.toString());
        if (this.gpsLocation == null) {
            // Same flow as updateFusedLocation, using the GPS fix and its own PositionFix.
            this.gpsLocation = new PositionFix(location.getLongitude(), location.getLatitude(), this.mapView2.getNaoMapController().getCurrentFloor() != null ? this.mapView2.getNaoMapController().getCurrentFloor().getElevation() : location.getAltitude(), location.getAccuracy(), 0.0f, location.getBearing(), location.hasAltitude(), 0.0f);
        } else {
            this.gpsLocation.updatePositionFull(location.getLongitude(), location.getLatitude(), this.mapView2.getNaoMapController().getCurrentFloor() != null ? this.mapView2.getNaoMapController().getCurrentFloor().getElevation() : location.getAltitude(), location.getAccuracy(), 0.0f, location.getBearing(), location.hasAltitude(), 0.0f);
        }
        GeoPoint destinationPoint = new GeoPoint(this.gpsLocation.getLongitude(), this.gpsLocation.getLatitude(), this.gpsLocation.getAltitude());
        float[] naoPos = this.drawer.projectPoint(destinationPoint);
        AnimationSet animation = new AnimationSet(true);
        animation.setFillEnabled(true);
        TranslateAnimation translate = new LocationAnimation(this.gpsLocation, naoPos[0], naoPos[1]);
        translate.setDuration(500);
        animation.addAnimation(translate);
        if (!this.mapView2.getNaoMapController().isMoving()) {
            this.mapView2.startAnimation(animation);
        }
    }

    @Override
    public boolean isEnabled() {
        // Returns true when either marker setting is on; drawLocationMarkers still checks each
        // setting and each null fix separately.
        return NaoSettings.getInstance().showOsLocation || NaoSettings.getInstance().showGpsLocation;
    }
}
