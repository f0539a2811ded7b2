package com.telmeno.naologger.views.layers;

import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.PositionListener;
import com.telmeno.naosdk.fota.BeaconState;

/**
 * Manages the drawing of beacons while surveying.
 */
public class BeaconLayer extends MapOverlay implements PositionListener{

	private BluespotController mission;
	private final int iconWidth;
	private final int iconHeight;
	private final int iconOffsetX;
	private final int iconOffsetY;
	
	private boolean selecting = false;
	
	/**
	 * Registers this layer as the mission's overlay and as a map listener. Icon sizes are read
	 * once, here.
	 */
	public BeaconLayer(NaoMapView mapView, BluespotController mission){
		super(mapView.getCurrentBaseLayer(), mapView);
		this.mission = mission;
		mission.setOverlay(this);
		mapView.addListener(this);
		iconWidth = mapView.getIconProvider().getBlueSpotWidth();
		iconHeight = mapView.getIconProvider().getBlueSpotHeight();;
		iconOffsetX = mapView.getIconProvider().getRefreshIconWidth();
		iconOffsetY = mapView.getIconProvider().getRefreshIconHeight();
	}

	
	/**
	 * Return true if the view zoomed to Beacon location level? 
	 * 
	 * @return true when beacons should be drawn
	 */
	private boolean isMidZoom(){
		// Below 400 m per screen beacon icons are drawn. Below 100 (isCloseZoom) labels are also
		// drawn, so close zoom always implies mid zoom.
		return drawer.getMetersPerScreen()<400;
	}
	
	/**
	 * Return true if the view has been zoomed close enough to draw labels.
	 * @return true when labels should be drawn
	 */
	private boolean isCloseZoom(){
		return drawer.getMetersPerScreen()<100;
	}
	
	/** 
	 * Draw a beacon marker enlarged at the map center.
	 * 
	 * @param color
	 * @param size
	 */
	private void drawSelectedBeacon(int color, float size){
		// Draws a placeholder beacon with id 0 at the map center, enlarged around its projected
		// point. The inverse scale afterwards leaves the canvas as it was found.
		GeoPoint center = this.drawer.getCenter();
		float pos[] = this.drawer.projectPoint(center);
		drawer.scaleAt(size, pos[0], pos[1]);
		drawBeacon(new BeaconDevice(new Long(0L), center), color);
		drawer.scaleAt(1f/size, pos[0], pos[1]);
	}
	
	/**
	 * Draw a Beacon point on a map, geographically correct.
	 * 
	 * @param beacon
	 * @param color
	 */
	private void drawBeacon(BeaconDevice beacon, int color){
		// The transforms are applied as scale then rotate, and undone in reverse order. Rotating
		// by minus the map rotation keeps the icon upright, and the icon is anchored iconHeight
		// above the point.
		float s = beaconScale();
		GeoPoint location = beacon.getLocation();
		float p[] = this.drawer.projectPoint(location);
		drawer.scaleAt(s, p[0], p[1]);
		drawer.rotateAt(-drawer.getRotationDegrees(), p[0], p[1]);
		int radius = beaconRadius(beacon);
		drawer.drawTintedIcon(radius , color, 0, p[0], p[1] - iconHeight);
		if (beacon.isConnected()){		
			drawer.drawIcon(11, p[0] -iconOffsetX / 2 + iconWidth, 
					p[1] - iconOffsetY / 2 - iconHeight);
		}
		drawer.rotateAt(drawer.getRotationDegrees(), p[0], p[1]);
		drawer.scaleAt(1f / s, p[0], p[1]);
	}
	
	/**
	 * Draw a Beacon label on a map, geographically correct.
	 * 
	 * @param beacon
	 * @param color
	 */
	private void drawBeaconLabel(BeaconDevice beacon, int color, int shadow){
		drawLabel(beacon, color, shadow, 1f);
	}
	
