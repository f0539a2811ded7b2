/*
 * Describes one recording session. The first constructor starts a new one, creating
 * baseDir/mode[/buildingNumber] and naming the log from device, counter and start time, while the
 * others rebuild a log from a stored name. Markers go both to NaoServiceController and to the
 * local list, which writeLogXml summarises in a companion XML file. File paths come from directory
 * plus logName, so a rebuilt log needs setDirectory before writeLogXml, deleteFiles or upload.
 */
package com.telmeno.beacon;

import android.text.TextUtils;

import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapController;
import com.telmeno.storage.FileUtils;
import com.telmeno.helpers.TimeUtils;
import com.telmeno.naologger.service.NaoServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class TrackLog {

	public static String GWL_EXTENSION = ".gwl";
	public static String XML_EXTENSION = ".xml";
	public static String CONSTITUTIVE_TYPE = "constitutive", EVALUATION_TYPE = "evaluation", DEMO_TYPE = "demo", INSTALL_TYPE = "install";
	public static String UNKNOWN_NAME = "Unknown"; 
	
	Date startDate;
	String logName, device, baseDir, directory, mode;
	private ArrayList<TimedPoint> markers;
	private ArrayList<Building> routes;
	int counter = 0, sessionId = -1;
	String remoteSession = "";
	boolean enabled = false, remote = false, synced = false;

	public TrackLog(String device, int counter, String baseDir, String mode, boolean enabled, boolean remote, boolean synced, String remoteSession) {
		this.device = device;
		sessionId = DeploymentEnvironmentController.getGenerationId();
		this.remoteSession = remoteSession;
		// Clamped to 0–999 so CT%03d stays three digits: 1500 becomes CT999.
		if (counter < 0) {
			this.counter = 0;
		} else if (counter >= 1000) {
			this.counter = 999;
		} else {
			this.counter = counter;			
		}
		this.baseDir = baseDir;
		this.mode = mode;
		routes = new ArrayList<Building>();
		Building currentZone = MapController.getInstance().getSelectedZone();
		// The selected zone is added even when it is null, before the null check below.
		addRoute(currentZone);
		if (currentZone != null) {
			directory = this.baseDir + "/" + this.mode + "/" + currentZone.getBuildingNumber();
		} else {
			directory = this.baseDir + "/" + this.mode;
		}
		FileUtils.ensureDir(directory);
		startDate = new Date();
		// logName is fixed here; a later setStartDate changes getBaseName and getGwlFileName but
		// not the paths built from logName.
		logName = getBaseName();
		markers = new ArrayList<TimedPoint>();
		this.enabled = enabled;
		this.remote = remote;
		this.synced = synced;
	}
	
	
	public TrackLog(String logName, ArrayList<TimedPoint> markers, ArrayList<Building> routes, boolean enabled, boolean remote, String mode) {
		this.routes = routes;
		this.logName = logName;
		this.markers = markers;
		try {
			// For "_dev-x_CT012_…", device is "dev" and counter is 12; any parse failure falls
			// back to "myDevice" and 0.
			device = this.logName.split("_")[1].split("-")[0];
			counter = Integer.parseInt(this.logName.split("_")[2].split("CT")[1]);
		} catch (Exception e) {
			device = "myDevice";
			counter = 0;
		}
		this.mode = mode;
		// startDate stays null and sessionId stays -1 here, so getStartTime throws until
		// setStartDate is called.
		baseDir = null;
		directory = null;
		this.enabled = enabled;
		this.remote = remote;
	}
	
	
	public TrackLog(String logName, ArrayList<TimedPoint> markers, boolean enabled, boolean remote, String mode) {
		this(logName, markers, new ArrayList<Building>(), enabled, remote, mode);
	}
	
	
	private void addRoute(Building z) {
		if (!routes.contains(z)) {
			routes.add(z);
		}
	}


	/**
	 * Emits "key:value|" for each entry in HashMap order, and trim leaves the final "|": {a=1}
	 * gives "a:1|" and an empty map gives "".
	 */
	public static String joinEntries(HashMap<String, String> track) {
		String result = "";
		Entry<?, ?> entryI;
		for (Iterator<?> i = track.entrySet().iterator(); i.hasNext(); ) {
			entryI = (Entry<?, ?>) i.next();
			result += (String) entryI.getKey() + ":" + (String) entryI.getValue(); 
			result += "|";
		}
		return result.trim();
	}	
	
	
	/*
	 * Records a marker at the current time and returns its timestamp modulo 2^32.
	 */
	public long addMarker(GeoPoint geoPoint) {
		long timestampLong = new Date().getTime();
		// Epoch milliseconds are reduced modulo 2^32 through a double, which holds them exactly,
		// so the value fits in 32 unsigned bits.
		timestampLong = Math.round((double) timestampLong % (Math.pow(2, 32)));
		NaoServiceController.getInstance().recordMarker(timestampLong, geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getAltitude(), 200);
		markers.add(new TimedPoint(geoPoint));
		Building currentZone = MapController.getInstance().getSelectedZone();
		// Adds the zone selected at marking time, once per zone.
		if (!routes.contains(currentZone)) {
			routes.add(currentZone);
		}
		return timestampLong;
	}

	
	/**
	 * Sends the given time with code 207 rather than 200, without touching markers or routes.
	 */
	public void reportMarkerAt(GeoPoint point, Date time) {
		long timestampLong = time.getTime();
		timestampLong = Math.round((double) timestampLong % (Math.pow(2, 32)));
		NaoServiceController.getInstance().recordMarker(timestampLong, point.getLatitude(), point.getLongitude(), point.getAltitude(), 207);
	}



	public boolean writeLogXml(String cmt, int priority, ArrayList<String> trackableIds, String imei) {

		cmt = cmt.trim();
		if (cmt.length() > 0) {
			// Runs of whitespace or # ; < > collapse to one space and a period is appended: "late
			// <fix>" becomes "late fix .".
			cmt = cmt.replaceAll("[ \\t\\n\\x0B\\f\\r#;<>]+", " ");
			if (!cmt.endsWith(".")) {
				cmt += ".";
			}
		}

		String xmlLogCommentPath = getXmlPath();
		String xmlStr = ""; 
		xmlStr += "<?xml version='1.0' encoding='UTF-8'?>\n";
		xmlStr	+= "<log_comments>\n";
		// first_marker and last_marker prepend "20" to getShortTime's shortened time; with no
		// markers each is just "20".
		xmlStr += "  <log_file name = '" + getGwlFileName() +
				"' login = '" + ConnectionConfigHolder.getInstance().getConfig().getToken() + 
				"' mode = '" + getMode() + 
				"' nb_marker = '" + getMarkerCount() + 
				"' first_marker = '20" + (getMarkerCount() > 0 ? getMarkers().get(0).getShortTime() : "") +
				"' last_marker = '20" + (getMarkerCount() > 0 ? getMarkers().get(getMarkers().size() - 1).getShortTime() : "") +
				"' pdb_generation_id = '" + this.getSessionId() + "'>\n";
		
		
		xmlStr += "    <bug priority='" + priority + "'></bug>\n";
		
		xmlStr += "    <pdb desc='" + NaoServiceController.getInstance().getDatabaseVersions() + "'></pdb>\n";
		
		xmlStr += "    <software desc='" + NaoServiceController.getInstance().getSoftwareVersion() + "'></software>\n";
		
		
		// The remote_sdk element appears only when a remote session string was given.
		if (!this.remoteSession.isEmpty()) {
			xmlStr += "    <remote_sdk key='" + DeploymentEnvironmentController.getInstance().getApiKey() + "' session_id='" + this.remoteSession + "'></remote_sdk>\n";
		}
		
		xmlStr += "    <comment>  <![CDATA[ ";
		xmlStr += cmt;
		xmlStr += "]]>  </comment>\n";
		
		xmlStr += "  </log_file>\n";
		
		xmlStr += "</log_comments>\n";
		
		xmlStr += "<trackables_ids=['" + TextUtils.join("', '", trackableIds.toArray()) + "']>\n";
		
		xmlStr += "<device_imei=" + imei + ">\n";

		// An IOException is printed and reported as false.
		try {
			FileUtils.writeFile(xmlStr, xmlLogCommentPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}
	
	
	public boolean isUploadAllowed(PositioningConfig config) {
		// && binds first, so this is (enabled and Wi-Fi) or (remote and BLE).
		return isEnabled() && config.isWifiEnabled() || isRemote() && config.isBleEnabled();
	}


	/**
	 * Removes the .gwl and .xml files at the logName-based paths, if they exist.
	 */
	public void deleteFiles() {
		File gwlFile = new File(getGwlPath());
		if (gwlFile.exists()) {
			gwlFile.delete();
		}
		File xmlFile = new File(getXmlPath());
		if (xmlFile.exists()) {
			xmlFile.delete();
		}
	}
	

	public String getGwlFileName() {
		return getBaseName() + GWL_EXTENSION;
	}


	public String getBaseName() {
		String padded = String.format("CT%03d", counter);
		// Uses the current device, counter and start date; the start string loses its first two
		// characters.
		return "_" + device + "_" + padded + "_" + getStartTimeString().substring(2);
	}
	

	public Date getStartDate() {
		return startDate;
	}


	public long getStartTime() {
		return startDate.getTime();
	}


	public String getStartTimeString() {
		return TimeUtils.TIME_FORMAT.format(startDate);
	}


	public ArrayList<TimedPoint> getMarkers() {
		return markers;
	}


	public String getMode() {
		return mode;
	}


	public String getLogName() {
		return logName;
	}


	public int getMarkerCount() {
		return markers.size();
	}


	public int getSessionId() {
		return sessionId;
	}


	public String getDirectory() {
		return directory;
	}


	public boolean isRemote() {
		return remote;
	}

	
	public boolean isEnabled() {
		return enabled;
	}

	
	/**
	 * Concatenation turns a null directory into a path that starts with "null".
	 */
	public String getXmlPath() {
		return getBaseDirectory() + "/" + logName + XML_EXTENSION;
	}


	public String getGwlPath() {
		return getBaseDirectory() + "/" + logName + GWL_EXTENSION;
	}


	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}


	public void setDirectory(String dir) {
		directory = dir;
	}


	public void upload() {
		NaoServiceController.getInstance().startLogging(getGwlPath(), synced);
	}


	/**
	 * Returns the same value as getDirectory.
	 */
	public String getBaseDirectory() {
		return directory;
	}


}
