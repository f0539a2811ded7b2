/*
 * Pairs a Region with a string event type. The six constants are the rule names the type can
 * carry, though the setters accept any string and any region, null included.
 */
package com.telmeno.models;

public class NaoAlertEvent {

    /**
     * Beacon region events come first: enter, near, leaving near and exit; the two geofence events
     * follow.
     */
    public static final String NAO_ALERT_EVENT_ENTER_BEACON_REGION = "EnterRule";

    public static final String NAO_ALERT_EVENT_NEAR_BEACON_REGION = "NearRule";

    public static final String NAO_ALERT_EVENT_LEAVING_NEAR_BEACON_REGION = "LeavingNearRule";

    public static final String NAO_ALERT_EVENT_EXIT_BEACON_REGION = "ExitRule";

    public static final String NAO_ALERT_EVENT_ENTER_GEOFENCE = "EnterGeofenceRule";

    public static final String NAO_ALERT_EVENT_EXIT_GEOFENCE = "ExitGeofenceRule";

    /**
     * Region
     */
    private Region region;
    /**
     * Type
     */
    private String type;

    /**
     * Stores both values as given, without validation.
     */
    public NaoAlertEvent(Region region, String type) {
        this.region = region;
        this.type = type;
    }

    /**
     * Get Region.
     *
     * @return Value of region.
     */
    public Region getRegion() {
        return region;
    }

    /**
     * Get type.
     *
     * @return Value of type.
     */
    public String getType() {
        return type;
    }

    /**
     * Set region.
     *
     */
    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Set type.
     *
     */
    public void setType(String type) {
        this.type = type;
    }
}
