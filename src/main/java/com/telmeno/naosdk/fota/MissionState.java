package com.telmeno.naosdk.fota;

/**
 * State of a configuration mission. COMPLETED means every beacon of the mission reached a final
 * state (processed, errored or not applicable).
 */
public enum MissionState {
    NON_EXECUTED, IN_PROGRESS, COMPLETED, STOPPED
}
