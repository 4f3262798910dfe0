/*
 * Checks how the traffic plug-in sits inside the viewer host: its configuration tab, its place
 * among the Router's route listeners, and the markers its renderer adds during a paint. It also
 * checks the details dialogs a marker click opens and the failure when no Router is present. click
 * and details drive the map component the way a user would. A test therefore calls paint before
 * clicking, so that markers exist.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class ControllerTest {

	@Test
	public void startsInTheHostAsTheViewerJoinsIt() throws Exception {
		TestHost t = new TestHost();
		JTabbedPane windows = t.host.getPluginWindows();
		// indexOfTab gives -1 for a missing tab and getComponentAt then throws, so this line also
		// checks that the tab exists.
		int tab = windows.indexOfTab("RealTimeTraffic");
		assertSame(t.traffic.configPanel, windows.getComponentAt(tab));
		assertEquals("Live Services", windows.getToolTipTextAt(tab));
		// Once the host is built, the plug-in must be among the Router plug-in's route listeners.
		assertTrue(((com.velvorix.router_gui.Controller) t.host.getPluginByName("Router")).routeListeners.contains(t.traffic));

		// the renderer is part of the map component's paint: a loaded flow gets its marker
		assertTrue(t.paint() != null && t.host.getMapComponent().getClickableObjects().isEmpty());
		t.loadFiles(TestHost.resource("flow.xml"));
		t.paint();
		assertFalse(t.host.getMapComponent().getClickableObjects().isEmpty());
	}

	/** A click at the marker's middle, as the map component gets it. */
	private static void click(TestHost t, String markerName) {
		MapDisplayObject marker = t.host.getMapComponent().getClickableObjects().stream().filter(o -> o.name.equals(markerName)).findFirst().get();
		MDContext context = t.host.getMapComponent().getCurrentMDContext();
		double[] c = marker.latLonZ;
		// Screen x comes from longitude (latLonZ[1]) and y from latitude (latLonZ[0]); for a point
		// marker this is the click spot.
		int x = (int) context.x(c[1]), y = (int) context.y(c[0]);
		// latLonZ holds lat, lon, z per vertex, so indices 0,1 are the first corner and 6,7 the
		// third; their average is the box centre.
		if (marker instanceof MapDisplayObjectPolygon) {
			x = (int) ((context.x(c[1]) + context.x(c[7])) / 2);
			y = (int) ((context.y(c[0]) + context.y(c[6])) / 2);
		}
		t.host.getMapComponent().dispatchEvent(new MouseEvent(t.host.getMapComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
	}

	/** The text of the showing details dialog whose title starts so, which is closed. */
	private static String details(String title) {
		Dialog dialog = null;
		for (Window w : Window.getWindows()) {
			// The last showing dialog that matches wins; with none, dialog stays null and the
			// lookup below throws, erroring the test.
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(title) && ((Dialog) w).getTitle().endsWith("Details")) {
				dialog = (Dialog) w;
			}
		}
		String text = TestHost.find(dialog, JTextArea.class, a -> true).getText();
		// Disposing stops the dialog showing, so a later call with the same title cannot pick it
		// up again.
		dialog.dispose();
		return text;
	}

	@Test
	public void aClickOnATrafficMarkerShowsTheDetailsOfEachMatchingItem() throws Exception {
		TestHost t = new TestHost();
		t.loadFiles(TestHost.resource("flow.xml") + ";" + TestHost.resource("incidents.xml"));
		t.paint();
		// 7002 names an incident's clickable box, so the incident details dialog opens.
		click(t, "7002");
		assertTrue(details("Incident").contains("Id:7002 Parent Id -1 originalId -1 type: ACCIDENT"));
		// A flow marker's name lists flow ids, each followed by a semicolon; 102 and 201 share
		// this marker, and 101 is not in it.
		click(t, "102;201;");
		String text = details("Flow");
		assertTrue(text, text.contains("FLOW_ITEM:102") && text.contains("FLOW_ITEM:201") && !text.contains("FLOW_ITEM:101"));

		int windows = Window.getWindows().length;
		// A marker whose name matches no loaded flow opens no window, so the window count stays
		// the same.
		t.traffic.mouseClicked(new MapDisplayObjectPoint(new double[] { 50.1, 8.6, 0 }, "999;"), 0, 0, null);
		assertEquals(windows, Window.getWindows().length);
	}

	@Test
	public void init2WithoutRouterThrowsThePluginsOwnMessage() throws Exception {
		RDFViewerComponent host = new RDFViewerComponent(new Map(TestHost.SAMPLE_MAP), new Properties());
		com.velvorix.rdf_psf_lite_mapdisplay.Controller display = new com.velvorix.rdf_psf_lite_mapdisplay.Controller();
		host.addPlugin("RDF Display", display);
		// The host gets only the display plug-in, so the init2 call below finds no Router.
		display.init2(host);
		Controller traffic = new Controller();
		traffic.init1("RealTimeTraffic", null, host.getUserSessionState());
		try {
			traffic.init2(host);
			fail("init2 without a Router plug-in must throw");
		} catch (Exception e) {
			assertEquals("Plugin RealTimeTraffic requires 'Router' plugin", e.getMessage());
		}
	}
}
