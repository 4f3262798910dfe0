/*
 * Stand-in for the map library's map object: a TMC object and its road link share the tiled key.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapObject {
	public long tiledKey;
}
