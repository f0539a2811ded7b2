package com.telmeno.beacon;

import com.telmeno.storage.AndroidLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
	Dijkstra's shortest-path algorithm over a list of undirected edges
*/
public class PathFinder {
	/**
	 * computeShortestPaths must run before buildPath, because the four maps and sets below are
	 * only created there.
	 */
	private final List<Edge> edges; // set by constructor
	private Set<Vertex> settled;
	private Set<Vertex> frontier;
	private Map<Vertex, Integer> distances;
	private Map<Vertex, Vertex> predecessors; // shortest path tree; used to retrieve the path

	public PathFinder(List<Edge> edges) { this.edges = edges; } // ctor

	/**
	 * If going through u shortens the path to v, record the new distance and u as v's predecessor,
	 * and queue v for a later pick.
	 */
	private void relaxNeighbors(Vertex u) { // re-labeling
		for (Vertex v : getNeighbors(u)) {
			// An unreached vertex reports Integer.MAX_VALUE, so any path to it counts as shorter.
			if (getDistance(v) > getDistance(u) + getEdgeWeight(u, v)) {
				distances.put(v, getDistance(u) + getEdgeWeight(u, v));
				predecessors.put(v, u); // build tree
				frontier.add(v); // add for next poll
			}
		} // loop over neighbors
	} //  relaxNeighbors

	/**
	 * Scans every edge and takes the first one that links the two vertices in either direction.
	 * Returns 0 when no edge links them. The length is truncated, so 12.9 becomes 12.
	 */
	private int getEdgeWeight(Vertex from, Vertex to) {
		int length = 0;
		Edge link = null;
		for (Edge e : edges) { 
			if ((e.getStartVertex() == from && e.getEndVertex() == to) // A ==> B
				  || (e.getStartVertex() == to && e.getEndVertex() == from)) { // B ==> A
				link = e; 
				break;
			}
		}
		if (link != null) { length = (int)link.getLength(); }
		return length; 
	} // getEdgeWeight

	/**
	 * Linear scan instead of a priority queue. On ties, the first vertex in set iteration order
	 * wins.
	 */
	private Vertex pickClosest(Set<Vertex> vertexes) {
		Vertex closestVertex = null;
		for (Vertex v : vertexes) {
			if (closestVertex == null || getDistance(v) < getDistance(closestVertex)) { 
				closestVertex = v; 
			} // finds lowest distance
		}
		return closestVertex;
	} // pickClosest

	private List<Vertex> getNeighbors(Vertex v) { return v.getNeighbors(); }

	private int getDistance(Vertex v) {
		Integer d = distances.get(v);
		return (d == null) ? Integer.MAX_VALUE : d;
	} // getDistance

	/**
	 * Clears all results from any earlier run before starting from the new source.
	 */
	public void computeShortestPaths(Vertex source) { // Dijkstra's algorithm proper
		settled = new HashSet<Vertex>();
		frontier = new HashSet<Vertex>();
		distances = new HashMap<Vertex, Integer>();
		predecessors = new HashMap<Vertex, Vertex>(); // shortest path tree; used to retrieve the path	
		distances.put(source, 0);
		frontier.add(source); // push
		while (frontier.size() > 0) {
			Vertex vertex = pickClosest(frontier); // poll();
			settled.add(vertex);
			frontier.remove(vertex);
			relaxNeighbors(vertex); // node re-labeling
		} // iterative expansion through entire map
	} // computeShortestPaths

	public LinkedList<Vertex> buildPath(Vertex target) { 
		LinkedList<Vertex> path = new LinkedList<Vertex>();
		Vertex vertex = target, antecedent = null;
		// Also returns null when the target is the source itself, since the source never gets a
		// predecessor.
		if (predecessors.get(target) == null) {
			AndroidLog.logError(PathFinder.class.getSimpleName(), "/*dbg*/dbg can not find path");
			return null;
		}
		while (vertex != null) {
			path.add(vertex);
			antecedent = predecessors.get(vertex);
			if (antecedent == null) { break; }
			vertex = antecedent; 
		}
		// The walk goes from the target back to the source, so reversing makes the path start at
		// the source.
		Collections.reverse(path);
		return path;
	} // buildPath

} // PathFinder
