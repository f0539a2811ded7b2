package com.telmeno.naosdk.api.external;

/**
 * One rule of an alert: its kind and the region it watches. The last two values are -1 when
 * unused.
 */
public class NAOAlertRule {
    private final int timestamp;
    private final TALERTRULE type;
    private final int regionId;
    private final int proximityId;
    private final int proximityRange;

    public NAOAlertRule(int timestamp, TALERTRULE type, int regionId, int proximityId, int proximityRange) {
        this.timestamp = timestamp;
        this.type = type;
        this.regionId = regionId;
        this.proximityId = proximityId;
        this.proximityRange = proximityRange;
    }

    public TALERTRULE getType() { return type; }
    public int getRegionId() { return regionId; }
}
