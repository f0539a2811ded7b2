/*
 * Broadcasts location events as Bluetooth beacons, building a new BeaconAdvertiser from the
 * controller's context on each call. Each method fills a payload with the timestamp and zone code,
 * sets transmit power 3 and starts broadcasting. Position payloads carry coordinates; entry and
 * exit payloads carry the controller's device IMEI instead.
 */
package com.telmeno.beacon.install;

import android.content.Context;

import com.telmeno.d.presenter.MainController;
import com.telmeno.storage.BeaconAdvertiser;

public class EventReporter {
	private Context context;
	private MainController controller;

	public EventReporter(MainController controller) {
		this.controller = controller;
		this.context = controller.getContext();

		if (BeaconAdvertiser.checkSupport(controller.getContext()) == 0) {
			BeaconAdvertiser.checkSupport(controller.getContext());
		}
	}

	public void logPosition(long mfrTimestamp, double lat, double lon, double alt, String zoneCode) {
		BeaconAdvertiser advertiser = new BeaconAdvertiser(context);
		advertiser.setBeacon(3, mfrTimestamp, zoneCode, lat, lon, alt);
		advertiser.setTxPower(3);
		advertiser.startBroadcasting();
	}

	/**
	 * Entry and exit differ only in the first argument to setDeviceBeacon, 1 here and 2 in
	 * logExit.
	 */
	public void logEntry(long mfrTimestamp, String zoneCode) {
		BeaconAdvertiser advertiser = new BeaconAdvertiser(context);
		advertiser.setDeviceBeacon(1, mfrTimestamp, zoneCode, controller.getDeviceImei());
		advertiser.setTxPower(3);
		advertiser.startBroadcasting();
	}

	public void logExit(long mfrTimestamp, String zoneCode) {
		BeaconAdvertiser advertiser = new BeaconAdvertiser(context);
		advertiser.setDeviceBeacon(2, mfrTimestamp, zoneCode, controller.getDeviceImei());
		advertiser.setTxPower(3);
		advertiser.startBroadcasting();
	}
}
