package com.telmeno.beacon;

/**
 * Beacon makers known as partners; their beacons get the vendor prefix (BeaconDevice.vendorPrefix).
 */
public class Manufacturers {
    private static final String PARTNER = "ACME";

    public static boolean isPartner(String manufacturer) {
        return PARTNER.equalsIgnoreCase(manufacturer);
    }
}
