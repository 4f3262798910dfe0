/*
 * Stand-in for the map library's clickable point marker.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectPoint extends MapDisplayObject {
	public MapDisplayObjectPoint(double[] latLonZ, String name) {
		super(latLonZ, name);
	}
}
