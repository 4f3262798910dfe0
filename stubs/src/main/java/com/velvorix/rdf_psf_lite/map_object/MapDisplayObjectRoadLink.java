/*
 * Stand-in for the map library's road link: lat, lon, z triples from its first to its last point.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectRoadLink extends MapDisplayObject {
	public final int linkId;

	public MapDisplayObjectRoadLink(int linkId, double[] latLonZ) {
		super(latLonZ, "L" + linkId);
		this.linkId = linkId;
		tiledKey = linkId;
	}
}
