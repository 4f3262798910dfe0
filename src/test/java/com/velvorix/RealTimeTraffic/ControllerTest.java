package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;

import java.util.Properties;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class ControllerTest {

	@Test
	public void startsInTheHostAsTheViewerJoinsIt() throws Exception {
		TestHost t = new TestHost();
		JTabbedPane windows = t.host.getPluginWindows();
		int tab = windows.indexOfTab("RealTimeTraffic");
		assertSame(t.traffic.configPanel, windows.getComponentAt(tab));
		assertEquals("Live Services", windows.getToolTipTextAt(tab));
		assertTrue(((com.velvorix.router_gui.Controller) t.host.getPluginByName("Router")).routeListeners.contains(t.traffic));

		// the renderer is part of the map component's paint: a loaded flow gets its marker
		assertTrue(t.paint() != null && t.host.getMapComponent().getClickableObjects().isEmpty());
		t.loadFiles(TestHost.resource("flow.xml"));
		t.paint();
		assertFalse(t.host.getMapComponent().getClickableObjects().isEmpty());
	}

	@Test
	public void init2WithoutRouterThrowsThePluginsOwnMessage() throws Exception {
		RDFViewerComponent host = new RDFViewerComponent(new Map(TestHost.SAMPLE_MAP), new Properties());
		com.velvorix.rdf_psf_lite_mapdisplay.Controller display = new com.velvorix.rdf_psf_lite_mapdisplay.Controller();
		host.addPlugin("RDF Display", display);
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
