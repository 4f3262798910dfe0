/*
 * Stand-in for the map library's clickable polygon, given as a closed ring of lat, lon, z triples.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectPolygon extends MapDisplayObject {
	public MapDisplayObjectPolygon(double[] latLonZ, String name) {
		super(latLonZ, name);
	}
}
