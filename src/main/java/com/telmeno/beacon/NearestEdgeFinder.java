/*
 * Does all its work in the constructor and leaves the nearest edge, the projected point and a map
 * ordered by distance for the getters. With no matching edge, both results stay null.
 */
package com.telmeno.beacon;

import com.telmeno.storage.GeoMath;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
	checks all edges at the position's altitude; ranks them by squared distance to the position's projection on each edge
*/
public class NearestEdgeFinder {
	private GeoPoint nearestPoint = null;
	private Edge nearestEdge = null;
	private Map<Double, Edge> distanceToEdges = new TreeMap<Double, Edge>();

	public NearestEdgeFinder(GeoPoint position, List<Edge> edges) {
		double lowestCost = 1000000.0;
		for (Edge edge : edges) {
			// Altitudes must match exactly at both ends, so edges on other floors and sloped edges
			// are skipped.
			if (position.getAltitude() != edge.getStartVertex().getPosition().getAltitude()
			  || position.getAltitude() != edge.getEndVertex().getPosition().getAltitude()) { continue; }
			GeoPoint nearest = edge.projectPoint(position);
			double distance = 
				GeoMath.square(nearest.getLongitude() - position.getLongitude()) + GeoMath.square(nearest.getLatitude() - position.getLatitude()); // squared, no root
			// Keys are distances, so of two edges at the same distance only the later one stays in
			// the map.
			distanceToEdges.put(distance, edge);
			// Using <= lets the later edge win ties; distances above 1000000.0 are never chosen.
			if (distance <= lowestCost) { 
				nearestPoint = nearest;
				nearestEdge = edge;
				lowestCost = distance;
			}
		}
	} // NearestEdgeFinder

	public GeoPoint getNearestPoint() { return nearestPoint; }
	public Edge getNearestEdge() { return nearestEdge; }
	public Map<Double, Edge> getDistanceToEdges() { return distanceToEdges; }
	
} // NearestEdgeFinder
