/*
 * Plain holder for one reading of each device sensor: three-axis arrays plus scalar pressure,
 * light and temperature, all starting at zero.
 */
package com.telmeno.models;

public class SensorSnapshot {
	public long timestamp = 0;
	public float[] accelerometer = new float[3];
	public float[] gyroscope = new float[3];
	public float[] magnetic = new float[3];
	public float[] gravity = new float[3];
	public float[] linearAcceleration = new float[3];
	public float[] rotation = new float[3];
	public float pressure = 0;
	public float light = 0;
	public float temperature = 0;

	public SensorSnapshot() {

	}

	/**
	 * Clones every array so the copy and the source never share sensor buffers; scalars are copied
	 * by value.
	 */
	public SensorSnapshot(SensorSnapshot s) {
		this.timestamp = s.timestamp;

		this.accelerometer = s.accelerometer.clone();
		this.gyroscope = s.gyroscope.clone();
		this.magnetic = s.magnetic.clone();

		this.gravity = s.gravity.clone();
		this.linearAcceleration = s.linearAcceleration.clone();
		this.rotation = s.rotation.clone();

		this.pressure = s.pressure;
		this.light = s.light;
		this.temperature = s.temperature;
	}
}
