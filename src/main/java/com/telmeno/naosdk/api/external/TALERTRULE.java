package com.telmeno.naosdk.api.external;

/**
 * Kind of rule that fires an alert: beacon proximity rules and geofence rules.
 */
public enum TALERTRULE {
    ENTERRULE, EXITRULE, NEARRULE, LEAVINGNEARRULE, ISINSIDEGEOFENCERULE, ENTERGEOFENCERULE, EXITGEOFENCERULE
}
