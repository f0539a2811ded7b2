package com.telmeno.beacon.install;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.Edge;
import com.telmeno.beacon.Edge.EdgeKind;
import com.telmeno.beacon.Edge.LinkSource;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.LocatedMeasurement;
import com.telmeno.beacon.NearestEdgeFinder;
import com.telmeno.beacon.Track;
import com.telmeno.beacon.Vertex;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.d.presenter.NaoMapController;
import com.telmeno.storage.DelayedTask;
import com.telmeno.naologger.views.StateBean;
import com.telmeno.naologger.views.layers.HighlightLayer;
import com.telmeno.naologger.views.layers.RouteOverlay;
import com.telmeno.naologger.views.panel.GraphPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Installer tool for editing the Nao path graph
 */
public class MapEditor
{

    /**
     * singleton
     */
    private static final MapEditor instance = new MapEditor();

    /**
     * if true, {@link #snapToEdge(GeoPoint, float)} snaps to the nearest node or edge
     */
    private boolean      snapping;
    private NaoMapController host;
    /**
     * the selected graph session. Cached from {@link Building#getOrigin()}
     */
    private GraphSession graph;
    private GraphPanel         view;
    private RouteOverlay         toolbar;

    /**
     * the selected node in the current {@link #graph}
     */
    private Vertex       selectedNode = null;

    /**
     * the selected edge in the current {@link #graph}
     */
    private Edge         selectedEdge = null;

    /**
     * the list of edges for the currently selected floor
     */
    private ArrayList<Edge>   floorEdges;
    /**
     * edges connecting the currently selected floor to other floors
     */
    private ArrayList<Edge>   floorLinks;

    private ArrayList<Edge> candidateEdges = new ArrayList<Edge>();
    /**
     * the leaf nodes selected for the current {@link #graph}
     */
    private ArrayList<Vertex> leafNodes;

    /**
     * intersection nodes for the current {@link #graph}
     */
    private ArrayList<Vertex> junctionNodes;
    /**
     * elevations of edited levels (used at exit to mark edges outdoor)
     */
    private ArrayList<Double> levels      = new ArrayList<Double>();

    private Vertex       anchorNode     = null;

    private Vertex       pendingNode      = null;

    private boolean      pendingChange = false;

    /**
     * set when merging nodes
     */
    private boolean      mergeMode        = false;