	/**
	 * 
	 * @param beacon
	 * @param color
	 * @param shadow
	 * @param s
	 */
	private void drawLabel(BeaconDevice beacon, int color, int shadow, float s){
		// A custom adv id longer than 17 chars is replaced by the previous identity's name when
		// that name is non-empty. An empty id is replaced by the flags value. advId must not be
		// null.
		String advId = beacon.getCustomAdvId();
		if (advId.length()>17 
				&& beacon.getPreviousIdentity()!=null 
				&& beacon.getPreviousIdentity().getShortKey()!=null 
				&& !beacon.getPreviousIdentity().getShortKey().isEmpty()){
			advId = beacon.getPreviousIdentity().getShortKey();
		}
		else if (advId.isEmpty()){
			advId = String.valueOf(beacon.getFlags());
		}
		drawText(advId, beacon, color, shadow, s);
	}
	
	 /** 
	 * Draw a line between the current beacon's known position and the map center.
	 */
	private void drawSelectedHalo(){
		BeaconDevice beacon = this.mission.getCurrentBeacon();
		// Dividing the width by the map scale keeps the line width constant on screen: scale 2
		// gives 5.
		drawer.drawArrowLine(beacon.getLocation(), drawer.getCenter(), Color.RED, 10f / drawer.getScale());
	}
	
	/**
	 * Draw all the Beacons near the map center, in mid zoom mode.
	 */
	private void drawNearbyBeacons(){
		int color;
		// Skips the current beacon, which draw() paints separately on top. Only beacons on the
		// current floor within 200 of the center are drawn, only installed ones when a photo is
		// required, and only those matching an enabled visible/encrypted setting.
		for (BeaconDevice beacon:this.mission.getActiveBeacons()){
			if (beacon!=this.mission.getCurrentBeacon()
					&& beacon.getLocation().matchesAltitude(mapView.getNaoMapController().getCurrentFloor())
					&& beacon.getLocation().distanceTo(this.getCenter())<200){
				if ((!this.mission.isPhotoRequired()|| beacon.isManual())){
					if ((NaoSettings.getInstance().displayVisible&&beacon.isVisible())
							||(NaoSettings.getInstance().displayEncrypted&&beacon.isEncrypted())){
						color = beaconColor(beacon);
						drawBeacon(beacon, color);
					}
				}
			}
		}
	}
	
	/**
	 * Draw all the Beacon near the map center, labels only.
	 */
	private void drawFarBeacons(){
		int color;
		for (BeaconDevice beacon:this.mission.getActiveBeacons()){
			if (beacon!=this.mission.getCurrentBeacon()
					&& beacon.getLocation().matchesAltitude(mapView.getNaoMapController().getCurrentFloor())
					&& beacon.getLocation().distanceTo(this.getCenter())<25){
				if ((!this.mission.isPhotoRequired()|| beacon.isManual())){
					if ((NaoSettings.getInstance().displayVisible&&beacon.isVisible())
							||(NaoSettings.getInstance().displayEncrypted&&beacon.isEncrypted())){
						color = Color.BLACK;
						float zoom = beaconScale()*drawer.getScale()*2;
						drawLabel(beacon, color, Color.TRANSPARENT, zoom);
					}
				}
			}
		}
	}
	
	/**
	 * Draws a pin representing a photograph at the expected location
	 * of the current beacon.
	 */
	private void drawDestination(){
		
		GeoPoint location = this.mission.getPositionEstimate();
		float pos[] = this.drawer.projectPoint(location);
		// 0.8 / scale keeps the pin at a fixed on-screen size at any zoom.
		float zoom = 0.8f / this.drawer.getScale();
		drawer.scaleAt(zoom, pos[0], pos[1]);
		drawer.rotateAt(-drawer.getRotationDegrees(), pos[0], pos[1]);
		drawer.drawIcon(8, pos[0] - this.mapView.getIconProvider().getFlagIconWidth()/2, pos[1]-  this.mapView.getIconProvider().getFlagIconHeight()/2);
		drawer.rotateAt(drawer.getRotationDegrees(), pos[0], pos[1]);
		drawer.scaleAt(1/zoom, pos[0], pos[1]);
	}
	
