/*
 * Builds the server request URLs the app calls, and reads and writes the URL settings kept in a
 * plain-text config file of KEY=value lines. Each URL starts with the root URL taken from that
 * file's CLOUD_ROOT_URL line. A path and query template follows, whose <ID> and <TOKEN>
 * placeholders resolveUrl fills, with the token coming from the shared ConnectionConfigHolder
 * instance. Templates with extra placeholders such as <BID> or <LABEL> are filled by their builder
 * after resolveUrl returns. The config file is read again on every call, so a value written by
 * setCloudRootUrl or setS3MeasUrl is seen by the next URL built, while the distribution root URLs
 * live in app preferences instead.
 */
package com.telmeno.storage;

import android.content.Context;
import android.net.Uri;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.Building;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.d.d.bluespot.BeaconGroup;
import com.telmeno.d.d.bluespot.BeaconLogger;
import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.FloorGraph;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.d.d.bluespot.GraphSnapshot;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.ReplacedLabelChecker;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.d.d.bluespot.WorldFile;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.helpers.PrefHelper;

import java.io.IOException;

public class ApiUrls {
	/**
	 * Picks the endpoint from the runtime type of the resource and returns null for any type not
	 * listed, so callers must handle a null URL. Most branches pass a resource id into resolveUrl,
	 * and a few delegate to the public builders below.
	 */
	public static String buildObjectUrl(Object resource) {
		String urlSuffix = null;
		if (resource instanceof GraphSession) {
			urlSuffix = graphUrl(((GraphSession)resource).getBuilding());
		}
		else if (resource instanceof GeoReferenceResource) {
			urlSuffix = ((GeoReferenceResource)resource).getUrl();
		}
		else if (resource instanceof WorldFile) {
			urlSuffix = resolveUrl("/floors/<ID>.xml?src=naoservice&remember_token=<TOKEN>", ((WorldFile)resource).getResourceId());
		}
		else if (resource instanceof ModifiedDataUpload) {
			ModifiedDataUpload mdu = (ModifiedDataUpload)resource;
			urlSuffix = resolveUrl("/deployments/<ID>/logs.json?src=naoservice&remember_token=<TOKEN>", mdu.getResourceId());
			// Tag and building number are appended as-is after the resolved template, e.g. id 12,
			// tag walk and building 3 give
			// .../deployments/12/logs.json?...&measurement_type=walk&building_id=3&building_only=true.
			urlSuffix += "&measurement_type=" + mdu.getTag();
			urlSuffix += "&building_id=" + mdu.getBuilding().getBuildingNumber();
			urlSuffix += "&building_only=true";
		}
		else if (resource instanceof BluespotPack) {
			urlSuffix = bluespotsUrl(((BluespotPack)resource).getSession());
		}
		else if (resource instanceof GraphSnapshot) {
			urlSuffix = shippedBeaconsUrl(((GraphSnapshot)resource).getBaseGraph());
		}
		else if (resource instanceof SiteBundle) {
			urlSuffix = resolveUrl("/deployments/<ID>.json?src=naoservice&remember_token=<TOKEN>", ((SiteBundle)resource).getResourceId());
		}
		else if (resource instanceof BeaconGroup) {
			BeaconGroup bg = (BeaconGroup)resource;
			// Here <ID> is filled with the owner's source type, which this template sends as
			// site_id.
			urlSuffix = resolveUrl("/nao_trackables.json?src=naoservice&remember_token=<TOKEN>&site_id=<ID>&debug=true&mac_address=true", bg.getOwner().getSourceType());
		}
		else if (resource instanceof FloorGraph) {
			urlSuffix = resolveUrl("/sites/<ID>/zones.json?src=naoservice&remember_token=<TOKEN>&all_buildings=true", ((FloorGraph)resource).getResourceId());
		}
		else if (resource instanceof ReplacedLabelChecker) {
			urlSuffix = resolveUrl("/sites/<ID>/beacon_replacements.json?src=naoservice&remember_token=<TOKEN>", ((ReplacedLabelChecker)resource).getResourceId());
		}
		else if (resource instanceof BeaconLogger) {
			urlSuffix = beaconsSearchUrl((BeaconLogger) resource);
		}
		return urlSuffix;

	}

