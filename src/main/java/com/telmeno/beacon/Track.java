/*
 * Polygon of GeoPoints built with addPoint, which also tracks the longest consecutive segment and
 * its bearing. computeArea closes the ring and stores the area that getArea and AreaComparator
 * read, so it must run first. The centroid is cached on first request, and containsPoint serves
 * GeoPoint's region lookup.
 */
package com.telmeno.beacon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.UUID;

public class Track {
	
	private String label;
	private int trackId = 0;
	private ArrayList<GeoPoint> points;
	private float bearing = 0f;
	private Segment maxSegment;
	private double maxDistance = 0, area = 0;
	private GeoPoint centroid;
	
	
	public Track() {
		this(0, "", 0);
	}
	

	public Track(int id, String desc, int avgColor) {
		trackId = id;
		label = desc;
		points = new ArrayList<GeoPoint>();
		maxDistance = 0;
		bearing = 0;
	}
	
	public Track(String colorString, String desc, int avgColor) {
		this(parseColor(colorString), desc, avgColor);
	}
	

	/**
	 * "null" or "none" in any case gives 0x11ffffff; otherwise "#" becomes "BB", so "#FF0000"
	 * parses as 0xBBFF0000, which is a negative int after the cast. A null string throws.
	 */
	public static int parseColor(String colorString) {
		int color = 0x11ffffff;
		if (!(colorString.equalsIgnoreCase("null") || colorString.equalsIgnoreCase("none"))) {
			colorString = colorString.replace("#", "BB");			
			color = (int) Long.parseLong(colorString, 16);
		}
		return color;
	}
	

	private int estimateLabelWidth() {
		if (hasLabel()) {
			// Integer math: an 8-character label gives 8 × 25 × 3 / 5 = 120.
			return label.length() * 25 * 3 / 5;
		} else {
			return 0;
		}
	}
	

	public void addPoint(GeoPoint gp) {
		// Only consecutive pairs count; a tie keeps the earlier segment.
		if (points.size() > 0) {
			GeoPoint op = points.get(points.size() - 1);
			double distance = op.distanceTo(gp);
			if (distance > maxDistance) {
				maxDistance = distance;
				maxSegment = new Segment(op, gp);
				bearing = maxSegment.computeBearing();
			}
		}
		points.add(gp);
	}
	

	public float getBearing() {
		return bearing;
	}
	

	public void closeRing() {
		// Throws on an empty track; the closing point goes through addPoint, so the closing edge
		// can become the max segment.
		GeoPoint firstPoint = points.get(0);
		GeoPoint lastPoint = points.get(points.size() - 1);
		if (!firstPoint.isSamePoint(lastPoint)) {
			addPoint(firstPoint);
		}
	}

	
	
	// Shoelace formula on metric offsets from the first point
	public void computeArea() {
		area = 0;
		// After closing, the first and last offsets are zero, so their shoelace terms vanish and
		// the interior loop covers the whole ring.
		closeRing();
		int count = points.size();
		double[] diffX = new double[count];
		double[] diffY = new double[count];
		diffX[0] = 0;
		diffY[0] = 0;
		GeoPoint op = points.get(0);
		for (int i = 1; i < count; i++) {
			GeoPoint pi = points.get(i);
			// Each offset is the metre distance to a point that shares the other coordinate with
			// the first point, signed by direction.
			diffY[i] = Math.signum(pi.getLongitude() - op.getLongitude()) * op.distanceTo(new GeoPoint(pi.getLongitude(), op.getLatitude(), 0));
			diffX[i] = Math.signum(pi.getLatitude() - op.getLatitude()) * op.distanceTo(new GeoPoint(op.getLongitude(), pi.getLatitude(), 0));
		}
		for (int i = 1; i < count - 1; i++) {
			area += diffY[i] * (diffX[i + 1] - diffX[i - 1]);
		}
		area /= 2;
		if (area > 0) {
			area = Math.abs(area);
		} else if (area < 0) {
			
		} else {
			
		}
		// Either traversal direction yields the same positive area.
		area = Math.abs(area);
	}
	
