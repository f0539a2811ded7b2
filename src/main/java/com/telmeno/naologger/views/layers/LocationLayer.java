package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.PositionFix;
import com.telmeno.d.presenter.LocationProvider;
import com.telmeno.naologger.views.NaoMapView;

/**
 * Draws the last fix of a location provider, as the current-position icon at a fixed on-screen
 * size. Subclasses draw it their own way by overriding drawDelta.
 */
public class LocationLayer extends MapOverlay {

    protected LocationProvider locationProvider;
    protected NaoMapView view;

    public LocationLayer(MapRenderer renderer, NaoMapView mapView, LocationProvider locationProvider) {
        super(renderer, mapView);
        this.view = mapView;
        this.locationProvider = locationProvider;
    }

    @Override
    public void draw() {
        // The provider may be missing when the layer is built before the service is bound.
        if (locationProvider != null) {
            drawDelta();
        }
    }

    public void drawDelta() {
        PositionFix pf = locationProvider.getLocation();
        if (pf == null) {
            return;
        }
        float[] p = drawer.projectPoint(pf.getPoint());
        drawer.scaleAt(1 / drawer.getScale(), p[0], p[1]);
        drawer.drawCenteredIcon(4, p[0], p[1]);
        drawer.scaleAt(drawer.getScale(), p[0], p[1]);
    }
}
