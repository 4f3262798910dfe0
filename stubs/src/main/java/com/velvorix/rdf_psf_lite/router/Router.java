/*
 * Stand-in for the map library's router: breadth-first over links that share an end point, from
 * the first way point's link to the last one's, both included.
 */
package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Router {
	private final Map map;
	private List<RouteLink> resultRoute = new ArrayList<RouteLink>();

	public Router(Map map) {
		this.map = map;
	}

	private static String end(MapDisplayObjectRoadLink link, boolean last) {
		int i = last ? link.latLonZ.length - 3 : 0;
		return link.latLonZ[i] + "," + link.latLonZ[i + 1];
	}

	public void calculateRoute(long millis, List<MapDisplayObjectRoadLink> wayPoints, RoutingParameters params) {
		MapDisplayObjectRoadLink from = wayPoints.get(0), to = wayPoints.get(wayPoints.size() - 1);
		HashMap<MapDisplayObjectRoadLink, MapDisplayObjectRoadLink> previous = new HashMap<MapDisplayObjectRoadLink, MapDisplayObjectRoadLink>();
		ArrayDeque<MapDisplayObjectRoadLink> queue = new ArrayDeque<MapDisplayObjectRoadLink>();
		previous.put(from, from);
		queue.add(from);
		while (!queue.isEmpty() && !previous.containsKey(to)) {
			MapDisplayObjectRoadLink link = queue.poll();
			for (MapDisplayObjectRoadLink next : map.links) {
				if (!previous.containsKey(next) && shareEnd(link, next)) {
					previous.put(next, link);
					queue.add(next);
				}
			}
		}
		List<MapDisplayObjectRoadLink> path = new ArrayList<MapDisplayObjectRoadLink>();
		for (MapDisplayObjectRoadLink l = previous.containsKey(to) ? to : null; l != null; l = (l == from ? null : previous.get(l))) {
			path.add(l);
		}
		Collections.reverse(path);
		resultRoute = new ArrayList<RouteLink>();
		for (int i = 0; i < path.size(); i++) {
			MapDisplayObjectRoadLink link = path.get(i);
			boolean fromRef = i + 1 < path.size() ? shareEnd(path.get(i + 1), link, false)
					: i == 0 || shareEnd(path.get(i - 1), link, true);
			resultRoute.add(new RouteLink(link, fromRef));
		}
	}

	private static boolean shareEnd(MapDisplayObjectRoadLink a, MapDisplayObjectRoadLink b) {
		return shareEnd(a, b, true) || shareEnd(a, b, false);
	}

	/** whether one of a's end points is b's first (refEnd) or last point */
	private static boolean shareEnd(MapDisplayObjectRoadLink a, MapDisplayObjectRoadLink b, boolean refEnd) {
		String p = end(b, !refEnd);
		return end(a, false).equals(p) || end(a, true).equals(p);
	}

	public List<RouteLink> getResultRoute() {
		return resultRoute;
	}
}
