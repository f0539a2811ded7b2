package com.telmeno.naosdk.fota;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration mission downloaded from the cloud: the beacons to visit, the configuration of
 * each, and where the mission and each of its beacons stand.
 */
public class BeaconConfMission {
    private final int id;
    private final String name;
    private final List<Beacon> beacons;
    private final Map<Integer, BeaconConfiguration> configurations;
    private volatile MissionState state;
    private final Map<Integer, BeaconState> beaconStates = new ConcurrentHashMap<>();

    public BeaconConfMission(int id, String name, List<Beacon> beacons,
                             Map<Integer, BeaconConfiguration> configurations, MissionState state) {
        this.id = id;
        this.name = name;
        this.beacons = beacons;
        this.configurations = configurations;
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

    public BeaconConfiguration getConfiguration(int beaconId) {
        return configurations.get(beaconId);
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
