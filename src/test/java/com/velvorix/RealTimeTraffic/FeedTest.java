/*
 * Runs plug-in loads against a local FeedServer that the JVM's HTTP and HTTPS proxy settings point
 * at, so every request the plug-in makes is recorded in server.requests. serve lays resource files
 * out under the temporary folder by host and path. start writes a credentials file for each TML
 * host and sets the proxy and trust store properties, and stop ends the server. Each test puts a
 * user and password into the session, picks a source and loads. It then checks the URLs asked for,
 * the log and the model.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import feedserver.FeedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading from the TML service (HTTPS) and the tiled platform (HTTP), through the feed server stand-in as the host's proxy. */
public class FeedTest {
	static final String FLOW = "https://rtflow.feeds.example/ver2.1/tableE0D01/RealtimeFlowE0D01.xml.gz";
	static final String INCIDENTS = "https://rtincident.feeds.example/ver2.2/tableE0D01/IncidentE0D01.xml.gz";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private FeedServer server;
	private TestHost t;

	/** Serves the resource at the URL, gzipped on the fly. */
	private void serve(String url, String resource) throws Exception {
		// The scheme and the .gz suffix are dropped, so a URL with host h and path p/b.xml.gz is
		// stored as h/p/b.xml under the folder root.
		File file = new File(data.getRoot(), url.replaceAll("https?://", "").replace(".gz", ""));
		file.getParentFile().mkdirs();
		// Files.copy refuses an existing target, so each URL can be served only once per test.
		Files.copy(Paths.get(TestHost.resource(resource)), file.toPath());
	}

	@Before
	public void start() throws Exception {
		serve(FLOW, "flow.xml");
		serve(INCIDENTS, "incidents.xml");
		for (String host : new String[] { "rtflow.feeds.example", "rtincident.feeds.example" }) {
			// One credentials file per TML host, holding the same user and password that the
			// passing tests put into the session.
			Files.write(new File(data.getRoot(), host + "/credentials").toPath(), "traffic:sample".getBytes(StandardCharsets.UTF_8));
		}
		// The proxy properties take the port from getPort, not from the 0 passed here.
		server = new FeedServer(0, data.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// HTTPS requests check the server's certificate against this trust store.
		System.setProperty("javax.net.ssl.trustStore", "stubs/data/feeds.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "feedserver");
		t = new TestHost();
	}

	@After
	public void stop() {
		server.stop();
		// Only the host properties are cleared; Java connects directly when no proxy host is set,
		// so the leftover port values go unused.
		System.clearProperty("http.proxyHost");
		System.clearProperty("https.proxyHost");
	}

	private void credentials(String user, String password) {
		t.host.getUserSessionState().setProperty("TRAFFIC_USER", user);
		t.host.getUserSessionState().setProperty("TRAFFIC_PASSWORD", password);
	}

	@Test
	public void tmlLoadFillsFlowsAndIncidentsFromTheServer() throws Exception {
		credentials("traffic", "sample");
		t.load(t.traffic.configPanel.sourceTML);
		// The flow feed is requested before the incident feed.
		assertEquals(Arrays.asList(FLOW, INCIDENTS), server.requests);
		assertEquals(3, t.model.flows.size());
		assertEquals(2, t.model.incidents.size());
		// The incident's TMC origin and destination resolve to three links, the same as with a
		// file load.
		assertEquals("[1001, 1002, 1003]", ModelTest.linkIds(ModelTest.incident(t, 7001).mapObjects).toString());
	}

	@Test
	public void wrongOrMissingCredentialsEndInTheirMessage() throws Exception {
		credentials("traffic", "wrong");
		t.load(t.traffic.configPanel.sourceTML);
		assertTrue(t.logged("Missing or wrong credentials"));

		t.log.clear();
		t.host.getUserSessionState().clear();
		// With the session cleared, the load asks for credentials through this dialog, so the
		// handler is registered before the load. Cancel leaves the credentials empty.
		TestHost.onDialog("Set Credentials", d -> TestHost.button(d, "Cancel").doClick());
		t.load(t.traffic.configPanel.sourceTML);
		assertTrue(t.logged("Missing or wrong credentials"));
		assertTrue(t.model.flows.isEmpty());
	}

	@Test
	public void arterialOptionsAndVersionFieldsChangeTheUrlsAsked() throws Exception {
		credentials("traffic", "sample");
		// "1" is in the table name too, which keeps its own
		t.traffic.configPanel.versionTextFieldFlow.setText("1");
		t.traffic.configPanel.versionTextFieldIncident.setText("2");
		String flow = "https://rtflowva.feeds.example/ver1/tableE0D01/RealtimeFlowE0D01.xml.gz";
		String incidents = "https://rtincidentva.feeds.example/ver2/tableE0D01/IncidentE0D01.xml.gz";
		serve(flow, "flow.xml");
		serve(incidents, "incidents.xml");
		// Load Arterial switches both hosts to their va names, and the version fields replace the
		// version part of each path.
		t.click("Load Arterial");
		t.load(t.traffic.configPanel.sourceTML);
		assertEquals(Arrays.asList(flow, incidents), server.requests);
		assertEquals(3, t.model.flows.size());

		server.requests.clear();
		// Load Pred + Art asks for the flow feed on a vap host instead.
		t.click("Load Pred + Art");
		t.load(t.traffic.configPanel.sourceTML);
		// nothing is served there: the flow request fails and ends the load
		assertEquals(Arrays.asList(flow.replace("rtflowva", "rtflowvap")), server.requests);
		assertTrue(t.logged("HTTP 404 for " + flow.replace("rtflowva", "rtflowvap")));
	}

	@Test
	public void tiledPlatformLoadsTheIncidentsInsideTheViewsBoxAndNoFlow() throws Exception {
		serve("http://tilefeed.example/traffic/6.0/incidents.xml", "tiled-incidents.xml");
		credentials("traffic", "sample");
		t.load(t.traffic.configPanel.sourceNLP);
		WgsRectangle box = t.host.getMapComponent().getCurrentMapRectangle();
		// The bbox parameter is top,left;bottom,right of the map's current view.
		assertEquals(Arrays.asList("http://tilefeed.example/traffic/6.0/incidents.xml?bbox=" + box.top + "," + box.left + ";" + box.bottom + "," + box.right),
				server.requests);
		assertTrue(t.logged("Flow data currently cannot be obtained in tiled format"));
		// The tiled incident resolves to link 4001, and no flow is loaded.
		assertEquals(1, t.model.incidents.size());
		assertEquals("[4001]", ModelTest.linkIds(ModelTest.incident(t, 8001).mapObjects).toString());
		assertTrue(t.model.flows.isEmpty());
	}

	@Test
	public void setCredentialsStoresWhatTheNextTmlLoadSends() throws Exception {
		TestHost.onDialog("Set Credentials", d -> {
			// The user field is the first text field found that is not a password field.
			TestHost.find(d, JTextField.class, f -> !(f instanceof JPasswordField)).setText("traffic");
			TestHost.find(d, JPasswordField.class, f -> true).setText("sample");
			TestHost.button(d, "OK").doClick();
		});
		t.click("Set Credentials");
		// OK stores the typed user in the session state, where the TML load reads it.
		assertEquals("traffic", t.host.getUserSessionState().getProperty("TRAFFIC_USER"));
		t.load(t.traffic.configPanel.sourceTML);
		assertEquals(3, t.model.flows.size());
		assertEquals(2, t.model.incidents.size());
	}
}
