/*
 * Loads a fixed set of map marker and tool icons from the app's drawable resources once, in the
 * constructor, and hands them out three ways: as BitmapDrawable objects, as intrinsic pixel
 * heights and widths, or as raw Bitmaps chosen by an integer code in getIconBitmap. Every field is
 * assigned only in the constructor and never reassigned afterwards, so the getters always return
 * the same objects for the life of the instance. Five icons have private getters and reach callers
 * only through their getIconBitmap codes.
 */
package com.telmeno.naologger.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.ale.omniaccess.stellarlbs.installer.R;

public class MapIconSet {
	
	private BitmapDrawable crossIcon;
	private BitmapDrawable blueSpot;
	private BitmapDrawable fingerIcon;
	
	/**
	 * Refresh and pencil icons are reachable as drawables, by size, and through getIconBitmap
	 * codes 11 and 1.
	 */
	private BitmapDrawable refreshIcon;
	private BitmapDrawable pencilIcon;
	
	private BitmapDrawable currentPosition;
	private BitmapDrawable networkPosition;
	private BitmapDrawable emulationPosition;
	private BitmapDrawable bleListener;
	private BitmapDrawable transitionUp;
	private BitmapDrawable transitionDown;
	private BitmapDrawable flagIcon;
	private BitmapDrawable bwPosition;
	/**
	 * Loaded from the same resource as bwPosition but held in its own field; getIconBitmap reaches
	 * it with code 6, while bwPosition is code 5.
	 */
	private BitmapDrawable bwPositionSecondary;
	private BitmapDrawable genericPoi;
	private BitmapDrawable trackableAttached;
	private BitmapDrawable tagIcon; 
	private BitmapDrawable coarsePosition;
	private BitmapDrawable bwCoarsePosition;
	/**
	 * Same resource as bwCoarsePosition; getIconBitmap reaches it with code 19 rather than 18.
	 */
	private BitmapDrawable bwCoarsePositionSecondary;
	private BitmapDrawable osPosition;
	private BitmapDrawable gpsPosition;

	
	
