/*
 * Paints the map with loaded flows and incidents and checks what the renderer leaves: pixels in
 * each item's colour and the clickable markers it registers. The Display Flows and Display
 * Incidents checkboxes are then turned off in turn. pixels counts exact ARGB matches over the
 * whole image. markers lists the names of the clickable objects of one class, read after each
 * paint.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MapRendererTest {

	static int pixels(BufferedImage image, Color color) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// getRGB on both sides includes alpha, so only pixels that match fully are
				// counted.
				n += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
			}
		}
		return n;
	}

	static List<String> markers(TestHost t, Class<? extends MapDisplayObject> type) {
		return t.host.getMapComponent().getClickableObjects().stream().filter(type::isInstance).map(o -> o.name).collect(Collectors.toList());
	}

	@Test
	public void drawsFlowsAndIncidentsWithTheirMarkersUnlessTheirDisplayIsOff() throws Exception {
		TestHost t = new TestHost();
		t.loadFiles(TestHost.resource("flow.xml") + ";" + TestHost.resource("incidents.xml"));
		// The colours are read from the loaded items, so the pixel counts do not depend on which
		// colour model is active.
		Color flowColor = ModelTest.flow(t, "101").color, incidentColor = ModelTest.incident(t, 7001).color;

		BufferedImage image = t.paint();
		assertTrue(pixels(image, flowColor) > 0);
		assertTrue(pixels(image, incidentColor) > 0);
		// Flow markers are points named by their flow ids, each id ending with a semicolon.
		assertTrue(markers(t, MapDisplayObjectPoint.class).contains("101;"));
		// the accident's start and end, each a clickable box around its icon
		assertEquals("[7002, 7002]", markers(t, MapDisplayObjectPolygon.class).toString());

		t.click("Display Flows");
		image = t.paint();
		// After the click, flows leave neither pixels nor point markers, while incidents still
		// draw.
		assertEquals(0, pixels(image, flowColor));
		assertTrue(markers(t, MapDisplayObjectPoint.class).isEmpty());
		assertTrue(pixels(image, incidentColor) > 0);

		t.click("Display Incidents");
		image = t.paint();
		assertEquals(0, pixels(image, incidentColor));
		// With incidents also off, no clickable object remains.
		assertTrue(t.host.getMapComponent().getClickableObjects().isEmpty());
	}

	@Test
	public void flowMarkersOfLinksSharingAStartPointLieOnTheRoad() throws Exception {
		TestHost t = new TestHost();
		t.loadFiles(TestHost.resource("flow.xml"));
		t.paint();
		WgsRectangle view = t.host.getMapComponent().getCurrentMapRectangle();
		boolean linkEnd = false;
		for (MapDisplayObject marker : t.host.getMapComponent().getClickableObjects()) {
			double lat = marker.latLonZ[0], lon = marker.latLonZ[1];
			// Every marker must lie inside the current view rectangle, edges included.
			assertTrue(lat + "," + lon, lat >= view.bottom && lat <= view.top && lon >= view.left && lon <= view.right);
			// flows 102 and 201 start at 50.1,8.62; the second marker is at link 2001's last point
			linkEnd |= lat == 50.115 && lon == 8.62;
		}
		// At least one marker must sit at that link end.
		assertTrue(linkEnd);
	}
}
