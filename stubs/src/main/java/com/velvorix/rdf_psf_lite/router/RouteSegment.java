/*
 * Stand-in for the map library's route segment (the type only).
 */
package com.velvorix.rdf_psf_lite.router;

public class RouteSegment {
}
