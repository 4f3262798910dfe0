/*
 * Stand-in for the map library's coordinate helpers.
 */
package com.velvorix.rdf_psf_lite.util;

public class CoordinateUtils {
	private static final double METERS_PER_DEGREE = 111320;

	/** A copy of the line moved by meters to the right (or left) of its first-to-last direction. */
	public static double[] shiftPolyLine(double[] latLonZ, boolean right, double meters) {
		double[] shifted = latLonZ.clone();
		int last = latLonZ.length - 3;
		double cos = Math.cos(Math.toRadians(latLonZ[0]));
		double north = latLonZ[last] - latLonZ[0];
		double east = (latLonZ[last + 1] - latLonZ[1]) * cos;
		double length = Math.hypot(north, east);
		if (length == 0) {
			return shifted;
		}
		double side = (right ? meters : -meters) / METERS_PER_DEGREE / length;
		for (int i = 0; i < shifted.length; i += 3) {
			shifted[i] -= east * side;
			shifted[i + 1] += north * side / cos;
		}
		return shifted;
	}
}
