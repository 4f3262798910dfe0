/*
 * Stand-in for the map library's list of the TMC codes of one road link.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapObjectLinkTmcs extends MapObject {
	public final String[] tmcs;

	public MapObjectLinkTmcs(long tiledKey, String[] tmcs) {
		this.tiledKey = tiledKey;
		this.tmcs = tmcs;
	}
}
