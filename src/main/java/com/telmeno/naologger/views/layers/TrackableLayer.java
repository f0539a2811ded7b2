/*
 * Draws the selected trackables, WifiScanRecord entries from a TrackableController, near the map
 * centre and keeps the controller's current trackable in step with the view. The constructor
 * registers this layer with both the controller and the map view. Draw acts only when the setting
 * is on, the map is zoomed in and something is selected. Magnetic-field callbacks make the
 * trackable closest to the given point current and refresh the control panel. selectTrackable
 * switches floor if needed and animates the map to a trackable.
 */
package com.telmeno.naologger.views.layers;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;

import java.util.Random;

public class TrackableLayer extends MapOverlay implements PositionListener {
	private final int iconSize;
	private final int iconHeight;
	private TrackableController trackables;
	/**
	 * When true, drawTrackable skips trackables whose kind the controller does not report as
	 * visible.
	 */
	private boolean fixedHeading = false;


	public TrackableLayer(NaoMapView mapView, TrackableController controller) {
		super(mapView.getCurrentBaseLayer(), mapView);
        this.trackables = controller;
		this.trackables.setMapOverlay(this);
		mapView.addListener(this);
		iconSize = mapView.getIconProvider().getTagIconWidth();
		iconHeight = mapView.getIconProvider().getTagIconHeight();
	}

	private void drawShadow(float[] location) {
		float shadowWidth = iconSize * 0.88f;
		float shadowHeight = iconHeight * 0.88f;

		// Centres a rectangle 0.88 of the icon size at 0.64 icon widths right and 0.63 icon
		// heights up: with a 100 by 100 icon it spans x+20 to x+108 and y-107 to y-19.
		float shadowX = location[0] + 0.64f * iconSize - shadowWidth / 2;
		float shadowY = location[1] - 0.63f * iconHeight - shadowHeight / 2;

		drawer.drawRect(Color.YELLOW,
				shadowX, shadowY,
				shadowWidth, shadowHeight,
				0.06f*iconSize);
	}

	private void drawTrackable(WifiScanRecord trackable) {
		if(!fixedHeading || trackables.isVisibleId(trackable.getKind())){
			float scale = getScale();
			GeoPoint position = trackable.getPosition();
			if (!trackable.hasLocation()) {
				position = this.drawer.getCenter();
			}

			float[] location = this.drawer.projectPoint(position);

			//offset trackables slightly by kind so that they do not overlap
            int kind = trackable.getKind() % 9;
			// kind mod 9 picks one cell of a 3 by 3 grid with cells 0.2 m apart. For kind 5, 5/3-1
			// is 0 and 5%3-1 is 1, so the icon moves 0.2 m in y only. Negative kinds land outside
			// this grid, because Java's % keeps the sign.
			float xOffset = (kind / 3 - 1) * this.drawer.getPixelsPerMeter() * 0.2f;
			float yOffset = (kind % 3 - 1) * this.drawer.getPixelsPerMeter() * 0.2f;
			location[0] += xOffset;
			location[1] += yOffset;

			if((trackable.hasLocation() && trackables.isCurrent(trackable)) || trackables.isHidden(trackable)) {
				// Drawn before the scale and rotation are applied, so the radius stays in map
				// pixels.
				drawAccuracy(trackable, location);
			}
			//now fix rotation on sprite
			this.drawer.scaleAt(scale, location[0], location[1]);
			this.drawer.rotateAt(-this.drawer.getRotationDegrees(), location[0], location[1]);

			if(trackables.isCurrent(trackable)) {
				drawShadow(location);
			}

			this.drawer.drawTintedIcon(16, trackableColor(trackable), 0, location[0], location[1] - iconHeight);
			if (trackables.isTrackableLogging(trackable) && trackables.isTrackingMode()) {
				this.drawer.drawIcon(14, location[0] + iconSize*0.015f, location[1] - iconHeight*(1.365f));
			}

			//draw the Sensor Data Update indicator
			int color = Color.RED;
			// The indicator is red when disabled, green when enabled and updated under 20 seconds
			// ago, and 0xFFFF8000 otherwise.
			if(trackable.getEnabled()){
				if(trackable.getAgeSeconds() < 20) {
					color = Color.GREEN;
				}else {
					color = 0xFFFF8000;
				}
			}
			this.drawer.drawCircle(location[0] + iconSize,
					location[1] - iconHeight,
					0.2f * iconSize,
					color
			);


			//un-rotate to draw next icon properly
			this.drawer.rotateAt(this.drawer.getRotationDegrees(), location[0], location[1]);
			this.drawer.scaleAt(1 / scale, location[0], location[1]);

			// Heading and name are drawn after the transform is undone, because each passes its
			// own counter-rotation to the drawer.
			if(trackables.isCurrent(trackable)) {
				drawHeading(trackable);
				drawName(trackable);
			}
		}
	}


