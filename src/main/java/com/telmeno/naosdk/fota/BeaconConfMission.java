package com.telmeno.naosdk.fota;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration mission downloaded from the cloud: the beacons to visit, the configuration they
 * all get, and where the mission and each of its beacons stand.
 */
public class BeaconConfMission {
    private final int id;
    private final String name;
    private final List<Beacon> beacons;
    private final BeaconConfiguration configuration;
    private volatile MissionState state;
    private final Map<Integer, BeaconState> beaconStates = new ConcurrentHashMap<>();

    public BeaconConfMission(int id, String name, List<Beacon> beacons, BeaconConfiguration configuration,
                             MissionState state) {
        this.id = id;
        this.name = name;
        this.beacons = beacons;
        this.configuration = configuration;
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public BeaconConfiguration getConfiguration() {
        return configuration;
    }

    public MissionState getState() {
        return state;
    }

    public void setState(MissionState state) {
        this.state = state;
    }

    /**
     * NOT_SEEN for a beacon that has no state yet.
     */
    public BeaconState getBeaconState(int beaconId) {
        BeaconState beaconState = beaconStates.get(beaconId);
        return beaconState != null ? beaconState : BeaconState.NOT_SEEN;
    }

    public void setBeaconState(int beaconId, BeaconState beaconState) {
        beaconStates.put(beaconId, beaconState);
    }
}