	public static String drawGraphUrl(Object resource) {
		String urlSuffix = null;
		if (resource instanceof GraphSession) {
			// Only a GraphSession yields a URL, keyed by its level id, and anything else gives
			// null.
			urlSuffix = resolveUrl("/deployments/<ID>/draw_graph.json?src=naoservice&remember_token=<TOKEN>", ((GraphSession)resource).getLevelId());
		}
		return urlSuffix;
	}

	public static String uploadMeasurementsUrl(SiteBundle siteBundle, String measurementType, String comment, int buildingId) {
		String urlSuffix = null;
		// Example: type walk, comment "ground floor" and building 2 add
		// &measurement_type=walk&comment=ground-floor&building_id=2, while a null type returns
		// only this base URL.
		urlSuffix = resolveUrl("/deployments/<ID>/upload_measurements.js?src=naoservice&remember_token=<TOKEN>", siteBundle.getResourceId());
		
		// comment and building_id are sent only with a measurement type. Spaces in comment become
		// '-', and nothing else is encoded.
		if (measurementType != null) {
			urlSuffix += "&measurement_type=" + measurementType;
			if (comment != null)
				urlSuffix += "&comment=" + comment.replace(' ', '-');
			urlSuffix += "&building_id=" + buildingId;
		}
		return urlSuffix;
	}

	// Prefixes the root url and fills in the <ID> and <TOKEN> placeholders of the suffix
	private static String resolveUrl(String suffix, int id) {
		// String.replace swaps every occurrence of a placeholder, and a template without <ID>
		// ignores the id, which is why some callers pass 0. If getRootUrl finds no usable root,
		// the result starts with the bare path.
		String url = getRootUrl() + suffix.replace("<ID>", String.valueOf(id))
				.replace("<TOKEN>", ConnectionConfigHolder.getInstance().getToken());
		return url;
	}

	public static String apiKeysUrl(int siteId) {
		return resolveUrl("/sites/<ID>/api_keys.json?src=naoservice&remember_token=<TOKEN>", siteId);
	}

	public static String generatePdbUrl(SiteBundle siteBundle) {
		return resolveUrl("/deployments/<ID>/generate_pdb?src=naoservice&remember_token=<TOKEN>", siteBundle.getResourceId());
	}

	public static String seenBeaconsUrl() {
		// The template has no <ID>, so the 0 is never used.
		return resolveUrl("/beacons/seen?src=naoservice&remember_token=<TOKEN>", 0);
	}

	public static String beaconsDashboardUrl(SiteBundle sb, int building_id) {
		// resolveUrl does not know <BID>, so it stays in the string until the replace below, while
		// the site's source type fills <ID>.
		String txt = resolveUrl("/sites/<ID>/beacons_dashboard.json?src=naoservice&remember_token=<TOKEN>&building_id=<BID>", sb.getSite().getSourceType());
		txt = txt.replace("<TOKEN>", ConnectionConfigHolder.getInstance().getToken());
		txt = txt.replace("<BID>", String.valueOf(building_id));
		return txt;
	}
	
	public static String graphUrl(Building building) {
		// The deployment id comes from the building's coordinate system, and the building number
		// fills <BID> once resolveUrl has set the root, id and token.
		String url = resolveUrl("/deployments/<ID>/graph.json?src=naoservice&remember_token=<TOKEN>&building_id=<BID>", building.getCoordinateSystem().getResourceId());
		url = url.replace("<BID>", String.valueOf(building.getBuildingNumber()));
		url = url.replace("<TOKEN>", ConnectionConfigHolder.getInstance().getToken());

		return url;
	}

