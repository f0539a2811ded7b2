/*
 * Represents a graph node at a geographic position tagged with a cell id, and holds the edges that
 * touch it. Edge adds itself to and removes itself from this list, so neighbor queries derive from
 * whatever edges currently reference this vertex. Floor and building membership are decided by the
 * cell id alone.
 */
package com.telmeno.beacon;

import java.util.ArrayList;

public class Vertex {
	private GeoPoint position;
	private ArrayList<Edge> edges = new ArrayList<Edge>();
	private String vertexName; // node id
	private int cellId; // location id

	public Vertex(GeoPoint position, String id) {
		this.vertexName = id; 
		this.position = position;
	}
	public Vertex(GeoPoint position, String id, int cellId) { 
		this(position, id);
		setCellId(cellId);
	}
	/**
	 * Called from Edge when it connects; duplicates are not checked.
	 */
	public void addEdge(Edge a) {
		edges.add(a); 
	}
	
	public ArrayList<Vertex> getLowerNeighbors() {
		ArrayList<Vertex> lowerNeighbors = new ArrayList<Vertex>();
		for (Vertex neighbor : getNeighbors()) {
			// Strict comparison: neighbours at the same altitude are neither lower nor higher.
			if (this.getAltitude() > neighbor.getAltitude()) {
				lowerNeighbors.add(neighbor);
			}
		}
		return lowerNeighbors;
	}
	public ArrayList<Vertex> getNeighborsOnFloor(FloorNode floor) {
		ArrayList<Vertex> floorVertices = new ArrayList<Vertex>();
		for (Vertex neighbor : getNeighbors()) {
			if (neighbor.isOnFloor(floor)) {
				floorVertices.add(neighbor);
			}
		}
		return floorVertices;
	}
	/**
	 * Collects each edge's far endpoint. A vertex joined by two edges appears twice, and an edge
	 * with both ends on this vertex contributes nothing.
	 */
	public ArrayList<Vertex> getNeighbors() {
		ArrayList<Vertex> result = new ArrayList<Vertex>();
		for (Edge connection : edges) {
			if (connection.getStartVertex() != this) { result.add(connection.getStartVertex()); }
			if (connection.getEndVertex() != this) { result.add(connection.getEndVertex()); }
		}
		return result;
	}
	public ArrayList<Edge> getEdges() { return edges; }
	public ArrayList<Vertex> getHigherNeighbors() {
		ArrayList<Vertex> higherNeighbors = new ArrayList<Vertex>();
		for (Vertex neighbor : getNeighbors()) {
			if (this.getAltitude() < neighbor.getAltitude()) {
				higherNeighbors.add(neighbor);
			}
		}
		return higherNeighbors;
	}

	public int getCellId() { return cellId; }
	public String getName() { return vertexName; }
	public GeoPoint getPosition() { return position; }
	public double getAltitude() { return position.getAltitude(); }

	public boolean isAdjacentTo(Vertex other) {
		for (Edge connection : edges) {
			if (connection.getStartVertex() == other || connection.getEndVertex() == other) { 
				return true;
			}
		}
		return false;
	}
	public boolean isInBuilding(Building building) {
		return building.findNodeByCellId(cellId) != null;
	}
	/**
	 * Floor membership is only a cell id match; positions are not compared.
	 */
	public boolean isOnFloor(FloorNode floor) {
		return cellId == floor.getCellId();
	}

	public void removeEdge(Edge a) { edges.remove(a); }
	
	public void setCellId(int cellId) { this.cellId = cellId; }
	public void setPosition(GeoPoint position) { this.position = position; }
	/**
	 * Changes the altitude on the held position object instead of replacing it.
	 */
	public void setAltitude(double altitude) { position.setAltitude(altitude); }


} // Vertex
