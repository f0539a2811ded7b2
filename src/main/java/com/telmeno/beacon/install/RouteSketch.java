package com.telmeno.beacon.install;

import com.telmeno.beacon.Edge;
import com.telmeno.beacon.Edge.EdgeKind;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.NearestEdgeFinder;
import com.telmeno.beacon.PathFinder;
import com.telmeno.beacon.Vertex;
import com.telmeno.d.d.bluespot.GraphSession;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * For transient creation and manipulation of route edges
 */
public class RouteSketch {

    /**
     * root object for all graph editor operations
     */
    GraphSession graph = null;

    /**
     * the computed shortest path in the current {@link #graph}
     * 
     */
    private LinkedList<Vertex> route = null;
    private Vertex start = null;

    private List<Vertex> tempNodes = new ArrayList<>();

    private List<Edge> tempEdges = new ArrayList<>();

    /**
     * the route's end node
     */
    private Vertex to = null;

    private boolean ready = false;
    private List<Vertex> newNodes = new ArrayList<>();

    private List<Edge> newEdges = new ArrayList<>();

    /**
     * @return the edges and floor edges of the current graph
     */
    private List<Edge> collectEdges() {
        // Routing and snapping both see graph edges plus floor edges.
        List<Edge> edges = new ArrayList<Edge>(graph.getEdges());
        edges.addAll(graph.getFloorEdges());
        return edges;
    }

    /**
     * single static instance
     */
    private static final RouteSketch instance = new RouteSketch();

    /**
     * @return the instance
     */
    public static final RouteSketch getInstance() {
        return instance;
    }

    /**
     * Remove the end node and its edges from the graph.
     */
    private void removeNewItems() {
        // Undoes addStartPoint: edges are removed before their nodes are pruned, and the lists are
        // replaced for the next call.
        List<Edge> edges = newEdges;
        for (Edge e : edges) {
            graph.removeEdge(e);
        }

        List<Vertex> nodes = newNodes;
        for (Vertex n : nodes) {
            graph.pruneNode(n);
        }

        to = null;
        newNodes = new ArrayList<>();
        newEdges = new ArrayList<>();
    }

    /**
     * Remove the start node and its edges from the graph.
     */
    private void removeTempItems() {
        List<Edge> edges = tempEdges;
        for (Edge e : edges) {
            graph.removeEdge(e);
        }

        List<Vertex> nodes = tempNodes;
        for (Vertex n : nodes) {
            graph.pruneNode(n);
        }

        start = null;
        tempNodes = new ArrayList<>();
        tempEdges = new ArrayList<>();
    }

    /**
     * Compute a route between the {@link #start} node and the {@link #to} node. It is safe to leave start node, to node
     * unresolved.
     * 
     * @return a linked list of nodes representing the shortest path
     */
    public LinkedList<Vertex> computeRoute() {
        // With either end unset, the last computed route is returned unchanged, or null if none
        // was computed.
        if (start != null && to != null) {
            List<Edge> edges = collectEdges();
            PathFinder runner = new PathFinder(edges);
            runner.computeShortestPaths(start);
            route = runner.buildPath(to);
        }
        return route;
    }

    /**
     * @return true once {@link #markReady()} has been called
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Simply return {@link #to} state
     * 
     * @return true when an end node is set
     */
    public boolean hasEnd() {
        return to != null;
    }

    public void reset() {
        route = null;
        // graph stays null until reset binds it, so reset must be called before either add method.
        graph = MapEditor.getInstance().getGraph();
        removeTempItems();
        removeNewItems();
    }

    /**
     * 
     * @param point
     */
    public void addStartPoint(GeoPoint point) {
        // The previous end items are removed first and ready is cleared, so a new end needs
        // markReady again.
        if (point != null) {
            removeNewItems();
            ready = false;
            NearestEdgeFinder finder = new NearestEdgeFinder(point, collectEdges());
            GeoPoint place = finder.getNearestPoint();
            Edge edge = finder.getNearestEdge();
            if (edge == null) {
                return;
            }
            // The tapped point becomes the end node, linked to a bridge node at the nearest point
            // of the nearest edge. The bridge is tied to both ends of that edge, leaving the edge
            // itself unsplit.
            to = new Vertex(point, UUID.randomUUID().toString());
            Vertex bridge = new Vertex(place, UUID.randomUUID().toString());
            newNodes.add(to);
            newNodes.add(bridge);
            Edge e1 = graph.addEdge(to, bridge, EdgeKind.INDOOR);
            Edge e2 = graph.addEdge(bridge, edge.getStartVertex(), EdgeKind.INDOOR);
            Edge e3 = graph.addEdge(bridge, edge.getEndVertex(), EdgeKind.INDOOR);
            newEdges.add(e1);
            newEdges.add(e2);
            newEdges.add(e3);
        }

    }

    public void markReady() {
        ready = true;
    }

    /**
     * 
     * @param point
     */
    public void addTempRoute(GeoPoint point) {
        if (point != null) {
            // The previous start items are removed even when no nearest edge is found below, which
            // leaves start null.
            removeTempItems();
            NearestEdgeFinder finder = new NearestEdgeFinder(point, collectEdges());
            GeoPoint place = finder.getNearestPoint();
            Edge edge = finder.getNearestEdge();
            if (edge != null) {
                // Built like the end in addStartPoint: the start node, a bridge on the nearest
                // edge, and three edges recorded for removal.
                start = new Vertex(point, UUID.randomUUID().toString());
                Vertex temp = new Vertex(place, UUID.randomUUID().toString());
                tempNodes.add(start);
                tempNodes.add(temp);
                Edge e1 = graph.addEdge(start, temp, EdgeKind.INDOOR);
                Edge e2 = graph.addEdge(temp, edge.getStartVertex(), EdgeKind.INDOOR);
                Edge e3 = graph.addEdge(temp, edge.getEndVertex(), EdgeKind.INDOOR);
                tempEdges.add(e1);
                tempEdges.add(e2);
                tempEdges.add(e3);
            }
        }
    }
}
