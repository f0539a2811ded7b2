/*
 * A named region of a site, with an optional polygon of Location vertices and a proximity level
 * that starts as unknown. Regions sort by proximity through ProximityLevel.compareByValue, not by
 * id or name.
 */
package com.telmeno.models;

import android.location.Location;

import com.telmeno.proximity.ProximityLevel;

import java.util.ArrayList;

public class Region implements Comparable<Region>{

	protected int id;
	protected int siteId;
	protected String name;

	protected ArrayList<Location> polygon;

	protected ProximityLevel proximity = ProximityLevel.NRProximityUnknown;

	@Override
	public int compareTo(Region region) {
		return ProximityLevel.compareByValue(proximity, region.proximity);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Location> getPolygon() {
		return polygon;
	}


	public ProximityLevel getProximity() {
		return proximity;
	}

	public int getSiteId() {
		return siteId;
	}

	public boolean hasAltitude() {
		// Decided by the first vertex alone; a null polygon counts as having no altitude.
		return polygon == null ? false : polygon.get(0).hasAltitude();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPolygon(ArrayList<Location> polygon) {
		this.polygon = polygon;
	}

	public void setSiteId(int id) {
		this.siteId = id;
	}

	@Override
	public String toString() {
		return name;
	}
}
