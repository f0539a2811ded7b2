/*
 * Captures the current Wi-Fi connection (time, SSID, BSSID without colons, RSSI) from a WifiInfo
 * and serializes it big-endian. reset supplies placeholder values that stay in place until an
 * update succeeds.
 */
package com.telmeno.models;

import android.net.wifi.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WifiMeasurement extends Measurement {

    private long timestamp;
    private String ssid;
    private String bssid;
    private byte connected;

    private int rssi;

    public WifiMeasurement() {
        reset();
    }

    public boolean update(WifiInfo wifi) {

        // Without a BSSID nothing changes and false is returned, so the previous or placeholder
        // values remain.
        if (wifi != null && wifi.getBSSID()!=null) {
            this.timestamp = System.currentTimeMillis();
            this.connected = (byte)1;

            this.ssid = wifi.getSSID();
            // "aa:bb:cc:dd:ee:ff" becomes the 12-character "aabbccddeeff".
            this.bssid = wifi.getBSSID().replace(":", "");
            this.rssi = wifi.getRssi();

            return true;
        }

        return false;
    }

    public void reset() {
        this.timestamp = 0;
        this.connected = 0;

        this.ssid = "UNKNOWN";
        this.bssid = "000000000000";

        this.rssi = 0;
    }

    @Override
    public byte[] toByteArray() {
        // At most 8 + 4 + 12 + 2 + 32 + 1 + 2 = 61 bytes, which is the initial capacity.
        ByteArrayOutputStream output = new ByteArrayOutputStream(61);
        DataOutputStream data = new DataOutputStream(output);

        try {

            data.writeLong(timestamp);

            // The connection state is written here as a 4-byte int and again below as a single
            // byte.
            data.writeInt(this.connected == (byte) 0 ? 0 : 1);

            //send bssid
            data.writeBytes((this.bssid.length() == 12) ? this.bssid : ("000000000000"));

            // The UTF-8 bytes, cut to 32
            byte[] ssidBytes = this.ssid.getBytes(StandardCharsets.UTF_8);

            // write ssid size
            data.writeShort((short) Math.min(ssidBytes.length, 32));

            //send ssid
            data.write(ssidBytes, 0, Math.min(ssidBytes.length, 32));

            data.writeByte(this.connected);

            // The sign is dropped, so -67 dBm is written as 67.
            data.writeShort((short) (Math.abs(this.rssi)));

            data.flush();
            data.close();

        } catch (IOException e) {
            return null;
        }

        return output.toByteArray();
    }

    @Override
    public String toHumanString() {
        return null;
    }

    @Override
    public String toString() {
        return "{" + "SSID : " + ssid + " }" + "{" +  "BSSID : " + bssid + " }" + "{" +  "RSSI : " + rssi + " }";
    }
}