	/**
	 * Builds a fan of triangles from points[0] in degree offsets, with tempA as twice each signed
	 * area. For (0,0),(1,0),(0,1) the single triangle gives tempA = 1 and centroid (1/3, 1/3).
	 * Fewer than three points leave cumulZ at zero and the coordinates NaN.
	 */
	public void computeCentroid() {
		double cumulX = 0, cumulY = 0, cumulZ = 0, tempX, tempY, tempA;
		for (int i = 1; i < points.size() - 1; i++) {
			tempX = points.get(i).getLongitude() - points.get(0).getLongitude();
			tempY = points.get(i).getLatitude() - points.get(0).getLatitude();
			tempA = tempX * (points.get(i + 1).getLatitude() - points.get(0).getLatitude()) - (points.get(i + 1).getLongitude() - points.get(0).getLongitude()) * tempY;
			cumulX += (tempX + (points.get(i + 1).getLongitude() - points.get(0).getLongitude())) * tempA;
			cumulY += (tempY + (points.get(i + 1).getLatitude() - points.get(0).getLatitude())) * tempA;
			cumulZ += tempA;
		}
		cumulX /= (cumulZ * 3);
		cumulY /= (cumulZ * 3);
		cumulX += points.get(0).getLongitude();
		cumulY += points.get(0).getLatitude();
		centroid = new GeoPoint(cumulX, cumulY, points.get(0).getAltitude());
	}
	

	
	
	// Ray casting: each polygon edge crossed by a ray from the point toggles the result
	public boolean containsPoint(GeoPoint point, boolean strictly) {
		// With strictly set, altitude must exactly equal the first point's; an empty track throws.
		if (!strictly || point.getAltitude() == getPoints().get(0).getAltitude()) {
		  double x = point.getLongitude(), y = point.getLatitude();
		  int  i, j;
		  boolean result = false;
		  // j starts at the last point, so the closing edge back to the first point is tested.
		  for (i = 0, j = getPoints().size() - 1; i < getPoints().size(); j = i++) {
		    // Rays run toward increasing longitude; the latitude test short-circuits, so the
		    // division runs only when the two latitudes differ.
		    if ((
		    		(getPoints().get(i).getLatitude() > y) != (getPoints().get(j).getLatitude() > y)) &&
		   			(x < (getPoints().get(j).getLongitude() - getPoints().get(i).getLongitude()) * (y - getPoints().get(i).getLatitude()) /
		   				(getPoints().get(j).getLatitude() - getPoints().get(i).getLatitude()) + getPoints().get(i).getLongitude()
		   		  )) {
		      result = !result;
		    }
		  }
		  return result;
		} else {
			return false;
		}
	}
	

	public double getArea() {
		return area;
	}
	

	public GeoPoint getCentroid() {
		// Cached after first use; later addPoint calls don't refresh it.
		if (centroid == null) {
			computeCentroid();
		}
		return centroid;
	}

	
	
	public int getTrackId() {
		return trackId;
	}

	
	
	public Segment getMaxSegment() {
		return maxSegment;
	}


	public ArrayList<GeoPoint> getPoints() {
		return this.points;
	}
	
	
	/**
	 * n points give n−1 edges; each Vertex gets a random id and is shared by the two edges that
	 * meet there.
	 */
	public ArrayList<Edge> toMarkers() {
		ArrayList<Edge> edges = new ArrayList<Edge>();
		ListIterator<GeoPoint> it = points.listIterator();
		Vertex prev = null, next;
		while (it.hasNext()) {
			next = new Vertex(it.next(), UUID.randomUUID().toString());
			if (prev != null) {
				edges.add(new Edge(prev, next, Edge.EdgeKind.INDOOR, UUID.randomUUID().toString(), Edge.LinkSource.UNKNOWN.code));
			}
			prev = next;
		}
		return edges;	
	}
	
	
	public double getMaxDistance() {
		return maxDistance;
	}
	

	public String getLabel() {
		return label;
	}


	public boolean hasLabel() {
		return label != null && !label.equalsIgnoreCase("null");
	}


	public boolean matchesFilter(int sizeThreshold, float displaydDensity, GeoPoint refPoint, float scale) {
		int labelWidth = estimateLabelWidth();
		// Passes when the scaled longest segment is under the threshold but wider than a non-empty
		// label, and the centroid's scaled distance from refPoint, less half the label, is under
		// half the threshold.
		return maxDistance * scale * displaydDensity < sizeThreshold && labelWidth > 0 &&
				maxDistance * scale * displaydDensity > labelWidth &&
				getCentroid().distanceTo(refPoint) * scale * displaydDensity - labelWidth / 2 < sizeThreshold / 2;
	}
	

	public void setAllAltitudes(double altitude) {
		// Changes the GeoPoint objects themselves, which addPoint stored by reference.
		for (GeoPoint gp: points) {
			gp.setAltitude(altitude);
		}
	}


	public void setTrackId(int id) {
		trackId = id;
	}


	public void setLabel(String label) {
		this.label = label;
	}
	

	public static class AreaComparator implements Comparator<Track> {
		@Override
	    public int compare(Track track1, Track track2) {
			double area1 = 0, area2 = 0, diff;
			if (track1 != null) {
				area1 = track1.getArea();
			}
			if (track2 != null) {
				area2 = track2.getArea();
			}
			diff = area2 - area1;
	    	return diff == 0 ? 0 : diff < 0 ? -1 : 1;
	    }
	}


	
	
}