    private void drawHeading(WifiScanRecord trackable) {
		float scale;
		if(trackables.isCurrent(trackable)) {
			scale = 0.5f;
		}else{
			// drawTrackable calls this only for the current trackable, which gets scale 0.5,
			// yellow text and a black shadow; this branch applies only to other callers.
			scale = getScale() * drawer.getScale();
		}
		int color = trackables.isCurrent(trackable) ? Color.YELLOW : Color.BLACK;
		int shadcolor = trackables.isCurrent(trackable) ? Color.BLACK : Color.TRANSPARENT;
		drawer.drawTextAt(trackable.getSsid(),
                trackable.hasLocation() ? trackable.getPosition() : drawer.getCenter(),
				-(iconHeight * 0.5f * scale),
				-drawer.getRotationDegrees(),
				color,
				shadcolor,
				iconHeight * 0.03f * scale
		);
	}

	private void drawName(WifiScanRecord trackable) {
		// The leading spaces push the age to the right of the anchor point in the left-aligned
		// text.
		String message = "           "+trackable.getAgeSeconds() ;
		drawer.drawTextAligned(message,
                trackable.hasLocation() ? trackable.getPosition() : drawer.getCenter(),
				(iconHeight * 0.4f * getScale() * drawer.getScale()),
				-drawer.getRotationDegrees(),
				Color.YELLOW,
				Color.TRANSPARENT,
				0f,
				"LEFT"
		);
	}

	private void drawAccuracy(WifiScanRecord trackable, float[] location) {
		this.drawer.drawCircle(location[0], location[1],
				(int)(trackable.getAccuracy() * drawer.getPixelsPerMeter()),
				0x503FA9D5);
	}


	private void refreshDisplay(){
		if(NaoSettings.getInstance().evaluationEnabled && (trackables.isEvaluationMode() || trackables.isDisplayMode())) {
			trackables.getTrackableView().reloadList();
		}
	}

	private void drawNearby() {
        // The current trackable is held back and drawn after the others, so it paints on top; if
        // several report current, the last one wins. Each of the others must match the current
        // floor's altitude and lie under 200 from the centre. It must also either be in tracking
        // mode, or be logging while in display mode.
        WifiScanRecord currentTrack = null;

		for(WifiScanRecord b : trackables.getSelectedTrackables()) {

            if(trackables.isCurrent(b)) {
                currentTrack = b;
            }else if(b.getPosition().matchesAltitude(mapView.getNaoMapController().getCurrentFloor()) && (b.getPosition().distanceTo(getCenter()) < 200) &&
                    (trackables.isTrackingMode() ||
                    (trackables.isDisplayMode() &&
                    trackables.isTrackableLogging(b)))){
                drawTrackable(b);
            }
        }
        if(currentTrack != null) {
            // The current trackable is shown only in evaluation or display mode, and only if it is
            // on this floor or has no location.
            if((trackables.isEvaluationMode() || trackables.isDisplayMode())) {
                if(currentTrack.getPosition().matchesAltitude(mapView.getNaoMapController().getCurrentFloor()) || !currentTrack.hasLocation()){
                    drawTrackable(currentTrack);
                }
            }

        }
	}


	private int trackableColor(WifiScanRecord trackable) {
		int color;
		try {
			// The capabilities string is read as a colour; if parsing throws for any reason,
			// 0xFFFCA1FF is used instead. Trackables without a location get alpha 100 out of 255.
			color = Color.parseColor(trackable.getCapabilities());
		} catch (Throwable t) {
			return trackable.hasLocation() ? 0xFFFCA1FF : ColorUtils.setAlphaComponent(0xFFFCA1FF, 100);
		}
		return trackable.hasLocation() ? color : ColorUtils.setAlphaComponent(color, 100);
	}

