/*
 * Holds a copy of one Location plus a caller-supplied timestamp and serializes them big-endian.
 * The record is the timestamp, the provider length and bytes, latitude and longitude in millionths
 * of a degree, altitude in millimetres, accuracy times 4, a zero HDOP, then speed and bearing
 * times 100.
 */
package com.telmeno.models;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class NetworkMeasurement extends Measurement {

    public static String typeName = "MOVINGSITE";

    private Location mLocation = new Location("network");
    private long timestamp;

    public NetworkMeasurement() {
    }

    public void setLocation(long timestamp,Location location) {
        // Resetting first means a null location leaves a cleared location and a zero timestamp
        // rather than the previous reading.
        mLocation.reset();

        this.timestamp = 0;

        if (location==null)
            return;

        // set copies the fields, so later changes to the caller's Location do not affect this
        // measurement.
        mLocation.set(location);
        this.timestamp = timestamp;
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream output = new ByteArrayOutputStream(24);
        DataOutputStream data = new DataOutputStream(output);

        try {

            data.writeLong(timestamp);

            if (mLocation==null) {
                data.writeShort(0);
                data.writeInt(0);
                data.writeInt(0);
                data.writeInt(0);
                data.writeShort(0);// accuracy x4
                data.writeShort(0);// HDOP : horizontal dilution of precision
                return output.toByteArray();
            }

            // Without a provider, no partial record is produced and null is returned.
            if (mLocation.getProvider()==null)
                return null;

            data.writeShort((short) (mLocation.getProvider().length()));
            // writeBytes writes the low byte of each char, matching the char count written just
            // before.
            data.writeBytes(mLocation.getProvider());
            // Latitude 48.858370 becomes 48858370, rounded rather than truncated.
            data.writeInt((int) (Math.round(mLocation.getLatitude() * 1000000)));
            data.writeInt((int) (Math.round(mLocation.getLongitude() * 1000000)));
            data.writeInt((int)(Math.round(mLocation.getAltitude()*1000)));

            // An accuracy of 12.5 m is written as 50.
            data.writeShort((int)(4*mLocation.getAccuracy()));// accuracy x4
            data.writeShort(4*0);// HDOP : horizontal dilution of precision

            // A missing speed or bearing is written as 0xFFFF, which the short cast turns into -1.
            // A speed of 3.2 m/s becomes 320.
            data.writeShort((short)((mLocation.hasSpeed()?mLocation.getSpeed()*100:0xFFFF)));
            data.writeShort((short)((mLocation.hasBearing()?mLocation.getBearing()*100:0xFFFF)));

            data.flush();
            data.close();

        } catch (IOException e) {
            return null;
        }

        return output.toByteArray();
    }

    @Override
    public String toHumanString() {
        String asResult = "";

        if (mLocation == null) {
            asResult += "Error in NetworkMeasurement.toHumanString() :  mLocation is null" + "\n";

        } else {
            // Shows the Location's own time, not the timestamp passed to setLocation.
            asResult += "Date " + new Date(mLocation.getTime()).toLocaleString() + "\n";

            asResult += "Location :" + "\n";
            asResult += "\t" + "lat. " + String.valueOf(mLocation.getLatitude()) + "\u00B0" + "\n";
            asResult += "\t" + "lon. " + String.valueOf(mLocation.getLongitude()) + "\u00B0" + "\n";
            asResult += "\t" + "alt. " + String.valueOf(mLocation.getAltitude()) + "\n";
        }

        return asResult;
    }
}
