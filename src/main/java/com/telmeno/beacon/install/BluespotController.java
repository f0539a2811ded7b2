/*
 * Drives the installation, replacement and maintenance of BLE beacons placed on a map, keeping one
 * selected beacon that the control panel, the map layer and the device configurator all act on.
 * Label input goes through handleLabelInput, then processExistingLabel,
 * downloadUnshippedBluespotData or installBeaconByLabel, then onUnshippedBeacon, and ends in
 * runInstallation, which starts a reset, encryption, configuration or check task. Those AsyncTasks
 * poll flags that configurator callbacks, onBleMeasurements and refreshBuildingLabels set, and
 * success chains into BeaconCheckTask. saveReplacedInfos and resetReplacedInfos work as a pair
 * that stashes and restores a beacon's identity around a replace. setBeaconList and setBeaconView
 * must be called before most methods, because the constructor leaves beaconList and beaconView
 * unset.
 */
package com.telmeno.beacon.install;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.helpers.Log;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.BeaconIdentity;
import com.telmeno.beacon.BeaconStatus;
import com.telmeno.beacon.Building;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.d.bluespot.BeaconLogger;
import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.ReplacedLabelChecker;
import com.telmeno.d.presenter.BeaconEmulator;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.MainController;
import com.telmeno.tracking.sync.ProgressListener;
import com.telmeno.tracking.sync.SyncController;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PermissionHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.layers.BeaconLayer;
import com.telmeno.naologger.views.panel.BluespotControlPanel;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.fota.BeaconConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluespotController
{
	/**
	 * Shared by buildPhotoFileName: an eight-digit date and a six-digit time joined by an
	 * underscore, with no other separators, so photo names sort by capture time.
	 */
	public static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	// Vendor prefixes (OUI) whose addresses are never treated as random
	public static final List<Integer> ouiPrefixes = Arrays.asList (1920, 8940303, 2903, 551895, 803604, 1356887,
			5255775, 5803649, 6029938, 6333475, 6818530, 8407888, 8662548, 8679719, 8715559, 9502111, 11854841,
			12333996, 13403884, 13421772, 15473597, 4663, 4683, 4817, 4818, 6019, 6115, 6116, 6117, 6118, 6119, 6120,
			6121, 6122, 6123, 6124, 6191, 6192, 6193, 6194, 6195, 6196, 6838, 8634, 8869, 9172, 9402, 13823, 33273,
			293303, 303894, 320593, 323075, 793687, 811471, 831101, 832183, 846976, 1050668, 1060527, 1101481, 1327868,
			1574125, 1590550, 1598180, 1610711, 1852819, 1882764, 1892178, 1893068, 2134344, 2147215, 2149689, 2388361,
			2389541, 2391373, 2400137, 2682010, 2911101, 2927411, 3163409, 3203715, 3408862, 3413173, 3413267, 3418865,
			3453431, 3672892, 3703255, 3723881, 3943863, 3964337, 3973896, 4196000, 4206193, 4218818, 4233294, 4242738,
			4505948, 4516568, 4747294, 4990104, 4997075, 5256075, 5263785, 5264995, 5268867, 5272100, 5278897, 5304650,
			5523990, 5532686, 5537229, 5798498, 5805016, 6041918, 6056754, 6092833, 6317061, 6322033, 6330470, 6338273,
			6566875, 6580558, 6585300, 6593678, 6606809, 6833993, 6856217, 6867211, 7109048, 7127924, 7138539, 7374529,
			7387472, 7398766, 7405430, 7656069, 7657194, 7658218, 7659906, 7865459, 7906564, 7914981, 7920431, 7921380,
			8126730, 8140902, 8152733, 8163044, 8187001, 8401116, 8417200, 8451509, 8683072, 8707360, 8710936, 8925972,
			8929098, 8932074, 8962645, 9210755, 9460143, 9465957, 9476727, 9492459, 9495042, 9734228, 9757549, 9963309,
			9984325, 9985453, 9993203, 9995491, 10231128, 10544888, 10548989, 10749673, 10761457, 10802552, 10803762,
			11014279, 11017066, 11035634, 11068097, 11069309, 11280143, 11566609, 11571490, 11579667, 11580488,
			11589068, 11800699, 11817641, 11835724, 11844732, 11857620, 12091471, 12124158, 12324261, 12347945,
			12641314, 12870883, 12893828, 12905914, 12907282, 13123225, 13148208, 13164420, 13171993, 13382449,
			13400235, 13405411, 13632491, 13633424, 13643435, 13645665, 13646194, 13655992, 13667509, 13678018,
			13696848, 13907513, 13931681, 13956371, 14177338, 14184781, 14193967, 14199179, 14212605, 14705204,
			14712298, 14731165, 14735290, 14738895, 14947830, 14999826, 15264529, 15470887, 15475896, 15746522,
			15775185, 15779711, 15792370, 16015019, 16015479, 16024652, 16037982, 16048414, 16055346, 16265218,
			16266033, 16266907, 16288350, 16518987, 16532931, 16542023);

	// local vars
	private final String tag = BluespotController.class.getSimpleName();

	/**
	 * advId, listStatus, replacedBabid, replacedLabel and replacedMac stash the selected beacon's
	 * identity during a replace. saveReplacedInfos fills them and resetReplacedInfos writes them
	 * back and clears them. onActionCanceled, onUnknownBeacon and BeaconCheckTask treat a non-null
	 * replacedLabel as "a replace is in progress".
	 */
	private BeaconIdentity advId;
	private BeaconStatus listStatus;
	/**
	 * The beacon every action, dialog and task works on. selectBeacon sets it and it may be null,
	 * but many methods here dereference it without a check, so they assume a selection exists.
	 */
	private BeaconDevice currentBeacon;
	/**
	 * Timestamp of the last measurement in the latest non-empty batch passed to onBleMeasurements.
	 * It is copied onto beacons as their last-seen hint and stays null until the first batch
	 * arrives.
	 */
	private Long lastTimestamp;
	private Long replacedBabid;
	private String replacedLabel;
	private String replacedMac;
	private BluespotControlPanel beaconView;
	private BeaconLayer overlay;
	private MainController session;
	private BeaconEmulator emulator;
	private NaoMapView mapView;
	private BluespotPack beaconList;
	private BeaconConfManager configurator;
	private String photoPath;
	/**
	 * Set by startInstallMode and cleared by endInstallMode. Through isInstalling it changes the
	 * label shown by updateView and the counts shown by onBleMeasurements.
	 */
	private boolean installMode = false;
	/**
	 * Set true by BeaconCheckTask when a check succeeds while a replaced label is still stashed.
	 */
	private boolean replacedBeaconInstalled;
	/**
	 * Gate checked first in selectBeacon. While it is false, every call that changes the selection
	 * does nothing, including the selectBeacon(null) that disableBeaconSelection makes.
	 */
	private boolean beaconSelectionEnabled = true;
	private boolean photoRequired = false;
	/**
	 * The map centre taken when emulation starts, with the current floor's elevation as its
	 * altitude. It is non-null only while emulation runs.
	 */
	GeoPoint positionEstimate = null;
	/**
	 * emulationRunning is set by startBluespotEmulation and cleared by stopBluespotEmulation. The
	 * emulator callbacks set hasEmulationError, and nothing shown here clears it.
	 */
	public boolean emulationRunning = false;
	public boolean hasEmulationError = false;
	/**
	 * Toggled by startListening and stopListening together with binding the configuration service.
	 * When it is false, getActiveBeacons returns every pack without checking mission state.
	 */
	private boolean listening = false;

	// constructor
	public BluespotController (MainController mainController)
	{
		// The layer is added to the map's overlay factory right away, so from construction on the
		// map draws beacons through this controller.
		session = mainController;
		mapView = session.getMapView();
		overlay = new BeaconLayer (mapView, this);
		mapView.getOverlayFactory().addOverlay (overlay, true);
		emulator = new BeaconEmulator (this, getSession().getContext().getApplicationContext());
		// The configurator is built only on API 18 and later. On older releases the field stays
		// null, and getActiveBeacons checks the same version before it touches the configurator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.configurator = new BeaconConfManager (getSession().getContext().getApplicationContext(),
					(BeaconConfManager.ConfigView) getSession().getView(),
					DeploymentEnvironmentController.getInstance().getApiKey(),
					ConnectionConfigHolder.getInstance().getToken(),
					MapDataManager.getInstance().getMapData().getSite().getSourceType(), this);
		}
	}

	/**
	 * Only persists the beacon list through save(). It runs after each change to placement or
	 * identity that should survive a restart.
	 */
	private void resetBeaconList()
	{
		beaconList.save();
	}

	/**
	 * For a beacon with custom id "A12" this gives "A12_" plus the timestamp plus ".jpg". A null
	 * or empty id falls back to the beacon's flags value.
	 */
	private String buildPhotoFileName (BeaconDevice pack)
	{
		String timestamp = timestampFormat.format (new Date());
		String label = pack.getCustomAdvId() != null && !pack.getCustomAdvId().isEmpty()
				? pack.getCustomAdvId() : String.valueOf(pack.getFlags());
		return label + "_" + timestamp + ".jpg";
	}

	/**
	 * Reads and parses the unshipped-beacons file from disk on each call, in contrast to the
	 * in-memory isLabelInUnshippedSet. It matches the "label" field case-insensitively. A missing
	 * file gives false, and a read or JSON error is logged and also gives false.
	 */
	private boolean isLabelInUnshippedList (String label)
	{
		if (!FileUtils.fileExists (StorageDirs.unshippedBeaconsFile (getSession().getSiteData())))
			return false;
		try {
			// Each array element is expected to be an object. Elements without a "label" key are
			// skipped instead of failing.
			JSONArray list = new JSONArray (FileUtils.readFile (StorageDirs.unshippedBeaconsFile (getSession().getSiteData())));
			for (int i = 0; i < list.length(); i ++) {
				JSONObject pack = list.getJSONObject (i);
				if (pack.has ("label") && pack.getString ("label").equalsIgnoreCase (label))
					return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.alwaysWarn (tag, ex.getMessage());
		}
		return false;
	}

	private boolean isLabelInBuilding (String label)
	{
		// Looks only in the currently loaded beacon list. isBeaconInstalledElsewhere covers the
		// other zones.
		return getBeaconList().getAllLabels().contains (label);
	}

	private boolean isBeaconInstalledElsewhere (String label)
	{
		// Returns true at the first zone whose boundary has a pack with this name.
		// handleLabelInput reaches this only after isLabelInBuilding has returned false for the
		// label.
		for (Building b : session.getBeaconManager().getZones()) {
			if (b.getBoundary().findPackByName (label) != null) {
				return true;
			}
		}
		return false;
	}

	private boolean isLabelInUnshippedSet (String label)
	{
		// Known names held by the beacon list in memory. handleLabelInput uses this set to choose
		// between processing a label directly and checking the file or downloading.
		return getBeaconList().getKnownNames().contains (label);
	}

	// an address is random when its vendor prefix is not listed and the two high bits of its first digit are set
	public static boolean isRandomMacAddress (String mac)
	{
		boolean result;

		try {
			// Strips colons and keeps six hex digits. A null, short or non-hex address throws, and
			// the catch below turns that into "not random".
			String prefix = mac.replace (":", "").substring (0, 6);
			result = ouiPrefixes.contains (Integer.parseInt (prefix, 16));
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// A listed vendor prefix wins over the bit test, so a listed vendor's address is never
		// reported as random.
		if (result) return false;
		String firstChar = mac.substring (0, 1);
		// The first hex digit is masked with 0xC, which tests its two high bits. For example 'F'
		// (15) gives 15 & 12 = 12, so the address is random if its prefix is unlisted, while '7'
		// (7) gives 7 & 12 = 4, so it is not.
		return (0xC & Long.parseLong (firstChar, 16)) == 0xC;
	}

	// accessors
	public ReplacedLabelChecker getLabelRegistry()
	{
		// The site's building serves as the registry that handleLabelInput asks whether a label
		// was replaced and so is blacklisted.
		return session.getSiteData().getBuilding();
	}

	//method deleting the replaced status
	void resetReplacedInfos() {
		android.util.Log.d(tag,"[DEBUG]\tresetReplacedInfos >> "+"Label: "+currentBeacon.getCustomAdvId()+" - advid: "+currentBeacon.getPreviousIdentity()+" - babid: "+currentBeacon.getBabId()+" - listatus: "+currentBeacon.getStatus()+" - mac: "+currentBeacon.getBeaconName());
		// Writes back the values saveReplacedInfos stored. If called without a prior save, it
		// would write nulls and an empty name onto the beacon.
		currentBeacon.withCustomAdvId(replacedLabel);
		currentBeacon.updatePreviousIdentity(advId);
		currentBeacon.setBabId(replacedBabid);
		currentBeacon.setStatus(listStatus);
		currentBeacon.setBeaconName(replacedMac);
		replacedLabel = null;
		advId = null;
		replacedBabid = null;
		listStatus = null;
		// The MAC goes back to an empty string rather than null, unlike the other stashed fields,
		// so replacedLabel alone is the marker that is tested.
		replacedMac = "";

	}

	//the method return the list of the beacons after checking the activation status
	public ArrayList<BeaconDevice> getActiveBeacons() {

		// A missing list gives an empty result, and not listening gives getPacks() itself. While
		// listening, only beacons with a positive slot that the configurator has loaded and
		// reports a state for are kept.
		ArrayList<BeaconDevice> activeBeacons = new ArrayList<>();
		//if unable to get the list of beacons, nothing is displayed
		if (beaconList == null) return activeBeacons;
		//if not listening, all beacons are returned
		if (!listening) return beaconList.getPacks();
		//if we can identify the beacon in the current mission in the loaded list of beacons.
		for (BeaconDevice b : beaconList.getPacks()) {
			// The version test comes before any use of configurator, so on releases where it is
			// null this yields an empty list instead of dereferencing it.
			if (b.getSlot() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					&& configurator.isBeaconsLoaded() && configurator.getBeaconStates().containsKey(b.getSlot()))
				activeBeacons.add(b);
		}
		return activeBeacons;
	}

	public BluespotControlPanel getBeaconView() {
		return beaconView;
	}

	public void setPhotoRequired(boolean required)
	{
		this.photoRequired = required;
	}

	public GeoPoint getPositionEstimate() {
		return positionEstimate;
	}

	public void setBeaconList(BluespotPack beaconList) {
		this.beaconList = beaconList;
	}

	public void setBeaconView(BluespotControlPanel beaconView) {
		this.beaconView = beaconView;
	}

	public MainController getSession() {
		return session;
	}

	public void setOverlay(BeaconLayer overlay) {
		this.overlay = overlay;
	}

	public BeaconDevice getCurrentBeacon() {
		return currentBeacon;
	}

	//method storing the replaced status
	void saveReplacedInfos() {
		android.util.Log.d (tag, "setReplacedInfos >> " + "Label: " + currentBeacon.getCustomAdvId () + " - advid: " + currentBeacon.getPreviousIdentity () + " - babid: " + currentBeacon.getBabId () + " - listatus: " + currentBeacon.getStatus () + " - mac: " + currentBeacon.getBeaconName ());
		// Copies the selected beacon's identity aside, then clears its status and previous
		// identity so the new installation starts without them. onActionCanceled restores the copy
		// through resetReplacedInfos.
		replacedLabel = currentBeacon.getCustomAdvId ();
		advId = currentBeacon.getPreviousIdentity ();
		replacedBabid = currentBeacon.getBabId ();
		listStatus = currentBeacon.getStatus ();
		replacedMac = currentBeacon.getBeaconName ();
		currentBeacon.setStatus (null);
		currentBeacon.updatePreviousIdentity (null);
	}

	// methods
	public Set<Long> collectBssids (ArrayList<LoggerBeaconData> data)
	{
		// Deduplicates the measured BSSIDs and then drops 0. Measurements with BSSIDs 5, 5, 0 and
		// 7 give {5, 7}.
		Set<Long> bssids = new HashSet<>();
		for (LoggerBeaconData bd : data) {
			bssids.add (bd.getBssid());
		}
		bssids.remove (0L);
		return bssids;
	}

	//method that allows to select a new beacon and to launch the UI display step
	public void selectBeacon (BeaconDevice selected)
	{
		// Once selection is disabled the call returns before anything changes, so currentBeacon
		// keeps its old value.
		if (!beaconSelectionEnabled) return;
		currentBeacon = selected;
		// Refreshes the panel state and switches it to paused search mode before updateView
		// relabels it and runNextStep advances the flow. A null beacon is accepted, because
		// updateView handles null.
		beaconView.updateState();
		beaconView.setSearchMode();
		beaconView.pauseSearch();
		updateView (selected);
		beaconView.runNextStep();
	}

	public void resetView()
	{
		beaconView.resetView();
	}

	//method for UI updates
	public void updateView (BeaconDevice beacon) {

		// Chooses the battery label by priority: read-only first, then pending with a label, then
		// install mode. A null beacon shows "Search" in grey. A pending beacon "B7" shows "B7" in
		// its overlay colour, and an unlabelled beacon in install mode shows "Set label" in red.
		// These branches assume getCustomAdvId() is not null.
		beaconView.showInitialState();
		String batteryText = "Search";
		int batteryColor = Color.GRAY;
		//display the possible actions according to the context
		if (beacon != null)
		{
			if (beacon.isReadOnly())
			{
				batteryText = "Read label";
			}
			else if (beacon.isPending() && !beacon.getCustomAdvId().isEmpty())
			{
				batteryText = beacon.getCustomAdvId();
				batteryColor = overlay.beaconColor (beacon);
			}
			else if (isInstalling())
			{
				batteryText = beacon.getCustomAdvId().isEmpty() ? "Set label" : beacon.getCustomAdvId();
				batteryColor = Color.RED;
			}
		}
		beaconView.setBeaconBattery (batteryText, batteryColor);
		beaconView.refresh();
	}

	/**
	 * Starting and stopping the scanner map to flushing and clearing the trackable manager's
	 * queue.
	 */
	public void startScanner () { session.getTrackableManager().sendPending(); }
	public void stopScanner () { session.getTrackableManager().clearQueue(); }

	public void startOverlayUpdates()
	{
		session.getLoggingController().getOverlayView().showCounters();
	}

	public void stopOverlayUpdates()
	{
		session.getLoggingController().getOverlayView().hideCounters();
	}

	public void startEmulationIfEnabled ()
	{
		// With Bluetooth off this only shows a toast and advertising is not started.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			beaconView.showToast ("Bluetooth disabled");
		} else {
			emulator.startAdvertising ();
		}
	}

	/**
	 * Restarts any running emulation. It collects beacons on the same floor (exact altitude match)
	 * that have a previous identity and lie closer than 40 distance units to the map centre. The
	 * TreeMap orders them by distance, so two beacons at exactly the same distance keep only the
	 * later one.
	 */
	public void startBluespotEmulation()
	{
		if (emulationRunning) stopBluespotEmulation();
		positionEstimate = overlay.getCenter();
		positionEstimate.setAltitude (mapView.getNaoMapController().getCurrentFloor().getElevation());
		emulationRunning = true;
		int advCount = 0;
		TreeMap<Double, BeaconDevice> nearBeacons = new TreeMap<>();
		for (BeaconDevice p : beaconList.getPacks())
		{
			p.setBusy (false);
			// Every pack's busy flag is cleared first, so only the beacons picked below are drawn
			// as emulated after the redraw.
			if (positionEstimate.getAltitude() != p.getLocation().getAltitude()) continue;
			if (p.getPreviousIdentity () == null) continue;
			double distance = positionEstimate.distanceTo (p.getLocation());
			if (distance < 40.0) nearBeacons.put (distance, p);
		}
		for (BeaconDevice b : nearBeacons.values())
		{
			// The nearest beacon gets power 3 and each next one one less. With 7 candidates and an
			// emulator capacity of 4, the four nearest run at 3, 2, 1 and 0. With capacity 10 the
			// loop stops at five, the last at -1.
			int power = 3 - advCount;
			BeaconIdentity btAddress = b.getPreviousIdentity ();
			b.setBusy (true);
			Log.restricted (BluespotController.class.getSimpleName (), "Beacon to emulate: " + btAddress.getIdentity() + ", power: " + power);
			emulator.emulate (btAddress, power);
			if (++advCount == 5 || advCount == emulator.getBeaconCount()) break;
		}
		mapView.redraw();
	}

	public boolean isMissionRunning()
	{
		return configurator.isMissionRunning();
	}


	public void stopBluespotEmulation()
	{
		Log.restricted (BluespotController.class.getSimpleName(), "Stopping bluespot emulation.");
		// Clears the busy flag on every pack, not only on the ones emulated, and then drops the
		// position estimate so getPositionEstimate returns null.
		for (BeaconDevice p : beaconList.getPacks()) p.setBusy (false);
		emulator.stop();
		positionEstimate = null;
		emulationRunning = false;
		session.getMapView().redraw();
	}

	public boolean isListening()
	{
		return listening;
	}

	public void takePhoto (BeaconDevice beacon)
	{
		Context context = getSession().getContext().getApplicationContext();
		// Returns without doing anything when the device has no camera or the permission helper
		// returns false, so the user has to trigger the capture again once permission is granted.
		if (!context.getPackageManager().hasSystemFeature (PackageManager.FEATURE_CAMERA_ANY) ||
				!PermissionHelper.requestPermission (getSession().getActivity(), Manifest.permission.CAMERA, 5, "You must validate a permission to use this feature", null)) {
			return;
		}
		Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		String photoName = buildPhotoFileName (beacon);
		if (photoName.isEmpty()) return;
		File file = new File (StorageDirs.publicPhotosDir() + "/" + photoName);
		// The path is stored in photoPath and as the beacon's scan hint before the camera starts,
		// and onPhotoSaved later reports photoPath.
		beacon.setScanHint (photoPath = file.getPath());
		Uri photoUri;
		// On Android 10 and later the image target is a new MediaStore entry under
		// Pictures/bluespots_photos. Earlier releases expose the file through the app's
		// FileProvider authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, photoName);
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/bluespots_photos/");
			photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else
			photoUri = FileProvider.getUriForFile(context, "com.ale.omniaccess.stellarlbs.installer.fileprovider", file);
		intent.putExtra (MediaStore.EXTRA_OUTPUT, photoUri);

		// Nothing starts when no app handles the capture intent. The result reaches the activity
		// with request code 1.
		if (intent.resolveActivity (context.getPackageManager()) != null) {
			getSession().getActivity().startActivityForResult (intent, 1);
		}
	}


	public boolean isPhotoRequired()
	{
		return photoRequired;
	}

	public boolean applyBssidFilter (long[] bssids) {
		// Delegates the selection to the beacon list and returns true in every case.
		beaconList.markSelected (bssids);
		return true;
	}

	public boolean isInstalling()
	{
		return installMode;
	}

	/**
	 * Works in three passes whose order matters. It marks every label found in any scan record as
	 * manual, then unlocks active beacons that are both locked and encrypted, then locks the
	 * collected labels, so an advertised beacon ends up locked even if the unlock pass touched it.
	 */
	public void refreshBuildingLabels (ArrayList<WifiScanRecord> buildings)
	{
		Set<String> advertisedLabels = new HashSet<>();
		WifiScanRecord parentWifiHint = session.getTrackableManager().getCurrentTrackable();

		// marking labels
		for (WifiScanRecord wifiScan : buildings) {
			for (String label : wifiScan.getSources()) {
				BeaconDevice pack = getBeaconList().findPackByName (label);
				if (pack == null) continue;
				pack.setManual (true);
				// Labels are collected from every record when no trackable is current, otherwise
				// only from the current one.
				if (parentWifiHint == null || session.getTrackableManager().isCurrent (wifiScan))
					advertisedLabels.add (label);
			}
		}

		// reset lock
		for (BeaconDevice activeBeacon : getActiveBeacons()) {
			if (activeBeacon.isLocked() && activeBeacon.isEncrypted()) activeBeacon.setLocked (false);
		}

		// lock advertised labels
		for (String label : advertisedLabels) {
			// Every collected label was found by findPackByName in the first pass, so this lookup
			// is not null for any of them.
			getBeaconList().findPackByName (label).setLocked (true);
		}
	}

	public boolean isScanAllowed()
	{
		// Scanning counts as allowed only for an evaluation deployment. onBleMeasurements uses
		// this to decide whether beacons are marked visible while logging.
		return session.getDeployment().isEvaluation();
	}

	/**
	 * Tasks
	 */

	public void startBeaconCheck()
	{
		// A new task object is made on each call, because an AsyncTask instance can run only once.
		// The task takes the current beacon when it is constructed.
		new BeaconCheckTask().execute ();
	}

	public void launchConfigurationTask (boolean ask)
	{
		// The arguments 1 and 10000 reach the task as durations[0] and durations[1], which it
		// passes on to configureBeacon.
		if (!ask) {
			new BeaconConfigurationTask().execute (1, 10000);
			return;
		}
		android.util.Log.d (tag, "[DEBUG]\tlaunchBeaconConfigurationThread");
		// With ask set, a non-cancelable dialog titled with the beacon's action label runs the
		// task only when Continue is pressed. This needs a non-null currentBeacon.
		session.getView().showDialog (new AlertDialog.Builder (session.getContext())
				.setTitle(currentBeacon.getActionLabel())
				.setCancelable (false)
				.setMessage ("Insert batteries then 'Continue'.")
				.setPositiveButton (session.getContext().getString (R.string.mapviewtoast_log_gap_continue), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						new BeaconConfigurationTask().execute (1, 10000);
					}
				})
				.setIcon (R.mipmap.ic_launcher)
				.create());
	}

	public void launchEncryptionTask (boolean ask)
	{
		// Same flow as the configuration launcher, but it runs BeaconEncryptionTask, which
		// runInstallation picks when the site has client info.
		if (!ask) {
			new BeaconEncryptionTask().execute (1, 10000);
			return;
		}
		session.getView().showDialog (new AlertDialog.Builder (session.getContext())
				.setTitle(currentBeacon.getActionLabel())
				.setCancelable (false)
				.setMessage ("Insert batteries then 'Continue'.")
				.setPositiveButton (session.getContext().getString (R.string.mapviewtoast_log_gap_continue), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						new BeaconEncryptionTask().execute (1, 10000);
					}
				})
				.setIcon (R.mipmap.ic_launcher)
				.create());
	}

	public void launchResetTask (boolean ask)
	{
		// Runs BeaconResetTask directly or after the same batteries prompt. runInstallation and
		// startInstallIfNeeded call it for beacons that already have a beacon name.
		if (!ask) {
			new BeaconResetTask().execute (1, 10000);
			return;
		}
		android.util.Log.d (tag, "[DEBUG]\tlaunchResetThread");

		session.getView().showDialog (new AlertDialog.Builder (session.getContext())
				.setTitle (currentBeacon.getActionLabel())
				.setMessage ("Insert batteries then 'Continue'.")
				.setCancelable (false)
				.setPositiveButton (session.getContext().getString (R.string.mapviewtoast_log_gap_continue), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						new BeaconResetTask().execute (1, 10000);
					}
				})
				.setIcon (R.mipmap.ic_launcher)
				.create());
	}


	/**
	 * Callbacks
	 */

	// selects a new beacon
	public void createNewBeacon() { selectBeacon (new BeaconDevice (null, null)); currentBeacon.setConfigured (true); }

	/**
	 * Only fetches missions while the configuration service is bound for listening. Otherwise it
	 * does nothing.
	 */
	public void pauseConfigurator() { if (listening) configurator.fetchMissions(); }

	public int onBleMeasurements (ArrayList<LoggerBeaconData> data)
	{
		// Maps a BSSID or babId to the raw telemetry JSON for the beacons updated in this batch.
		// It is passed to the view only when it is not empty.
		Map<Long, String> labelStatuses = new HashMap<>();
		// An empty batch returns 0 without touching lastTimestamp or any marks.
		if (data.isEmpty()) return 0;
		// The batch's last element is taken as the newest timestamp, so batches are expected in
		// time order.
		lastTimestamp = data.get (data.size() - 1).getTimestamp();
		Set<Long> bssids = collectBssids (data);

		// Copies the deduplicated BSSIDs into a primitive array for the list's mark methods. Its
		// length is the method's result.
		long[] packs = new long[bssids.size()];
		int i = 0;
		for (Long id : bssids) packs[i++] = id;

		for (LoggerBeaconData lbd : data)
		{
			try {
				if (!lbd.getTelemetry().isEmpty()) {
					// Telemetry goes first to the pack with this BSSID as its key. Otherwise the
					// JSON "identifier" loses its first character and is matched by suffix, so an
					// identifier "X1234" is looked up as "1234".
					if (getBeaconList().findPackByKey(lbd.getBssid()) != null) {
						android.util.Log.d (tag, "[DEBUG]\t>> " + lbd.getTelemetry());
						getBeaconList().findPackByKey(lbd.getBssid()).setStatusJson (lbd.getTelemetry());
						labelStatuses.put(lbd.getBssid(), lbd.getTelemetry());
					} else {
						JSONObject status = new JSONObject(lbd.getTelemetry());
						if (status.has("identifier") && getBeaconList().findPackBySuffix (status.getString ("identifier").substring(1), 1) != null) {
							BeaconDevice p = getBeaconList().findPackBySuffix (status.getString ("identifier").substring(1), 1);
							android.util.Log.d (tag, "[DEBUG]\tonBleMeasurement >> " + p.getBabId());
							p.setStatusJson (lbd.getTelemetry());
							labelStatuses.put(p.getBabId(), lbd.getTelemetry());
						}
					}
				}
			} catch (JSONException e) {
				// A malformed telemetry string is logged and skipped, and the rest of the batch is
				// still processed.
				Log.alwaysError (tag, "onBleMeasurement >> error for: " + lbd.getTelemetry());
				e.printStackTrace();
			}
		}

		if (labelStatuses.size() > 0) {
			getSession().getView().updateBeaconInfo (labelStatuses);
			// Receiving any telemetry sets the list's forced flag on top of showing the per-beacon
			// info.
			getBeaconList().setForced (true);
		}
		beaconList.markInstalled (packs, lastTimestamp);
		// Visibility is marked unless an evaluation deployment is logging. markInstalled runs for
		// every non-empty batch.
		if (!isScanAllowed() || !getSession().getLoggingController().isLogging())
			beaconList.markVisible (packs);
		if (overlay.isEnabled())
		{
			if (isInstalling()) {
				// In install mode this passes new names minus enabled with the total pack count.
				// For example 10 new and 4 enabled out of 20 packs passes 6 and 20. Otherwise it
				// passes selected and new names.
				beaconView.showBatteryCount (beaconList.countNewNames() - beaconList.countEnabled(), beaconList.countPacks());
			} else {
				beaconView.showBatteryCount (beaconList.countSelected(), beaconList.countNewNames());
			}
		}
		mapView.redraw();
		return (packs.length);
	}

	public void onActionCanceled()
	{
		// Three cases. A stashed replace is restored. Otherwise, for actions other than battery
		// replacement, adv ID sync or removal, the half-installed identity is wiped. In every case
		// the selection is cleared and the beacon goes back to pending without a sync flag.
		android.util.Log.d(tag,"onBluespotActionCanceled >> " + "replacedLabel: " + replacedLabel);
		if (replacedLabel != null) resetReplacedInfos();
		else if (currentBeacon != null) {
			if (!"Replace battery".equals(currentBeacon.getActionLabel()) && !"Synchronize Adv ID".equals(currentBeacon.getActionLabel()) && !"Remove beacon".equals(currentBeacon.getActionLabel())) {
				currentBeacon.withCustomAdvId ("");
				currentBeacon.updatePreviousIdentity (null);
				currentBeacon.setBabId (null);
				currentBeacon.setBeaconName ("");
				currentBeacon.setStatus (null);
			}
		}
		clearSelection();
		if (currentBeacon != null) {
			currentBeacon.setSyncPending(false);
			currentBeacon.markPending();
		}
	}

	//method displaying the chosen label of the current beacon
	public void showBeaconLabel () {

		// Asks the panel to confirm deletion of the selected beacon's label. With no selection
		// nothing happens.
		if(getCurrentBeacon() != null)
			beaconView.confirmBeaconDelete(getCurrentBeacon().getCustomAdvId());

	}


	public void runInstallation (boolean isBatteryReplaced)
	{
		// Only the label-based paths pass true. They bind the pack and apply its label before a
		// task is chosen, while onUnshippedBeacon has already set babId and MAC itself.
		if (isBatteryReplaced) {
			getBeaconList().bindPack (currentBeacon);
			getBeaconList().applyLabel (currentBeacon);
		}
		Log.alwaysWarn (tag, "onBluespotInstallation: H4 ? " + currentBeacon.hasBeaconName());
		// Priority order: a beacon with a name that is not encrypted is reset; otherwise a site
		// with client info gets encryption; otherwise a changed identity, except for "Replace
		// beacon", gets configuration; otherwise an unencrypted beacon is only checked. An
		// encrypted one is taken as a listener and marked installed without any task.
		if (currentBeacon.hasBeaconName() && !currentBeacon.isEncrypted())
		{
			launchResetTask (true);
		}
		else if (session.getSiteData().getSite().getClientInfo() != null)
		{
			Log.alwaysWarn (tag, "[DEBUG]\tisEncryptionEnabled");
			launchEncryptionTask (true);
		}
		else if (currentBeacon.isIdentityChanged() && !"Replace beacon".equals(currentBeacon.getActionLabel()))
		{
			launchConfigurationTask (true);
		}
		else if (!currentBeacon.isEncrypted())
		{
			startBeaconCheck();
		}
		else
		{
			beaconView.showToast ("Ble listener has been installed");
			currentBeacon.setConnected (true);
			currentBeacon.markPending();
			currentBeacon.setLastSeenHint (lastTimestamp);
		}
	}

	public void showBeaconInfo()
	{
		if (currentBeacon != null) {
			// Shows the selected beacon's flags in the progress view, or a toast when nothing is
			// selected.
			beaconView.showProgress (currentBeacon.getFlags());
		} else {
			beaconView.showToast ("Select a beacon to view its infos");
		}
	}

	// confirms a beacon setup
	protected void finalizeBeacon()
	{
		// onBeaconAction calls this for a paired beacon. It moves the beacon to the map centre,
		// clears pairing, marks it connected, reselects it to refresh the panel, persists the list
		// and gives map navigation back.
		GeoPoint pos = overlay.getCenter();
		currentBeacon.setLocation (pos);
		currentBeacon.setPaired (false);
		currentBeacon.setConnected (true);
		selectBeacon (currentBeacon);
		resetBeaconList();
		session.getBeaconManager().setNavigationEnabled (true);
	}

	public void onPhotoSaved (boolean success)
	{
		if (success) {
			try {
				// photoPath is the path takePhoto stored. Any exception while showing the toast is
				// ignored.
				beaconView.showToast ("Photo saved at: " + photoPath);
			} catch (Exception ignored) {}
		}
	}

	public void installWithLabel (String addedLabel)
	{
		// The identity is stashed before the new label is written, so cancelling restores the old
		// label. Then installation runs with bind and label applied.
		saveReplacedInfos();
		currentBeacon.withCustomAdvId (addedLabel);
		runInstallation (true);
	}

	public void createAndSelectBeacon ()
	{
		// The new pack is created at the map centre and added to the list before it is selected,
		// so the panel and overlay see it as part of the list.
		GeoPoint pos = overlay.getCenter();
		BeaconDevice freshBs = new BeaconDevice (null, pos);
		getBeaconList().addPack (freshBs);
		selectBeacon (freshBs);
		// asks for flag
		if (session.isFlagEnabled()) beaconView.chooseBeaconType();
		resetBeaconList();
	}

	public void unlockBeacon (boolean force)
	{
		// A forced unlock marks the beacon unverified and warns that recalibration may be needed.
		// In both cases the beacon's selected action runs against this controller before the
		// selection is cleared.
		if (force) beaconView.showToast ("Selected beacon has been forced unlocked.\nFor a valid geolocation, new calibration logs may be required.\n");
		currentBeacon.setUnverified (force);
		if (currentBeacon.getSelectedAction() != null) currentBeacon.getSelectedAction().execute (this);
		clearSelection();
	}


	/**
	 * Beacon installation commons
	 */

	public void selectBeaconOnMap (BeaconDevice bs)
	{
		// A null beacon is ignored. Otherwise the map is focused on it before it is selected.
		if (bs != null) {
			overlay.focusBeacon (bs);
			selectBeacon (bs);
		}
	}

	public void markBeaconInstalled()
	{
		// Read-only is set before updateView, so the panel shows "Read label", which is the first
		// branch there. Selection on the overlay stays enabled and navigation is locked.
		selectBeaconOnMap (currentBeacon);
		overlay.enableSelection();
		session.getBeaconManager().setNavigationEnabled (false);
		currentBeacon.setReadOnly (true);
		updateView (currentBeacon);
		beaconView.showActionName (currentBeacon.getActionLabel());
		beaconView.updateState();
	}

	public void removeBeacon()
	{
		beaconList.removePack (getCurrentBeacon());
		selectBeacon (null);
	}

	public void clearSelection()
	{
		// Returns the panel to its main screen, stops map selection and unlocks navigation. The
		// selected beacon stays in currentBeacon and becomes editable again.
		beaconView.updateState();
		beaconView.showMainScreen();
		overlay.disableSelection();
		session.getBeaconManager().setNavigationEnabled (true);
		if (currentBeacon != null) {
			currentBeacon.setReadOnly (false);
		}
	}

	public void stopListening()
	{
		// listening is cleared before unbinding, so getActiveBeacons goes back to returning every
		// pack.
		listening = false;
		configurator.unbind();
	}

	public void reopenBeacon()
	{
		BeaconDevice beacon;
		// A configured beacon is the placeholder from createNewBeacon, so reopening it deselects.
		// Any other beacon is focused and leaves the paired and maintenance states before it is
		// selected again.
		if (currentBeacon.isConfigured()) {
			beacon = null;
		} else {
			overlay.focusBeacon (currentBeacon);
			currentBeacon.setPaired (false);
			currentBeacon.setMaintenance (false);
			beacon = currentBeacon;
		}
		selectBeacon (beacon);
		session.getBeaconManager().setNavigationEnabled (true);
		overlay.disableSelection();
	}

	public void endInstallMode()
	{
		// installMode is cleared first, so updateView stops showing install labels even if the
		// unbind does more work later.
		installMode = false;
		configurator.unbind(); // install's reset and encryption run through the configuration service
	}

	public void onAdvertisingFailed (int errorCode)
	{
		// Shows the emulator's error code and sets the sticky error flag.
		beaconView.showToast ("EMULATION ERROR: " + Integer.toString (errorCode));
		hasEmulationError = true;
	}

	public void disableBeaconSelection()
	{
		beaconSelectionEnabled = false;
		selectBeacon (null);
	}

	public void onDeviceCannotEmulate()
	{
		// Sets the same sticky error flag as onAdvertisingFailed.
		beaconView.showToast ("ERROR: this device cannot emulate beacons");
		hasEmulationError = true;
	}

	public void hideMapOverlay()
	{
		overlay.setAllVisible (false);
	}

	public void onNotEnoughEmulators()
	{
		hasEmulationError = true;
		// Fewer than 3 emulated beacons is reported as an error. Otherwise the panel is put into
		// waiting state instead. The error flag is set in both cases.
		if (emulator.getBeaconCount() < 3) beaconView.showToast ("ERROR: this device cannot emulate enough beacons");
		else
		{
			beaconView.waiting = true;
			beaconView.refresh();
		}
	}

	public void downloadUnshippedBluespotData (final String label)
	{
		// Offline mode only shows a toast, and the label is not processed further.
		if (!ConnectionConfigHolder.getInstance().getConfig().isOfflineMode()) {
			final BeaconLogger logger = new BeaconLogger (getSession().getSiteData(), label, getSession().getContext());
			List<AsyncTaskRunner> syncTask = new ArrayList<>(); syncTask.add (logger);
			new SyncController (new ProgressListener()
			{
				@Override
				public void onProgress (int progress)
				{
				}

				@Override
				public void onResults (int resultCode, List<AsyncTaskRunner> results)
				{
					// On result code 0 the downloaded array is appended to the unshipped-beacons
					// file of the logger's parent graph and the temporary file is deleted, so
					// isLabelInUnshippedList finds the label on later calls. An IOException is
					// only printed.
					if (resultCode == 0)
					{
						try {
							JsonHelper.appendJsonArrayFile (FileUtils.readFile (logger.getLocalPath()),
									StorageDirs.unshippedBeaconsFile (logger.getParentGraph()));
							FileUtils.deleteFile (logger.getLocalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Whatever the result code, the label is processed if a beacon is still
					// selected. Without a selection the download only updates the file.
					if (getCurrentBeacon() == null) return;
					processExistingLabel (label);
				}
			}, syncTask, false).start();
		} else {
			ToastCompat.showCompatToast (session.getContext(), "OFFLINE mode: Cannot get data for current label",
					Toast.LENGTH_LONG);
			android.util.Log.d (tag, "downloadUnshippedBluespotData >> offline");
		}
	}

	public void processExistingLabel (String label)
	{
		// First checks whether the label is already on this map. A null here leads to the branches
		// for labels not on the map, which all return.
		BeaconDevice localBeacon = getBeaconList().findPackByName (label);
		beaconView.refreshStep();

		//verification of the existence of the beacon on the map
		if (localBeacon == null) {

			if (currentBeacon != null)
			{
				// For a selected beacon that already has a label: a pending one is reported
				// locked, a known unshipped label asks to confirm a replace, and any other label
				// is installed from its unshipped data.
				if (currentBeacon.hasCustomAdvId()) {
					if (currentBeacon.isPending()) {
						beaconView.showLabel(label);
						beaconView.showBeaconId("Beacon " + currentBeacon.getCustomAdvId() + " is locked");
						beaconView.showToast("Beacon " + currentBeacon.getCustomAdvId() + " is locked");
					} else if (isLabelInUnshippedSet(label)) {
						beaconView.confirmBeaconReplace(label);
					} else {
						installBeaconByLabel(label);
					}
				}
				else {
					// A beacon without a label becomes an install. A known unshipped label is
					// applied and installed at once, otherwise installBeaconByLabel fetches its
					// identity.
					currentBeacon.setLabel ("Install beacon");
					if (isLabelInUnshippedSet (label)) {
						currentBeacon.withCustomAdvId (label);
						runInstallation (true);
					}
					else installBeaconByLabel (label);
				}
			}
			else {
				beaconView.showToast("This is a label of a non installed beacon");
			}
			return;
		}
		// With no selection, a label that is on the map just focuses and selects that beacon.
		if (currentBeacon == null) {
			overlay.focusBeacon (localBeacon);
			selectBeacon (localBeacon);
			return;
		}

		// Entering the selected beacon's own label counts as proof for an unlock that is not
		// forced.
		if (currentBeacon.getCustomAdvId().equals (label)) {
			unlockBeacon (false);
			beaconView.showToast ("Beacon has been successfully unlocked after checking label");
		}
		else
		{
			// A read-only beacon expected its own label, so a different one means the unlock
			// failed. An editable beacon is told that the label belongs to another installed
			// beacon.
			if (currentBeacon.isReadOnly()) {
				beaconView.showToast ("Invalid label! unlocking failed");
			} else {
				if (localBeacon.hasCustomAdvId()) {
					beaconView.showLabel(label);
					beaconView.showBeaconId("Beacon " + label + " is already installed");
					beaconView.showToast ("Label is already used");
					overlay.focusBeacon (localBeacon);
				}
			}
		}
	}

	public void startListening()
	{
		// Sets the flag before binding, so getActiveBeacons filters by mission state as soon as
		// the service reports.
		listening = true;
		configurator.bindConfService();
	}

	public void handleLabelInput(String label) {

		// Checks in order: on this map, replaced, installed in another building, then unknown. A
		// label on this map is rejected only when the selected beacon is pending, editable and has
		// a different label. Otherwise it falls through to processExistingLabel.
		if (isLabelInBuilding(label)) {
			if (currentBeacon != null && currentBeacon.isPending() && !currentBeacon.isReadOnly()) {
				if (!currentBeacon.getCustomAdvId().equals(label)) {
					beaconView.showLabel(label);
					beaconView.showBeaconId("");
					beaconView.showToast("Label is already used");
					return;
				}
			}
		} else if (getLabelRegistry().isReplaced (label)) {
			beaconView.showBeaconBlacklisted (label);
			return;
		} else if (isBeaconInstalledElsewhere (label)) {
			beaconView.showToast ("Beacon is already installed on another building");
			beaconView.showBeaconId ("Label is already installed on antoher building");
			return;
		} else if (!isLabelInUnshippedSet (label)) {
			// With no selection, an unknown label is only previewed through a temporary beacon
			// built for the view, and nothing is added to the list.
			if (currentBeacon == null) {
				beaconView.showToast ("Label not found on map");
				BeaconDevice unsuppBeacon = new BeaconDevice (null,null);
				unsuppBeacon.withCustomAdvId (label);
				updateView (unsuppBeacon);
				beaconView.showBeaconId ("Label not found on map");
				return;
			} else {
				BeaconDevice.vendorPrefix (label);
			}
			android.util.Log.d (tag, "isLabelInUnshippedList: " + isLabelInUnshippedList (label));
			// A label missing from the local file is downloaded first. The download callback calls
			// processExistingLabel itself, so this method returns here.
			if (!isLabelInUnshippedList (label)) {
				downloadUnshippedBluespotData (label);
				return;
			}
		}
		processExistingLabel (label);
	}

	public void startInstallMode()
	{
		// Sets install mode and binds the configuration service, which the install's reset and
		// encryption tasks then use.
		installMode = true;
		configurator.bindConfService();
	}

	public void setBeaconReadyToEdit()
	{
		// Paired is what makes onBeaconAction finalize this beacon. Navigation and map selection
		// are locked until then.
		session.getBeaconManager().setNavigationEnabled (false);
		currentBeacon.setPaired (true);
		overlay.disableSelection();
	}

	public void onNoOp()
	{
	}

	public void enableBeaconSelection()
	{
		beaconSelectionEnabled = true;
	}

	public void showMapOverlay()
	{
		overlay.setAllVisible (true);
	}

	public void onUnknownBeacon (String label)
	{
		Log.restricted (tag, "Unknown beacon installation");
		// During a replace the old label moves into the scan label only if the beacon still has a
		// label. The stash is then dropped, so a later cancel does not restore it.
		if ("Replace beacon".equals(currentBeacon.getActionLabel()) && replacedLabel != null) {
			if (currentBeacon.hasCustomAdvId()) {
				currentBeacon.setScanLabel(replacedLabel);
			}
			replacedLabel = null;
		}
		// Installs under the entered label with no hardware identity: babId, MAC, status and
		// previous identity are cleared, and the brand becomes "unknown".
		currentBeacon.withCustomAdvId (label);
		currentBeacon.setManual (false);
		currentBeacon.updatePreviousIdentity (null);
		currentBeacon.setBabId (null);
		currentBeacon.setBeaconName ("");
		currentBeacon.setBrand ("unknown");
		currentBeacon.setStatus (null);
		currentBeacon.markBatteryReplaced ();
		// The selection is cleared before the beacon is marked pending, and the list is persisted
		// last.
		clearSelection();
		currentBeacon.markPending();
		resetBeaconList();
	}


	public void updateOverlay (boolean isEnabled, boolean isRegisteredOnly)
	{
		overlay.setVisibility (isEnabled, isRegisteredOnly);
	}

	public void onUnshippedBeacon (BeaconLogger task)
	{
		// a listener device is not installed this way
		if (currentBeacon.isEncrypted()) {beaconView.showToast ("Device is a listener");return;}
		if ("Replace beacon".equals(currentBeacon.getActionLabel())) {
			// The stash is made before the label below overwrites it, so a cancel in the
			// incomplete-data branch restores the replaced beacon.
			saveReplacedInfos();// stores the metadata being replaced
		}
		String tagname = task.getLabel();

		currentBeacon.withCustomAdvId (tagname);
		currentBeacon.setBrand ("unknown");

		// checks data completeness
		if (task.getBabid() == null || task.getMacAddress() == null || task.getMacAddress().isEmpty()) {

			if (NaoSettings.getInstance().allowUnshipped) {
				onUnknownBeacon (tagname);
				beaconView.showToast ("Unknown beacon installation");
			} else {
				beaconView.setBeaconBattery (tagname, Color.RED);
				beaconView.showBeaconId ("Label not shipped on Cloud");
				beaconView.showToast ("Label not shipped on Cloud.\nAllow 'Advanced beacons installation' in settings if necessary");
				onActionCanceled();
				return;
			}

		}else {
				android.util.Log.d(tag, "unshippedBluespot getBabid() : " + task.getBabid() + " - mac : " + task.getMacAddress());
				// A complete record gives the beacon its babId and MAC. runInstallation(false)
				// then skips bind and label, because the label was already set above.
				currentBeacon.setBabId(task.getBabid());
				currentBeacon.setBeaconName(task.getMacAddress());

				runInstallation(false);
		}

	}


	public void notifyBeaconListener()
	{
		// Runs the beacon's selected action against this controller when one is set.
		if (currentBeacon.getSelectedAction() != null) currentBeacon.getSelectedAction().execute (this);
	}

	public void installBeaconByLabel(String label)
	{
		// The logger is only constructed and not started. onUnshippedBeacon reads its label, babId
		// and MAC directly.
		onUnshippedBeacon (new BeaconLogger (getSession().getSiteData(), label, getSession().getContext()));
	}

	public BeaconConfManager getConfigurator() { return configurator; }

	// runs the action on the selected beacon
	public void onBeaconAction()
	{
		// Priority order: the new-beacon placeholder creates a real beacon, a paired beacon is
		// finalized, and a maintenance beacon is removed. Map selection is disabled in every case.
		if (currentBeacon.isConfigured())
			createAndSelectBeacon();
		else if (currentBeacon.isPaired())
			finalizeBeacon();
		else if (currentBeacon.isMaintenance()) {
			beaconList.removePack (currentBeacon);
			selectBeacon (null);
		}
		overlay.disableSelection();
	}

	public BluespotPack getBeaconList()
	{
		return beaconList;
	}

	public void startInstallIfNeeded()
	{
		// Pending beacons are left alone. Others are reset when they have a beacon name, otherwise
		// only checked.
		if (!currentBeacon.isPending()) {
			if (currentBeacon.hasBeaconName()) launchResetTask (true); else startBeaconCheck();
		}
	}

	// asynchronous tasks
	private class BeaconConfigurationTask extends AsyncTask<Integer, String, BeaconDevice>
	{
		/**
		 * Set by the onFailed callback so the polling loop in doInBackground can stop before its
		 * 40 s limit.
		 */
		private boolean configurationFailed = false;

		@Override
		protected BeaconDevice doInBackground (Integer ... durations)
		{
			// Clears the manual flag so the later wait needs a fresh sighting, for example from
			// refreshBuildingLabels, to set it again.
			BeaconDevice beacon = getCurrentBeacon();
			beacon.setManual (false);
			BeaconConfiguration config = beacon.buildAdvConfiguration();
			android.util.Log.w (tag, "[DEBUG]\tBeaconConfigurationTask >> .." + beacon.toBeacon());
			configurator.configureBeacon (beacon.toBeacon(), config, !beacon.hasBeaconName(), durations[0], durations[1], new BeaconConfManager.ConfigCallback()
			{
				@Override
				public void onConnected (int beaconSlot)
				{
					publishProgress ("Connected please wait");
				}

				@Override
				public void onFailed (int beaconSlot)
				{
					publishProgress ("Configuration failed");
					configurationFailed = true;
				}

				@Override
				public void onProcessed (int beaconSlot)
				{
					publishProgress ("Configuration successfull !");
					// On success the beacon takes its new identity and sync-pending is set, which
					// is the flag the polling loop below waits for.
					beacon.refreshIdentity();
					beacon.setSyncPending (true);
				}

				@Override
				public void onRetry (int beaconSlot, int retries)
				{
					publishProgress ("Remove and insert the batteries again \n#" + retries);
				}
			});
			long tstart = System.currentTimeMillis();
			// Polls every 500 ms for up to 40 s until configuration is confirmed or fails. If
			// onProcessed fires at 3.2 s, the loop exits on the next tick around 3.5 s.
			while (tstart + 40000 > System.currentTimeMillis() && beacon != null && !beacon.isSyncPending() && !configurationFailed) try {
				Thread.sleep (500);
			} catch (InterruptedException e) {
				android.util.Log.e (tag, "Error in thread waiting for beacon configurtation.");
			}
			// The mission is stopped and the background service restarted whatever the outcome.
			// This pairs with resetServiceState in onPreExecute.
			configurator.stopSelectedMission();
			session.startBackgroundService();
			if (beacon.isSyncPending()) {
				long duration = System.currentTimeMillis() - tstart;
				android.util.Log.d (BluespotController.class.getSimpleName(), "beacon configured in " + duration);
				long tend = System.currentTimeMillis();
				// After a successful sync this waits up to another 20 s, in 1 s steps, for the
				// beacon to be seen as manual.
				while (tend + 20000 > System.currentTimeMillis() && !beacon.isManual()) try {
					Thread.sleep (1000);
				} catch (InterruptedException e) {
					android.util.Log.e (tag, "Error in thread configuring task.");
				}
			}
			return beacon;
		}

		@Override
		protected void onPostExecute (BeaconDevice beacon)
		{
			beaconView.closePanel();
			// Success is accepted on either flag and continues with a beacon check. Otherwise the
			// install failure screen is shown. The configurator's current config is cleared in
			// both cases.
			if (beacon.isSyncPending() || beacon.isManual())
			{
				beaconView.showToast ("Beacon configured.");
				startBeaconCheck();

			}
			else {
				beaconView.showToast ("Beacon configuration failed !");
				beaconView.showInstallFailure (beacon.getCustomAdvId());
			}
			configurator.clearCurrentConfig();
		}

		@Override
		protected void onPreExecute()
		{
			android.util.Log.w (tag, "BeaconConfigurationTask >> ..");
			// Runs on the UI thread before doInBackground, so service state is reset before
			// configureBeacon is called.
			session.resetServiceState();
			beaconView.showInsertBatteries ("Synchronize Adv ID");
		}

		@Override
		protected void onProgressUpdate (String... progress)
		{
			beaconView.showMessageText (progress[0]);
		}
	}

	private class BeaconCheckTask extends AsyncTask<String, String, String>
	{
		/**
		 * Captured when startBeaconCheck constructs the task, so later selection changes do not
		 * affect which beacon is checked.
		 */
		final BeaconDevice beacon = getCurrentBeacon();

		@Override
		protected String doInBackground (String... devices)
		{
			long tstart = System.currentTimeMillis();
			beacon.setManual (false);
			// Waits up to 10 s, in 1 s steps, for the beacon's manual flag to be set again after
			// clearing it.
			while (tstart + 10000 > System.currentTimeMillis() && !beacon.isManual()) try {
				Thread.sleep (1000);
			} catch (InterruptedException e) {
				android.util.Log.e (tag, "Error in thread waiting for beacon checking.");
			}
			return ("");
		}

		@Override
		protected void onPostExecute (String status)
		{

			// On success the beacon is deselected, stamped with the last measurement time, marked
			// battery-replaced and pending, and the toast depends on its action label.
			if (beacon.isManual()) {
				clearSelection();
				beaconView.closePanel();
				beacon.setLastSeenHint (lastTimestamp);
				beacon.markBatteryReplaced();
				beacon.markPending();
				if ("Replace battery".equals(beacon.getActionLabel())) {
					beaconView.showToast ("Beacon checked. Batterie replaced on " + beacon.getCustomAdvId());
				} else if ("Replace beacon".equals(beacon.getActionLabel())) {
					// For a replace the stashed old label becomes the beacon's scan label before
					// the stash is cleared below.
					beacon.setScanLabel (replacedLabel);
					beaconView.showToast ("Beacon checked. Replacement succeeded");
				} else {
					beaconView.showToast ("Beacon checked. Install succeeded");
				}
				currentBeacon.getCustomAdvId();
				Log.alwaysWarn (tag, ""+Thread.currentThread().getStackTrace()[2].getLineNumber()+"onPostExecute");
				// Queues the beacon's location as an event only while a logging session exists.
				if (getSession().getLoggingController().getCurrentSession() != null) { getSession().getLoggingController().queueEvent (beacon.getLocation()); }
				if(replacedLabel != null) replacedBeaconInstalled = true;
				replacedLabel = null;
				resetBeaconList();
			}
			else {
				beaconView.closePanel();
				beaconView.showInstallFailure("");
			}
		}

		@Override
		protected void onPreExecute() {
			beaconView.showProgressMessage("Checking beacon","");
		}
	}

	private class BeaconResetTask extends AsyncTask<Integer, String, BeaconDevice> {
		private boolean configurationFailed = false;
		final BeaconDevice beacon = getCurrentBeacon();

		@Override
		protected BeaconDevice doInBackground (Integer ... durations) {
			beacon.setManual (false);
			// Configuration is skipped when sync-pending is already set, and the task goes
			// straight to waiting for telemetry.
			if (!beacon.isSyncPending()) {
				session.resetServiceState();
				// "Replace battery" gets a plain reset. Other actions get an install reset built
				// with the site's client info.
				BeaconConfiguration config = beacon.getActionLabel().equals ("Replace battery") ?
						beacon.buildResetConfiguration() :
						beacon.buildInstallResetConfiguration (session.getSiteData().getSite().getClientInfo());
				configurationFailed = false;
				configurator.configureBeacon(beacon.toBeacon(), config, false, durations[0], durations[1], new BeaconConfManager.ConfigCallback() {
					@Override
					public void onConnected(int beaconSlot) {
						publishProgress("Connected please wait");
					}

					@Override
					public void onFailed(int beaconSlot) {
						publishProgress("Configuration failed");
						configurationFailed = true;
					}

					@Override
					public void onProcessed(int beaconSlot) {
						publishProgress("Configuration successfull !");
						beacon.setSyncPending(true);
						// With client info the unused flag is set. Without it the identity is
						// refreshed only when it changed.
						if (session.getSiteData().getSite().getClientInfo() != null)
							beacon.setUnusedFlag(true);
						else if (beacon.isIdentityChanged())
							beacon.refreshIdentity();
					}

					@Override
					public void onRetry(int beaconSlot, int retries) {
						publishProgress("Remove and insert the batteries again \n#" + retries);
					}
				});
				long tstart = System.currentTimeMillis();
				while (tstart + 40000 > System.currentTimeMillis() && !beacon.isSyncPending() && !configurationFailed)
					try {
						Thread.sleep (500);
					} catch (InterruptedException e) {
						android.util.Log.e (tag, "Error in thread waiting for beacon configurtation.");
					}
				configurator.stopSelectedMission();
				session.startBackgroundService();
			}
			if (beacon.isSyncPending()) {
				android.util.Log.d(BluespotController.class.getSimpleName(), "beacon configured");
				// The telemetry is cleared so the wait below ends only when onBleMeasurements
				// stores a new status for this beacon, or after 10 s.
				beacon.setStatusJson("");
				long tend = System.currentTimeMillis();
				while (tend + 10000 > System.currentTimeMillis() && beacon.getStatusJson().isEmpty())
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						android.util.Log.e (tag, "Error in thread configuring task.");
					}
			}

			return beacon;

		}

		@Override
		protected void onPostExecute(BeaconDevice beacon) {
			beaconView.closePanel();
			configurator.clearCurrentConfig();
			android.util.Log.w (tag, "BeaconInstallResetMissionTask >> onPostExecute: " + "Telemetry -> " + beacon.getStatusJson());
			// Failure when no new telemetry arrived or the sync never completed. A bad status,
			// then a slot count different from the site batch size, are reported next. For batch
			// size 3 with 2 occupied slots the mismatch screen shows 2 and 3. Only a full match
			// continues to the beacon check.
			if (beacon.getStatusJson().isEmpty() || !beacon.isSyncPending()) {
				beaconView.showToast ("Beacon not seen after reset!");
				beaconView.showInstallFailure (beacon.getCustomAdvId());
			} else {
				if (!beacon.isStatusOk()) {
					beaconView.showBluespotStatusError (beacon.getCustomAdvId ());
				} else {
					if (beacon.getOccupiedSlots() != getSession().getSiteData().getSite().getBatchSize()) {
						beaconView.showBatteryMismatch (beacon.getCustomAdvId(), beacon.getOccupiedSlots(), getSession().getSiteData().getSite().getBatchSize());
					} else {
						beaconView.showToast ("Beacon reset task done.");
						Log.alwaysWarn (tag, ""+Thread.currentThread().getStackTrace()[2].getLineNumber()+"onPostExecute >> " + beacon.getActionLabel());
						startBeaconCheck();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			android.util.Log.w(tag, "BeaconInstallResetMissionTask >> ..");
			// The batteries prompt is titled with the beacon's action label, unlike the fixed
			// titles of the other two configuration tasks.
			beaconView.showInsertBatteries(beacon.getActionLabel());
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			beaconView.showMessageText(progress[0]);
		}
	}

	private class BeaconEncryptionTask extends AsyncTask<Integer, String, BeaconDevice>
	{
		private boolean configurationFailed = false;

		@Override
		protected BeaconDevice doInBackground (Integer ... durations)
		{
			BeaconDevice beacon = getCurrentBeacon();
			beacon.setManual (false);
			// Sync-pending is cleared first, so a flag left over from an earlier task cannot end
			// the wait below early.
			beacon.setSyncPending(false);
			configurationFailed = false;
			configurator.configureBeacon (beacon.toBeacon(),
					beacon.buildEncryptionConfiguration (session.getSiteData().getSite().getClientInfo()),
					!beacon.hasBeaconName(), durations[0], durations[1], new BeaconConfManager.ConfigCallback() {
				@Override
				public void onConnected(int beaconSlot) {
					android.util.Log.w (tag, "EncryptionTask >> connected");
					publishProgress("Connected please wait");
				}

				@Override
				public void onFailed(int beaconSlot) {
					android.util.Log.w (tag, "EncryptionTask >> onSynchroFailed");
					publishProgress("Configuration failed");
					configurationFailed = true;
				}

				@Override
				public void onProcessed(int beaconSlot) {
					android.util.Log.w (tag, "EncryptionTask >> onBeaconConfigured");
					publishProgress("Configuration successfull !");
					// Success sets sync-pending together with the unused flag.
					beacon.setSyncPending(true);
					beacon.setUnusedFlag(true);
				}

				@Override
				public void onRetry(int beaconSlot, int retries) {
					publishProgress("Remove and insert the batteries again \n#" + retries);
				}
			});
			long tstart = System.currentTimeMillis();
			// Same 40 s poll in 500 ms steps as the configuration task, ending on success or on
			// the failure flag.
			while (tstart + 40000 > System.currentTimeMillis() && beacon != null && !beacon.isSyncPending() && !configurationFailed)
				try {
					Thread.sleep (500);
				} catch (InterruptedException e) {
					android.util.Log.e (tag, "Error in thread waiting for beacon configurtation.");
				}
			configurator.stopSelectedMission();
			session.startBackgroundService();
			if (beacon.isSyncPending()) {
				long duration = System.currentTimeMillis() - tstart;
				android.util.Log.d (BluespotController.class.getSimpleName(), "beacon configured in " + duration);
				long tend = System.currentTimeMillis();
				// After success this waits up to 20 s for the manual flag, but the result in
				// onPostExecute depends only on sync-pending.
				while (tend + 20000 > System.currentTimeMillis() && !beacon.isManual())
					try {
						Thread.sleep (1000);
					} catch (InterruptedException e) {
						android.util.Log.e (tag, "Error in thread configuring task.");
					}
			}
			return beacon;

		}

		@Override
		protected void onPostExecute (BeaconDevice beacon)
		{
			beaconView.closePanel();
			android.util.Log.w (tag, "EncryptionTask >> onPostExecute");
			// Unlike the configuration task, the manual flag alone does not count as success here.
			if (beacon.isSyncPending())
			{
				beaconView.showToast ("Beacon configured.");
				Log.alwaysWarn (tag, ""+Thread.currentThread().getStackTrace()[2].getLineNumber()+"onPostExecute");
				startBeaconCheck();
			}
			else {
				beaconView.showToast ("Beacon configuration failed !");
				beaconView.showInstallFailure (beacon.getCustomAdvId());
			}
			configurator.clearCurrentConfig();
		}

		@Override
		protected void onPreExecute()
		{
			// Resets service state on the UI thread before the background work. doInBackground
			// restarts the service after the mission stops.
			session.resetServiceState();
			beaconView.showInsertBatteries ("Encrypt beacon");
		}

		@Override
		protected void onProgressUpdate (String... progress)
		{
			beaconView.showMessageText (progress[0]);
		}
	}
}
