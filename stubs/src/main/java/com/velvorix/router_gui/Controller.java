/*
 * Stand-in for the viewer's "Router" plug-in: keeps the route listeners and link speed modifiers
 * and logs each change with the count.
 */
package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.router.RouteLinkSpeedModifier;
import com.velvorix.rdf_psf_lite.router.RouteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Controller implements Plugin {
	private final Logger log = Logger.getLogger(getClass());
	public final List<RouteListener> routeListeners = new ArrayList<RouteListener>();
	public final List<RouteLinkSpeedModifier> linkSpeedModifiers = new ArrayList<RouteLinkSpeedModifier>();

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
	}

	@Override
	public void init2(RDFViewerComponent mainComponent) {
	}

	@Override
	public void shutdown() {
	}

	public void addRouteListener(RouteListener listener) {
		routeListeners.add(listener);
		log.info("Route listener added, " + routeListeners.size() + " registered");
	}

	public void addLinkSpeedModifier(RouteLinkSpeedModifier modifier) {
		linkSpeedModifiers.add(modifier);
		log.info("Link speed modifier added, " + linkSpeedModifiers.size() + " registered");
	}

	public void removeLinkSpeedModifier(RouteLinkSpeedModifier modifier) {
		linkSpeedModifiers.remove(modifier);
		log.info("Link speed modifier removed, " + linkSpeedModifiers.size() + " registered");
	}
}
