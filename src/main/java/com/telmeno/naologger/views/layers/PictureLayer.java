/*
 * Shows floors that have an outdoor link as a white background with recorded outlines. When a
 * sensor fix arrives for a cell with an outdoor link, the layer reuses or records a Picture of
 * that link's entry outlines and caches it by cell id. Draw runs only while the current floor has
 * an outdoor link: it replays the latest picture, then draws the current floor's entries as
 * markers.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Track;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.PositionListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PictureLayer extends MapOverlay implements PositionListener {
    /**
     * Holds the picture most recently looked up or recorded; it is null until the first fix on a
     * cell with an outdoor link.
     */
    private Picture picture;
    /**
     * Keyed by cell id; this class only ever adds entries.
     */
    HashMap<Integer, Picture> pictureCache = new HashMap<Integer, Picture>();

    public PictureLayer(MapRenderer renderer, NaoMapView mapView) {
        super(renderer, mapView);
        mapView.addListener(this);
    }

    private void drawCachedPicture() {
        if (picture != null) {
            // The picture is stretched into a rectangle at the origin, using the projection width
            // as width and the drawer's tile level as height, the same sizes used when recording.
            Rect area = new Rect(0, 0, drawer.getProjectionWidth(), drawer.getTileLevel());
            drawer.getCanvas().drawPicture(picture, area);

            List<Track> markers = mapView.getNaoMapController().getCurrentFloor().getOutdoorLink().getEntries();
            drawer.drawMarkers(markers, 0xff000000, 25, 0xff000000, 0f);
        }
    }

    private void drawOutlines() {
        List<Track> markers = mapView.getNaoMapController().getCurrentFloor().getOutdoorLink().getEntries();
        for (Track marker : markers) {
            drawer.drawShape(marker, 0xff444444, 0.1f);
        }
    }

    @Override
    public void onLocationUpdate(PositionFix current) {

    }

    @Override
    public void onRotation(float[] rotation) {

    }

    @Override
    public void onMagneticField(float[] field) {

    }

    /**
     * Records the outlines of the cell into a picture, once per cell.
     */
    @Override
    public void onSensorFix(FloorNode cell, float[] point) {
        if(cell.hasOutdoorLink()) {
            picture = getPictureFor(cell.getOutdoorLink());
            if (picture == null) {
                picture = new Picture();
                // Recording redirects the drawer to the picture's canvas, so drawOutlines writes
                // into the picture rather than to the screen.
                Canvas c = picture.beginRecording(drawer.getProjectionWidth(), drawer.getTileLevel());
                drawer.setCanvas(c);
                drawOutlines();
                picture.endRecording();
                pictureCache.put(cell.getCellId(), picture);
            }
        }
    }

    @Override
    public void draw() {
        if(isEnabled()) {
            mapView.setBackgroundColor(Color.WHITE);
            drawCachedPicture();
        }
    }

    /**
     * A linear scan that compares each cache key with the cell id of the resource's group; it
     * returns the first match, or null.
     */
    public Picture getPictureFor(GeoReferenceResource resource){
        Picture found = null;
        Iterator<Map.Entry<Integer, Picture>> it = pictureCache.entrySet().iterator();
        while (it.hasNext() && found == null) {
            Map.Entry<Integer, Picture> next = it.next();
            if (next.getKey().intValue() == resource.getGroup().getCellId()) {
                found = next.getValue();
            }
        }
        return found;
    }

    @Override
    public boolean isEnabled() {
        // The null check runs first, so hasOutdoorLink is never called on a missing floor.
        return mapView.getNaoMapController().getCurrentFloor() != null && mapView.getNaoMapController().getCurrentFloor().hasOutdoorLink();
    }
}
