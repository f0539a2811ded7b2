/*
 * Carries the identifying fields of one beacon within a SiteBundle, filled through setters, and
 * writes them to the restricted log on demand. The constructor takes its source type from the
 * bundle's site and uses modification time -1. It logs a "create" line before any setter has run,
 * so that line shows the default beacon fields with an empty beaconName.
 */
package com.telmeno.d.d.bluespot;

import android.content.Context;

import com.telmeno.storage.JsonHelper;
import com.telmeno.helpers.Log;

public class BeaconLogger extends DownloadableResource {
  private Context context;
  private SiteBundle parentGraph;
  private String label;
  private String beaconName = "";
  private String macAddress;
  private String uuid;
  private int daysNotSeen;
  private int batteryLevel;
  private Long babid;
  private String babidHex;
  private int beaconId;


  public BeaconLogger(SiteBundle graph, String label, Context context) {
    super(graph.getSite().getSourceType(), -1);
    this.context = context;
    this.parentGraph = graph;
    this.label = label;
    logState("create");
  }

  public void setBabidHex(String littleEndian) {
    this.babidHex = littleEndian;
  }

  public void setBatteryLevel(int batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  public void setBeaconId(int bId) {
    this.beaconId = bId;
  }

  public void setBeaconName(String label) {
    this.beaconName = label;
  }

  public void setDaysNotSeen(int daysNotSeen) {
    this.daysNotSeen = daysNotSeen;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * JsonHelper.applyTrackableFields runs on this object before any field is read, so the line
   * shows the values as they stand after that call. The where argument names the call site.
   */
  public void logState(String where) {
    JsonHelper.applyTrackableFields(this);
    Log.restricted(BeaconLogger.class.getSimpleName(), "/*XL_DEBUG*/ " + where + " - label: " + label +
            ", beacon_id: " + beaconId + ", babid: " + babid + ", babid_hex: " + babidHex +
            ", beacon_name: " + beaconName +
            ", mac_adress: " + macAddress + ", uuid: " + uuid + ", days_not: " +
            daysNotSeen + ", battery: " + batteryLevel);

  }

  public Long getBabid() {
    return babid;
  }

  public Context getContext() {
    return context;
  }


  public SiteBundle getParentGraph() {
    return parentGraph;
  }

  public String getLabel() {
    return label;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setBabid(Long bb) {
    babid = bb;
  }
}