	/**
	 * Displays a string of text at specified geographic location
	 * 
	 * @param text
	 * @param beacon
	 * @param color
	 * @param shadow
	 * @param s
	 */
	private void drawText(String text, BeaconDevice beacon, int color, int shadow, float s){
		GeoPoint position = beacon.getLocation();
		// The offset and text size follow iconHeight and s: iconHeight 100 with s 1 gives offset
		// -20 and size 2.
		drawer.drawTextAt(text, position,
				iconHeight * -0.2f * s,
				-drawer.getRotationDegrees(), color, 
				shadow, 
				(int)(iconHeight * 0.02f * s));
	}
	
	/**
	 * Draw selected beacon on top of others.
	 */
	private void drawSelectedMarker(){
		
		// The frame, 88% of the icon size, is drawn before the beacon so the beacon covers it. The
		// label is added only for writable beacons.
		BeaconDevice beacon = this.mission.getCurrentBeacon();
		if (beacon!=null){
			float p[] = this.drawer.projectPoint(beacon.getLocation());
			drawer.scaleAt(beaconScale(), p[0], p[1]);
			drawer.rotateAt(-drawer.getRotationDegrees(), p[0], p[1]);
			float w = iconWidth * 0.88f;
			float h = iconHeight * 0.88f;
			drawer.drawRect(Color.YELLOW, 
					p[0]+iconWidth*0.64f -w/2,
					p[1]-iconHeight*0.64f -h/2, 
					w, h, iconWidth*0.06f);
			drawer.rotateAt(drawer.getRotationDegrees(), p[0], p[1]);
			drawer.scaleAt(1f/beaconScale(), p[0], p[1]);
			drawBeacon(beacon, beaconColor(beacon));
			if (!beacon.isReadOnly()){
				drawBeaconLabel(beacon, Color.YELLOW, Color.BLACK);
			}
		}
	}

	/**
	 * While selecting, replace the given point by the selected beacon's projected position.
	 */
	@Override
	public void onRotation(float[] beacon) {
		// While selecting, the given array is overwritten in place. Nothing changes when there is
		// no current beacon.
		if (selecting && this.mission.getCurrentBeacon()!=null){
			float[] pos = drawer.projectPoint(this.mission.getCurrentBeacon().getLocation());
			beacon[0]=pos[0];
			beacon[1]=pos[1];
		}
	}

	@Override
	public void onLocationUpdate(PositionFix position) {}

	@Override
	public void onSensorFix(FloorNode location, float[] offset) {
		if (isEnabled()){
			BeaconDevice beacon = this.mission.getCurrentBeacon();
			// Drops a selection that is neither paired nor configured.
			if (beacon!=null && !beacon.isPaired() && !beacon.isConfigured()){
				this.mission.selectBeacon(null);
			}
		}
	}

