/*
 * Stand-in for the map library's TMC layer, whose objects share their tiled keys with the links
 * of its base geometry layer.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderTmc extends LayerTileLoader {
	public final LayerTileLoader baseLinkGeomLayer;

	public LayerTileLoaderTmc(String tableName, LayerTileLoader baseLinkGeomLayer) {
		super(tableName);
		this.baseLinkGeomLayer = baseLinkGeomLayer;
	}
}
