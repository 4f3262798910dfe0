/*
 * Stand-in for the map library's route link: a road link and the direction it is driven in.
 */
package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

public class RouteLink {
	public final MapDisplayObjectRoadLink line;
	public final boolean drivingFromRef;

	RouteLink(MapDisplayObjectRoadLink line, boolean drivingFromRef) {
		this.line = line;
		this.drivingFromRef = drivingFromRef;
	}
}
