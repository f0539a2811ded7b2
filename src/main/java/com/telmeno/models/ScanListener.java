package com.telmeno.models;

import android.bluetooth.le.ScanResult;

/**
 * Callbacks for a Bluetooth LE scan, covering results, failure and its lifecycle.
 */
public interface ScanListener {

	public void onNewMeasurement(ScanResult result);

	public void onExitMonitoringRegion();

	public void onScanStarted();

	public void onScanFinished();

	public void onScanStopped();
}
