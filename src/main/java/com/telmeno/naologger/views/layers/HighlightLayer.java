/*
 * Draws the map editor's selection aid while NaoSettings enables selection: a dashed red line from
 * the view centre to the editor's pending vertex, if there is one, and an icon centred on the view
 * centre.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Color;

import com.telmeno.beacon.Vertex;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;

public class HighlightLayer extends MapOverlay {
    /**
     * Static, so one value is shared by every instance; true picks icon 10 placed using the finger
     * icon's size, false picks icon 1 placed using the pencil icon's size.
     */
    public static boolean large = false;



    public HighlightLayer(MapRenderer renderer, NaoMapView mapView) {
        super(renderer, mapView);
    }

    private void drawSelectionCircle(){
        Vertex pendingNode = MapEditor.getInstance().getPendingNode();
        if(pendingNode != null) {
            // The stroke width is 5 divided by the drawer scale, so at scale 2 it is 2.5.
            drawer.drawDashedLine(drawer.getCenter(), pendingNode.getPosition(), Color.RED, 5f / drawer.getScale());

        }
    }

    private void drawSelectionIcon(){
        if(large) {
            drawer.scaleAtCenter(0.8f / drawer.getScale());
            drawer.drawIcon(10, drawer.getCenterX() - mapView.getIconProvider().getFingerIcon().getIntrinsicWidth() / 2,
                    drawer.getCenterY() - mapView.getIconProvider().getFingerIcon().getIntrinsicHeight() / 2);
        }else {
            drawer.scaleAtCenter(0.8f / drawer.getScale());
            drawer.drawIcon(1, drawer.getCenterX() - mapView.getIconProvider().getPencilIconWidth() / 2,
                    drawer.getCenterY() - mapView.getIconProvider().getPencilIconHeight() / 2);
        }
        // Undoes the earlier 0.8/scale factor: at scale 2 the two calls apply 0.4 then 2.5, whose
        // product is 1, provided getScale returns the same value both times.
        drawer.scaleAtCenter(1.25f * drawer.getScale());
    }


    /**
     * Draw a featureLayer
     */
    @Override
    public void draw() {
        if(isEnabled()){
            drawSelectionCircle();
            drawSelectionIcon();
        }
    }

    /**
     * Show something if it is enabled
     *
     * @return boolean indicating if this featureLayer is available
     */
    @Override
    protected boolean isEnabled() {
        return NaoSettings.getInstance().selectionEnabled;
    }
}
