/*
 * Holds process-wide debug flags in one shared instance returned by getInstance; reset restores
 * the defaults, with BLE and beacon reporting on and verbose, trace and test mode off.
 */
package com.telmeno.naologger.service;

public class DebugSettings
{

    public boolean bleEnabled;
    public boolean traceEnabled;
    public boolean verbose;
    public boolean beaconReportingEnabled;
    public boolean testMode;

    private static final DebugSettings instance = new DebugSettings();

    public DebugSettings()
    {
        reset();
    }

    public static final DebugSettings getInstance()
    {
        return instance;
    }

    public void reset()
    {
        bleEnabled = true;
        verbose = false;
        traceEnabled = false;
        beaconReportingEnabled = true;
        testMode = false;
    }
}
