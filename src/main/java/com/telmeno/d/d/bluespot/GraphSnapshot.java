/*
 * Keeps, for one SiteBundle, a map from string keys to pairs of a Long and a String. reload fills
 * it through JsonHelper.loadShippedBluespots.
 */
package com.telmeno.d.d.bluespot;

import androidx.core.util.Pair;

import com.telmeno.storage.JsonHelper;

import java.util.Collection;
import java.util.HashMap;

public class GraphSnapshot extends DownloadableResource {
  public static class SnapshotMap extends HashMap<String, Pair<Long, String>> {

  }

  private SiteBundle baseGraph;

  private SnapshotMap snapshots = new SnapshotMap();

  public GraphSnapshot(SiteBundle graph, long modTime) {
    super(graph.getResourceId(), modTime);
    this.baseGraph = graph;
  }

  public SiteBundle getBaseGraph() {
    return baseGraph;
  }

  /**
   * Returns the live key view of the current map. It reflects later changes to that map, but not a
   * different map installed by setSnapshots.
   */
  public Collection<String> getSnapshotKeys() {
    return snapshots.keySet();
  }

  public SnapshotMap getSnapshots() {
    return snapshots;
  }

  public void reload() {
    JsonHelper.loadShippedBluespots(this);
  }

  public void setSnapshots(SnapshotMap snapshots) {
    this.snapshots = snapshots;
  }
}
