/*
 * Stand-in for the map library's route listener interface.
 */
package com.velvorix.rdf_psf_lite.router;

public interface RouteListener {
	void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) throws Exception;

	void hideGuidance(GuidanceInfo guidanceInfo) throws Exception;

	void routeCalculated(RouteSegment[] routeSegments);
}
