package com.telmeno.naosdk.fota;

import java.util.ArrayList;
import java.util.List;

/**
 * What to apply to one beacon: either a firmware (firmwareId, NO_FIRMWARE when none) or the
 * attributes to write, in order. The first constructor argument, the slot of the beacon it was
 * built for, is not kept: the beacon always travels with its configuration.
 */
public class BeaconConfiguration {
    public static final int NO_FIRMWARE = -1;

    private final String name;
    private final int firmwareId;
    private final ArrayList<BeaconAttribute> attributeSet;

    public BeaconConfiguration(int beaconId, String name, int firmwareId, ArrayList<BeaconAttribute> attributeSet) {
        this.name = name;
        this.firmwareId = firmwareId;
        this.attributeSet = attributeSet;
    }

    public String getName() {
        return name;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public List<BeaconAttribute> getAttributeSet() {
        return attributeSet;
    }
}
