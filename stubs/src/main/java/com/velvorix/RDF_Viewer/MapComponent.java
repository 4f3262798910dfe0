/*
 * Stand-in for the RDF Viewer's map panel: the view is the map's extent with a margin; each paint
 * makes an MDContext and calls the workflow elements in ascending order; a click on a clickable
 * object they added calls that object's click listener.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MapComponent extends javax.swing.JPanel {
	private static final long serialVersionUID = 1L;
	private static final double MARGIN = 0.1;

	private final Map map;
	private final TreeMap<Integer, List<MDWorkflowElement>> workflowElements = new TreeMap<Integer, List<MDWorkflowElement>>();
	private MDContext lastContext;

	public MapComponent(Map map) {
		this.map = map;
		setPreferredSize(new Dimension(800, 600));
		setBackground(Color.WHITE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				click(e);
			}
		});
	}

	public void addWorkflowElement(MDWorkflowElement element, int order) {
		workflowElements.computeIfAbsent(order, o -> new ArrayList<MDWorkflowElement>()).add(element);
	}

	private int width() {
		return getWidth() > 0 ? getWidth() : getPreferredSize().width;
	}

	private int height() {
		return getHeight() > 0 ? getHeight() : getPreferredSize().height;
	}

	/** The map's extent with a margin, widened to the panel's shape. */
	public WgsRectangle getCurrentMapRectangle() {
		WgsRectangle e = map.extent;
		double cos = Math.cos(Math.toRadians((e.top + e.bottom) / 2));
		double halfLat = (e.top - e.bottom) * (0.5 + MARGIN), halfLon = (e.right - e.left) * (0.5 + MARGIN);
		double aspect = (double) width() / height();
		halfLat = Math.max(halfLat, halfLon * cos / aspect);
		halfLon = Math.max(halfLon, halfLat * aspect / cos);
		double lat = (e.top + e.bottom) / 2, lon = (e.left + e.right) / 2;
		return new WgsRectangle(lon - halfLon, lon + halfLon, lat - halfLat, lat + halfLat);
	}

	public MDContext getCurrentMDContext() {
		return new MDContext(null, getCurrentMapRectangle(), width(), height());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		MDContext context = new MDContext(g2, getCurrentMapRectangle(), width(), height());
		for (List<MDWorkflowElement> elements : workflowElements.values()) {
			for (MDWorkflowElement element : elements) {
				element.render(context);
			}
		}
		lastContext = context;
	}

	/** The clickable objects of the last paint. */
	public List<MapDisplayObject> getClickableObjects() {
		return lastContext == null ? new ArrayList<MapDisplayObject>() : lastContext.clickableObjects;
	}

	/** Calls the listener of the last-drawn clickable object under the click. */
	void click(MouseEvent e) {
		List<MapDisplayObject> objects = getClickableObjects();
		for (int i = objects.size() - 1; i >= 0; i--) {
			MapDisplayObject obj = objects.get(i);
			if (lastContext.hits(obj, e.getX(), e.getY()) && obj.getObjectSpecificClickListener() != null) {
				obj.getObjectSpecificClickListener().mouseClicked(obj, e.getX(), e.getY(), e);
				return;
			}
		}
	}
}
