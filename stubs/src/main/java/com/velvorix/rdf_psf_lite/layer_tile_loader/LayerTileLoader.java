/*
 * Stand-in for the map library's layer: a named table of map objects kept per tile.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoader {
	public final String tableName;
	public boolean compiled = true;
	public boolean empty = true;

	public LayerTileLoader(String tableName) {
		this.tableName = tableName;
	}
}
