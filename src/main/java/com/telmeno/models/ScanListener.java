package com.telmeno.models;

import android.bluetooth.le.ScanResult;

/**
 * Callbacks of the background beacon scan: each result, entering and leaving the sites' beacon region, and
 * entering and leaving their coverage.
 */
public interface ScanListener {

	public void onNewMeasurement(ScanResult result);

	public void onExitMonitoringRegion();

	public void onExitCoverage();

	public void onEnterCoverage();

	public void onEnterMonitoringRegion();
}
