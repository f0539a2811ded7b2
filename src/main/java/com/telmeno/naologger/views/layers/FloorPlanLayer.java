/*
 * Draws a floor plan image for the current floor, stretched over the renderer's canvas. When a
 * sensor fix arrives for a floor with an indoor link, it looks up a bitmap and a picture by that
 * link's group cell id in two maps. If no bitmap is found, it decodes the projection's local file,
 * shrinking the target size after each OutOfMemoryError. The bitmap and picture fields are the
 * state shared between onSensorFix, which sets them, and draw, which paints whichever of them is
 * non-null, but only while the current floor has an indoor link.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Picture;
import android.graphics.Rect;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositionFix;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.storage.AndroidLog;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.PositionListener;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FloorPlanLayer extends MapOverlay implements PositionListener{
	private Picture picture;
	private Bitmap bitmap;
	/**
	 * Both maps are keyed by group cell id and are searched by findBitmap and findPicture.
	 */
	HashMap<Integer, Picture> pictures;
	HashMap<Integer, Bitmap> bitmaps;
	
	public FloorPlanLayer(MapRenderer drawer, NaoMapView mapView){
		super(drawer, mapView);
		mapView.addListener(this);
		pictures = new HashMap<Integer, Picture>();
		bitmaps = new HashMap<Integer, Bitmap>();
	}
	
	/**
	 * Decodes the whole file at full resolution in RGB_565, which uses two bytes per pixel.
	 * Failures of the reflective step are swallowed, so decoding still runs with the other
	 * options.
	 */
	private Bitmap loadBitmap(String path){
		
		Options options = new Options ();
		options.inPurgeable = true;
        options.inPreferredConfig=Bitmap.Config.RGB_565;
	
        try {
            // getField only finds public fields; where none is found, the NoSuchFieldException is
            // caught and the option is simply not set.
            Field f = Options.class.getField("inNativeAlloc");
            f.setBoolean(options, true);
        } catch(IllegalArgumentException e) {
        } catch(IllegalAccessException e) {
        } catch(NoSuchFieldException e) {
        }
        return BitmapFactory.decodeFile(path, options);
	}


	/**
	 * Decodes in two passes. The bounds-only pass fills outWidth and outHeight, then the sample
	 * size doubles while both halves stay above the target. Example: a 4000x3000 file with a
	 * 1000x800 target has halves 2000x1500, giving a sample size of 2, since 1500/2=750 is not
	 * above 800; it decodes at 2000x1500.
	 */
	private Bitmap loadScaledBitmap(String path, int targetWidth, int targetHeight){
		
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    options.inPurgeable = true;
	    options.inPreferredConfig=Bitmap.Config.RGB_565;
	    BitmapFactory.decodeFile(path, options);

	    // Calculate inSampleSize
	    int inSampleSize = 1;
	    int height = options.outHeight;
	    int width = options.outWidth;
	    if (height > targetHeight || width > targetWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > targetHeight
	                && (halfWidth / inSampleSize) > targetWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    options.inSampleSize = inSampleSize;

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	private void drawFloorPlan(){
		// The null source rect draws the whole bitmap scaled into this destination from (0,0) to
		// (projection width, tile level).
		Rect rect = new Rect(0, 0, this.drawer.getProjectionWidth(), this.drawer.getTileLevel());
		if (bitmap != null){
			drawer.getCanvas().drawBitmap(bitmap, null, rect, null);
		}
		// The picture is drawn after the bitmap, so it paints over it.
		if (picture != null){
			drawer.getCanvas().drawPicture(picture, rect);	
		}
    }
	
	
	
	/**
	 * Linear scan that stops at the first key equal to the cell id; returns null when no entry
	 * matches.
	 */
	private Bitmap findBitmap(GeoReferenceResource georeference){
		
		Iterator<Map.Entry<Integer, Bitmap>> cursor =  bitmaps.entrySet().iterator();
		Bitmap found = null;

		while(cursor.hasNext()&&found==null){
		    Map.Entry<Integer, Bitmap>  entry = cursor.next();
		    if (entry.getKey()==georeference.getGroup().getCellId()){
		    	found = entry.getValue();
		    }
		}
		return found;
	}
	
	
	private Picture findPicture(GeoReferenceResource georeference){
		
		Iterator<Map.Entry<Integer, Picture>> cursor =  pictures.entrySet().iterator();
		Picture found = null;

		while(cursor.hasNext()&&found==null){
		    Map.Entry<Integer, Picture>  entry = cursor.next();
		    if (entry.getKey()==georeference.getGroup().getCellId()){
		    	found = entry.getValue();
		    }
		}
		return found;
	}
	
	
	// Loads the floor plan, shrinking it while it does not fit in memory.
	private void loadFloorPlan(){
		// Tries a full-size decode first. After each OutOfMemoryError, the int sizes shrink by 20%
		// with truncation, for example 1000x800, then 800x640, then 640x512, and a scaled decode
		// is attempted. The loop ends as soon as a decode returns without throwing, even if the
		// result is null.
		Bitmap tempBitmap = null;
		int w = this.drawer.getProjectionWidth();
		int h = this.drawer.getTileLevel();
		boolean loaded = false;
		while(!loaded){
			try{	
				
	            tempBitmap = loadBitmap(drawer.getProjection().getLocalPath());
	            bitmap = tempBitmap;
	            loaded = true;
			}
			catch(OutOfMemoryError e){
				w*=0.80;
				h*=0.80;
				try{
					
					AndroidLog.logWarning(getClass().getName(), "dbg downsampling to "+w+" x "+h);
					bitmap = loadScaledBitmap(drawer.getProjection().getLocalPath(), w, h);
					loaded = true;
				}
				catch(OutOfMemoryError e2){
					
				}
			}
		}	
	}


	@Override
	public void onLocationUpdate(PositionFix location) {}


	@Override
	public void onRotation(float[] coords) {}


	@Override
	public void onMagneticField(float[] coords) {}


	@Override
	public void onSensorFix(FloorNode node, float[] location) {
		// Floors without an indoor link leave both fields as they were. A bitmap found in the map
		// skips file decoding.
		if (node.hasIndoorLink()){
			bitmap = findBitmap(node.getIndoorLink());
			if (bitmap==null){
				loadFloorPlan();
			}
			picture = findPicture(node.getIndoorLink());
		}
	}


	@Override
	public void draw() {
		if (isEnabled()){
			drawFloorPlan();
		}
	}

	@Override
	public boolean isEnabled() {
		return (mapView.getNaoMapController().getCurrentFloor()!=null && mapView.getNaoMapController().getCurrentFloor().hasIndoorLink());
	}
}
