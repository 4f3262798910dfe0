/*
 * Stand-in for the map library's road-line layer of one functional class.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderRoadLine extends LayerTileLoaderMapDisplay {
	public final int functionalClass;

	public LayerTileLoaderRoadLine(int functionalClass) {
		super("RDFPL_LINK_FC" + functionalClass);
		this.functionalClass = functionalClass;
	}

	/** Class 1 shows up to 1000 m per pixel, each higher class at half the scale of the one before. */
	public boolean visible(double meterPerPixel) {
		return meterPerPixel <= 1000.0 / (1 << (functionalClass - 1));
	}
}
