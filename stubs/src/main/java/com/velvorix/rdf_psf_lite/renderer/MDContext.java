/*
 * Stand-in for the map library's render context: plain Java2D drawing on a flat projection of
 * the view, and the list of clickable objects added while drawing.
 */
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class MDContext {
	private static final double METERS_PER_DEGREE = 111320;
	private static final int CLICK_PIXELS = 5;

	private final Graphics2D g;
	private final WgsRectangle view;
	private final int width, height;
	public final List<MapDisplayObject> clickableObjects = new ArrayList<MapDisplayObject>();

	/** g may be null: then nothing is drawn. */
	public MDContext(Graphics2D g, WgsRectangle view, int width, int height) {
		this.g = g;
		this.view = view;
		this.width = width;
		this.height = height;
	}

	public WgsRectangle getCurrentMapViewRect() {
		return view;
	}

	public double getScaleYMeterPerPixel() {
		return (view.top - view.bottom) * METERS_PER_DEGREE / height;
	}

	public double x(double lon) {
		return (lon - view.left) / (view.right - view.left) * width;
	}

	public double y(double lat) {
		return (view.top - lat) / (view.top - view.bottom) * height;
	}

	private boolean skip(int maxScale) {
		return g == null || getScaleYMeterPerPixel() > maxScale;
	}

	public void renderPolyLine(double[] latLonZ, Color color, Color fontColor, BasicStroke stroke, String label, int maxScale,
			boolean unused, int unused2) {
		if (skip(maxScale)) {
			return;
		}
		Path2D.Double path = new Path2D.Double();
		path.moveTo(x(latLonZ[1]), y(latLonZ[0]));
		for (int i = 3; i < latLonZ.length; i += 3) {
			path.lineTo(x(latLonZ[i + 1]), y(latLonZ[i]));
		}
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(path);
		int mid = latLonZ.length / 6 * 3;
		drawLabel(label, fontColor, latLonZ[mid], latLonZ[mid + 1]);
	}

	public void renderPoint(double lat, double lon, Color color, Color fontColor, BasicStroke stroke, String label, int maxScale,
			BufferedImage icon) {
		if (skip(maxScale)) {
			return;
		}
		int r = (int) stroke.getLineWidth() + 2;
		g.setColor(color);
		g.fillOval((int) x(lon) - r, (int) y(lat) - r, 2 * r, 2 * r);
		if (icon != null) {
			g.drawImage(icon, (int) x(lon) - icon.getWidth() / 2, (int) y(lat) - icon.getHeight() / 2, null);
		}
		drawLabel(label, fontColor, lat, lon);
	}

	/** The image is drawn centred on the point, sized by its metres per pixel against the view's. */
	public void renderImage(double[] latLonZ, BufferedImage image, double[] meterPerPixel, double rotation) {
		if (g == null || image == null) {
			return;
		}
		int w = (int) (image.getWidth() * meterPerPixel[0] / getScaleYMeterPerPixel());
		int h = (int) (image.getHeight() * meterPerPixel[1] / getScaleYMeterPerPixel());
		Graphics2D g2 = (Graphics2D) g.create();
		g2.rotate(rotation, x(latLonZ[1]), y(latLonZ[0]));
		g2.drawImage(image, (int) x(latLonZ[1]) - w / 2, (int) y(latLonZ[0]) - h / 2, w, h, null);
		g2.dispose();
	}

	private void drawLabel(String label, Color fontColor, double lat, double lon) {
		if (label != null && !label.isEmpty()) {
			g.setColor(fontColor);
			g.drawString(label, (int) x(lon) + 6, (int) y(lat) - 6);
		}
	}

	public void addClickableMapDisplayObject(MapDisplayObject obj) {
		clickableObjects.add(obj);
	}

	/** A point is hit within a few pixels, a polygon inside its ring. */
	public boolean hits(MapDisplayObject obj, double px, double py) {
		double[] c = obj.latLonZ;
		if (!(obj instanceof MapDisplayObjectPolygon)) {
			return Math.hypot(x(c[1]) - px, y(c[0]) - py) <= CLICK_PIXELS;
		}
		Path2D.Double ring = new Path2D.Double();
		ring.moveTo(x(c[1]), y(c[0]));
		for (int i = 3; i < c.length; i += 3) {
			ring.lineTo(x(c[i + 1]), y(c[i]));
		}
		return ring.contains(px, py);
	}
}
