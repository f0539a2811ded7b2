package com.telmeno.naosdk.fota;

/**
 * A beacon as the configuration service knows it. The id is the beacon's slot in the site plan,
 * and the MAC address finds it in the BLE scan (empty when not known yet). The number is the plan
 * number of its spot.
 */
public class Beacon {
    private final int id;
    private final String macAddress;
    private final long factoryBabid;
    private final String label;
    private final int number;

    public Beacon(int id, String macAddress, long factoryBabid, String label, int number) {
        this.id = id;
        this.macAddress = macAddress;
        this.factoryBabid = factoryBabid;
        this.label = label;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getFactoryBabid() {
        return factoryBabid;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "Beacon " + id + " (" + label + ", number " + number + ", " + macAddress + ", babid "
                + factoryBabid + ")";
    }
}
