package com.telmeno.naosdk.api;

/**
 * One beacon seen by the logger: its key (babId, 0 when unknown), the time it was seen and its
 * telemetry JSON ("" when it sent none).
 */
public class LoggerBeaconData {
    private final long bssid;
    private final long timestamp;
    private final String telemetry;

    public LoggerBeaconData(long bssid, long timestamp, String telemetry) {
        this.bssid = bssid;
        this.timestamp = timestamp;
        this.telemetry = telemetry;
    }

    public long getBssid() { return bssid; }
    public long getTimestamp() { return timestamp; }
    public String getTelemetry() { return telemetry; }
}
