/*
 * Receives each new measurement and state changes reported with a gps flag.
 */
package com.telmeno.models;

public interface MeasurementListener {

	public void onMeasurement(Measurement measurement);

	public void onStateChanged(boolean gps);
}
