/*
 * Collects the access points seen in a Wi-Fi scan, along with the scan's start and end times. Each
 * ScanResult becomes an AccessPoint through fillFrom, which works out the channel from the
 * frequency and a privacy flag from the capabilities string. Entries sit in a TreeSet ordered by
 * normalized BSSID, so a BSSID seen twice is kept once. The report travels between components as a
 * Parcelable, where writeToParcel and readFromParcel must use the same field order. It can also be
 * packed into a compact binary record or rendered as text.
 */
package com.telmeno.models;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class WifiScanReport extends Measurement implements Parcelable
{
	static final int classHash = WifiScanReport.class.hashCode();

	public class AccessPoint implements Comparable<AccessPoint>
	{
		public int channel;
		public int frequency;
		public String ssid;
		public String bssid;
		public int rssi;

		public int privacyFlag; //0-free, 1-privacy, 2-unknown

		private void initDefaults()
		{
			channel = 0;
			frequency = 0;
			this.ssid = "";
			this.bssid = "";
			this.rssi = 0;
			this.privacyFlag = 2;
		}

		public AccessPoint()
		{
			initDefaults();		
		}

		public AccessPoint(ScanResult scanResult)
		{
			initDefaults();
			fillFrom(scanResult);
		}

		@Override public boolean equals(Object o)
		{
			// Equality, ordering and hash all use only the BSSID, so TreeSet.add keeps the first
			// entry for a BSSID and ignores later ones with different SSID or RSSI.
			return o instanceof AccessPoint && this.bssid.equals(((AccessPoint) o).bssid);
		}

		@Override public int compareTo(AccessPoint another)
		{
			return this.bssid.compareTo(another.bssid);
		}

		@Override public int hashCode()
		{
			return bssid.hashCode();
		}

		public void fillFrom(ScanResult srt)
		{
			if (srt != null)
			{
				this.frequency = srt.frequency;
				this.channel = channelFromFrequency(srt.frequency);
				this.ssid = srt.SSID;
				// Dropping the colons turns "aa:bb:cc:dd:ee:ff" into 12 hex characters; the
				// substring call throws StringIndexOutOfBoundsException if fewer than 12 remain.
				this.bssid = srt.BSSID.replaceAll(":", "");
				this.bssid = this.bssid.substring(0, 12);
				this.rssi = srt.level;
				String s = securityOf(srt);
				// A null capabilities string gives 2 (unknown), "Open" gives 0, and any WEP/WPA
				// match gives 1.
				this.privacyFlag = s == null ? 2 : (!s.contains("Open") ? 1 : 0);
			}

		}
	}

	/**
	 * For example, 2437 gives round(30 * 0.2) = 6, 5200 gives 36 + 1 * 4 = 40, and 5745 gives 100
	 * + (245 / 20 = 12) * 4 = 148; anything above 5805 gives 0.
	 */
	public static int channelFromFrequency(int freq)
	{
		if (freq <= 2412)
		{
			return 1;
		}
		else if (freq <= 2474)
		{
			return Math.round((freq - 2407) * 0.2f);
		}
		else if (freq <= 2484)
		{
			return 14;
		}
		else if (freq <= 5180)
		{
			return 36;
		}
		else if (freq <= 5320)
		{
			return 36 + (((freq - 5180) / 20) * 4);
		}
		else if (freq <= 5500)
		{
			return 100;
		}
		else if (freq <= 5805)
		{
			return 100 + (((freq - 5500) / 20) * 4);
		}
		return 0;
	}

	public static String securityOf(ScanResult scanResult) 
	{
		String caps = scanResult.capabilities;
		if (caps == null)
			return null;
		String[] securityModes = {"WEP", "WPA", "WPA2"};
		// The scan runs from the end of the array so that "WPA2" is matched before "WPA", which it
		// contains.
		for (int i = securityModes.length - 1; i >= 0; i--) 
		{
			if (caps.contains(securityModes[i])) 
			{
				return securityModes[i];
			}
		}
		return "Open";
	}

	private TreeSet<AccessPoint> accessPoints = new TreeSet<AccessPoint>();
	private long scanStartTime;
	private long scanEndTime;

	public WifiScanReport()
	{
		reset();
	}

	private void reset()
	{
		scanStartTime = 0;
		scanEndTime = 0;
		accessPoints.clear();
		humanText = "";
	}

	/**
	 * Repeated calls merge access points into the set. Timestamps are replaced only when results
	 * is non-null.
	 */
	public void addScanResults(List<ScanResult> results, long scanStartTime, long scanEndTime)
	{
		if (results != null)
		{
			for (int i = 0; i < results.size(); i++)
				accessPoints.add(new AccessPoint(results.get(i)));

			this.scanStartTime = scanStartTime;
			this.scanEndTime = scanEndTime;
		}
	}

	public void clear()
	{
		humanText = "";
		scanStartTime = 0;
		scanEndTime = 0;
		accessPoints.clear();
	}

	public Iterator<AccessPoint> accessPointIterator()
	{
		return accessPoints.iterator();
	}

	@Override public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<WifiScanReport> CREATOR = new Parcelable.Creator<WifiScanReport>()
	{
		@Override public WifiScanReport createFromParcel(Parcel source)
		{
			return new WifiScanReport(source);
		}

		@Override public WifiScanReport[] newArray(int size)
		{
			return new WifiScanReport[size];
		}
	};

	public WifiScanReport(Parcel source)
	{
		this();
		readFromParcel(source);
	}

	public long scanDurationMs()
	{
		return (this.scanEndTime - this.scanStartTime);
	}

	public int accessPointCount()
	{
		return accessPoints.size();
	}

	@Override public byte[] toByteArray()
	{
		// The first 12 bytes are the 8-byte end time and the 4-byte count, followed by a
		// per-access-point allowance. The stream grows past this capacity if needed.
		int buffSize = 12;
		if (accessPoints != null)
			buffSize += (accessPoints.size() * 51);
		ByteArrayOutputStream bab = new ByteArrayOutputStream(buffSize);
		DataOutputStream dos = new DataOutputStream(bab);
		try
		{
			// Only the end time goes into the record; the start time is not written.
			dos.writeLong(scanEndTime);
			if (accessPoints != null)
			{
				dos.writeInt(accessPoints.size());
				Iterator<WifiScanReport.AccessPoint> _iter = accessPointIterator();
				while (_iter.hasNext())
				{
					WifiScanReport.AccessPoint ap = _iter.next();
					if (ap instanceof AccessPoint)
					{
						// bssid 12B
						dos.writeBytes(ap.bssid);

						// ssid 32B (UTF-8) + 2B length
						byte[] ssid = ap.ssid.getBytes(StandardCharsets.UTF_8);
						// The SSID is capped at 32 UTF-8 bytes, and the prefix records the bytes
						// actually written. A 40-byte name, for example, writes 32 as the length
						// and then the first 32 bytes.
						dos.writeShort((short) Math.min(ssid.length, 32));
						dos.write(ssid, 0, Math.min(ssid.length, 32));

						dos.writeByte(ap.channel);
						// The RSSI is stored as its magnitude, so -67 dBm becomes 67.
						dos.writeShort((short) Math.abs(ap.rssi));
						dos.writeByte(ap.privacyFlag);

					}
				}
			}
			else
			{
				dos.writeInt(0);
			}

			dos.flush();
			dos.close();

		}
		catch (IOException e)
		{
			// An I/O failure yields null rather than a partial record, so callers must check for
			// null.
			return null;
		}

		return bab.toByteArray();
	}

	private String humanText;
	@Override public String toHumanString()
	{
		humanText = new String();
		humanText = String.valueOf(this.accessPoints.size()) + "AP spotted (scan lasted " + String.valueOf(scanDurationMs()) + " ms)\n";
		for (AccessPoint ap : accessPoints)
		{
			// Both 1 and unknown (2) print as "(Privacy)".
			humanText += ap.bssid + " " + String.valueOf(ap.rssi) + "dBm [" + ap.ssid + "] " + ap.frequency + "MHz   " + (ap.privacyFlag == 0 ? "(Free)" : "(Privacy)") + "\n";
		}

		return humanText;
	}

	/**
	 * This must read fields in the exact order writeToParcel writes them. Frequency is not
	 * carried, so it stays 0 after unparceling.
	 */
	private void readFromParcel(Parcel source)
	{
		accessPoints.clear();
		scanStartTime = source.readLong();
		scanEndTime = source.readLong();
		int size = source.readInt();
		AccessPoint ap;

		for (int i = 0; i < size; i++)
		{
			ap = new AccessPoint();
			ap.ssid = source.readString();
			ap.bssid = source.readString();
			ap.rssi = source.readInt();
			ap.channel = source.readInt();
			ap.privacyFlag = source.readInt();
			accessPoints.add(ap);
		}
	}

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(scanStartTime);
		dest.writeLong(scanEndTime);
		dest.writeInt(accessPointCount());		

		for (AccessPoint ap : accessPoints)
		{
			dest.writeString(ap.ssid);
			dest.writeString(ap.bssid);
			dest.writeInt(ap.rssi);
			dest.writeInt(ap.channel);
			dest.writeInt(ap.privacyFlag);
		}
	}
}