	private boolean isZoomedIn() {
		return drawer.getMetersPerScreen() < 400;
	}

	@Override
	public void onLocationUpdate(PositionFix current) {

	}

	@Override
	public void onRotation(float[] rotation) {
		if (trackables.isTrackingMode()) {
            trackables.getControlPanel().refreshSearchText();
			trackables.getControlPanel().refresh();
		}
	}

	@Override
	public void onMagneticField(float[] field) {
		if(trackables.isTrackingMode()) {
            if(!isZoomedIn()){
                trackables.setCurrentTrackable(null);
            }else {
                trackables.setCurrentTrackable(findClosest(field));
            }
		}else if(trackables.isDisplayMode()){
            trackables.setCurrentTrackable(findClosest(field));
        }else return;
        trackables.getControlPanel().refreshSearchText();
		trackables.getControlPanel().refresh();
	}

	@Override
	public void onSensorFix(FloorNode cell, float[] point) {
	}

	@Override
	public void draw() {
		if(isEnabled() && isZoomedIn() && trackables.hasSelected()) {
			drawNearby();
            refreshDisplay();
		}
	}

	public void selectTrackable(WifiScanRecord trackable) {
		if (!trackable.getPosition().matchesAltitude(mapView.getNaoMapController().getCurrentFloor()) && (trackable.getPosition().findNearest() != null)) {
            trackables.getControlPanel().setStatus("Selected Trackable is on floor " + trackable.getPosition().findNearest().getFloorLevel());
			mapView.getNaoMapController().setFix(trackable.getPosition().findNearest());
		}
		float baseScale = drawer.getScale();
		if(!isZoomedIn()) {
			// When zoomed out, the target scale is diagonal*4/(ppm*400): a 2000-pixel diagonal at
			// 5 pixels per metre gives 4.
			float x = (float) ((drawer.getDisplayDiagonal() * 4.0) / (drawer.getPixelsPerMeter() * 400.0f));
			baseScale = x;
		}
		float[] location = this.drawer.projectPoint(trackable.getPosition());
		mapView.animateMapTo(location, baseScale);
	}

	/**
	 * Implements the user toggle
	 *
	 * @return boolean indicating if this overlay is available at the moment
	 */
	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().showTrackables;
	}

	public float getScale(){
		int iconLength = mapView.getIconProvider().getTagIconWidth();
		// Sizes tags to span 3 metres, capped so the product with the drawer scale is at most 0.5:
		// at 10 pixels per metre with a 60-pixel icon it is 0.5, cut to 0.25 when the drawer scale
		// is 2.
		float scale = (float) (drawer.getPixelsPerMeter() * 3.0) / iconLength;
		if(scale * drawer.getScale() > 0.5){
			scale = 0.5f / drawer.getScale();
		}
		return scale;
	}

	public WifiScanRecord findClosest(float[] coord) {
		// Because the search starts at 100, only trackables closer than 100 can be chosen.
		double minDistance = 100.0d;
		WifiScanRecord closest = null;

		for(WifiScanRecord b : trackables.getSelectedTrackables()) {
			// Candidates skip the current trackable and need findNearest to return the very same
			// floor object as the current floor.
			if(!trackables.isCurrent(b) && b.getPosition().findNearest() == mapView.getNaoMapController().getCurrentFloor()) {
				// nextInt(1) is always 0, so every distance is lowered by the same 0.001 and the
				// ranking does not change.
				double currentDistance = b.getPosition().distanceTo(drawer.unproject(coord)) + ((new Random().nextInt(1) - 1) / 1000.0d);
				if (currentDistance < minDistance) {
					minDistance = currentDistance;
					closest = b;
				}
			}
		}
		// The final cutoff is 200 divided by scale times pixels per metre: at scale 1 and 10
		// pixels per metre, a closest match at 30 is rejected.
		if(minDistance < 200.0f / ( drawer.getScale() * drawer.getPixelsPerMeter())) {
			return closest;
		}
		return null;
	}

	public void setShowTrackables(boolean showTrackables) {
		NaoSettings.getInstance().showTrackables = showTrackables;
	}

	public void setFixedHeading(boolean fixed){
		this.fixedHeading = fixed;
	}

}
