/*
 * Tests loading into the plug-in's model and the configuration panel's actions around it. These
 * cover lists of files, gzipped archive folders, the error log for a bad path, incident colours
 * chosen per criticality, the search report and the routing checkbox. linkIds, incident and flow
 * are helpers that the other test classes share. incident and flow throw NoSuchElementException
 * when no item has the id.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.swing.JColorChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A TreeSet gives sorted, distinct ids, so its toString can be compared with a fixed string
	 * such as [1001, 1002, 1003].
	 */
	static TreeSet<Integer> linkIds(List<MapObjectWithDirection> objects) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (MapObjectWithDirection o : objects) {
			ids.add(o.mapObj.linkId);
		}
		return ids;
	}

	static TrafficItem incident(TestHost t, long id) {
		return t.model.incidents.stream().filter(i -> i.id == id).findFirst().get();
	}

	static FlowItem flow(TestHost t, String id) {
		return t.model.flows.stream().filter(f -> f.id.equals(id)).findFirst().get();
	}

	@Test
	public void loadsFileListsAndGzippedFilesOfDirectoriesRecursively() throws Exception {
		File day = tmp.newFolder("archive", "day1");
		// The gzipped copy lies two folders deep, under archive/day1, and the load is given
		// archive itself. The load must therefore walk down the folders and unpack .gz files.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(day, "flow.xml.gz")))) {
			out.write(Files.readAllBytes(Paths.get(TestHost.resource("flow.xml"))));
		}
		TestHost t = new TestHost();
		// The two paths are joined with a semicolon.
		t.loadFiles(new File(tmp.getRoot(), "archive").getPath() + ";" + TestHost.resource("incidents.xml"));

		assertEquals(3, t.model.flows.size());
		FlowItem flow = flow(t, "101");
		assertEquals("[1001]", linkIds(flow.mapObjects).toString());
		// With no colour model chosen, the label and colour match the speed-percent gradient: 90
		// of 120 km/h is 75%.
		assertEquals("Flow:101 Speed:75%", flow.label);
		assertEquals(new Color(0.25f, 0.75f, 0.4f), flow.color);

		assertEquals(2, t.model.incidents.size());
		// by TMC origin and destination, with the route between them
		assertEquals("[1001, 1002, 1003]", linkIds(incident(t, 7001).mapObjects).toString());
		// by GEOLOC coordinates, on the nearest link
		assertEquals("[4001]", linkIds(incident(t, 7002).mapObjects).toString());
	}

	@Test
	public void anEmptyOrWrongPathEndsInTheErrorBox() throws Exception {
		TestHost t = new TestHost();
		// An empty path does not throw out of loadFiles; the failure is logged and leaves no
		// flows.
		t.loadFiles("");
		assertTrue(t.logged("Error loading realtime traffic data"));
		assertTrue(t.model.flows.isEmpty());
	}

	@Test
	public void incidentColoursChosenPerCriticalityColourTheNextLoad() throws Exception {
		TestHost t = new TestHost();
		// Both handlers are registered before the click. The inner one is registered inside the
		// outer, so it waits for the colour chooser that the Criticality 2 button opens.
		TestHost.onDialog("choose Incident colors", options -> {
			TestHost.onDialog("Choose color for criticality 2", chooser -> {
				TestHost.find(chooser, JColorChooser.class, c -> true).setColor(Color.MAGENTA);
				TestHost.button(chooser, "OK").doClick();
			});
			TestHost.button(options, "Criticality 2").doClick();
			TestHost.button(options, "OK").doClick();
		});
		t.click("incident colors");
		t.loadFiles(TestHost.resource("incidents.xml"));
		// 7001 has criticality 2 and no road closure, so it takes the colour chosen here.
		assertEquals(Color.MAGENTA, incident(t, 7001).color);
		assertEquals(Color.BLACK, incident(t, 7002).color); // road closed: criticality 0
	}

	@Test
	public void searchReportsEachMatchingLineAndEachFileWithoutTheTerm() throws Exception {
		File dir = tmp.newFolder("search");
		Files.write(new File(dir, "a.xml").toPath(), "<a>\n<ID>101</ID>\n<ID>1012</ID>\n</a>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.xml").toPath(), "<b/>".getBytes(StandardCharsets.UTF_8));
		TestHost t = new TestHost();
		t.traffic.configPanel.loadFromFilePathTextField.setText(dir.getPath());
		t.traffic.configPanel.searchTermTextField.setText("101");
		t.click("Search");
		File report = new File(dir, "result.txt");
		String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Found 101 in File: a.xml at 2\r\nFound 101 in File: a.xml at 3\r\n"));
		assertTrue(text, text.contains("NOT FOUND IN b.xml"));

		assertTrue(report.delete());
		t.traffic.configPanel.searchTermTextField.setText("");
		t.click("Search");
		// With an empty term, no report is written.
		assertFalse(report.exists());

		// a single file: the report goes beside it
		t.traffic.configPanel.loadFromFilePathTextField.setText(new File(dir, "b.xml").getPath());
		t.traffic.configPanel.searchTermTextField.setText("101");
		t.click("Search");
		text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("-------------------------------------- NOT FOUND IN b.xml"));
	}

	@Test
	public void routingCheckboxJoinsAndLeavesTheRoutersLinkSpeedModifiers() throws Exception {
		TestHost t = new TestHost();
		com.velvorix.router_gui.Controller router = (com.velvorix.router_gui.Controller) t.host.getPluginByName("Router");
		t.click("Use Incidents + Flow for routing");
		// Each click toggles the checkbox, first adding the plug-in to the Router's link speed
		// modifiers and then removing it.
		assertTrue(router.linkSpeedModifiers.contains(t.traffic));
		t.click("Use Incidents + Flow for routing");
		assertFalse(router.linkSpeedModifiers.contains(t.traffic));
	}
}
