/*
 * Holds one position estimate: a GeoPoint with accuracy, bearing, speed and an indoor flag, plus
 * display values (local X/Y, accuracy and heading to show) that are set separately. The
 * constructors chain from six to eight arguments, and the update methods chain the same way, so
 * each longer form first applies the shorter one. The update methods rewrite the same GeoPoint in
 * place, so a point obtained from getPoint before an update shows the new coordinates afterwards.
 * Venue and timestamp stay null until their setters are called.
 */
package com.telmeno.beacon;

import com.telmeno.d.presenter.LocationProvider;

import java.util.Date;

public class PositionFix {
    private GeoPoint point;
    private float accuracy;
    private float horizontalAccuracy;
    private float bearing;
    private float speed;
    private LocationProvider venue;
    private Date timestamp;
    /**
     * indoor stays false unless the seven- or eight-argument constructor or
     * updatePositionIndoor/updatePositionFull sets it; speed likewise stays 0 unless one of the
     * eight-argument forms sets it.
     */
    private boolean indoor = false;
    
    /**
     * These display values start at 0 and change only through setNaoPos, setAccuracyToDisplay and
     * setHeadingToDisplay, or by subclasses and classes in this package; neither the constructors
     * nor the update methods touch them.
     */
    protected float naoPosX = 0;
    protected float naoPosY = 0;
    protected float accuracyToDisplay = 0;
    protected float headingToDisplay = 0;

    public PositionFix(double longitude, double latitude, double altitude, 
                         float accuracy, float horizontalAccuracy, float bearing){
        this.point = new GeoPoint(longitude, latitude, altitude);
        this.accuracy = accuracy;
        this.horizontalAccuracy = horizontalAccuracy;
        this.bearing = bearing;
    }

    public PositionFix(double longitude, double latitude, double altitude, 
            float accuracy, float horizontalAccuracy, float bearing, boolean indoor){
        this(longitude, latitude, altitude, accuracy, horizontalAccuracy, bearing);
        this.indoor = indoor;
    }
    
    public PositionFix(double longitude, double latitude, double altitude, 
            float accuracy, float horizontalAccuracy, float bearing, boolean indoor, float speed){
    	this(longitude, latitude, altitude, accuracy, horizontalAccuracy, bearing, indoor);
    	this.speed = speed;
    }

    public float getAccuracy(){
        return accuracy;
    }

    public float getAccuracyToDisplay() {
        return accuracyToDisplay;
    }

    /**
     * Altitude, latitude and longitude are read from the GeoPoint on each call, so they follow any
     * later updatePosition call.
     */
    public double getAltitude(){
        return point.getAltitude();
    }

    public float getBearing(){
        return bearing;
    }

    public float getHorizontalAccuracy(){
        return horizontalAccuracy;
    }

    public float getHeadingToDisplay() {
        return headingToDisplay;
    }

    public double getLatitude(){
        return point.getLatitude();
    }

    public double getLongitude(){
        return point.getLongitude();
    }

    public float getNaoPosX() {
        return naoPosX;
    }


    public float getNaoPosY() {
        return naoPosY;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public LocationProvider getVenue(){
        return venue;
    }

    public Date getTimestamp(){
        return timestamp;
    }

    public void setAccuracyToDisplay(float accuracy) {
        this.accuracyToDisplay = accuracy;
    }
    
    public float getSpeed(){
    	return speed;
    }
    
    public boolean isIndoor(){
    	return indoor;
    }

    public void setHeadingToDisplay(float heading) {
        this.headingToDisplay = heading;
    }

    public void setNaoPos(float localx, float localy){
        this.naoPosX = localx;
        this.naoPosY = localy;
    }


    public void setVenue(LocationProvider venue) {
        this.venue = venue;
    }
    
    public void setTimestamp(Date timestamp){
        this.timestamp = timestamp;
    }

    /**
     * speed, indoor, venue and timestamp are left out of this text.
     */
    @Override
    public String toString(){
        return "latitude: "+point.getLatitude() + ", longitude: "+point.getLongitude()+", " +
                "alt: "+point.getAltitude() + ", acc: "+accuracy+", " +
                "HAcc: "+ horizontalAccuracy + ", bea: "+bearing+", "+
                "mNaoPosX: "+naoPosX + ", mNaoPosY: "+naoPosY+", " +
                "mAccuracyToDisplay: "+accuracyToDisplay + ", mHeadingToDisplay: "
                + headingToDisplay;
    }

    public void updatePosition(double longitude, double latitude, double altitude,
                               float accuracy, float horizontalAccuracy, float bearing){
        // Setting the fields of the existing point instead of creating a new one keeps every
        // reference handed out by getPoint on the current coordinates.
        this.point.setLongitude(longitude);
        this.point.setLatitude(latitude);
        this.point.setAltitude(altitude);
        this.accuracy = accuracy;
        this.horizontalAccuracy = horizontalAccuracy;
        this.bearing = bearing;
    }

    public void updatePositionIndoor(double longitude, double latitude, double altitude,
            float accuracy, float horizontalAccuracy, float bearing, boolean indoor){
        // Only the indoor flag is added here; venue, timestamp and the display values keep
        // whatever they held before.
        updatePosition(longitude, latitude, altitude, accuracy, horizontalAccuracy, bearing);
        this.indoor = indoor;
    }
    
    public void updatePositionFull(double longitude, double latitude, double altitude,
    		float accuracy, float horizontalAccuracy, float bearing, boolean indoor, float speed){
    	updatePositionIndoor(longitude, latitude, altitude, accuracy, horizontalAccuracy, bearing,indoor);
    	this.speed = speed;
    }
}
