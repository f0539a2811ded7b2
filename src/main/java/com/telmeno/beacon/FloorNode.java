/*
 * Describes one floor of a building: its level, cell id, geo-referenced links and the Floor whose
 * tracks it positions. Neighbouring floors are found by scanning the owning building's floor list.
 * The elevation combines a base value with the site's version and priority. Setting the floor
 * writes that elevation into the floor's tracks at once, so the building, its coordinate system
 * and the base elevation must already be set.
 */
package com.telmeno.beacon;

import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.d.d.bluespot.ProjectedNode;
import com.telmeno.d.d.bluespot.WorldFileMapLayer;

public class FloorNode { // map data record for a node within a building
	private int cellId; // location id
	private int floorLevel;
	private String nodeName;
	private double baseElevation;
	private Floor floor;
	private GeoReferenceResource outdoorLink;
	private GeoReferenceResource indoorLink;
	private GeoReferenceResource auxLink;
	private Building building; 
	
	/**
	 * The indoor link wins over the outdoor one; the aux link is never returned here.
	 */
	public GeoReferenceResource getActiveLink() { return hasIndoorLink() ? indoorLink : hasOutdoorLink() ? outdoorLink : null; }
	public FloorNode findNodeAbove() { 
		// Finds the smallest level above this one; with levels -1, 0 and 2, from 0 it returns the
		// level-2 node, and the top floor returns itself rather than null.
		FloorNode above = this; int level = 1000; 
		for (FloorNode other : this.getBuilding().getNodes()) {
			if (other.getFloorLevel() > this.getFloorLevel() && other.getFloorLevel() < level) {
				above = other;
				level = other.getFloorLevel();
			}
		}
		return above; 
	} // findNodeAbove
	public FloorNode findNodeBelow() { 
		// Mirror of findNodeAbove: the largest level below, or this node when none is lower.
		FloorNode below = this; int level = -1000; 
		for (FloorNode other : this.getBuilding().getNodes()) {
			if (other.getFloorLevel() < this.getFloorLevel() && other.getFloorLevel() > level) {
				below = other;
				level = other.getFloorLevel();
			}
		}
		return below; 
	} // findNodeBelow
	public String buildIdentifier() { 
		// Spaces and underscores become hyphens so that '_' only separates the parts; e.g. name
		// "Main hall", level 1 and building "North_Wing" give
		// "Main-hall_floor1_buildingNorth-Wing".
		return this.getNodeName().replace(' ', '-').replace('_', '-') + "_floor" + this.getFloorLevel() + "_building" + building.getBuildingName().replace(' ', '-').replace('_', '-');
	}
	public double getElevation() { // impacted by priority, version
		PositioningConfig config = building.getCoordinateSystem().getSite();
		// E.g. base 12.5, version 2 and priority 1 give 15.5.
		return baseElevation + (double)config.getVersion() + (double)config.getPriority();
	}
	
	/**
	 * These casts fail if a different GeoReferenceResource type was stored.
	 */
	public WorldFileMapLayer getIndoorLink() { return (WorldFileMapLayer)indoorLink; }
	public ProjectedNode getOutdoorLink() { return (ProjectedNode)outdoorLink; }
	public GeoReferenceResource getAuxLink() { return auxLink; }
	public Building getBuilding() { return building; }
	public Floor getFloor() { return floor; } // collection of areas, not point coordinates

	public int getCellId() { return cellId; }
	public int getFloorLevel() { return floorLevel; }
	public String getNodeName() { return nodeName; }

	public boolean hasIndoorLink() { return indoorLink != null; }
	public boolean hasLink() { return hasIndoorLink() || hasOutdoorLink(); }
	public boolean hasOutdoorLink() { return outdoorLink != null; }

	public void setIndoorLink(WorldFileMapLayer indoorLink) { this.indoorLink = indoorLink; }
	public void setOutdoorLink(GeoReferenceResource outdoorLink) { this.outdoorLink = outdoorLink; }
	public void setBuilding(Building building) { this.building = building; }
	/**
	 * The elevation is applied once, here; later changes to the base elevation or the site config
	 * do not reach the floor's tracks.
	 */
	public void setFloor(Floor floor) { this.floor = floor; floor.applyElevation(getElevation()); }

	public void setCellId(int cellId) { this.cellId = cellId; }
	public void setFloorLevel(int floorLevel) { this.floorLevel = floorLevel; }
	public void setNodeName(String nodeName) { this.nodeName = nodeName; }
	public void setBaseElevation(double baseElevation) { 
		this.baseElevation = baseElevation; 
	}

} // FloorNode