    /**
     * Determine if the given edge lies outside the tracks of the floor at the given elevation.
     * 
     * @param edge
     * @return false when both end points are inside or on one track of the floor
     */
    private boolean isPathClear(Edge edge, double level)
    {
        // Finds the floor at this elevation; the edge stays clear unless one single track holds
        // both of its end points, so a floor with no tracks leaves every edge clear.
        FloorNode node = host.getModel().getGraph().getBuilding().findNodeByElevation(level);

        for (Track t : node.getFloor().getTracks()) {
            NearestEdgeFinder finder = new NearestEdgeFinder(edge.getStartVertex().getPosition(), t.toMarkers());
            double starti = finder.getNearestPoint().distanceTo(edge.getStartVertex().getPosition());
            finder = new NearestEdgeFinder(edge.getEndVertex().getPosition(), t.toMarkers());
            double stop = finder.getNearestPoint().distanceTo(edge.getEndVertex().getPosition());
            // An end point within 1e-5 of the track outline counts as inside even if containsPoint
            // rejects it, so ends placed exactly on a boundary are not treated as outdoor.
            if (t.containsPoint(edge.getStartVertex().getPosition(), true) || starti < Math.pow(10, -5)) {
                if (t.containsPoint(edge.getEndVertex().getPosition(), true) || stop < Math.pow(10, -5)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Connect a source edge by the locations of a list of points
     * 
     * @param source
     *            the source edge
     * @param targets
     *            the list of target points to connect to
     * 
     */
    private void connectNodes(Edge source, ArrayList<LocatedMeasurement> targets)
    {
        GraphSession session = getGraph();
        // Each split leaves the current edge ending at the new node and returns the tail piece, so
        // the targets must be ordered from the start toward the end of source.
        Edge curEdge = source;
        for (LocatedMeasurement r : targets) {
            GeoPoint p = r.getPoint();
            Vertex node = session.findNodeAt(p);
            // An existing node at the point is reused and moved onto it; a new node takes the cell
            // id of source's start vertex.
            if (node == null) {
                node = new Vertex(p, UUID.randomUUID().toString(), source.getStartVertex().getCellId());
                session.addNode(node);
            } else {
                node.setPosition(p);
            }
            // A point near an end of source is merged into that end rather than kept as a second
            // node a short way off.
            if (p.isNearby(source.getStartVertex().getPosition())) {
                session.mergeNodes(node, source.getStartVertex());
            }
            if (p.isNearby(source.getEndVertex().getPosition())) {
                session.mergeNodes(node, source.getEndVertex());
            }
            curEdge = reattachEdge(curEdge, node);
        }
    }

    /**
     * Connect two edges by the locations of points where they cross plus their own end points.
     * 
     * @param source
     *            the source edge
     * @param targets
     *            the list of target points where edges cross
     * 
     */
    private void connectPairs(Edge source, ArrayList<LocatedMeasurement> targets)
    {
        GraphSession session = getGraph();
        Edge curEdge = source;
        for (LocatedMeasurement r : targets) {
            Edge b = r.getMeasurement();
            GeoPoint p = r.getPoint();
            Vertex node = session.findNodeAt(p);
            if (node == null) {
                node = new Vertex(p, UUID.randomUUID().toString(), source.getStartVertex().getCellId());
                session.addNode(node);
            } else {
                node.setPosition(p);
            }
            if (p.isNearby(source.getStartVertex().getPosition())) {
                session.mergeNodes(node, source.getStartVertex());
            }
            if (p.isNearby(source.getEndVertex().getPosition())) {
                session.mergeNodes(node, source.getEndVertex());
            }
            if (p.isNearby(b.getStartVertex().getPosition())) {
                session.mergeNodes(node, b.getStartVertex());
            }
            if (p.isNearby(b.getEndVertex().getPosition())) {
                session.mergeNodes(node, b.getEndVertex());
            }
            curEdge = reattachEdge(curEdge, node);
            // The crossed edge is split too so both edges share the node; its tail is not kept
            // because each target names a different edge.
            reattachEdge(b, node);
        }
    }

    /**
     * Reconnect an edge to a given node creating a new edge and preexisting edge
     * 
     * @param source
     *            the edge to repair
     * @param anchor
     *            the node shared with the edge and preexisting edge
     * @return the edge from the anchor to the original end, or the source if the anchor is one of its ends
     */
    private Edge reattachEdge(Edge source, Vertex anchor)
    {
        // Splits only when the anchor is not already an end. For A-B with anchor C, the same edge
        // object becomes A-C and a new INDOOR edge C-B is returned, whatever the kind of the
        // source edge.
        GraphSession session = getGraph();
        /* split the edge at the anchor */
        if (anchor != source.getStartVertex() && anchor != source.getEndVertex()) {
            Vertex oEnd = source.getEndVertex();
            source.setEndVertex(anchor);
            source = session.addEdge(anchor, oEnd, EdgeKind.INDOOR);
        }

        return source;
    }

    /**
     * Find overlapping graph edges and connect nodes to repair intersection.
     * 
     * @param source
     *            the source edge
     * @param targets
     *            the list of target edges to connect to
     */
    private void connectEdges(Edge source, ArrayList<Edge> targets)
    {
        ArrayList<LocatedMeasurement> recorded = source.findIntersections(targets);
        connectPairs(source, recorded);
    }

    /**
     * Connect each source edge to the edges of the floor at the given elevation.
     */
    private void connectLevelEdges(ArrayList<Edge> sources, double level)
    {
        for (Edge source : sources) {
            // Re-read per source; the level is the same for every pass.
            FloorNode floor = host.getModel().getGraph().getBuilding().findNodeByElevation(level);
            ArrayList<LocatedMeasurement> intersections = source.findIntersections(floor.getFloor().getEdges());
            connectNodes(source, intersections);
        }
    }

    /**
     * Update menu enable state.
     */
    private void updateMenuState()
    {
        // mergeActive stays on while a pending node chain exists, not only while merging;
        // interactive is derived from it, so it must be set after it.
        StateBean.getInstance().toolsEnabled = !mergeMode;
        StateBean.getInstance().mergeActive = mergeMode || pendingChange;
        StateBean.getInstance().deleteEnabled = !mergeMode && !pendingChange && selectedNode != null;
        StateBean.getInstance().connectEnabled = selectedEdge != null;
        StateBean.getInstance().interactive = !StateBean.getInstance().mergeActive;
        view.finishGraph();
    }

    /**
     * Connect edges on each edited level and mark edges lying outside the floor tracks as outdoor.
     */
    private void markOutdoorEdges()
    {

        // connectIfNew adds an elevation on every new edge, so a level can appear several times,
        // and each occurrence reruns the connect and marking pass.
        for (Double level : levels) {
            FloorNode node = host.getModel().getGraph().getBuilding().findNodeByElevation(level);
            // Elevations with no floor are skipped.
            if (node.getFloor() == null) {
                continue;
            }
            ArrayList<Edge> sources = getGraph().getWalkwaysFor(node);
            connectLevelEdges(sources, level);
            // Read again because connectLevelEdges split edges and added new ones that the earlier
            // list does not hold.
            sources = getGraph().getWalkwaysFor(host.getModel().getGraph().getBuilding().findNodeByElevation(level));
            for(Edge source: sources) {
                // Floor transitions keep their kind even when they lie outside the tracks.
                if(source.getKind() == EdgeKind.FLOOR_TRANSITION) {
                    continue;
                }
                if (isPathClear(source, level) ) {
                    source.setKind(EdgeKind.OUTDOOR);
                    // Outdoor edges get their cost from the NAO_OUTDOOR code.
                    source.setCost(LinkSource.NAO_OUTDOOR.code);
                }
            }
                
        }

    }

    /**
     * Connect two nodes with an indoor edge if they aren't already and record the current level.
     * 
     * @param startNode
     *            the source node of the new edge
     * @param endNode
     *            the 'to' node of the new edge
     */
    private void connectIfNew(Vertex startNode, Vertex endNode)
    {
        // Compared by node id, so no self loop is made and an existing link is not doubled.
        if (!startNode.getName().equals(endNode.getName()) && !startNode.isAdjacentTo(endNode)) {
            GraphSession session = getGraph();
            Edge pending = session.addEdge(startNode, endNode, EdgeKind.INDOOR);
            // The new edge is cut wherever it crosses an edge of the current floor, and the
            // elevation is recorded so that markOutdoorEdges revisits this level at save.
            ArrayList<Edge> candidates = getGraph().getWalkwaysFor(host.getCurrentFloor());
            connectEdges(pending, candidates);
            levels.add(host.getCurrentFloor().getElevation());
        }
    }


    /**
     * @return the instance
     */
    public static final MapEditor getInstance()
    {
        return instance;
    }

    /**
     * Clear the selected node and edge
     */
    public void clearSelection()
    {
        selectedNode = null;
        selectedEdge = null;
    }

    public void reset()
    {
        snapping = false;
        pendingChange = false;
        mergeMode = false;
        selectedNode = null;
        selectedEdge = null;
        anchorNode = null;
        pendingNode = null;
    }

    /**
     * Save the graph while updates are disabled
     */
    public void commitEdits()
    {
        // Updates and interaction are off during save and reload; levels is cleared only after the
        // save, so the next outdoor pass covers just the levels edited since.
        StateBean.getInstance().updatesEnabled = false;
        StateBean.getInstance().interactive = false;
        view.showSaving();
        graph.saveGraph();
        view.reloadGraph();
        StateBean.getInstance().updatesEnabled = true;
        StateBean.getInstance().interactive = true;
        levels.clear();
    }

    /**
     * Select the zone of the selected floor link or of the selected node.
     */
    public void updateEditorTarget()
    {
        Building zone = null;

        // For a link between floors, the zone is the cell at the end that is not the current fix's
        // cell.
        if (floorLinks.contains(selectedEdge)) {
            int selectedZoneId = selectedEdge.getStartVertex().getCellId();
            if (selectedZoneId == host.getCurrentFloor().getCellId()) {
                selectedZoneId = selectedEdge.getEndVertex().getCellId();
            }
            zone = MapController.getInstance().findZoneById(selectedZoneId);
        } else {
            /* selected node is not in current selected zone */
            if (selectedNode != null && !selectedNode.isInBuilding(MapController.getInstance().getSelectedZone())) {
                zone = MapController.getInstance().findZoneById(selectedNode.getCellId());
            }
        }

        // When neither case applies, zone is still null and the candidate zone is cleared.
        MapController.getInstance().setCandidateZone(zone);
    }

    /**
     * @param view
     *            the view to set
     */
    public void setView(GraphPanel view)
    {
        this.view = view;
    }

    /**
     * 
     * @param node
     */
    public void setSelectedNode(Vertex node)
    {
        this.selectedNode = node;
    }

    /**
     * 
     * @param snapping
     */
    public void setSnapping(boolean snapping)
    {
        this.snapping = snapping;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(NaoMapController host)
    {
        this.host = host;
    }


    /**
     * links the map toolbar to the poi edit toolbar
     * 
     * @param toolbar
     *            the toolbar to set
     */
    public void setToolbar(RouteOverlay toolbar)
    {
        this.toolbar = toolbar;
    }

    /**
     * 
     * @param place
     * @param radius
     * @return
     */
    public GeoPoint snapToEdge(GeoPoint place, float radius)
    {
        // Index 0 and 1 of the score keys are taken as the nearest and the second nearest, which
        // holds only if the map iterates by ascending distance.
        NearestEdgeFinder finder = new NearestEdgeFinder(place, this.candidateEdges);
        GeoPoint pull = finder.getNearestPoint();
        Edge bestEdge = finder.getNearestEdge();
        Map<Double, Edge> scores = finder.getDistanceToEdges();
        List<Double> candidates = new ArrayList<Double>(scores.keySet());
        // During a merge, when two edges tie within 1e-10 (they meet at a shared vertex) and the
        // nearest touches the anchor, the other edge is used so the snap does not fall back onto
        // the anchor's own edge.
        if (anchorNode != null && scores.size() > 1
                && Math.abs(candidates.get(1) - candidates.get(0)) < Math.pow(10, -10)
                && findEdge(((Edge) scores.values().toArray()[0]).getEdgeId()).touchesVertexNamed(anchorNode.getName())) {
            bestEdge = (Edge) scores.values().toArray()[1];
            pull = bestEdge.projectPoint(place);
        }
        setSelectedNode(null);
        selectedEdge = bestEdge;

        // A null nearest point means no candidate edge, and the branch below handles that case.
        if (pull != null) {
            Vertex start = bestEdge.getStartVertex();
            Vertex end = bestEdge.getEndVertex();

            double siS = pull.distanceTo(start.getPosition());
            double siE = pull.distanceTo(end.getPosition());

            // When either end lies within radius, the closer end is selected instead of the edge,
            // with ties going to the end vertex; the large highlight marks a snapped node other
            // than the anchor, meaning a merge target.
            if (siS <= radius || siE <= radius) {
                // snap to edge marker as fit is good
                if (siS < siE) {
                    pull = start.getPosition();
                    setSelectedNode(start);
                } else {
                    pull = end.getPosition();
                    setSelectedNode(end);
                }
                if (selectedNode != null && anchorNode != null && !selectedNode.getName().equals(anchorNode.getName())) {
                    HighlightLayer.large = true;
                } else {
                    HighlightLayer.large = false;
                }
                selectedEdge = null;
            } else {
                HighlightLayer.large = false;
            }
            // With snapping on, a result farther than radius clears the selection and returns the
            // unsnapped place; without snapping, the projected point is returned as it is.
            if (isSnapping()) {
                if (pull == null || pull.distanceTo(place) > radius) {
                    clearSelection();
                } else {
                    place = pull;
                }
                // Menu flags are only touched here outside merging and pending chains;
                // updateMenuState owns them otherwise.
                if (!mergeMode && !pendingChange) {
                    StateBean.getInstance().deleteEnabled = selectedNode != null;
                    StateBean.getInstance().connectEnabled = selectedEdge != null;
                    view.refresh();
                }
                pull = place;
            }
        } else {
            HighlightLayer.large = false;
            updateEditorTarget();
        }
        host.updateMarkers();
        return pull;
    }

    /**
     * prepare to merge a node
     * 
     * 
     */
    public void startMerge()
    {
        // The anchor is whatever node is selected now, possibly null.
        anchorNode = selectedNode;
        mergeMode = true;
    }

    public void endMerge()
    {
        anchorNode = null;
        mergeMode = false;
    }

    /**
     * Load the graph session and edge and node lists of the given floor.
     */
    public void loadFloor(FloorNode target)
    {
        if (target != null) {
            // The session is cached from the building origin; the floor lists are refreshed only
            // when one exists.
            graph = target.getBuilding().getOrigin();
            if (graph != null) {
                floorEdges = graph.getWalkwaysFor(target);
                floorLinks = graph.getConnectingEdges(target);
                leafNodes = graph.getFloorNodesTail(target);
                junctionNodes = graph.getFloorNodesHead(target);
            } else {
                // With no origin, an empty session is created, and the floor lists keep their
                // previous contents.
                graph = new GraphSession(target.getBuilding(), 0L);
            }
        }

    }

    /**
     * Update graph overlay title
     * 
     * @param keyName
     */
    public void showTitle(String keyName)
    {
        view.setGraphType(keyName);
    }

    /**
     * Activate editing tool when marker is tapped.
     */
    public void activateTool()
    {
        if (toolbar.isEnabled()) {
            toolbar.centerOnRoute();
        }
    }

    public void deleteSelectedEdge()
    {
        if (selectedEdge != null) {
            // Reload so the floor lists no longer hold the pruned edge.
            graph.pruneEdge(selectedEdge);
            loadFloor(host.getCurrentFloor());
            /* dont allow double deletes */
            selectedEdge = null;
        }
    }

    public void disableTool()
    {
        toolbar.setRouteFollowing(false);
    }

    public void enableTool()
    {
        toolbar.setRouteFollowing(true);
    }


    public GraphSession getGraph()
    {
        return graph;
    }

    /**
     * @return the selectedNode
     */
    public Vertex getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * @return the selectedEdge
     */
    public Edge getSelectedEdge()
    {
        return selectedEdge;
    }

    /**
     * @return the anchorNode
     */
    public Vertex getAnchorNode()
    {
        return anchorNode;
    }

    /**
     * @return the junctionNodes
     */
    public ArrayList<Vertex> getJunctionNodes()
    {
        return junctionNodes;
    }

    /**
     * @return the leafNodes
     */
    public ArrayList<Vertex> getLeafNodes()
    {
        return leafNodes;
    }

    /**
     * @return the pendingNode
     */
    public Vertex getPendingNode()
    {
        return pendingNode;
    }

    /**
     * Locate an edge in the current edge list with a given edgeId
     * 
     * @param edgeId
     *            the edge id to locate
     * @return the edge with the given id, or null if it wasn't found
     */
    public Edge findEdge(String edgeId)
    {
        for (Edge source : floorEdges) {
            if (source.getEdgeId().equals(edgeId)) {
                return source;
            }
        }
        return null;
    }


    /**
     * Collection of candidate edges used when snapping
     * 
     * @return
     */
    public ArrayList<Edge> getCandidateEdges()
    {
        return candidateEdges;
    }


    /**
     * @return the floorEdges
     */
    public ArrayList<Edge> getFloorEdges()
    {
        return floorEdges;
    }


    /**
     * @return the floorLinks
     */
    public ArrayList<Edge> getFloorLinks()
    {
        return floorLinks;
    }

    /**
     * @return the mergeMode
     */
    public boolean isMerging()
    {
        return mergeMode;
    }


    /**
     * @return the snapping
     */
    public boolean isSnapping()
    {
        return snapping;
    }

    /**
     * Add a node at the toolbar center and update the menu.
     */
    public void commitToolEdit()
    {
        addNode(toolbar.getCenter());
        updateMenuState();
    }

    /**
     * Delete the selected edge, save and update the menu.
     */
    public void discardAndFinish()
    {
        deleteSelectedEdge();
        commitEdits();
        updateMenuState();
    }

    public void startMergeAndRefresh()
    {
        startMerge();
        updateMenuState();

    }

    /**
     * Add a new node to graph.
     */
    public void addNode(GeoPoint place)
    {
        GraphSession edit = getGraph();
        UUID uuid = UUID.randomUUID();
        // A selected node is reused; with only an edge selected, a new node splits that edge; with
        // nothing selected, a free node is added.
        Vertex newNode = selectedNode;
        Edge edge;
        if (selectedNode == null && selectedEdge == null) {
            newNode = new Vertex(place, uuid.toString(), host.getCurrentFloor().getCellId());
            edit.addNode(newNode);
        } else if (selectedNode == null) {
            newNode = new Vertex(place, uuid.toString(), host.getCurrentFloor().getCellId());
            edit.addNode(newNode);
            edge = selectedEdge;
            reattachEdge(edge, newNode);
        }

        if (mergeMode) {
            /* remove all edges in merge selection */
            ArrayList<Vertex> snapList = new ArrayList<Vertex>();
            // Every anchor edge is removed and its far end recorded. Removal goes through the
            // iterator, the only way to shrink the iterated list without a
            // ConcurrentModificationException.
            ArrayList<Edge> anchorEdges = anchorNode.getEdges();
            for (Iterator<Edge> eIter = anchorEdges.iterator(); eIter.hasNext();) {
                Edge tEdge = eIter.next();
                eIter.remove();

                edit.removeEdge(tEdge);
                snapList.add(tEdge.getOtherVertex(anchorNode));
            }
            // An anchor without edges is pruned at once.
            if (snapList.isEmpty()) {
                edit.pruneNode(anchorNode);
            }
            /*
             * Iterate selected merge edges and rebuild directed graph to snapNode.
             */
            for (Vertex node : snapList) {
                // The anchor's neighbours are relinked to the target node; connectIfNew skips the
                // target itself and neighbours already adjacent to it.
                connectIfNew(node, newNode);
            }
            for (Vertex node : snapList) {
                edit.pruneNode(node);
            }
            // pruneNode may remove these nodes, so the anchor and the selection are dropped only
            // once they are gone from the graph.
            edit.pruneNode(newNode);
            edit.pruneNode(anchorNode);
            /* clear anchor */

            if (!edit.getNodes().contains(anchorNode)) {
                anchorNode = null;
            }
            /* clear selected node */

            if (!edit.getNodes().contains(selectedNode)) {
                selectedNode = null;
            }

            endMerge();
        } else {
            // Outside a merge, each added node is linked to the previous pending one, so
            // successive taps draw a polyline; re-adding the same node adds no edge.
            pendingChange = true;
            if (pendingNode != null && pendingNode != newNode) {
                connectIfNew(pendingNode, newNode);
            }
            pendingNode = newNode;
        }
        // The selection is kept only while the graph still holds the node.
        if (getGraph().getNodes().contains(newNode)) {
            selectedNode = newNode;
        } else {
            selectedNode = null;
        }
        selectedEdge = null;
        loadFloor(host.getCurrentFloor());
        host.pauseMap();
    }

    public void undo()
    {
        // A pending chain must be saved first, since undo pops saved state.
        if (pendingNode != null) {
            view.getView().showMessage("Save before undoing");
            return;
        }

        // An empty or missing last saved path means no undo step is left.
        if (getGraph() != null && (getGraph().getLastSavedPath() == null || getGraph().getLastSavedPath().isEmpty())) {
            view.getView().showInfoDialog("Edit graph", "Nothing else found to undo");
            return;
        }
        clearSelection();
        anchorNode = null;
        getGraph().popUndo();
        loadFloor(host.getCurrentFloor());

        updateMenuState();
    }

    /**
     * Remove uncommitted edits to the graph when closing the graph editor.
     */
    public void discardPending()
    {
        // remove single candidate node from unintended adds
        if (pendingNode != null && pendingNode.getEdges().size() == 0) {
            // Only a lone pending node with no edges, left by a single tap, is removed; nodes
            // already in a chain stay.
            graph.pruneNode(pendingNode);
        }
        pendingNode = null;
        pendingChange = false;
    }

    /**
     * Finish the pending edit, mark outdoor edges, save and reload the floor.
     */
    public void refresh()
    {

        // In merge mode the merge is completed at the toolbar center; otherwise a stray pending
        // node is dropped.
        if (isMerging()) {
            commitToolEdit();
        } else {
            discardPending();
            updateMenuState();
        }
        // Must run before commitEdits, which clears the levels this pass reads.
        markOutdoorEdges();
        commitEdits();
        loadFloor(host.getCurrentFloor());
        host.pauseMap();
        toolbar.draw();
        // activateTool is deferred by 100 ms instead of running inline.
        DelayedTask.runDelayed(new Runnable(){

            @Override
            public void run()
            {
                activateTool();
            }
            
        }, 100L);
    }
}
