/*
 * An immutable record of one geofence region's identity, filled once by its constructor;
 * regionsOfAllActiveAlerts builds it from a region's id, name, building_id and category.
 */
package com.telmeno.naosdk.api;

/**
 * What a geofence polygon stands for: its region, name, building and category.
 */
public class CGeofenceData {
    private final int regionId;
    private final String name;
    private final int buildingId;
    private final String category;

    /**
     * A region without those fields gets building 0 and empty name and category, as they are read
     * with optInt and optString.
     */
    public CGeofenceData(int regionId, String name, int buildingId, String category) {
        this.regionId = regionId;
        this.name = name;
        this.buildingId = buildingId;
        this.category = category;
    }

    public int getRegionId() { return regionId; }
    public String getName() { return name; }
    public int getBuildingId() { return buildingId; }
    public String getCategory() { return category; }
}
