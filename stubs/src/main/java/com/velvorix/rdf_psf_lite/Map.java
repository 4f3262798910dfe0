/*
 * Stand-in for the map library's map: road links read from a small text file, one link a line,
 * '#' starts a comment:  linkId;functionalClass;tmcCodes;lat,lon lat,lon ...
 * Objects are kept per layer and per tile of a fixed grid. Also holds the in-memory tables that
 * the XML import makes and "DB Schema" lists.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectLinkTmcs;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class Map {
	private static final double TILE_DEGREES = 0.05;
	private static final int TILE_COLUMNS = (int) (360 / TILE_DEGREES);

	public final Layers layers = new Layers();
	public final List<MapDisplayObjectRoadLink> links = new ArrayList<MapDisplayObjectRoadLink>();
	public final WgsRectangle extent = new WgsRectangle(180, -180, 90, -90);
	/** table name -> rows (column -> value), filled by the XML import */
	public final java.util.Map<String, List<java.util.Map<String, String>>> tables = new TreeMap<String, List<java.util.Map<String, String>>>();
	/** the table list as last read by readTablesAndForeignKeys */
	public List<String> tableNames = new ArrayList<String>();
	private final java.util.Map<LayerTileLoader, java.util.Map<Long, List<MapObject>>> tiles = new HashMap<LayerTileLoader, java.util.Map<Long, List<MapObject>>>();

	public Map(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] f = line.split(";", -1);
			String[] points = f[3].trim().split("\\s+");
			double[] latLonZ = new double[points.length * 3];
			for (int i = 0; i < points.length; i++) {
				String[] latLon = points[i].split(",");
				latLonZ[3 * i] = Double.parseDouble(latLon[0]);
				latLonZ[3 * i + 1] = Double.parseDouble(latLon[1]);
				extent.bottom = Math.min(extent.bottom, latLonZ[3 * i]);
				extent.top = Math.max(extent.top, latLonZ[3 * i]);
				extent.left = Math.min(extent.left, latLonZ[3 * i + 1]);
				extent.right = Math.max(extent.right, latLonZ[3 * i + 1]);
			}
			MapDisplayObjectRoadLink link = new MapDisplayObjectRoadLink(Integer.parseInt(f[0].trim()), latLonZ);
			int fc = Integer.parseInt(f[1].trim());
			long tile = tileId(latLonZ[0], latLonZ[1]);
			links.add(link);
			add(layers.roadLines[fc - 1], tile, link);
			if (!f[2].trim().isEmpty()) {
				add(layers.tmcs[fc - 1], tile, new MapObjectLinkTmcs(link.tiledKey, f[2].trim().split("\\s*,\\s*")));
			}
		}
	}

	private void add(LayerTileLoader layer, long tile, MapObject obj) {
		layer.empty = false;
		tiles.computeIfAbsent(layer, l -> new HashMap<Long, List<MapObject>>())
				.computeIfAbsent(tile, t -> new ArrayList<MapObject>()).add(obj);
	}

	private static long tileId(double lat, double lon) {
		return (long) Math.floor((lat + 90) / TILE_DEGREES) * TILE_COLUMNS + (long) Math.floor((lon + 180) / TILE_DEGREES);
	}

	/** The layer's objects in the tiles that meet the rectangle, by tile id. */
	public java.util.Map<Long, List<MapObject>> getMapObjects(LayerTileLoader layer, double left, double right, double bottom, double top,
			boolean unused) {
		java.util.Map<Long, List<MapObject>> result = new TreeMap<Long, List<MapObject>>();
		long first = tileId(bottom, left), last = tileId(top, right);
		for (java.util.Map.Entry<Long, List<MapObject>> tile : tiles.getOrDefault(layer, new HashMap<Long, List<MapObject>>()).entrySet()) {
			long row = tile.getKey() / TILE_COLUMNS, column = tile.getKey() % TILE_COLUMNS;
			if (row >= first / TILE_COLUMNS && row <= last / TILE_COLUMNS && column >= first % TILE_COLUMNS && column <= last % TILE_COLUMNS) {
				result.put(tile.getKey(), tile.getValue());
			}
		}
		return result;
	}

	public List<MapObject> getMapObjects(LayerTileLoader layer, int tileId) {
		return tiles.getOrDefault(layer, new HashMap<Long, List<MapObject>>()).getOrDefault((long) tileId, new ArrayList<MapObject>());
	}

	/** Road links within maxDist degrees of the point, nearest first; null when none. */
	public List<MapDisplayObject> findNearestVisibleLinks(double lon, double lat, double left, double right, double bottom, double top,
			double maxDist, boolean b1, boolean b2, boolean b3, boolean b4) {
		List<MapDisplayObject> found = new ArrayList<MapDisplayObject>();
		for (LayerTileLoader layer : layers.roadLines) {
			for (List<MapObject> tile : getMapObjects(layer, left, right, bottom, top, true).values()) {
				for (MapObject o : tile) {
					if (distance(((MapDisplayObjectRoadLink) o).latLonZ, lat, lon) <= maxDist) {
						found.add((MapDisplayObject) o);
					}
				}
			}
		}
		found.sort(Comparator.comparingDouble(o -> distance(o.latLonZ, lat, lon)));
		return found.isEmpty() ? null : found;
	}

	private static double distance(double[] c, double lat, double lon) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i + 3 < c.length; i += 3) {
			double dy = c[i + 3] - c[i], dx = c[i + 4] - c[i + 1];
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((lon - c[i + 1]) * dx + (lat - c[i]) * dy) / len2));
			best = Math.min(best, Math.hypot(lon - c[i + 1] - t * dx, lat - c[i] - t * dy));
		}
		return best;
	}

	public void readTablesAndForeignKeys() {
		tableNames = new ArrayList<String>(tables.keySet());
	}
}
