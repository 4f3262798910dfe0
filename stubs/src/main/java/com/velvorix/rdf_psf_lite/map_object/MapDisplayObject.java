/*
 * Stand-in for the map library's displayable, clickable map object.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.MapObjectClickListener;

public class MapDisplayObject extends MapObject {
	public String name;
	public final double[] latLonZ;
	private MapObjectClickListener clickListener;

	public MapDisplayObject(double[] latLonZ, String name) {
		this.latLonZ = latLonZ;
		this.name = name;
	}

	public void setObjectSpecificClickListener(MapObjectClickListener listener) {
		clickListener = listener;
	}

	public MapObjectClickListener getObjectSpecificClickListener() {
		return clickListener;
	}
}