	@Override
	public void onMagneticField(float[] location) {
		// Acts only when scanning is not allowed or no log session is running. Outside mid zoom
		// the selection is cleared. Otherwise it is replaced only when there is none or it is in
		// none of the held states; a null candidate clears it.
		if (!this.mission.isScanAllowed()||!this.mission.getSession().getLoggingController().isLogging()){
			this.mission.resetView();
			BeaconDevice selected = this.mission.getCurrentBeacon();
			if (!isMidZoom()){
				this.mission.selectBeacon(null);
			}
			else{
				if (selected==null || (!selected.isPaired()&&!selected.isConfigured()
					&& !selected.isMaintenance() && !selected.isReadOnly())){
					
					BeaconDevice candidate = nearestBeacon(location);
					if (candidate==null
							|| ( candidate.isVisible() && NaoSettings.getInstance().displayVisible)
							|| (candidate.isEncrypted()&& NaoSettings.getInstance().displayEncrypted)){
						this.mission.selectBeacon(candidate);
					}
				}
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return NaoSettings.getInstance().displayVisible||NaoSettings.getInstance().displayEncrypted;
	}


	/**
	 * Apply a color coding to the Beacon's state in the current mission.
	 * 
	 * @param beacon
	 * @return the beacon's color code
	 */
	public int beaconColor(BeaconDevice beacon){
		// Precedence is encrypted first, then scan mode, photo mode, listening mode, and last the
		// install state.
		int color;
		if (beacon.isEncrypted()){
			if(beacon.isLocked()){
				color = 0xFF48ED73;
			}
			else if (beacon.isManual()){
				color = Color.YELLOW;
			}
			else{
				color = 0xFF7B0000;
			}
		}
		else if (mission.isScanAllowed()){
			if (beacon.isScanEnabled()&&this.mission.getSession().getLoggingController().isLogging()){
				color = 0xFF48ED73;
			}
			else{
				color = Color.GRAY;
			}	
		}
		else if (mission.isPhotoRequired()){
			if (beacon.isBusy()){
				color = 0xFF48ED73;
			}
			else{
				color = Color.GRAY;
			}
		}
		else if (mission.isListening()){
			color = 0;
			BeaconState state = null;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				// The state is read from the configurator by beacon slot. A missing entry logs a
				// warning and returns early.
				Pair entry = (Pair) mission.getConfigurator().getBeaconStates().get(beacon.getSlot());
				if (entry==null){
					Log.alwaysWarn(BeaconLayer.class.getSimpleName(), "beacon not found in mission");
					return 0xFF7B0000;
				}
				state = (BeaconState) entry.second;
			}
			
			switch(state){
			case AUTHENTICATED:
			case AUTHENTICATING:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_yellow, null);
				break;
			case CONNECTED:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_yellow, null);
				break;
			case CONNECTABLE:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_blue, null);
				break;
			case CONNECTING:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_yellow, null);
				break;
			case DISCONNECTED:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_gray, null);
				break;
			case ERRORED:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_red, null);
				break;
			case NOT_SEEN:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_gray, null);
				break;
			case PROCESSED:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_green, null);
				break;
			case PROCESSING:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_yellow, null);
				break;
			case SEEN:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.fota_blue, null);
				break;
			case NOT_APPLICABLE:
				color = ResourcesCompat.getColor(mapView.getContext().getResources(), R.color.black, null);
			default:
				break;
			}
		}
		else{
			if (!beacon.isManual()){
				color = 0xFF6BC3F1;
			}
			else if (beacon.isIdentityChanged()||beacon.needsBatteryReplacement()){
				color = 0xFFF4A142;
			}
			else if(beacon.isLocked()){
				color = 0xFF48ED73;
			}
			else if (beacon.isManual()){
				color = 0xFF69C295;
			}
			else{
				color = 0xFF7B0000;
			}
		}
		return color;
	}
	
	/**
	 * Choose the icon of a Beacon, depending on whether it is encrypted.
	 * 
	 * @param beacon
	 * @return source image for the Beacon icon
	 */
	public int beaconRadius(BeaconDevice beacon){
		// The value is passed as the icon argument of drawTintedIcon.
		return beacon.isEncrypted()? 15:7;
	}
	
	/**
	 * Apply a scaling factor to the Beacon's map overlay.
	 * 
	 * @return scaling factor for the Beacon icon
	 */
	public float beaconScale(){
		int w = mapView.getIconProvider().getBlueSpotWidth();
		// Sizes the icon to cover 3 m, capped so that s * scale is at most 0.5. With ppm 20 and w
		// 60, s is 1; at scale 2 that is capped to 0.25.
		float s = 3 * drawer.getPixelsPerMeter() / (float)w; 
		if (s * drawer.getScale()>0.5){
			s = 0.5f / drawer.getScale(); // limit Beacon map size
		}
		
		return s;
	}
	
	/**
	 * Finds a beacon positioned close to the location given on the current floor.
	 * 
	 * @param position of the pointer tip on the map
	 * @return the beacon located at specified position, or null
	 */
	public BeaconDevice nearestBeacon(float[] position) {
		// The starting value of 100 is also the largest distance accepted. Only beacons on the
		// current floor are compared.
		double nearby = 100;
		BeaconDevice nearest = null;
		for (BeaconDevice beacon:this.mission.getActiveBeacons()){
			if (beacon.getLocation().findNearest()==mapView.getNaoMapController().getCurrentFloor()){
				double distance = beacon.getLocation().distanceTo(drawer.unproject(position));
				if (distance<nearby){
					nearby = distance;
					nearest = beacon;
				}
			}
		}

		// The match must also lie within 200 screen pixels converted to meters: at scale 1 and ppm
		// 20 that is 10.
		if (nearby<200f / (drawer.getScale()*drawer.getPixelsPerMeter())){
			return nearest;
		}
		else{
			return null;
		}
	}

	/**
	 * Draw the beacons and the current selection.
	 */
	@Override
	public void draw() {
		// The current beacon is drawn last so it stays on top of the others.
		if (isEnabled()){
			if (isMidZoom()){
				drawNearbyBeacons();
			}
			if (isCloseZoom()){
				drawFarBeacons();
			}
			if (mission.isPhotoRequired()){
				if (mission.getPositionEstimate() !=null
						&& mission.getPositionEstimate().findNearest() == this.mapView.getNaoMapController().getCurrentFloor()){
					drawDestination();
				}
			}
			BeaconDevice beacon = mission.getCurrentBeacon();
			if (beacon!=null){
				if (beacon.isPaired()){
					drawSelectedHalo();
					drawSelectedBeacon(beaconColor(beacon), 1.5f);
					if (beacon.getLocation().findNearest()!=null
							&& beacon.getLocation().findNearest()!=this.mapView.getNaoMapController().getCurrentFloor()){
						drawText("from floor "+beacon.getLocation().findNearest().getFloorLevel(), beacon, Color.RED, Color.TRANSPARENT, 1f);
					}
				}
				else if (beacon.isConfigured()){
					drawSelectedBeacon(0xFF6BC3F1, 1.5f);
				}
				else if (beacon.isMaintenance()){
					drawBeacon(beacon, Color.RED);
				}
				else{
					drawSelectedMarker();
				}
				
			}
		}
	}


	/**
	 * Move the map to a specified Beacon, switching floor when needed.
	 * 
	 * @param selected
	 */
	public void focusBeacon(BeaconDevice selected) {
		// Switches floor when the altitude differs and the nearest floor is known. An unknown
		// floor only warns, and the map still animates to the beacon.
		if (!selected.getLocation().matchesAltitude(mapView.getNaoMapController().getCurrentFloor())){
			if (selected.getLocation().findNearest()==null){
				mission.getBeaconView().showToast("Warning: selected Beacon is not associated with any floor!");
			}
			else{
				mission.getBeaconView().showToast("Selected Beacon is on floor "+selected.getLocation().findNearest().getFloorLevel());
				mapView.getNaoMapController().setFix(selected.getLocation().findNearest());
			}
		}
		float scale = drawer.getScale();
		if (!isMidZoom()){
			// Picks a zoom from the display diagonal: diagonal 2000 with ppm 20 gives 1.0.
			scale = (float) (drawer.getDisplayDiagonal() * 4.0 / (drawer.getPixelsPerMeter() * 400.0f));
		}
		float position[] = drawer.projectPoint(selected.getLocation());
		
		mapView.animateMapTo(position, scale);
	}
	
	public void enableSelection(){
		setSelecting(true);
		mapView.getNaoMapController().startSelection();
	}
	
	public void disableSelection(){
		setSelecting(false);
		mapView.getNaoMapController().stopSelection();
	}

	public void setAllVisible(boolean b) {
		// Sets both display flags at once, which also controls isEnabled().
		NaoSettings.getInstance().displayVisible = b;
		NaoSettings.getInstance().displayEncrypted = b;
	}
	
	public void setVisibility(boolean displayVisible, boolean displayEncrypted){
		NaoSettings.getInstance().displayVisible=displayVisible;
		NaoSettings.getInstance().displayEncrypted=displayEncrypted;
	}


	public void setSelecting(boolean b) {
		selecting = b;
	}
}
