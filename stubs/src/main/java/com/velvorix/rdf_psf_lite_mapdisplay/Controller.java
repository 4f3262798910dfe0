/*
 * Stand-in for the viewer's "RDF Display" plug-in: draws the map's road links in grey, before the
 * other plug-ins' layers.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class Controller implements Plugin, MDWorkflowElement {
	private static final BasicStroke STROKE = new BasicStroke(3f);

	public boolean redisplayIfTileLoadRequestQueueEmpty = true;
	private RDFViewerComponent mainComponent;

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
	}

	@Override
	public void init2(RDFViewerComponent mainComponent) {
		this.mainComponent = mainComponent;
		mainComponent.getMapComponent().addWorkflowElement(this, 100);
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void render(MDContext context) {
		WgsRectangle view = context.getCurrentMapViewRect();
		for (LayerTileLoader layer : mainComponent.map.layers.getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc()) {
			for (List<MapObject> tile : mainComponent.map.getMapObjects(layer, view.left, view.right, view.bottom, view.top, true).values()) {
				for (MapObject link : tile) {
					context.renderPolyLine(((MapDisplayObjectRoadLink) link).latLonZ, Color.LIGHT_GRAY, Color.DARK_GRAY, STROKE, null,
							Integer.MAX_VALUE, false, 0);
				}
			}
		}
	}
}
