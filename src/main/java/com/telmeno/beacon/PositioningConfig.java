/*
 * Describes one positioning setup: center, radius, display name, priority, server and client
 * details, and two comma-separated strings parsed into a feature list and a tag list. Most query
 * methods test exact membership in those lists against the public string constants, for example
 * usesBle looks for "Deploy BLE". The constructor sets neither the site list nor the location
 * provider, so setSites must come before getPrimarySite and its callers, and setProvider before
 * pushLocation.
 */
package com.telmeno.beacon;

import android.location.Location;

import com.telmeno.d.d.bluespot.LocationResource;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.storage.AndroidLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PositioningConfig {

    private String sessionId;
    private boolean active = false;
    
    private int sourceType;
    private String endpoint;
    private List<SiteBundle> sites;
    private double longitude;
    private double latitude;
    private double radius;
    private String displayName;
    private int priority;
    private int version;
    private int batchSize;
    
    private LocationResource provider;
    
    private boolean wifiEnabled = false;
    private boolean bleEnabled = false;
    private ClientInfo clientInfo;
    private ServerInfo serverInfo;
    private List<String> features;
    private List<String> tags;

    /**
     * Only host and apiKey are stored; the five-argument constructor keeps host alone, and
     * getTopic returns that host value.
     */
    public static class ServerInfo {
        String host;
        String apiKey;
        
        public ServerInfo(String scheme, String host, String path, String prefix, String port) {
            this.host = host;
        }
        public ServerInfo(){}
        public String getTopic() {
            return host;
        }
        
        public String getApiKey(){
            return apiKey;
        }
        
        public void setHost(String host){
        	this.host = host;
        }
        
        public void setApiKey(String apiKey){
        	this.apiKey = apiKey;
        }
    }

    public static class ClientInfo {
        String version;
        String name;
        int count;
        public ClientInfo(String name, String version, int count){
            this.name = name;
            this.version = version;
            this.count = count;
        }
        
        public String getName(){
            return name;
        }
        
        public String getVersion(){
            return version;
        }
        
        public int getCount(){
            return count;
        }
        
    }
    
    public PositioningConfig(int sourceType, String fileUrl, String siteId, double longitude, double latitude, double radius, String type,
            String name, boolean active, int priority, int version, int batchSize, String deploymentTechnologies, String tags, 
            ServerInfo serverInfo, ClientInfo clientInfo ){
        this.sourceType = sourceType;
        this.endpoint = fileUrl;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.displayName = name;
        this.active = active;
        this.priority = priority;
        this.version = version;
        this.batchSize = batchSize;
        // Splitting is on bare commas with no trimming, so "Deploy BLE,Use MEMS" yields two
        // features, while "Deploy BLE, Use MEMS" stores " Use MEMS" with a leading space, which
        // hasFeature("Use MEMS") does not match. A null string here throws NullPointerException.
        this.features = new ArrayList<>(Arrays.asList(deploymentTechnologies.split(",")));
        this.tags = new ArrayList<>(Arrays.asList(tags.split(","))); 
        this.serverInfo = serverInfo;
        this.clientInfo = clientInfo;
    }
    
    /**
     * Feature names, matched by exact, case-sensitive equality in hasFeature against the entries
     * parsed from deploymentTechnologies.
     */
    public static String deployWifiAndBle = "Deploy both Wi-Fi and BLE";
    private static String deployWifi = "Deploy Wi-Fi";
    private static String deployBle = "Deploy BLE";
    public static String generatePdb = "Generate PDB";
    public static String demonstrate = "Demonstrate";
    public static String evaluate = "Evaluate";
    public static String modifyGraph = "Modify graph";
    public static String useMems = "Use MEMS";
    public static String useOsLocation = "Use OS Loc";
    public static String fota = "FOTA";

    /**
     * Tag values matched against the tags list; of these, this class queries only assetTracking.
     */
    public static String bluetoothBeacons = "bluetooth_beacons";
    public static String geoNotification = "geo_notification";
    public static String analytics = "analytics";
    public static String assetTracking = "asset_tracking";
    public static String peopleTracking = "people_tracking";
    
    public boolean usesOsLocation() {
        return hasFeature(useOsLocation);
    }
    
    /**
     * Like hasMultipleSites, this goes through getPrimarySite, so both fail the same way when no
     * sites have been set.
     */
    public boolean isTopSiteIndoor(){
        return getPrimarySite().existsLocally();
    }

    public boolean usesMems() {
        return hasFeature(useMems);
    }

    public boolean usesFota() {
        return hasFeature(fota);   
    }
    
    public boolean hasMultipleSites(){
        return this.getPrimarySite().getStepIndex() > 1;
    }
    
    public boolean usesAssetTracking(){
        return this.getTags().contains(PositioningConfig.assetTracking);
    }
    
    public boolean isWifiEnabled(){
        return this.wifiEnabled;
    }
    
    /**
     * Starts from the first site and switches only on a strictly larger resource id, so the
     * highest id wins and among equal ids the earliest in the list is kept. A null list throws
     * NullPointerException and an empty one throws IndexOutOfBoundsException from get(0).
     */
    public SiteBundle getPrimarySite() {
        SiteBundle primarySite = getSites().get(0);
        for (SiteBundle site: getSites()){
            if (site.getResourceId() > primarySite.getResourceId()){
                primarySite = site;
            }
        }
        return primarySite;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public void setSites(List<SiteBundle> sites) {
        this.sites = sites;
    }
    
    public void setProvider(LocationResource provider) {
        this.provider = provider;
    }
    
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }
    
    /**
     * Forwards to the provider given to setProvider; check hasProvider first, since a null
     * provider throws NullPointerException here.
     */
    public void pushLocation(Location location) {
        provider.setLocation(location);
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    /**
     * True when any of the three deployment features is present, whatever the wifiEnabled and
     * bleEnabled flags hold.
     */
    public boolean usesAnyDeployment() {
        return usesBle() || usesWifi() || usesBothWifiAndBle();
    }
    
    public boolean usesBle() {
        return hasFeature(deployBle);
    }

    public boolean usesBothWifiAndBle() {
        return hasFeature(deployWifiAndBle);
    }
    
    public boolean usesWifi() {
        return hasFeature(deployWifi);
    }
    
    /**
     * These flags are only stored and logged here; nothing in this class combines them with the
     * deployment features.
     */
    public void setTechnologies(boolean wifiEnabled, boolean bleEnabled){
        this.wifiEnabled = wifiEnabled;
        this.bleEnabled = bleEnabled;
        
        AndroidLog.logInfo(PositioningConfig.class.getName(), "Technologies Wifi: "+this.wifiEnabled+" BLE: "+this.bleEnabled);
    }
    
    public ClientInfo getClientInfo(){
        return this.clientInfo;
    }
    
    public String getSessionId() {
        return this.sessionId;
    }
    
    public List<SiteBundle> getSites() {
        return this.sites;
    }
    
    public LocationResource getProvider() {
        return this.provider;
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    public int getPriority() {
        return this.priority;
    }
    
    public int getSourceType() {
        return this.sourceType;
    }
    
    // Expands the center by the radius, converted from metres to degrees on the Earth's equatorial radius.
    public BoundingBox getBoundingBox() {
        // A radius of zero or less gives null instead of a box, so callers must handle null. The
        // longitude offset divides by the cosine of the latitude because meridians converge: at
        // latitude 60 with radius 1000 m the latitude offset is about 0.00898 degrees and the
        // longitude offset about 0.01797, twice as wide.
        if (radius > 0) {
            double latRadian = radius / 6378137 * 180 / Math.PI;
            double lonRadian = radius / (6378137 * Math.cos(Math.PI * latitude / 180)) * 180 / Math.PI;
            // Arguments are minimum and maximum longitude, then minimum and maximum latitude, each
            // the center minus or plus its offset.
            return new BoundingBox(longitude - lonRadian, longitude + lonRadian, latitude - latRadian, latitude + latRadian);
        }
        return null;
    }
    
    public ServerInfo getServerInfo(){
        return this.serverInfo;
    }
    
    public int getVersion(){
        return this.version;
    }
    
    public String getEndpoint() {
        return endpoint;
    }
    
    public int getBatchSize() {
        return batchSize;
    }
    
    /**
     * Several entries can come back when more than one deployment value is present; they are
     * checked in the fixed order both, Wi-Fi, BLE, and an empty list means none was configured.
     */
    public List<String> getDeploymentTechnologies(){
        List<String> deploymentTechList = new ArrayList<String>();
        if (usesBothWifiAndBle()) {
            deploymentTechList.add(deployWifiAndBle);
        }
        if (usesWifi()) {
            deploymentTechList.add(deployWifi);
        }
        if (usesBle()) {
            deploymentTechList.add(deployBle);
        }
        return deploymentTechList;
    }
    
    public List<String> getTags() {
        return tags;
    }
    
    public boolean hasProvider() {
        return (this.provider != null );
    }
    
    public boolean isActive() {
        return active;
    }
    
    public boolean isBleEnabled() {
        return bleEnabled;
    }

}