	public static String bluespotsUrl(Building building) {
		// Keyed by the site source type of the building's coordinate system rather than by a
		// deployment id.
		String url = resolveUrl("/sites/<ID>/plan_bluespots.json?src=naoservice&remember_token=<TOKEN>&building_id=<BID>", building.getCoordinateSystem().getSite().getSourceType());
		url = url.replace("<BID>", String.valueOf(building.getBuildingNumber()));
		url = url.replace("<TOKEN>", ConnectionConfigHolder.getInstance().getToken());

		return url;
	}

	// Reads the first CLOUD_ROOT_URL entry of the config file
	public static String getRootUrl() {
		String cnfFile = StorageDirs.cnfFile();
		if (FileUtils.fileExists(cnfFile)) {
			try {
				// Only the text between the first and second '=' is used, cut at the first comma
				// and trimmed, so a line CLOUD_ROOT_URL= X , Y returns X when X contains http. A
				// matching line whose value lacks http returns an empty string at once. A key with
				// nothing after '=' throws inside the try and also ends as an empty string.
				String [] lines = FileUtils.readFile(cnfFile).split("\n");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.contains("CLOUD_ROOT_URL=")) {
						String url = line.split("=")[1];
						if (url != null) {
							url = line.split("=")[1];
							url = url.split(",")[0];
							url = url.trim();
							if (url.contains("http")) {
								return url;
							}
							else {
								return "";
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	public static String getDistEuRootUrl(Context ctxt) {
		// Falls back to the default_dist_eu_root_url string resource when the preference has never
		// been set.
		return PrefHelper.get(ctxt, "[logger]dist_root_eu_url", ctxt.getString(R.string.default_dist_eu_root_url));
	}

	public static String floorCoveragesUrl(int buildingId) {
		String txt = "/buildings/<ID>/floor_coverages.json?src=naoservice&remember_token=<TOKEN>";
		txt = resolveUrl(txt, buildingId);
		return txt;
	}

	public static String loginUrl() {
		// Built without resolveUrl, so no token is added to this request.
		String urlSuffix = getRootUrl() + "/login.json?src=naoservice";
		return urlSuffix;
	}

	public static String mfaCodeUrl(String email) {
		String urlSuffix = "" + "users/";
		urlSuffix += "code_mfa?src=naoservice&email=<EMAIL>";
		// The email is URL encoded before it is inserted.
		urlSuffix = getRootUrl() + urlSuffix.replace("<EMAIL>", Uri.encode(email));
		return urlSuffix;
	}

	public static String recordLocationUrl(PositioningConfig siteType){
		String txt = "/nao_trackables/record_location?src=naoservice&remember_token=<TOKEN>&site_id=<ID>";
		txt = resolveUrl(txt, siteType.getSourceType());
		return txt;
	}

	public static String getS3MeasUrl() {
		String cnfFile = StorageDirs.cnfFile();
		if (FileUtils.fileExists(cnfFile)) {
			try {
				// Returns the text between the first and second '=' of the first S3_MEAS_URL line,
				// untrimmed and without comma splitting. A missing file or key gives an empty
				// string.
				String [] lines = FileUtils.readFile(cnfFile).split("\n");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.contains("S3_MEAS_URL=")) {
						String url = line.split("=")[1];
						if (url != null) {
							url = line.split("=")[1];
							return url;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	public static String shippedBeaconsUrl(SiteBundle site) {
		String txt = "/sites/<ID>/shipped_beacons.json?src=naoservice&remember_token=<TOKEN>";
		// Keyed by the site source type of the bundle, like the dashboard URL.
		txt = resolveUrl(txt, site.getSite().getSourceType());
		return txt;
	}

	public static String siteUrl(int siteId) {
		return resolveUrl("/sites/<ID>.json?src=naoservice&remember_token=<TOKEN>", siteId);
	}

	public static String startLoggingUrl(int siteId) {
		return resolveUrl("/sites/<ID>/assets/start_logging_multiple?src=naoservice&remember_token=<TOKEN>", siteId);
	}

	public static String stopLoggingUrl(int siteId) {
		return resolveUrl("/sites/<ID>/assets/stop_logging_multiple?src=naoservice&remember_token=<TOKEN>", siteId);
	}

	public static String getDistUsRootUrl(Context ctxt) {
		return PrefHelper.get(ctxt, "[logger]dist_root_us_url", ctxt.getString(R.string.default_dist_us_root_url));
	}

	public static String beaconsSearchUrl(BeaconLogger logger) {
		String txt = "/beacons.json?src=naoservice&remember_token=<TOKEN>&search=<LABEL>&with_ids=true&with_status=true&logger_secret_key=<LOGGER_SECRET_KEY>";
		// This template has no <ID>, so the 0 is ignored, and the label and the logger key from a
		// string resource are inserted without encoding after the token.
		txt = resolveUrl(txt, 0);
		txt = txt.replace("<LABEL>",  String.valueOf(logger.getLabel()));
		txt = txt.replace("<LOGGER_SECRET_KEY>",  String.valueOf(logger.getContext().getString(R.string.logger_secret_key)));
		return txt;
	}

	/**
	 * Matches by substring on each line, so a sample also matches where it appears inside another
	 * key or value. A missing file or a read failure gives false.
	 */
	public static boolean configContains(String sample) {
		String cnfFile = StorageDirs.cnfFile();
		if (!FileUtils.fileExists(cnfFile)) {
			return false;
		}
		else {
			try {
				String [] lines = FileUtils.readFile(cnfFile).split("\n");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].contains(sample))
						return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	// Reads the second, comma separated value of CLOUD_ROOT_URL if it is a tcp:// address
	public static String getNetworkLocEndpoint() {
		String endpoint = null;
		String cnfFile = StorageDirs.cnfFile();

		if (FileUtils.fileExists(cnfFile)) {
			try {
				String[] lines = FileUtils.readFile(cnfFile).split("\n");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.contains("CLOUD_ROOT_URL=")) {
						String url = line.split("=")[1];
						if (url != null) {
							url = line.split("=")[1];
							url = url.split(",")[1];
							url = url.trim();
							if (url.contains("tcp://")) {
								return url;
							} else {
								return endpoint;
							}
						}
					}
				}
			} catch (Exception e) {
				AndroidLog.logWarning("CloudUrlHelper", "Network Loc Endpoint not configured");
			}
		}
		return endpoint;
	}

	public static boolean setCloudRootUrl(String value) {
		String key = "CLOUD_ROOT_URL=";

		// Ensures the stored root ends with '/', so X is saved as X/.
		if(!value.endsWith("/")){
			value = value + "/";
		}

		return replaceConfigLine(key, value);
	}

	public static void setDistEuRootUrl(Context ctxt, String value) {
		String key = "[logger]dist_root_eu_url";
		PrefHelper.put(ctxt, key, value);
	}

	public static void setDistUsRootUrl(Context ctxt, String value) {
		String key = "[logger]dist_root_us_url";
		PrefHelper.put(ctxt, key, value);
	}

	public static boolean setS3MeasUrl(String value) {
		String key = "S3_MEAS_URL=";

		return replaceConfigLine(key, value);
	}

	// Appends the key line to the config file, or replaces the existing line holding the key
	private static boolean replaceConfigLine(String key, String value) {
		String cnfFile = StorageDirs.cnfFile();
		String line = key + value + "\n";
		try {
			// configContains decides between appending and replacing in place. Because it matches
			// substrings, the first line containing the key text anywhere is the one rewritten
			// below.
			if (!configContains(key)) {
				FileUtils.appendLine(line, cnfFile);
				return true;
			}
			else {
				String [] lines = FileUtils.readFile(cnfFile).split("\n");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].contains(key)) {
						lines[i] = line;
						// Write all lines back so the other settings are kept
						StringBuilder contents = new StringBuilder();
						for (String entry : lines) {
							contents.append(entry);
							// The replaced entry already ends with '\n', so this check keeps it
							// from getting a second one, while the lines that split removed
							// newlines from get theirs back.
							if (!entry.endsWith("\n"))
								contents.append("\n");
						}
						FileUtils.writeFile(contents.toString(), cnfFile);
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Reached only when configContains found the key but no line of the second read contains
		// it.
		return false;
	}
}
