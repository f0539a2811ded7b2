/*
 * Holds an editable navigation graph for one building. Vertices are in nodes, horizontal edges in
 * edges, and vertical edges in floorEdges. addEdgeWithLabel, removeEdge and pruneEdge put each
 * edge in, or take it from, the list chosen by isVertical(). saveGraph writes the graph to the
 * local file and keeps the previous file content for one popUndo. getUploadTask posts the JSON
 * and, on success, adopts the server's modification time as sourceTime.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.Edge;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.Vertex;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.helpers.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GraphSession extends DownloadableResource {
  private SiteBundle level;
  /**
   * Despite its name, this holds the previous file content read by saveGraph, not a path. Null or
   * empty means there is nothing to undo.
   */
  private String lastSavedPath = "";
  private Building building;
  private ArrayList<Edge> edges;
  private ArrayList<Edge> floorEdges;
  private ArrayList<Vertex> nodes;

  public GraphSession(Building building, long sourceTime) {
    super(building.getCoordinateSystem().getResourceId(), sourceTime);
    this.building = building;
    this.level = building.getCoordinateSystem();
    initLists();
  }

  public Building getBuilding() {
    return building;
  }

  public int getLevelId() {
    return level.getResourceId();
  }


  public String getLastSavedPath() {
    return lastSavedPath;
  }



  public Vertex findNodeAt(GeoPoint p) {
    Vertex found = null;
    for (Vertex n : nodes) {
      if (n.getPosition().isNearby(p)) {
        found = n;
        break;
      }
    }

    return found;

  }

  public ArrayList<Vertex> getNodes() {
    return nodes;
  }

  public PostTextTask getUploadTask() {
    // The URL and JSON are captured at this point, so edits made after this call are not part of
    // the upload.
    String url = buildGraphUrl();
    String graphAsJson = JsonHelper.graphToJsonString(this);
    return new PostTextTask(url, "graph", graphAsJson) {
      @Override
      public boolean isSuccess(String result) {
        // Only a non-empty response containing graph_modified_at counts as success. Every
        // character except digits and dots is then stripped, so {"graph_modified_at": 42} becomes
        // "42". If that text does not parse as a Long, the error is logged and the task still
        // reports success.
        boolean success = result != null && !result.isEmpty() &&
                result.contains("graph_modified_at");
        if (success) {
          try {
            Log.alwaysError("Graphs", "DBG didSuccess: " + result.replaceAll("[^0-9.]", ""));
            sourceTime = Long.valueOf(result.replaceAll("[^0-9.]", ""));
            storeTime(sourceTime);
          } catch (Exception e2) {
            Log.alwaysError("Graphs", "Issue parsing graph_modified_at with value: " +
                    result);
          }
        }

        return success;
      }

    };

  }

  /**
   * Edges are matched by vertex identity in either direction, horizontal edges first and then
   * vertical ones. Returns null when no edge joins the two vertices.
   */
  public Edge findEdgeBetween(Vertex n1, Vertex n2) {
    Edge edge = null;
    for (Edge w : edges) {
      if (w.getStartVertex() == n1 && w.getEndVertex() == n2
              || w.getStartVertex() == n2 && w.getEndVertex() == n1) {
        edge = w;
        break;
      }
    }

    if (edge == null) {
      for (Edge w : floorEdges) {
        if (w.getStartVertex() == n1 && w.getEndVertex() == n2
                || w.getStartVertex() == n2 && w.getEndVertex() == n1) {
          edge = w;
          break;
        }
      }
    }

    return edge;
  }

  public ArrayList<Edge> getEdges() {
    return edges;
  }

  public ArrayList<Edge> getFloorEdges() {
    return floorEdges;
  }

  public String buildGraphUrl() {
    return ApiUrls.drawGraphUrl(this);
  }

  /**
   * For each vertical edge, collects the vertex that getHigherEndpoint(floor) returns and skips
   * nulls. A vertex on several such edges appears once per edge.
   */
  public ArrayList<Vertex> getFloorNodesHead(FloorNode floor) {
    ArrayList<Vertex> res = new ArrayList<>();
    for (Edge w : floorEdges) {
      Vertex n = w.getHigherEndpoint(floor);
      if (n != null) {
        res.add(n);
      }
    }

    return res;

  }

  public ArrayList<Vertex> getFloorNodesTail(FloorNode floor) {
    ArrayList<Vertex> res = new ArrayList<>();
    for (Edge w : floorEdges) {
      Vertex n = w.getLowerEndpoint(floor);
      if (n != null) {
        res.add(n);
      }
    }

    return res;
  }

  /**
   * Clearing lastSavedPath leaves popUndo nothing to restore. The stored time only moves
   * forward.
   */
  public void reloadOrigin() {
    JsonHelper.loadGraph(this);
    lastSavedPath = null;
    if (sourceTime > getStoredTime()) {
      storeTime(sourceTime);
    }
  }


  /**
   * Moves slave's edges onto main, then drops slave from nodes. Merging a vertex with itself does
   * nothing.
   */
  public void mergeNodes(Vertex main, Vertex slave) {
    if (main == slave) {
      return;
    }

    ArrayList<Edge> persisted = slave.getEdges();
    try {
      for (Iterator<Edge> e = persisted.iterator(); e.hasNext(); ) {
        Edge w = e.next();
        // An edge is discarded if it joins main and slave, or if main already has an edge to its
        // other end, since rewiring it would make a self-loop or a duplicate. Any other edge is
        // rewired to main.
        boolean remove = w.getStartVertex() == main && w.getEndVertex() == slave
                || w.getStartVertex() == slave && w.getEndVertex() == main
                || findEdgeBetween(main, w.getOtherVertex(slave)) != null;
        // Every edge leaves slave's list through the iterator whatever happens to it, so slave
        // ends with no edges.
        e.remove();
        if (remove) {
          removeEdge(w);
        } else {
          w.replaceVertex(slave, main);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    nodes.remove(slave);
  }


  public boolean isNewerThanSaved() {
    // True only after saveGraph or popUndo has stored sourceTime + 1, or a later stored
    // time.
    return existsLocally() &&
            getStoredTime() > sourceTime;
  }

  public ArrayList<Vertex> getNodesByFloor(FloorNode n) {
    ArrayList<Vertex> res = new ArrayList<>();
    for (Vertex v : nodes) {
      if (v.isOnFloor(n)) {
        res.add(v);
      }
    }

    return res;
  }

  public void initLists() {
    edges = new ArrayList<>();
    floorEdges = new ArrayList<>();
    nodes = new ArrayList<>();
  }


  /**
   * Writes the content kept by saveGraph back to the local file, marks the file newer than the
   * source and clears the saved content, so only one step can be undone. The graph is then
   * reloaded from the file even when there was nothing to restore.
   */
  public void popUndo() {
    try {
      Log.restricted(this.getClass().getSimpleName(), "DBG resetLastSaved >> returning to lastSaved: " +
              (lastSavedPath == null ? "null" : lastSavedPath));
      if (lastSavedPath != null && !lastSavedPath.isEmpty()) {
        FileUtils.writeFile(lastSavedPath, getLocalPath());
        storeTime(sourceTime + 1);
        lastSavedPath = null;
      }

      JsonHelper.loadGraph(this);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void saveGraph() {
    try {
      // Keeps the current file content before overwriting it, so that popUndo can restore
      // it.
      lastSavedPath = FileUtils.readFile(getLocalPath());
      String graphAsJson = JsonHelper.graphToJsonString(this);
      FileUtils.writeFile(graphAsJson, getLocalPath());
      storeTime(sourceTime + 1);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public ArrayList<Edge> getWalkwaysFor(FloorNode floor) {
    ArrayList<Edge> res = new ArrayList<>();

    for (Edge ln : edges) {
      if (ln.isOnFloor(floor)) {
        res.add(ln);
      }
    }

    return res;

  }

  /**
   * Keeps horizontal edges that have one end on floor and the other end outside floor's building,
   * that is, links leaving the building from this floor.
   */
  public ArrayList<Edge> getConnectingEdges(FloorNode floor) {
    ArrayList<Edge> res = new ArrayList<>();

    for (Edge ln : edges) {
      if (ln.getStartVertex().isOnFloor(floor) && !ln.getEndVertex().isInBuilding(floor.getBuilding()) ||
              ln.getEndVertex().isOnFloor(floor) && !ln.getStartVertex().isInBuilding(floor.getBuilding())) {
        res.add(ln);
      }
    }

    return res;
  }

  public void setRevision(int revision) {
    resourceId = revision;
  }

  public void addNode(Vertex n) {
    nodes.add(n);
  }


  public Edge addEdge(Vertex src, Vertex dst, Edge.EdgeKind edgeKind) {
    return addEdgeWithLabel(src, dst, edgeKind, "", Edge.LinkSource.NAO_INDOOR.code);
  }

  public Edge addEdgeWithLabel(Vertex src, Vertex dst, Edge.EdgeKind edgeKind, String label, int linkSrc) {
    Edge edge = new Edge(src, dst, edgeKind, label, linkSrc);
    // Vertical edges go to floorEdges and always get kind FLOOR_TRANSITION, whatever edgeKind was
    // passed. All other edges go to edges.
    if (edge.isVertical()) {
      floorEdges.add(edge);
      edge.setKind(Edge.EdgeKind.FLOOR_TRANSITION);
    } else {
      edges.add(edge);
    }

    return edge;
  }


  /**
   * A vertex with no edges is removed. If its only edge is vertical, that edge is pruned, which in
   * turn prunes the edge's other end, so a chain of single vertical edges is removed link by link.
   * A vertex with one horizontal edge, or with two or more edges, stays.
   */
  public void pruneNode(Vertex vertex) {
    if (vertex.getEdges().size() == 0) {
      nodes.remove(vertex);
    } else if (vertex.getEdges().size() == 1) {
      Edge e = vertex.getEdges().get(0);
      if (e.getStartVertex() != null && e.getEndVertex() != null) {

        // only vertical edges are pruned automatically
        if (e.isVertical()) {
          pruneEdge(e);
        }
      }
    }
  }


  public void pruneEdge(Edge edge) {
    removeEdge(edge);
    pruneNode(edge.getStartVertex());
    pruneNode(edge.getEndVertex());
  }

  /**
   * Chooses the list with the same isVertical test that addEdgeWithLabel used, so the edge is
   * removed from the list that holds it.
   */
  public void removeEdge(Edge edge) {
    edge.detachVertices();
    (edge.isVertical() ? floorEdges : edges).remove(edge);
  }


}
