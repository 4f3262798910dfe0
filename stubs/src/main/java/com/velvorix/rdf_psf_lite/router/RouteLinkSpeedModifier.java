/*
 * Stand-in for the map library's link speed modifier interface.
 */
package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

public interface RouteLinkSpeedModifier {
	double modifyLinkSpeed(MapDisplayObjectRoadLink link, int functionalClass, boolean drivingFromRef, long timestampMillis,
			double originalSpeed) throws Exception;
}
