/*
 * Base type for readings that can be serialised to bytes or rendered as text, with a shared number
 * formatter.
 */
package com.telmeno.models;

public abstract class Measurement {

	// // toString related util methods // //

	public abstract String toHumanString();

	public abstract byte[] toByteArray();

	/**
	 * Zero-pads the integer part to width digits and rounds the fraction to decoPrecision digits,
	 * carrying into the integer part. For example, 2.996 with width 1 and precision 2 gives
	 * "3.00". A sign is prefixed for negatives, or always when forcePos is set.
	 */
	public static String formatDouble(double val, boolean forcePos, int width, int decoPrecision) {
		String res = "";
		if (forcePos || val < 0) {
			res += String.format("%c", (val < 0 ? '-' : '+'));
		}
		int intVal = (int) Math.abs(val);
		double coef = Math.pow(10, decoPrecision);
		double fracVal = Math.abs(val) - intVal;
		int decoVal = (int) (fracVal * coef + 0.5); // (+0.5 allows rounding)
		if (decoVal >= coef) {
			intVal += 1;
			decoVal -= (int) coef;
		}
		res += String.format("%0" + width + "d.%0" + decoPrecision + "d", intVal, decoVal);
		return res;
	}
}
