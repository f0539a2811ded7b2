/*
 * Represents one floor as a level number and the geofence zones on it, which reloadMeasurements
 * loads through JsonHelper. A successful download result marks the floor dirty, and the flag stays
 * set until setDirty clears it.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.GeofenceZone;
import com.telmeno.storage.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class FloorGraph extends DownloadableResource {
  private boolean dirty = false;
  private int floorLevel; //floor number
  private List<GeofenceZone> children = new ArrayList<>();

  public void setDirty(boolean isDirty) {
    dirty = isDirty;
  }

  public FloorGraph(int bluespotId, int floorLevel, long modTime) {
    super(bluespotId, modTime);
    this.floorLevel = floorLevel;

  }

  @Override
  public void deliverResult(String result) {
    // The flag is set before the superclass handles the result, so anything that handling triggers
    // already sees it set.
    if (isSuccess(result)) {
      dirty = true;
    }

    super.deliverResult(result);
  }

  public int getFloorLevel() {
    return floorLevel;
  }

  public List<GeofenceZone> getChildren() {
    return children;
  }

  public String getNameById(String id) {
    for (GeofenceZone c : children) {
      if (c.getRegionId() == Integer.valueOf(id)) {
        return c.getZoneName();
      }
    }

    return "";
  }

  public boolean isDirty() {
    return dirty;

  }


  public void reloadMeasurements() {
    JsonHelper.loadGeofences(this);
  }

  public void setChildren(ArrayList<GeofenceZone> children) {
    this.children = children;
  }
}
