/*
 * Stand-in for the map library's layer list: five road-line layers of functional classes 1 to 5
 * and the five TMC layers built on them.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadLine;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderTmc;

import java.util.ArrayList;
import java.util.List;

public class Layers {
	final LayerTileLoaderRoadLine[] roadLines = new LayerTileLoaderRoadLine[5];
	final LayerTileLoaderTmc[] tmcs = new LayerTileLoaderTmc[5];

	Layers() {
		for (int fc = 1; fc <= 5; fc++) {
			roadLines[fc - 1] = new LayerTileLoaderRoadLine(fc);
			tmcs[fc - 1] = new LayerTileLoaderTmc("RDFPL_TMC_FC" + fc, roadLines[fc - 1]);
		}
	}

	public LayerTileLoaderMapDisplay[] getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc() {
		return roadLines.clone();
	}

	public LayerTileLoader[] getLayerByTableNamePrefix(String prefix) {
		List<LayerTileLoader> found = new ArrayList<LayerTileLoader>();
		for (int i = 0; i < 5; i++) {
			for (LayerTileLoader layer : new LayerTileLoader[] { roadLines[i], tmcs[i] }) {
				if (layer.tableName.startsWith(prefix)) {
					found.add(layer);
				}
			}
		}
		return found.toArray(new LayerTileLoader[found.size()]);
	}
}
