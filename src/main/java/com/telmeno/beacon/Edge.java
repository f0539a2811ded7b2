/*
 * Models an undirected link between two vertices of the routing graph and keeps each endpoint's
 * edge list in step with it. The constructor and both endpoint setters go through connectVertices
 * and detachVertices, so a vertex's edges match the edges that reference it. Geometry treats
 * longitude as x and latitude as y. intersect finds where two same-altitude segments cross,
 * findIntersections collects those crossings against a list, and projectPoint snaps a point onto
 * the segment.
 */
package com.telmeno.beacon;

import com.telmeno.storage.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Edge {
	private String edgeId;
	private int cost;
	private Vertex startVertex;
	private Vertex endVertex;
	private EdgeKind kind;

	public static enum LinkSource {
		UNKNOWN(-1),
		NAO_INDOOR(16),
		NAO_OUTDOOR(7);
		
		public final int code;
		private LinkSource(int linkCode) { this.code = linkCode; }
	}; // LinkSource
	
	public static enum EdgeKind {
		INDOOR(0), 
		OUTDOOR(1), 
		BUILDING_TRANSITION(2),
		FLOOR_TRANSITION(3); 

		public final int code;
		private EdgeKind(int t) { this.code = t; }
		/**
		 * Linear scan over the constants; an unrecognised code returns null rather than throwing,
		 * so callers must check the result.
		 */
		public static EdgeKind fromCode(int code) {
			for (EdgeKind type : values()) {
				if (type.code == code) return type;
			}
			return null;
		} // fromCode
	} // EdgeKind
	
	public Edge(Vertex startVertex, Vertex endVertex, EdgeKind kind, String aId, int cost) {
		// A null or empty id gets a random UUID string, so every edge has a non-empty id, which
		// findIntersections uses to skip the edge itself.
		this.edgeId = (aId==null || aId.isEmpty()) ? UUID.randomUUID().toString() : aId;
		this.kind = kind;
		this.startVertex = startVertex; 
		this.endVertex = endVertex; 
		this.cost = cost;
		// Registers this edge on both vertices, so constructing an Edge on its own changes the
		// vertices' edge lists and neighbor sets.
		connectVertices();
	} // ctor

	private void connectVertices() {
		startVertex.addEdge(this);
		endVertex.addEdge(this);
	}

	public int getCost() { return cost; }
	public String getEdgeId() { return edgeId; }
	/**
	 * Distance between the endpoint positions, computed on each call; PathFinder truncates it to
	 * an int weight.
	 */
	public double getLength() { return startVertex.getPosition().distanceTo(endVertex.getPosition()); }
	public Vertex getStartVertex() { return startVertex; }
	public Vertex getEndVertex() { return endVertex; }
	public EdgeKind getKind() { return kind; }
	/**
	 * Uses reference identity; a vertex that is neither endpoint gives null.
	 */
	public Vertex getOtherVertex(Vertex pivot) { return (startVertex==pivot) ? endVertex : (endVertex==pivot) ? startVertex : null; }

	/**
	 * Returns the endpoint on the given floor that sits above the other end; e.g. start on the
	 * floor at altitude 10 and end at 5 gives start. Equal altitudes or no endpoint on the floor
	 * give null.
	 */
	public Vertex getHigherEndpoint(FloorNode floor) { 
		return (startVertex.isOnFloor(floor) && endVertex.getAltitude() < startVertex.getAltitude()) ? startVertex : 
			   (endVertex.isOnFloor(floor) && startVertex.getAltitude() < endVertex.getAltitude()) ? endVertex : null; 
	} 
	/**
	 * Same test with the comparison reversed: the on-floor endpoint that sits below the other end,
	 * or null.
	 */
	public Vertex getLowerEndpoint(FloorNode floor) { 
		return (startVertex.isOnFloor(floor) && endVertex.getAltitude() > startVertex.getAltitude()) ? startVertex : 
			   (endVertex.isOnFloor(floor) && startVertex.getAltitude() > endVertex.getAltitude()) ? endVertex : null; 
	}
	public boolean touchesVertexNamed(String name) { return startVertex.getName().equals(name) || endVertex.getName().equals(name); }

	// crossing point of two horizontal edges; a shared endpoint counts as a crossing
	public GeoPoint intersect(Edge other) {
		if (isVertical() || other.isVertical()) {
			return null;
		}
		// Shared endpoints are checked first, so touching segments return the stored point rather
		// than a computed one.
		if (startVertex.getPosition().isSamePoint(other.startVertex.getPosition())) {
			return startVertex.getPosition();
		}
		if (endVertex.getPosition().isSamePoint(other.startVertex.getPosition())) {
			return endVertex.getPosition();
		}
		if (startVertex.getPosition().isSamePoint(other.endVertex.getPosition())) {
			return startVertex.getPosition();
		}
		if (endVertex.getPosition().isSamePoint(other.endVertex.getPosition())) {
			return endVertex.getPosition();
		}
		double x1 = getStartVertex().getPosition().getLongitude();
		double y1 = getStartVertex().getPosition().getLatitude();
		double x2 = getEndVertex().getPosition().getLongitude();
		double y2 = getEndVertex().getPosition().getLatitude();
		double x3 = other.getStartVertex().getPosition().getLongitude();
		double y3 = other.getStartVertex().getPosition().getLatitude();
		double x4 = other.getEndVertex().getPosition().getLongitude();
		double y4 = other.getEndVertex().getPosition().getLatitude();
		double dx12 = x1 - x2;
		double dy34 = y3 - y4;
		double dy12 = y1 - y2;
		double dx34 = x3 - x4;
		// Intersection of the two infinite lines. Example: (0,0)-(2,2) against (0,2)-(2,0) gives
		// denominator -8, cross12 0 and cross34 -4, hence x = -8/-8 = 1 and y = 1, the midpoint.
		double denominator = dx12 * dy34 - dy12 * dx34;
		if (denominator == 0.0) { return null; } // parallel lines
		double cross12 = x1 * y2 - y1 * x2;
		double cross34 = x3 * y4 - y3 * x4;
		double x = (dx34 * cross12 - dx12 * cross34) / denominator;
		double y = (dy34 * cross12 - dy12 * cross34) / denominator;
		// The crossing takes this edge's start altitude.
		GeoPoint crossing = new GeoPoint(x, y, getStartVertex().getPosition().getAltitude());
		// Accepted when x falls within both segments' x ranges, and y within the y range of any
		// segment whose endpoints share a longitude.
		if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && x >= Math.min(x3, x4) && x <= Math.max(x3, x4)
				&& (x1 != x2 || (y >= Math.min(y1, y2) && y <= Math.max(y1, y2)))
				&& (x3 != x4 || (y >= Math.min(y3, y4) && y <= Math.max(y3, y4)))) {
			return crossing;
		}
		// Fallback: the crossing lies inside this segment's bounding box and coincides with one of
		// the other edge's endpoints.
		if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)
				&& (crossing.isSamePoint(other.getStartVertex().getPosition()) || crossing.isSamePoint(other.getEndVertex().getPosition()))) {
			return crossing;
		}
		// Symmetric fallback: inside the other segment's box and on one of this edge's endpoints.
		if (x >= Math.min(x3, x4) && x <= Math.max(x3, x4) && y >= Math.min(y3, y4) && y <= Math.max(y3, y4)
				&& (crossing.isSamePoint(getStartVertex().getPosition()) || crossing.isSamePoint(getEndVertex().getPosition()))) {
			return crossing;
		}
		return null;
	}

	// crossings with the other edges, sorted by the comparator relative to the start point
	public ArrayList<LocatedMeasurement> findIntersections(ArrayList<Edge> edges) {
		ArrayList<LocatedMeasurement> intersections = new ArrayList<LocatedMeasurement>();
		for (Edge edge : edges) {
			// Compares ids, so this edge can appear in the list without matching itself.
			if (edge.getEdgeId().equals(edgeId)) { continue; }
			GeoPoint point = intersect(edge);
			if (point != null) {
				// Each result pairs the crossing point with the edge that was crossed, not with
				// this edge.
				intersections.add(new LocatedMeasurement(point, edge));
			}
		}
		Collections.sort(intersections, new DistanceComparator(startVertex.getPosition()));
		return intersections;
	}

	/**
	 * True whenever the two end altitudes differ at all, including sloped links.
	 */
	public boolean isVertical() { return startVertex.getAltitude() != endVertex.getAltitude(); }
	public boolean isOnFloor(FloorNode floor) { return startVertex.isOnFloor(floor) && endVertex.isOnFloor(floor); }

	// closest point of this segment to the given point
	public GeoPoint projectPoint(GeoPoint point) {
		double[] offset = new double[3];
		double[] direction = new double[3];
		offset[0] = point.getLongitude() - startVertex.getPosition().getLongitude();
		offset[1] = point.getLatitude() - startVertex.getPosition().getLatitude();
		offset[2] = point.getAltitude() - startVertex.getPosition().getAltitude();
		direction[0] = endVertex.getPosition().getLongitude() - startVertex.getPosition().getLongitude();
		direction[1] = endVertex.getPosition().getLatitude() - startVertex.getPosition().getLatitude();
		direction[2] = endVertex.getPosition().getAltitude() - startVertex.getPosition().getAltitude();
		double lengthSquared = GeoMath.square(direction[0]) + GeoMath.square(direction[1]) + GeoMath.square(direction[2]);
		double dot = offset[0] * direction[0] + offset[1] * direction[1] + offset[2] * direction[2];
		// Fraction along the segment, clamped to [0,1] so the result stays on it; a zero-length
		// edge yields its start. Example: start (0,0,0), end (4,0,0), point (1,3,0): dot 4,
		// length² 16, fraction 0.25, result (1,0,0). Point (6,1,0) gives 1.5, clamped to 1, result
		// (4,0,0).
		double fraction = GeoMath.clamp(lengthSquared != 0.0 ? dot / lengthSquared : 0.0, 0.0, 1.0);
		return new GeoPoint(startVertex.getPosition().getLongitude() + direction[0] * fraction,
				startVertex.getPosition().getLatitude() + direction[1] * fraction,
				startVertex.getPosition().getAltitude() + fraction * direction[2]);
	}

	/**
	 * Goes through the setters so that both the old and the new vertex have their edge lists
	 * updated.
	 */
	public void replaceVertex(Vertex search, Vertex replacement) {
		if (startVertex == search) {
			setStartVertex(replacement);
		} else {
			setEndVertex(replacement);
		}
	}
	public void setCost(int cost) { this.cost = cost; } 
	public void setStartVertex(Vertex vertex) {
		// Detaching before the swap takes the edge off the old vertex; without it the old vertex
		// would keep listing this edge.
		detachVertices();
		this.startVertex = vertex;
		connectVertices();
	}
	public void setEndVertex(Vertex vertex) {
		detachVertices();
		this.endVertex = vertex; 
		connectVertices();
	}
	public void setKind(EdgeKind mode) { this.kind = mode; }
	/**
	 * Removes this edge from both endpoints' lists, while the edge itself still references them.
	 */
	public void detachVertices() {
		endVertex.removeEdge(this);
		startVertex.removeEdge(this);
	}

} // Edge
