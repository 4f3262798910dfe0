/*
 * Stand-in for the map library's displayable layer.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderMapDisplay extends LayerTileLoader {
	public LayerTileLoaderMapDisplay(String tableName) {
		super(tableName);
	}
}
