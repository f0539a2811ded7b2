package com.telmeno.naosdk.fota;

/**
 * Bluetooth settings of the configuration service; times in milliseconds.
 */
public class BLESettings {
    // ms allowed for one attribute write or read
    private final int readWriteTimeOut;
    // ms allowed for a GATT connection
    private final int connectionTimeOut;
    // ms allowed for the service discovery
    private final int servicesDiscoveringTimeOut;
    // connection attempts per beacon
    private final int maxConnectionsTries;
    // the autoConnect flag of connectGatt
    private final boolean isAutoConnect;
    // GATT steps run on the main thread rather than a worker thread
    private final boolean isExecutedOnMainThread;
    // beacons handled at once in a mission
    private final int maxSimultaneousConnections;
    // the scan pauses while a beacon is being connected
    private final boolean stopScanOnConnection;
    // ms before a new connection attempt
    private final int reconnectionDelay;
    // ms between two RSSI reports of one beacon
    private final int rssiReportPeriod;
    // ms between two GATT operations
    private final int operationDelay;
    // ms a single configuration waits for its beacon to show in the scan
    private final int scanTimeOut;
    // dBm a beacon must reach before it is connected
    private final int connectionRssiThreshold;

    public BLESettings(int readWriteTimeOut, int connectionTimeOut, int servicesDiscoveringTimeOut,
                       int maxConnectionsTries, boolean isAutoConnect, boolean isExecutedOnMainThread,
                       int maxSimultaneousConnections, boolean stopScanOnConnection, int reconnectionDelay,
                       int rssiReportPeriod, int operationDelay, int scanTimeOut, int connectionRssiThreshold) {
        this.readWriteTimeOut = readWriteTimeOut;
        this.connectionTimeOut = connectionTimeOut;
        this.servicesDiscoveringTimeOut = servicesDiscoveringTimeOut;
        this.maxConnectionsTries = maxConnectionsTries;
        this.isAutoConnect = isAutoConnect;
        this.isExecutedOnMainThread = isExecutedOnMainThread;
        this.maxSimultaneousConnections = maxSimultaneousConnections;
        this.stopScanOnConnection = stopScanOnConnection;
        this.reconnectionDelay = reconnectionDelay;
        this.rssiReportPeriod = rssiReportPeriod;
        this.operationDelay = operationDelay;
        this.scanTimeOut = scanTimeOut;
        this.connectionRssiThreshold = connectionRssiThreshold;
    }

    public int getReadWriteTimeOut() {
        return readWriteTimeOut;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getServicesDiscoveringTimeOut() {
        return servicesDiscoveringTimeOut;
    }

    public int getMaxConnectionsTries() {
        return maxConnectionsTries;
    }

    public boolean getIsAutoConnect() {
        return isAutoConnect;
    }

    public boolean getIsExecutedOnMainThread() {
        return isExecutedOnMainThread;
    }

    public int getMaxSimultaneousConnections() {
        return maxSimultaneousConnections;
    }

    public boolean getStopScanOnConnection() {
        return stopScanOnConnection;
    }

    public int getReconnectionDelay() {
        return reconnectionDelay;
    }

    public int getRssiReportPeriod() {
        return rssiReportPeriod;
    }

    public int getOperationDelay() {
        return operationDelay;
    }

    public int getScanTimeOut() {
        return scanTimeOut;
    }

    public int getConnectionRssiThreshold() {
        return connectionRssiThreshold;
    }
}
