/*
 * Converts between latitude/longitude and a flat local frame for one floor. The frame is anchored
 * at the top-left corner (minX, maxY) of the box given to setProjection, which must be called
 * before any conversion. The class also holds Track entries, which sortEntries orders with
 * Track.AreaComparator after loading the floor polygons.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.beacon.BoundingBox;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.Track;
import com.telmeno.storage.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectedNode extends GeoReferenceResource {
  private BoundingBox origin;
  ArrayList<Track> entries = new ArrayList<>();

  public ProjectedNode(FloorNode group, String groupKey, long modTime) {
    super(group, groupKey, modTime);
  }


  public void addEntry(Track entry) {
    entries.add(entry);
  }


  public String getLocalFileName() {
    return group.buildIdentifier() + ".psjson";
  }

  public List<Track> getEntries() {
    return entries;
  }

  public boolean hasEntries() {
    return entries.size() > 0;
  }

  public void sortEntries() {
    JsonHelper.loadFloorPolygons(this);
    Collections.sort(entries, new Track.AreaComparator());
  }

  public void clearEntries() {
    entries = new ArrayList<>();
  }


  /**
   * The box is clipped to the current site's bounding box when the site has one.
   */
  public void setProjection(BoundingBox box) {
    PositioningConfig env = SiteRegistry.getInstance().getCurrentSite();
    if (env.getBoundingBox() != null) {
      box = box.intersect(env.getBoundingBox());
    }

    origin = box;
  }


  @Override
  public void convertToLocal(double lat, double lng, float[] pt) {
    double dx = lng - origin.minX;
    double dy = lat - origin.maxY;
    dx *= Math.cos(lat * Math.PI / 180.0);
    pt[0] = (float) (dx * 6378137.0 * Math.PI / 180.0);
    pt[1] = -(float) (6378137.0 * dy * Math.PI / 180.0);
  }

  @Override
  public int getPixelWidth() {
    float[] e = new float[2];
    convertToLocal(origin.maxY, origin.maxX, e);
    return Math.abs((int) e[0]);
  }

  @Override
  public int getPixelHeight() {
    float[] e = new float[2];
    convertToLocal(origin.minY, origin.minX, e);
    return Math.abs((int) e[1]);
  }

  @Override
  public void toGeoCoords(float px, float py, double[] geo) {
    geo[1] = -py / 6378137 * 180.0F / Math.PI + origin.maxY;
    geo[0] = px / (Math.cos(origin.maxY * Math.PI / 180.0) * 6378137.0) * 180.0 / Math.PI + origin.minX;
    geo[2] = getGroup().getElevation();
  }
}
