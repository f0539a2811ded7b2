/*
 * Draws the map editor's graph vertices as markers while NaoSettings enables them: leaf vertices
 * with icon 2 and junction vertices with icon 3. Each icon is scaled to the map and
 * counter-rotated so it stays upright as the map turns, then the transform is undone before the
 * next vertex.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.Vertex;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

import java.util.ArrayList;

public class MarkerLayer extends MapOverlay {

    public MarkerLayer(MapRenderer renderer, NaoMapView mapView) {
        super(renderer, mapView);
    }

    private void drawMarkers() {
        int iconHeight, iconWidth;
        iconHeight = mapView.getIconProvider().getTransitionUpHeight();
        iconWidth =  mapView.getIconProvider().getTransitionUpWidth();
        ArrayList<Vertex> markers = MapEditor.getInstance().getLeafNodes();
        // Sizes icons to span 8 metres, capped so that scale times the drawer scale is at most
        // 0.5: with 20 pixels per metre and an 80-pixel icon the scale is 2, and at drawer scale 1
        // it is cut to 0.5.
        float scale = (float) (drawer.getPixelsPerMeter() * 8.0) / iconWidth;
        if(scale * drawer.getScale() > 0.5){
            scale = 0.5f / drawer.getScale();
        }

        if(markers != null) {
            for (Vertex v : markers) {
                GeoPoint g = v.getPosition();
                float[] location = drawer.projectPoint(g);
                //now fix rotation on sprite
                this.drawer.scaleAt(scale, location[0], location[1]);
                this.drawer.rotateAt(-this.drawer.getRotationDegrees(), location[0], location[1]);

                // Subtracting the icon height puts the icon's bottom edge on the vertex; junction
                // icons below are drawn from the point itself.
                this.drawer.drawIcon(2, location[0] , location[1] - iconHeight);

                //un-rotate to draw next icon properly
                this.drawer.rotateAt(this.drawer.getRotationDegrees(), location[0], location[1]);
                // The inverse steps in reverse order return the canvas to its prior transform, so
                // transforms do not pile up across vertices.
                this.drawer.scaleAt(1 / scale, location[0], location[1]);
            }
        }
        markers = MapEditor.getInstance().getJunctionNodes();
        if(markers != null) {
            for (Vertex v : markers) {
                GeoPoint g = v.getPosition();
                float[] location = drawer.projectPoint(g);

                //now fix rotation on sprite
                this.drawer.scaleAt(scale, location[0], location[1]);
                this.drawer.rotateAt(-this.drawer.getRotationDegrees(), location[0], location[1]);

                this.drawer.drawIcon(3, location[0] , location[1]);

                //un-rotate to draw next icon properly
                this.drawer.rotateAt(this.drawer.getRotationDegrees(), location[0], location[1]);
                this.drawer.scaleAt(1 / scale, location[0], location[1]);
            }
        }
    }

    /**
     * Draw a featureLayer
     */
    @Override
    public void draw() {
        if (isEnabled()) {
            drawMarkers();
        }
    }

    /**
     * Show something if it is enabled
     *
     * @return boolean indicating if this featureLayer is available
     */
    @Override
    protected boolean isEnabled() {
        return NaoSettings.getInstance().markersEnabled;
    }
}
