/*
 * Pairs a GeoPoint with the moment the TimedPoint was constructed.
 */
package com.telmeno.beacon;

import com.telmeno.helpers.TimeUtils;

import java.util.Date;

public class TimedPoint {

	private Date timestamp;
	private GeoPoint point;
	

	public TimedPoint(GeoPoint point) {
		this.point = point;
		timestamp = new Date();
	}


	public Date getTimestamp() {
		return timestamp;
	}
	

	public String getShortTime() {
		// Drops the first two characters of the formatted time; TrackLog prefixes "20" back.
		return TimeUtils.TIME_FORMAT.format(timestamp).substring(2);
	}


	public GeoPoint getPoint() {
		return point;
	}

}
