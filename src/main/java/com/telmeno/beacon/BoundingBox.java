/*
 * Axis-aligned box given as min/max X and Y; intersect keeps only the overlap of two boxes.
 */
package com.telmeno.beacon;

public class BoundingBox {

	public double minX, maxX, minY, maxY;


	public BoundingBox(double x1, double x2, double y1, double y2) {
		this.minY = y1;
		this.maxY = y2;
		this.minX = x1;
		this.maxX = x2;
	}
	


	/**
	 * Disjoint boxes yield a min greater than its max.
	 */
	public BoundingBox intersect(BoundingBox b2) {
		return new BoundingBox(Math.max(this.minX, b2.minX), Math.min(this.maxX, b2.maxX), Math.max(this.minY, b2.minY), Math.min(this.maxY, b2.maxY));
	}

}
