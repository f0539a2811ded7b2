/*
 * Holds the scan records of one PositioningConfig and looks them up by model key, SSID label or
 * kind. The list starts null, so setBeacons must run before any lookup or merge. setBeacons wraps
 * the given list in a synchronized view, so additions made by mergeBeacons write through to the
 * caller's list.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.storage.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconGroup extends DownloadableResource {
  private List<WifiScanRecord> beacons;
  private final PositioningConfig owner;

  public BeaconGroup(PositioningConfig server, long modTime) {
    super(server.getSourceType(), modTime);
    owner = server;
  }

  public ArrayList<String> getBeaconIds() {
    ArrayList<String> res = new ArrayList<>();
    for (WifiScanRecord b : beacons) {
      res.add(b.getModel());
    }

    return res;
  }

  public void reloadNotes() {
    JsonHelper.loadTrackables(this);
  }

  public void setBeacons(ArrayList<WifiScanRecord> beacons) {
    this.beacons = Collections.synchronizedList(beacons);
  }


  /**
   * Records are matched by getModel(). A match is updated in place with copyFrom; anything else is
   * appended. A key that appears twice in others is therefore added once and then overwritten by
   * its second copy.
   */
  public void mergeBeacons(List<WifiScanRecord> others) {
    for (WifiScanRecord b : others) {
      WifiScanRecord existing =
              findBeaconByKey(b.getModel());
      if (existing != null) {
        existing.copyFrom(b);
      } else {
        getBeacons().add(b);
      }
    }
  }

  public ArrayList<String> getBeaconLabels() {
    ArrayList<String> res = new ArrayList<>();
    for (WifiScanRecord b : beacons) {
      res.add(b.getSsid());
    }

    return res;
  }

  public PositioningConfig getOwner() {
    return owner;
  }

  public WifiScanRecord findBeaconById(int btId) {
    for (WifiScanRecord b : beacons) {
      if (b.getKind() == btId) {
        return b;
      }
    }

    return null;
  }

  public WifiScanRecord findBeaconByLabel(String label) {
    for (WifiScanRecord b : beacons) {
      if (b.getSsid().equals(label)) {
        return b;
      }
    }

    return null;
  }

  public WifiScanRecord findBeaconByKey(String key) {
    for (WifiScanRecord b : beacons) {
      if (b.getModel().equals(key)) {
        return b;
      }
    }

    return null;
  }

  public List<WifiScanRecord> getBeacons() {
    return beacons;
  }
}
