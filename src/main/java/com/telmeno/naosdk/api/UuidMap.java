package com.telmeno.naosdk.api;

import java.util.Map;

/**
 * BLE scan configuration of a site: each UUID with its filter kind, plus the duty-cycle options
 * ("timeDown", "timeUp", in seconds as text).
 */
public class UuidMap {
    private final Map<String, TSENSORBLEUUID> uuids;
    private final Map<String, String> options;

    public UuidMap(Map<String, TSENSORBLEUUID> uuids, Map<String, String> options) {
        this.uuids = uuids;
        this.options = options;
    }

    public Map<String, TSENSORBLEUUID> getUuids() {
        return uuids;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
