/*
 * Holds one Wi-Fi access point observation: identifiers, signal data, first and last seen times,
 * and a location with accuracy, neighbors and sources. The constructor strips colons from the MAC
 * address and builds a GeoPoint from latitude, longitude and altitude; copyFrom and update rebuild
 * that GeoPoint whenever those fields change. update overwrites only the location-related fields.
 * Age and freshness are worked out from timestampText, read as epoch milliseconds, on every call
 * to getAgeSeconds or isFresh.
 */
package com.telmeno.beacon;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class WifiScanRecord {

    private int kind;
    private int sequence;
    private String ssid;
    private String bssid;
    private String vendor;
    private String model;
    private String macAddress;
    private double latitude;
    private double longitude;
    private int altitude;
    /**
     * The literal text "null" marks a missing timestamp; getAgeSeconds treats it, ignoring case,
     * as time zero.
     */
    private String timestampText = "null";
    private double accuracy;
    private Boolean enabled = false;
    private String[] neighborIds;
    private boolean connected;
    private int rssi;
    private String band;
    private int ageSeconds;
    private long firstSeen;
    private long lastSeen;
    private String capabilities;
    private Set<String> sources;
    private GeoPoint position;
    
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public WifiScanRecord(int kind, int sequence, String ssid, String bssid, String vendor, String model, String macAddress, double latitude, 
            double longitude, int altitude, String timestampText, double accuracy, String[] neighbors, boolean connected, String band, 
            String capabilities, Boolean enabled, long firstSeen, long lastSeen, int rssi) {
        this.kind = kind;
        this.sequence = sequence;
        this.ssid = ssid;
        this.bssid = bssid;
        this.vendor = vendor;
        this.model = model;
        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF"; a null MAC
        // address throws NullPointerException here.
        this.macAddress = macAddress.replace(":", "");
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestampText = timestampText; 
        this.accuracy = accuracy;
        this.neighborIds = neighbors;
        this.connected = connected;
        this.band = band;
        this.capabilities = capabilities;
        this.enabled = enabled;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.rssi = rssi;
        // Each new record starts with its own empty sources set; copyFrom and update replace it
        // with the set passed in.
        this.sources = new HashSet<String>();
        this.position = new GeoPoint(latitude, longitude, altitude);
    }

    /**
     * The copy shares the neighbor array and the sources set with the given record, since copyFrom
     * assigns those references; only the GeoPoint is newly built.
     */
    public WifiScanRecord(WifiScanRecord record){
        copyFrom(record);
    }

    public void copyFrom(WifiScanRecord wifiScanRecord){
        this.kind = wifiScanRecord.kind;
        this.sequence = wifiScanRecord.sequence;
        this.ssid = wifiScanRecord.ssid;
        this.bssid = wifiScanRecord.bssid;
        this.vendor = wifiScanRecord.vendor;
        this.model = wifiScanRecord.model;
        this.macAddress = wifiScanRecord.macAddress;
        this.latitude = wifiScanRecord.latitude;
        this.longitude = wifiScanRecord.longitude;
        this.altitude = wifiScanRecord.altitude;
        this.timestampText = wifiScanRecord.timestampText; 
        this.accuracy = wifiScanRecord.accuracy;
        this.neighborIds = wifiScanRecord.neighborIds;
        this.connected = wifiScanRecord.connected;
        this.band = wifiScanRecord.band;
        this.capabilities = wifiScanRecord.capabilities;
        this.enabled = wifiScanRecord.enabled;
        this.firstSeen = wifiScanRecord.firstSeen;
        this.lastSeen = wifiScanRecord.lastSeen;
        this.rssi = wifiScanRecord.rssi;
        this.sources = wifiScanRecord.sources;
        this.position = new GeoPoint(this.latitude, this.longitude, this.altitude);
    }

    /**
     * The timestamp is taken as milliseconds, subtracted from the current time and divided by
     * 1000, so one 12,500 ms old gives 12. Text that is "null", cannot be parsed, or is a null
     * reference (its NullPointerException lands in the second catch) leaves the timestamp at 0,
     * making the age the seconds since the epoch. The result is also stored in ageSeconds.
     */
    public int getAgeSeconds() {
        
        String timestampText = getTimestampText();
        Long timeStamp = (long) 0;
        try {
            if (!timestampText.equalsIgnoreCase("null"))    {
                timeStamp = Long.valueOf(timestampText);
            }
        } catch (NumberFormatException e){
            Log.e(WifiScanRecord.class.getSimpleName(), "getAgeSeconds >> NumberFormatException for string: "+timestampText);
        } catch (Exception e){
            e.printStackTrace();
        }
        
        this.ageSeconds = (int) ((System.currentTimeMillis() - timeStamp) / 1000);
        return ageSeconds;
    }
    
    public String getCapabilities(){
        return this.capabilities;
    }

    public int getKind() {
        return kind;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public String getTimestampText() {
        return this.timestampText;
    }
    public String getMacAddress() {
        return macAddress;
    }
    public String getSsid() {
        return ssid;
    }

    public GeoPoint getPosition(){
        return this.position;
    }
    public String getModel(){
        return this.model;
    }
    public Set<String> getSources(){
        return this.sources;
    }
    public String[] getNeighborIds(){
        return this.neighborIds;
    }
    public Boolean getEnabled() {
    	return this.enabled;
    }
    
    /**
     * With the 20-second limit an age of 19 counts as fresh and 20 does not; a missing or bad
     * timestamp counts from the epoch, so such a record comes out stale.
     */
    public boolean isFresh() {
    	return getAgeSeconds() < 20;
    }
    
    /**
     * Only latitude is checked, so a point with latitude 0 reports no location whatever its
     * longitude.
     */
    public Boolean hasLocation() {
        return latitude != 0;
    }

    public void setTimestampText(String timestampText){
        this.timestampText = timestampText;
    }
    /**
     * kind, sequence, ssid, bssid, vendor, model, MAC address, signal and seen times are kept; the
     * array and set passed in are stored by reference, not copied.
     */
    public void update(double latitude, double longitude, int altitude, String serverTimestamp, double accuracy, boolean enabled, String[] backendNeighbors, Set<String> backendSource){
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestampText = serverTimestamp;
        this.accuracy = accuracy;
        this.neighborIds = backendNeighbors;
        this.enabled = enabled;
        this.sources = backendSource;
        this.position = new GeoPoint(this.latitude, this.longitude, this.altitude);
    }
}
