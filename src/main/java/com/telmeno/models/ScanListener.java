package com.telmeno.models;

import android.bluetooth.le.ScanResult;

/**
 * Callbacks for a Bluetooth LE scan, covering results, failure and its lifecycle.
 */
public interface ScanListener {

	public void onScanResult2(ScanResult result);

	public void onScanFailed2();

	public void onScanStarted();

	public void onScanFinished();

	public void onScanStopped();
}
