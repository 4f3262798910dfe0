/*
 * Stand-in for the map library's routing parameters (the value is kept, not used).
 */
package com.velvorix.rdf_psf_lite.router;

public class RoutingParameters {
	public final int mode;

	public RoutingParameters(int mode) {
		this.mode = mode;
	}
}