	/**
	 * Each resource must decode to a bitmap drawable, because every result is cast to
	 * BitmapDrawable and a resource of another drawable type would throw ClassCastException here.
	 * Every field is filled before the constructor returns, so no getter can see an unloaded icon.
	 */
	public MapIconSet (Resources resources) {
		crossIcon = (BitmapDrawable) resources.getDrawable(R.drawable.cross_logger_48);
		pencilIcon = (BitmapDrawable) resources.getDrawable(R.drawable.pencil_logger_48);
		fingerIcon = (BitmapDrawable) resources.getDrawable(R.drawable.finger_logger_48);
		transitionUp = (BitmapDrawable) resources.getDrawable(R.drawable.transition_up);
		transitionDown = (BitmapDrawable) resources.getDrawable(R.drawable.transition_down);
		blueSpot = (BitmapDrawable) resources.getDrawable(R.drawable.bluespot);
		refreshIcon = (BitmapDrawable) resources.getDrawable(R.drawable.refresh);
		
		currentPosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position);
		networkPosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_network);
		flagIcon = (BitmapDrawable) resources.getDrawable(R.drawable.flag);
		bwPosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_bw);
		bwPositionSecondary = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_bw);
		emulationPosition =(BitmapDrawable) resources.getDrawable(R.drawable.emulation_position);
		genericPoi = (BitmapDrawable) resources.getDrawable(R.drawable.generic_poi);
		trackableAttached =  (BitmapDrawable) resources.getDrawable(R.drawable.trackable_attached);
		bleListener = (BitmapDrawable) resources.getDrawable(R.drawable.ble_listener);
		 
		tagIcon =  (BitmapDrawable) resources.getDrawable(R.drawable.tag);
		
		coarsePosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_coarse_location);
		bwCoarsePosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_bw_coarse);
		bwCoarsePositionSecondary = (BitmapDrawable) resources.getDrawable(R.drawable.ic_maps_indicator_current_position_bw_coarse);
		osPosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_current_os_location_os);
		gpsPosition = (BitmapDrawable) resources.getDrawable(R.drawable.ic_current_os_location_gps);

	}
	
	/**
	 * Private: callers get this icon as a Bitmap through getIconBitmap code 20, or its size
	 * through getOsPositionHeight and getOsPositionWidth.
	 */
	private BitmapDrawable getOsPosition () {
		return osPosition;
	}

	private BitmapDrawable getGenericPoi() {
		return genericPoi;
	}

	private BitmapDrawable getTagIcon() {
		return tagIcon;
	}

	private BitmapDrawable getTrackableAttached() {
		return trackableAttached;
	}
	
	/**
	 * Private: reachable as a Bitmap through getIconBitmap code 21, and by size through
	 * getGpsPositionHeight and getGpsPositionWidth.
	 */
	private BitmapDrawable getGpsPosition () {
		return gpsPosition;
	}

	public BitmapDrawable getEmulationPosition() {
		return emulationPosition;
	}

	public BitmapDrawable getNetworkPosition() {
		return networkPosition;
	}
	
	/**
	 * Reads the drawable's intrinsic height, which for a BitmapDrawable is its bitmap's height
	 * scaled to the display density.
	 */
	public int getOsPositionHeight () {
		return osPosition.getIntrinsicHeight();
	}
	
	public int getOsPositionWidth () {
		return osPosition.getIntrinsicWidth();
	}


	public BitmapDrawable getPencilIcon() {
		return pencilIcon;
	}
	
	public int getPencilIconHeight () {
		return getPencilIcon().getIntrinsicHeight();
	}
	
	public int getPencilIconWidth () {
		return getPencilIcon().getIntrinsicWidth();
	}

	public BitmapDrawable getRefreshIcon() {
		return refreshIcon;
	}
	
	public int getRefreshIconHeight () {
		return getRefreshIcon().getIntrinsicHeight();

	}

	public int getRefreshIconWidth () {
		return getRefreshIcon().getIntrinsicWidth();
	}

	public int getTagIconHeight () {
		return tagIcon.getIntrinsicHeight();

	}

	public int getTagIconWidth () {
		return tagIcon.getIntrinsicWidth();
	}

	public int getTransitionUpHeight () {
		return transitionUp.getIntrinsicHeight();

	}
	
	public int getTransitionUpWidth () {
		return transitionUp.getIntrinsicWidth();
	}
	
	public BitmapDrawable getTransitionUp() {
		return transitionUp;
	}


	/**
	 * Maps a numeric code to one of the stored drawables and returns its underlying Bitmap; for
	 * example, type 7 picks blueSpot and returns blueSpot.getBitmap(). Codes run from 0 to 21 with
	 * no gaps. The case labels fix each icon's code, so renumbering them changes which icon any
	 * caller passing a literal number receives.
	 */
	public Bitmap getIconBitmap(int type) {
		BitmapDrawable iconBitmap = null;
		switch(type) {
		case 0:
			iconBitmap = getCrossIcon();
			break;
		case 1:
			iconBitmap = getPencilIcon();
			break;
		case 2:
			iconBitmap = getTransitionUp();
			break;
		case 3:
			iconBitmap = getTransitionDown();
			break;
		case 4:
			iconBitmap = getCurrentPosition();
			break;
		case 5:
			iconBitmap = getBwPosition();
			break;
		case 6:
			iconBitmap = getBwPositionSecondary();
			break;
		case 7:
			iconBitmap = getBlueSpot();
			break;
		case 8:
			iconBitmap = getFlagIcon();
			break;
		case 9:
			iconBitmap = getNetworkPosition();
			break;
		case 10:
			iconBitmap = getFingerIcon();
			break;
		case 11:
			iconBitmap = getRefreshIcon();
			break;
		case 12:
			iconBitmap = getEmulationPosition();
			break;
		case 13:
			iconBitmap = getGenericPoi();
			break;
		case 14:
			iconBitmap = getTrackableAttached();
			break;
		case 15:
			iconBitmap = getBleListener();
			break;
		case 16:
			iconBitmap = getTagIcon();
			break;
		case 17:
			iconBitmap = getCoarsePosition();
			break;
		case 18:
			iconBitmap = getBwCoarsePosition();
			break;
		case 19:
			iconBitmap = getBwCoarsePositionSecondary();
			break;
		case 20:
			iconBitmap = getOsPosition();
			break;
		case 21:
			iconBitmap = getGpsPosition();
			break;
		}
		// A type outside 0 to 21 matches no case and leaves iconBitmap null, so this call throws
		// NullPointerException instead of returning null.
		return iconBitmap.getBitmap();
			
	}

	public BitmapDrawable getBleListener() {
		return bleListener;
	}

	public BitmapDrawable getBlueSpot() {
		return blueSpot;
	}
	
	public int getBlueSpotHeight () {
		return getBlueSpot().getIntrinsicHeight();
	}
	
	public int getBlueSpotWidth () {
		return getBlueSpot().getIntrinsicWidth();
	}
	
	public BitmapDrawable getCrossIcon() {
		return crossIcon;
	}
	
	public int getCrossIconHeight () {
		return getCrossIcon().getIntrinsicHeight();
	}
	public int getCrossIconWidth () {
		return getCrossIcon().getIntrinsicWidth();
	}
	
	public BitmapDrawable getTransitionDown() {
		return transitionDown;
	}

	public BitmapDrawable getFingerIcon(){
		return fingerIcon;
	}

	public BitmapDrawable getFlagIcon() {
		return flagIcon;
	}
	
	public int getFlagIconHeight () {
		return flagIcon.getIntrinsicHeight();
	}
	
	public int getFlagIconWidth () {
		return flagIcon.getIntrinsicWidth();
	}

	public int getGpsPositionHeight () {
		return gpsPosition.getIntrinsicHeight();
	}
	
	public int getGpsPositionWidth () {
		return gpsPosition.getIntrinsicWidth();
	}

	public BitmapDrawable getBwPositionSecondary() {
		return bwPositionSecondary;
	}

	public BitmapDrawable getBwCoarsePositionSecondary() {
		return bwCoarsePositionSecondary;
	}

	public BitmapDrawable getCurrentPosition(){
		return currentPosition;
	}

	public BitmapDrawable getCoarsePosition() {
		return coarsePosition;
	}
	
	public int getCurrentPositionWidth () {
		return currentPosition.getIntrinsicWidth();

	}
	
	public BitmapDrawable getBwPosition () {
		return bwPosition;
	}
	

	public BitmapDrawable getBwCoarsePosition () {
		return bwCoarsePosition;
	}
	
	public int getBwPositionHeight () {
		return bwPosition.getIntrinsicHeight();
	}
	
	public int getBwPositionWidth () {
		return bwPosition.getIntrinsicWidth();
	}

}
