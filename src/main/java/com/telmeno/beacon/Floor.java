/*
 * Holds the tracks of one floor, flattens their edges on request and pushes one elevation onto
 * every track.
 */
package com.telmeno.beacon;

import java.util.ArrayList;
import java.util.List;

public class Floor { // all areas of a building at a single altitude
	private int floorNumber;
	private List<Track> areas = new ArrayList<Track>();
	public void addArea(Track area) { areas.add(area); }

	public ArrayList<Edge> getEdges() { 
		ArrayList<Edge> result = new ArrayList<Edge>();
		// Builds a new list on each call from every track's toMarkers().
		for (Track a : this.getTracks()) { result.addAll(a.toMarkers()); }
		return result; 
	}
	
	public int getFloorNumber() { return floorNumber; }
	public List<Track> getTracks() { return areas; }
	
	/**
	 * Invoked by FloorNode.setFloor with that node's computed elevation.
	 */
	public void applyElevation(double elevation) {
		for (Track leg : areas) {
			leg.setAllAltitudes(elevation);
		}
	} // applyElevation
	
	public void setFloorNumber(int floorNumber) { this.floorNumber = floorNumber; }

} // Floor
