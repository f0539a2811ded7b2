/*
 * Base for map layers that draw through a shared MapRenderer onto a NaoMapView. Subclasses
 * implement draw and may override isEnabled, which returns true here. getCenter reports the
 * renderer's screen centre in geographic coordinates.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.naologger.views.NaoMapView;

public abstract class MapOverlay {

    protected MapRenderer drawer = null;
    protected NaoMapView mapView = null;

    public MapOverlay(MapRenderer drawer, NaoMapView mapView) {
        this.drawer = drawer;
        this.mapView = mapView;
    }

    public abstract void draw();

    protected boolean isEnabled() {
        return true;
    }

    public GeoPoint getCenter() {
        return drawer.getCenter();
    }
}
