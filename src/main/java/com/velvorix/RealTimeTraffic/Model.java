/*
 * Loads real-time traffic flow and incident data for the TMC location tables visible in the
 * current map view, and attaches each item to road link geometry for display. The data comes
 * either over HTTP, as per-table feeds or a bounding-box tiled feed, or from local XML files. The
 * constructor collects the compiled TMC layers ordered by functional class. loadRealtimeData then
 * starts run on a background thread, and run calls findTmcTablesOfCurrentView to rebuild the
 * TMC-code-to-link map before any loadTraffic call, because every geometry lookup reads that map.
 * Parsed documents go to parseIncidents or parseRealTimeFlow, which colour each item, attach its
 * links and append it to the shared incidents or flows list. searchInArchive is a separate helper
 * that scans files for a string and writes a text report.
 */
package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadLine;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderTmc;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectLinkTmcs;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.router.RouteLink;
import com.velvorix.rdf_psf_lite.router.Router;
import com.velvorix.rdf_psf_lite.router.RoutingParameters;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.security.sasl.AuthenticationException;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;

/**
 * Runnable so that run does the loading on the thread started by loadRealtimeData, leaving the
 * caller free.
 */
public class Model implements Runnable {

	/**
	 * Base URLs for the tiled (nlp) mode. loadRealTimeFeed appends a bbox query built from the
	 * visible map rectangle and sends no credentials with these requests.
	 */
	private static String NLP_FLOW_BASE_URL = "http://tilefeed.example/traffic/6.0/tiles/quadkeytraffic.xml?";
	private static String NLP_INCIDENT_BASE_URL = "http://tilefeed.example/traffic/6.0/incidents.xml?";

	/**
	 * The flowColormodel values handled in parseRealTimeFlow, in the order of ConfigPanel's choices.
	 */
	public static final int JAM_FACTOR_GRADIENT = 0;
	public static final int JAM_FACTOR_BANDS = 1;
	public static final int SPEED_PERCENT_GRADIENT = 2;
	public static final int SPEED_PERCENT_BANDS = 3;
	public static final int PREDICTIVE = 4;

	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Supplies the config panel settings, the main component and the display plugin whose
	 * redisplay flag run switches off and back on around a load.
	 */
	private Controller controller;

	private RDFViewerComponent rdfVComponent;
	private Map map;

	/**
	 * True when the first TMC layer returned is compiled. Only then is tmcLayersSortedByFc built;
	 * otherwise it stays null and loadRealtimeData refuses to start a load.
	 */
	private boolean tmcLayersCompiled;

	/**
	 * True when no compiled TMC layers exist or when every compiled layer reports itself empty.
	 */
	private boolean tmcLayersEmpty;
	/**
	 * Compiled TMC layers in the order of the navigable link layers they are based on.
	 * findTmcTablesOfCurrentView walks them in this order.
	 */
	private List<LayerTileLoaderTmc> tmcLayersSortedByFc;
	private LayerTileLoaderMapDisplay[] navLinkLayersSortedByFc;
	
	// Table Infos
	public TreeMap<String, TMCInfo> tmcTableInfos;
	
	/**
	 * Chooses one of the five colour schemes in parseRealTimeFlow. Any other value leaves every
	 * flow item gray.
	 */
	int flowColormodel = JAM_FACTOR_GRADIENT;
	boolean usePredictionForRouteLinkSpeedModifier;
	
	protected boolean verbose;

	/**
	 * The loader thread appends to these lists while other code can read them, so the parse
	 * methods add items while holding a lock on the list itself.
	 */
	List<TrafficItem> incidents;
	List<FlowItem> flows;

	/**
	 * Handed to each IncidentResponse before parsing, one colour per criticality level.
	 */
	Color criticality3 = new Color(9, 164, 8); // green
	Color criticality2 = new Color(252, 203, 4); // yellow
	Color criticality1 = new Color(228, 45, 29); // red
	Color criticality0 = Color.black; // black
	
	/**
	 * Replaced on every findTmcTablesOfCurrentView call and null until the first call. The
	 * geometry helpers read it, so they only find links for the view that was scanned last.
	 */
	private HashMap<String, List<MapDisplayObjectRoadLink>> tmcToMapObjects; // TMC code -> road geometry

	/**
	 * Used in this class only by getGeometryByTmcSequenceOfLocations, to fill the gap between an
	 * incident's origin links and destination links.
	 */
	private Router router;

	/**
	 * Builds the TMC table catalogue and then decides whether TMC data is usable. A TMC layer list
	 * exists only when the TMC layers are compiled, and it is ordered to match the navigable link
	 * layers.
	 */
	Model(Controller controller, Map map) throws Exception {

		this.controller = controller;
		this.map = map;

		rdfVComponent = controller.mainComponent;

		incidents = new ArrayList<TrafficItem>();
		flows = new ArrayList<FlowItem>();

		router = new Router(map);

		initTables();

		navLinkLayersSortedByFc = map.layers.getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc();
		LayerTileLoader[] tmcLayersUnsorted = map.layers.getLayerByTableNamePrefix("RDFPL_TMC_FC");
		// Only the first layer with the RDFPL_TMC_FC prefix is checked. Its compiled flag stands
		// for the whole set.
		tmcLayersCompiled = (tmcLayersUnsorted.length > 0) && (tmcLayersUnsorted[0].compiled == true); // is the first table of this type compiled?
		if (tmcLayersCompiled) {
			tmcLayersSortedByFc = new ArrayList<LayerTileLoaderTmc>();
			// For each navigable link layer from index 0 to 4, the first five unsorted TMC layers
			// are checked, and those whose base geometry layer is that link layer are appended.
			// The result is ordered by functional class, whatever order getLayerByTableNamePrefix
			// returned.
			for (int fc = 0; fc < 5; fc++) {
				for (int u = 0; u < 5; u++) {
					LayerTileLoaderTmc lu = (LayerTileLoaderTmc) tmcLayersUnsorted[u];
					if (lu.baseLinkGeomLayer == navLinkLayersSortedByFc[fc]) {
						tmcLayersSortedByFc.add(lu);
					}
				}
			}
		}

		// A null list means nothing is compiled. Otherwise the flag is reset to true and ANDed
		// over every layer's empty flag, so it stays true only if all layers are empty.
		tmcLayersEmpty = (tmcLayersSortedByFc == null);
		if (!tmcLayersEmpty) {
			tmcLayersEmpty = true;
			for (LayerTileLoader l : tmcLayersSortedByFc) {
				tmcLayersEmpty &= l.empty;
			}
		}
	}

	/**
	 * Asks for credentials if needed and starts loading real time traffic data in a background thread
	 */
	void loadRealtimeData() {
		
		// Prompts only when no user is stored. If the dialog is cancelled, loading still goes
		// ahead with whatever credentials the session already holds.
		validateCredentials(false);

		if (tmcLayersSortedByFc == null) {
			rdfVComponent.showErrorMessageBox("Please compile TMC layers first", null);
			return;
		}
		
		// The whole load runs on this new thread, so this method returns at once. Errors are
		// reported by run itself, not to the caller.
		Thread t = new Thread(this);
		t.setName("RealtimeTrafficLoader");
		t.start();
	}

	@Override
    public void run() {

		try {
			
			// suppress redisplays triggered by an empty tile load request queue while loading
	    	controller.displayPlugin.redisplayIfTileLoadRequestQueueEmpty = false;
	    	
	    	// Results of the previous load are dropped first; the parse methods then append the
	    	// new items.
	    	incidents.clear();
	    	flows.clear();
			
			// TML takes precedence if selected, then NLP; with neither selected, data is read from
			// the configured files.
			ConfigPanel.LoadingMode currentMode = controller.configPanel.sourceTML.isSelected() ? ConfigPanel.LoadingMode.tml : (controller.configPanel.sourceNLP.isSelected() ? ConfigPanel.LoadingMode.nlp : ConfigPanel.LoadingMode.file);
			
			// This call must come before any loadTraffic call, because it also rebuilds the
			// TMC-to-link map that all geometry lookups read.
			Set<String> tmcTablesOfCurrentView = findTmcTablesOfCurrentView();
			// An empty set only shows a message. The loops below then do nothing, and the
			// refreshes and flag reset at the end still run.
			if (tmcTablesOfCurrentView.isEmpty()) {
				rdfVComponent.showErrorMessageBox("No link with TMC location found in current map view. Please zoom in.", null);
			}
			
			// File and tiled loads do not depend on the table, so they run for the first match only.
			boolean loaded = false;
			// iterate all TMC tables of current view
			for (String tmcTableName : tmcTablesOfCurrentView) {

				// load data for every table info matching the table name, using the credentials of the user session
				for (TMCInfo c : tmcTableInfos.values()) {
					// table20 is compared with the three-character names from
					// findTmcTablesOfCurrentView. Several entries share a table20 value ("118",
					// "A01"), so in TML mode one visible table can trigger one load per matching
					// entry, each with its own rightSideDrivingCountry.
					if (c.table20.equals(tmcTableName) && (!loaded || currentMode == ConfigPanel.LoadingMode.tml)) {
						loaded = true;
						String user = rdfVComponent.getUserSessionState().getProperty(ConfigPanel.AUTH_TRAFFIC_USER);
						String pass = rdfVComponent.getUserSessionState().getProperty(ConfigPanel.AUTH_TRAFFIC_PASSWORD);
						// Spaces are removed from the table name before it is put into the URL
						// path.
						String tableName = c.table.replace(" ", "");
						// A limit of -1 keeps trailing empty entries, so "a.xml;" yields two
						// paths, the second of them empty.
						String[] filePaths = controller.configPanel.loadFromFilePathTextField.getText().split(";", -1);
						
						// ===== FLOW TEST
						String url = "https://rtflow.feeds.example/ver" + controller.configPanel.versionTextFieldFlow.getText() + "/table" + tableName + "/RealtimeFlow" + tableName + ".xml.gz";

						// Each option rewrites only the host prefix, because "rtflow" in lower
						// case appears nowhere else in the URL. The arterial option, for example,
						// gives "rtflowva", and the incident rewrite below turns that into
						// "rtincidentva".
						if (controller.configPanel.optionPredictive.isSelected()) {
							url = url.replace("rtflow", "rtflow");
						} else if (controller.configPanel.optionArterial.isSelected()) {
							url = url.replace("rtflow", "rtflowva");
						} else if (controller.configPanel.optionArterialPredictive.isSelected()) {
							url = url.replace("rtflow", "rtflowvap");
						}

						// In tiled mode only incidents are fetched for this table; the flow load
						// is replaced by an info message.
						if (currentMode == ConfigPanel.LoadingMode.nlp) {
							controller.mainComponent.showInfoMessageBox("Flow data currently cannot be obtained in tiled format");
						} else {
							// In file mode the URL is not used. Every configured path is parsed as
							// flow here and again as incidents below.
							loadTraffic(url, user, pass, false, currentMode, filePaths, c.rightSideDrivingCountry);
						}
						
						// ===== INCIDENT TEST 
						url = url.replace("rtflow", "rtincident").replace("RealtimeFlow", "Incident");
						// Only the "/ver<flow version>/" path segment takes the incident version.
						url = url.replace("/ver" + controller.configPanel.versionTextFieldFlow.getText() + "/", "/ver" + controller.configPanel.versionTextFieldIncident.getText() + "/");

						// An IllegalArgumentException from the incident load is logged and shown
						// in a dialog, and the loop goes on with the remaining tables. Any other
						// exception ends the whole run in the outer handlers.
						try {

							loadTraffic(url, user, pass, true, currentMode, filePaths, c.rightSideDrivingCountry);

						} catch (IllegalArgumentException e) {

							log.error("Probably no Incidents available for current selection", e);
							JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
			controller.refresh();
		
		} catch (AuthenticationException authEx) {
			log.error("Missing or wrong credentials", authEx);
			rdfVComponent.showErrorMessageBox("Missing or wrong credentials", authEx);
		} catch (Throwable e) {
			String msg = "Error loading realtime traffic data"; 
			log.error(msg, e);
			rdfVComponent.showErrorMessageBox(msg, e);
		}
		
		// loading finished: allow redisplays again
		controller.displayPlugin.redisplayIfTileLoadRequestQueueEmpty = true;
		// The second refresh happens after redisplays are allowed again, so the view can redraw
		// with the loaded items.
		controller.refresh();
	}

	/**
	 * Shows a user and password dialog when no user is stored or askAnyway is true, prefilled with
	 * the current values. Only OK writes both fields back to the session state, so Cancel or
	 * closing the dialog keeps the previous values. An empty password field is stored as an empty
	 * string.
	 */
	protected void validateCredentials(boolean askAnyway) {

		String user = rdfVComponent.getUserSessionState().getProperty(ConfigPanel.AUTH_TRAFFIC_USER);
		String pass = rdfVComponent.getUserSessionState().getProperty(ConfigPanel.AUTH_TRAFFIC_PASSWORD);
		if (user == null || user.isEmpty() || askAnyway) {

			JPanel pnl = new JPanel();
			pnl.add(new JLabel("User"));
			final JTextField userField = new JTextField(user == null ? "" : user, 10);
			pnl.add(userField);
			pnl.add(new JLabel("Password"));
			final JPasswordField passField = new JPasswordField(pass == null ? "" : pass, 10);
			pnl.add(passField);

			int res = JOptionPane.showOptionDialog(rdfVComponent, pnl, "Set Credentials", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

			if (res == JOptionPane.OK_OPTION) {
				rdfVComponent.getUserSessionState().setProperty(ConfigPanel.AUTH_TRAFFIC_USER, userField.getText());
				rdfVComponent.getUserSessionState().setProperty(ConfigPanel.AUTH_TRAFFIC_PASSWORD, new String(passField.getPassword()));
			}
		}
	} 

	/**
	 * Returns the set of TMC table names (EBU country code + table number, e.g. "D01") of all TMC codes found
	 * in the currently visible map view. As a side effect, fills the mapping from TMC code to road geometry.
	 */
	public Set<String> findTmcTablesOfCurrentView() throws Exception {

		Set<String> tablesInVisibleRect = new HashSet<String>();

		// A new map is created on each call, so links from an earlier view are never returned for
		// TMC codes of this one.
		tmcToMapObjects = new HashMap<String, List<MapDisplayObjectRoadLink>>();

		MDContext mdContext = rdfVComponent.getMapComponent().getCurrentMDContext();
		// The view bounds are read once and used to query every TMC layer.
		double left = mdContext.getCurrentMapViewRect().left, right = mdContext.getCurrentMapViewRect().right,
		bottom = mdContext.getCurrentMapViewRect().bottom, top = mdContext.getCurrentMapViewRect().top;

		for (LayerTileLoaderTmc layer : tmcLayersSortedByFc) {

			LayerTileLoaderRoadLine geomLayer = (LayerTileLoaderRoadLine) layer.baseLinkGeomLayer;
			// Layers with a functional class above 1 are skipped when their geometry is not
			// visible at the current scale. Class 1 layers are never skipped, even when zoomed far
			// out.
			if (geomLayer.functionalClass > 1 && !geomLayer.visible(rdfVComponent.getMapComponent().getCurrentMDContext().getScaleYMeterPerPixel())) {
				continue;
			}

			// Each entry is one tile of TMC objects. Its key is reused below to fetch the matching
			// tile of the base geometry layer.
			for (java.util.Map.Entry<Long, List<MapObject>> tile : map.getMapObjects(layer, left, right, bottom, top, true).entrySet()) {

				for (MapObject o : tile.getValue()) {

					// The cast relies on the layer being a TMC layer. Each object lists the TMC
					// codes of one link.
					MapObjectLinkTmcs obj = (MapObjectLinkTmcs) o;

					for (String tmc : obj.tmcs) {

						String countryLocTab;

						// The table name is derived from the key format built in
						// getGeometryBySingleTmc. For example, "C23P…" has a digit at index 2 and
						// gives "C23". "D1P12345F" has 'P' there and gives "D" + "0" + "1" =
						// "D01", the form used by the catalogue's table20 values.
						if (Character.isDigit(tmc.charAt(2))) {
							// the first three characters already form the table name
							countryLocTab = tmc.substring(0, 3);
						} else {
							// EBU country code + "0" + single digit table number
							countryLocTab = tmc.substring(0, 1) + "0" + tmc.substring(1, 2);
						}

						tablesInVisibleRect.add(countryLocTab);

						// The geometry tile is fetched for each TMC code, not once per object. A
						// road link is matched by tiledKey, so the TMC object and its link must
						// share that key. A link that carries several TMCs is added under each of
						// them.
						List<MapObject> geomTile = map.getMapObjects(geomLayer, tile.getKey().intValue());
						for (MapObject roadGeomObj : geomTile) {
							if (roadGeomObj.tiledKey == obj.tiledKey) {

								List<MapDisplayObjectRoadLink> linkList = tmcToMapObjects.get(tmc);
								if (linkList == null) {
									linkList = new ArrayList<MapDisplayObjectRoadLink>();
									tmcToMapObjects.put(tmc, linkList);
								}
								linkList.add((MapDisplayObjectRoadLink) roadGeomObj);
							}
						}
					}
				}
			}
		}
		return tablesInVisibleRect;
	}

	/**
	 * In file mode the URL and credentials are ignored. Otherwise the feed is fetched over HTTP.
	 */
	public void loadTraffic(String url, String userName, String password, boolean isIncident, ConfigPanel.LoadingMode currentMode, String[] filePaths, 
			boolean rightSideDrivingCountry) throws Exception {
		
		if (currentMode == ConfigPanel.LoadingMode.file) {
			loadRealTimeFeedFromDisk(isIncident, filePaths, rightSideDrivingCountry);
		} else {
			loadRealTimeFeed(currentMode, isIncident, url, userName, password, rightSideDrivingCountry);
		}
	}

	/**
	 * Searches each file under path, or the single file path names, line by line for searchTerm.
	 * The report goes to result.txt inside path, or beside the single file.
	 */
	public void searchInArchive(String searchTerm, String path) throws Exception { 
		
		File file; 
		
		// A path that does not exist produces neither a report nor an error.
		File directory = new File(path);
		if (directory.exists()) {
			File[] listFiles;
			if (directory.isDirectory()) {
				// Only the directory's own entries are listed; subdirectories are not descended
				// into.
				listFiles = directory.listFiles();
			} else {
				
				listFiles = new File[] {directory};
			}

			// The report goes to result.txt in the searched directory, or beside the single file,
			// and is overwritten on each run.
			file = new File(directory.isDirectory() ? directory : directory.getParentFile(), "result.txt");

			// BufferedWriter for performance
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
				
				for (File f: listFiles){

					log.info("checkin File: " + f.getName());
					// Names ending in "gz" are decompressed. Both streams are closed by the try,
					// the gzip wrapper before the raw stream.
					try (InputStream in = new FileInputStream(f); 
							InputStream in2 = (f.getName().endsWith("gz") ? new GZIPInputStream(in) : in)) {
	
						StringBuilder sb = new StringBuilder();
						String line;
						int lineNo = 0;
							
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(in2))){
	
							boolean match = false;
							// Line numbers start at 1. Each matching line adds one report line,
							// for example "Found foo in File: a.xml.gz at 12".
							while ((line = reader.readLine()) != null) {
								lineNo ++;
								if (line.contains(searchTerm)) {
									match = true;
									sb.append("Found " + searchTerm + " in File: " + f.getName() + " at " + lineNo +"\r\n");
								}
							}
							// A file without any match gets a single NOT FOUND banner instead of
							// match lines.
							if (!match) {
								sb.append("-------------------------------------- NOT FOUND IN " + f.getName() + " --------------------------------------\r\n");
							} 
							writer.write(sb.toString());		
							writer.flush();
						} catch (EOFException ex) {
							sb.append("-------------------------------------- FILE ERROR " + f.getName() + " --------------------------------------\r\n");
							writer.write(sb.toString());		
							writer.flush();
						}
					}
				}
			}
			log.info("finished searching files, result written to: " + file.getPath());
		}
	}
	
	/**
	 * Fetches one flow or incident document over HTTP and hands it to the matching parser. In
	 * tiled mode the URL is rebuilt from the visible rectangle instead of the given table URL.
	 */
	private void loadRealTimeFeed(ConfigPanel.LoadingMode currentMode, boolean isIncident, String url, String userName, String password, boolean rightSideDrivingCountry) throws Exception {

		long startTime = System.currentTimeMillis();

		// One-element arrays serve as out-parameters. The response content type is read from index
		// 0 after httpRequest returns.
		String[] responseCharSet = new String[1], responseContentType = new String[1];

		String user = userName, pass = password;

		if (currentMode == ConfigPanel.LoadingMode.nlp) {
			WgsRectangle rect = rdfVComponent.getMapComponent().getCurrentMapRectangle();
			// The bbox is written as top,left;bottom,right, that is, the upper-left corner
			// followed by the lower-right corner of the visible map.
			url = (isIncident ? NLP_INCIDENT_BASE_URL : NLP_FLOW_BASE_URL) + "bbox=" + rect.top + "," + rect.left + ";" + rect.bottom + "," + rect.right;
			user = null;
			pass = null;
		}

		log.info("Opening " + url);

		try (
			InputStream in = rdfVComponent.httpRequest(url, user, pass, responseContentType, responseCharSet);
		) {
            
			long endTime = System.currentTimeMillis();
			// The time logged covers the period until the response stream is available, not the
			// parsing.
			log.info("Got HTTP response after " + (endTime - startTime) + " msec");

			// Gzip bodies are decompressed. Bodies whose type starts with application/xml,
			// including those with a charset suffix, are parsed as they are. Any other type raises
			// an exception that names it.
			if (responseContentType[0].equals("application/x-gzip") || responseContentType[0].startsWith("application/xml")) {
				try (
					InputStream in2 = responseContentType[0].equals("application/x-gzip") ? new GZIPInputStream(in) : in;
				) {

					XMLInputFactory factory = XMLInputFactory.newInstance();
					// External entities are switched off so that entity references in the feed are
					// not resolved from outside the document.
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader parser = factory.createXMLStreamReader(in2);
					StAXOMBuilder builder = new StAXOMBuilder(parser);
					// Parsing stays inside the try, so the stream is still open while the lazily
					// built Axiom tree is read.
					OMDocument doc = builder.getDocument();

					if (isIncident) {
						// HTTP loads pass false for the ignore flag; file loads below pass true.
						parseIncidents(doc, rightSideDrivingCountry, false);
					} else {
						parseRealTimeFlow(doc, rightSideDrivingCountry, false);
					}
				}
			} else {
				throw new Exception("Got unexpected response content-type '" + responseContentType[0] + "'");
			}
		}
	}

	/**
	 * Each path is either a directory, whose entries are loaded recursively in listing order, or a
	 * file that is parsed as incidents or flow according to isIncident. Files are processed one
	 * after another, so their items accumulate in the shared lists.
	 */
	private void loadRealTimeFeedFromDisk(boolean isIncident, String[] filePaths, boolean rightSideDrivingCountry) throws Exception {

			for (String filePath : filePaths) {

				File f = new File(filePath);
				if (f.isDirectory()) {
					File[] files2 = f.listFiles();
					String[] filePaths2 = new String[files2.length];
					for (int i = 0; i < filePaths2.length; i++)
						filePaths2[i] = files2[i].getPath();

					loadRealTimeFeedFromDisk(isIncident, filePaths2, rightSideDrivingCountry);

				} else {

					try (
						InputStream in = new FileInputStream(f);
						InputStream in2 = (filePath.toLowerCase().endsWith(".gz") ? new GZIPInputStream(in) : in)) {

						Reader reader = new InputStreamReader(in2, "UTF-8");

						XMLInputFactory factory = XMLInputFactory.newInstance();
						factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
						XMLStreamReader parser = factory.createXMLStreamReader(reader);
						StAXOMBuilder builder = new StAXOMBuilder(parser);
						OMDocument doc = builder.getDocument();

						if (isIncident) {
							// File loads pass true for the ignore flag, unlike HTTP loads.
							parseIncidents(doc, rightSideDrivingCountry, true);
						} else {
							parseRealTimeFlow(doc, rightSideDrivingCountry, true);
						}
					}
				}				
			}
	}

	/**
	 * Parses incidents and gives each one link geometry, either from its TMC locations or, without
	 * those, from the nearest visible link to its origin coordinates. Incidents with neither TMC
	 * origin nor coordinates are dropped. The others are counted by criticality and type for the
	 * log summary and appended to incidents.
	 */
	private void parseIncidents(OMDocument doc, boolean rightSideDrivingCountry, boolean ignoreIfNoIncidentResponse) throws Exception {

		IncidentResponse incidentsResponse = new IncidentResponse();
		
		incidentsResponse.setColorCriticality0(criticality0);
		incidentsResponse.setColorCriticality1(criticality1);
		incidentsResponse.setColorCriticality2(criticality2);
		incidentsResponse.setColorCriticality3(criticality3);
		
		List<TrafficItem> incidentList = incidentsResponse.parse(doc, ignoreIfNoIncidentResponse);
		log.info(incidentList.size() + " incidents received");

		int countTMCOrigin = 0;
		int countTMCDestin = 0;
		int countXYZOrigin = 0;
		int countLNK = 0;
		int[] countCrt = new int[4];
		HashMap<String, Integer> typesCount = new HashMap<String, Integer>();

		for (int i = 0; i < incidentList.size(); i++) {

			TrafficItem trI = incidentList.get(i);

			// Each incident id is printed to standard output as well as going through the log
			// summary below.
			System.out.println(trI.id);
			
			// The geometry list starts empty. It stays empty when none of the incident's TMC codes
			// are in tmcToMapObjects, and such incidents are still stored.
			trI.mapObjects = new ArrayList<MapObjectWithDirection>();

			if (trI.originRDS != null) {
				// originRDS and toRDS are paired by index. When destination t exists, the pair is
				// resolved as a stretch with a route between the two ends; otherwise origin t is
				// resolved on its own. Null origins are skipped.
				for (int t = 0; t < trI.originRDS.size(); t++) {
					if (trI.originRDS.get(t) != null) {
						if (trI.toRDS != null && t < trI.toRDS.size() && (trI.toRDS.get(t) != null)) {
							trI.mapObjects.addAll(getGeometryByTmcSequenceOfLocations(trI.originRDS.get(t), trI.toRDS.get(t), rightSideDrivingCountry));
						} else {
							trI.mapObjects.addAll(getGeometryByTmcSinglePoint(trI.originRDS.get(t), rightSideDrivingCountry));
						}
					}
				}

			} else {

				// incidents without TMC origin and without origin coordinates are skipped
				if (trI.originLatLonZ[0] == Double.NEGATIVE_INFINITY || trI.originLatLonZ[1] == Double.NEGATIVE_INFINITY) {
					continue;
				}

				MDContext mdContext = rdfVComponent.getMapComponent().getCurrentMDContext();
				double left = mdContext.getCurrentMapViewRect().left;
				double right = mdContext.getCurrentMapViewRect().right;
				double bottom = mdContext.getCurrentMapViewRect().bottom;
				double top = mdContext.getCurrentMapViewRect().top;

				// Index 1 of originLatLonZ is passed before index 0. Only the first link returned
				// is attached, with the direction flag set to true.
				List<MapDisplayObject> objs = map.findNearestVisibleLinks(trI.originLatLonZ[1], trI.originLatLonZ[0], left, right, bottom, top, 0.0002, true, false, false, false);
				if (objs != null && objs.get(0) != null) {
					MapDisplayObject obj = objs.get(0);
					trI.mapObjects.add(new MapObjectWithDirection((MapDisplayObjectRoadLink) obj, true, rightSideDrivingCountry));
				}
			}

			// These counters feed only the log summary. critNum indexes countCrt, so it must lie
			// in 0..3.
			if (trI.originRDS != null) {
				countTMCOrigin++;
			}

			if (trI.toRDS != null) {
				countTMCDestin++;
			}

			countCrt[trI.critNum]++;

			Integer numType = typesCount.get(trI.type);

			// Must run after the geometry loop above, because it derives drawLinkIds from
			// mapObjects.
			getStartAndEndCoordinate(trI);

			typesCount.put(trI.type, numType == null ? 1 : numType + 1);

			// The lock on the list guards it against readers on other threads while this loader
			// thread appends.
			synchronized (incidents) {
				incidents.add(trI);
			}
		}

		// The summary is logged once per parsed document, not once per load.
		for (java.util.Map.Entry<String, Integer> entry : typesCount.entrySet()){
			log.info(entry.getValue().toString() + " incidents of type " + entry.getKey());
		}
		log.info(countTMCOrigin + " of these have a TMC origin\n");
		log.info(countTMCDestin + " of these has a TMC destination\n");
		log.info(countXYZOrigin + " of these have origin coordinates\n");
		log.info(countLNK + " of these have Link PVIDs\n");
		log.info(countCrt[0] + " critical incidents\n");
		log.info(countCrt[1] + " major incidents\n");
		log.info(countCrt[2] + " minor incidents\n");
		log.info(countCrt[3] + " low impact incidents\n");
	}

	/**
	 * Collects the link ids of the links whose start or end coordinate is not shared with another link.
	 */
	private static void getStartAndEndCoordinate(TrafficItem ti) {

		// Counts how often each end point occurs and remembers a link for it. With links A (p1 to
		// p2) and B (p2 to p3), p1 and p3 occur once and p2 twice, so A and B are added through p1
		// and p3. A single link with distinct ends is added once for each end.
		HashMap<String, Integer> coordinates = new HashMap<String, Integer>();
		HashMap<String, Integer> linkIds = new HashMap<String, Integer>();

		for (MapObjectWithDirection obj : ti.mapObjects) {
			double[] c = obj.mapObj.latLonZ;
			int l = c.length;

			// latLonZ is read as flat triples: the first three values are the start point and the
			// last three the end point. Points are compared as strings, so they must match
			// exactly.
			String refCoords = (c[0]+","+c[1]+","+c[2]);
			String nrefCoords = (c[l-3]+","+c[l-2]+","+c[l-1]);


			Integer n = coordinates.get(refCoords);
			coordinates.put(refCoords, n == null ? 1 : n+1);
			// When several links share a point, the last one processed owns that point in linkIds.
			// That only affects shared points, which are not drawn.
			linkIds.put(refCoords, obj.mapObj.linkId);

		
			n = coordinates.get(nrefCoords);
			coordinates.put(nrefCoords, n == null ? 1 : n+1);
			linkIds.put(nrefCoords, obj.mapObj.linkId);

		} 

		// Only points that occur exactly once count as ends of the stretch.
		for (java.util.Map.Entry<String, Integer> entry : coordinates.entrySet()) {
			if (entry.getValue() == 1) {
				ti.drawLinkIds.add(linkIds.get(entry.getKey()));
			}
    	}

	}

	/**
	 * Parses flow items, picks a colour and label for each according to flowColormodel, attaches
	 * the links for its TMC location in both direction-key forms, and appends the item to flows.
	 */
	private void parseRealTimeFlow(OMDocument doc, boolean rightSideDrivingCountry, boolean ignoreIfNoRealtimeResponse) throws Exception {

		RealtimeResponse realtimeResponse = new RealtimeResponse(controller);

		realtimeResponse.parse(doc, ignoreIfNoRealtimeResponse);

		log.info(realtimeResponse.flowItems.size() + " flow items received");

		String text = null;

		Color speed85Percent = null; // ( >= 85%)
		Color speed70Percent = null; // (84% - 70%)
		Color speed55Percent = null; // (69% - 55%)
		Color speed40Percent = null; // (54% - 40%)
		Color speed25Percent = null; // (39% - 25%)
		Color speed10Percent = null; // (24% - 10%)
		Color speed05Percent = null; // (9% - 5%)
		Color speed01Percent = null; // (< 5%)

		// The band colours are created only in this mode; the other cases never read them.
		if (flowColormodel == SPEED_PERCENT_BANDS) {
			speed85Percent = new Color(0, 255, 100);
			speed70Percent = new Color(120, 255, 0);
			speed55Percent = new Color(200, 255, 0);
			speed40Percent = new Color(255, 255, 0);
			speed25Percent = new Color(255, 180, 0);
			speed10Percent = new Color(255, 120, 0);
			speed05Percent = new Color(255, 80, 25);
			speed01Percent = new Color(255, 0, 0);
			
			log.debug("speed85Percent= " + speed85Percent.toString());
			log.debug("speed70Percent= " + speed70Percent.toString());
			log.debug("speed55Percent= " + speed55Percent.toString());
			log.debug("speed40Percent= " + speed40Percent.toString());
			log.debug("speed25Percent= " + speed25Percent.toString());
			log.debug("speed10Percent= " + speed10Percent.toString());
			log.debug("speed05Percent= " + speed05Percent.toString());
			log.debug("speed85Percent= " + speed85Percent.toString());
			log.debug("speed01Percent= " + speed01Percent.toString());
		}
			
		for (FlowItem flw : realtimeResponse.flowItems) {

			// Gray stays when the needed values are missing (marked -1), the free-flow
			// speed is 0 or the model is unknown.
			Color lineColor = Color.gray;

			switch (flowColormodel) {

			// The red component rises and the green component falls with the jam factor. 0 gives
			// (0, 1, 0.5) and 10 gives (1, 0, 0). Color rejects components outside 0..1, so the
			// jam factor must stay within 0..10.
			case JAM_FACTOR_GRADIENT: // green = "free-flow traffic" to red = "jammed traffic"
				if (flw.jamFactor != -1) {
					lineColor = new Color(flw.jamFactor / 10, 1 - flw.jamFactor / 10, Math.max(0, 0.5f - flw.jamFactor / 10));
				}
				text =  flw.toString();

				break;

			case JAM_FACTOR_BANDS: // green = "free-flow traffic"; yellow = "heavy traffic"; red = "queuing traffic"; black = "stationary traffic" 
				// The bands are closed at the upper end: a jam factor of 3 is green, 6 is yellow,
				// 7 is red and 9 is black.
				if (flw.jamFactor != -1) {
					if (flw.jamFactor <=3) {
						lineColor = Color.GREEN; 
					} else if ( flw.jamFactor > 3 && flw.jamFactor <= 6 ) {
						lineColor = Color.YELLOW; 
					} else if ( flw.jamFactor > 6 && flw.jamFactor <= 8 ) {
						lineColor = Color.RED; 
					} else if ( flw.jamFactor > 8 ) {
						lineColor = Color.BLACK; 
					}
				}
				text =  flw.toString();

				break;

			case SPEED_PERCENT_GRADIENT: // red (slow) to green (free-flow speed)
				// The fraction current/free-flow is capped at 1. Red falls as the fraction rises,
				// green rises up to 0.8 and blue up to 0.4, so traffic at or above free-flow speed
				// gives (0, 0.8, 0.4).
				if (flw.freeflowAverageSpeed > 0 && flw.currentAverageSpeed != -1) {
					float speedPercent = ((flw.currentAverageSpeed * 100) / flw.freeflowAverageSpeed) / 100;
					if (speedPercent > 1) {
						speedPercent = 1;
					}

					lineColor = new Color(1 - speedPercent, Math.min(0.8f, speedPercent), Math.min(0.4f, speedPercent));
							
					text = flw.speedPercentToString();

				} else {
					text =  flw.toString();
				}
				break;

			// Current speed 60 with free-flow speed 100 gives 60, which falls in the 55 to 70 band
			// and takes speed55Percent. Each break inside this block leaves the switch, which
			// skips the fallback label below.
			case SPEED_PERCENT_BANDS:
				if (flw.freeflowAverageSpeed > 0 && flw.currentAverageSpeed != -1) {

					// current average speed as percentage of the free-flow average speed
					float speedPercent = ((flw.currentAverageSpeed * 100) / flw.freeflowAverageSpeed);
					text = flw.speedPercentToString();

					if (speedPercent >= 85) {
						lineColor = speed85Percent;
						break;
					} 

					if (speedPercent < 85 && speedPercent >= 70) {
						lineColor = speed70Percent;
						break;
					} 

					if (speedPercent < 70 && speedPercent >= 55) {
						lineColor = speed55Percent;
						break;
					} 

					if (speedPercent < 55 && speedPercent >= 40) {
						lineColor = speed40Percent;
						break;
					} 

					if (speedPercent < 40 && speedPercent >= 25) {
						lineColor = speed25Percent;
						break;
					} 

					if (speedPercent < 25 && speedPercent >= 10) {
						lineColor = speed10Percent;
						break;
					} 

					if (speedPercent < 10 && speedPercent >= 5) {
						lineColor = speed05Percent;
						break;
					} 

					if (speedPercent < 5) {
						lineColor = speed01Percent;
					} 
					break;
				}
				
				// Reached only when one of the speeds is missing or the free-flow speed is 0.
				text =  flw.toString();
				break;

			case PREDICTIVE: // predicted speed: red (slow) to green (free-flow speed)
				// A predicted speed of 45 with a free-flow speed of 90 gives 50, then 0.5, and the
				// colour (0.5, 0.5, 0.4).
				if (flw.predictions != null && flw.predictions.size() != 0 && flw.freeflowAverageSpeed > 0) {
					// Only the first prediction is used, and the fraction is clamped to 0..1
					// before coloring. Gray stays without a free-flow speed.
					int predict = flw.predictions.get(0).speed;
					float speedPercent = (predict * 100) / flw.freeflowAverageSpeed;
					speedPercent = speedPercent / 100;
					if (speedPercent > 1) {
						speedPercent = 1;
					}
					if (speedPercent < 0) {
						speedPercent = 0;
					}
					lineColor = new Color(1 - speedPercent, Math.min(0.8f, speedPercent), Math.min(0.4f, speedPercent));
				}
				text =  flw.predictionsToString();

				break;
			default:
				break;
			}

			// The label and colour are set for every item, gray ones included.
			flw.label = text;
			flw.color = lineColor;

			// Links are looked up under the raw direction character and again under its P/N
			// letter, and the results of both lookups are kept together.
			flw.mapObjects = getGeometryBySingleTmc(flw.rdsLink.ebuCountryCode, flw.rdsLink.tableId, flw.rdsLink.locationId, flw.rdsLink.tmcPathDirection,
					rightSideDrivingCountry);

			char r = 0;
			if (flw.rdsLink.tmcPathDirection == '+') {
				r = 'P';
			} else {
				r = 'N';
			}

			flw.mapObjects.addAll(getGeometryBySingleTmc(flw.rdsLink.ebuCountryCode, flw.rdsLink.tableId, flw.rdsLink.locationId, r, rightSideDrivingCountry));

			synchronized (flows) {
				flows.add(flw);
			}

		}
        
		// The size logged is the running total over all documents of this load, not the count for
		// this document.
		synchronized (flows) {
			log.info("Finished real time flow loading, " + flows.size() + " flow items");
		}
	}

	/**
	 * Fills the catalogue that run scans for each visible table. Each entry is keyed by its label,
	 * its second argument is compared with the visible table names, and its last argument is
	 * passed on as rightSideDrivingCountry. The TreeMap sorts by key, so entries that share a
	 * table name are visited in key order, "A0 118" before "E1 118".
	 */
	private void initTables() {

		tmcTableInfos = new TreeMap<String, TMCInfo>();

		tmcTableInfos.put("A2 A47", new TMCInfo("A2 A47", "A47", "SAM", "ARG", "A", "47", "Argentina", "A47 (Argentina - Buenos Aires, Cordoba, Santa Fe)", true));
		tmcTableInfos.put("C50", new TMCInfo("C50", "C50", "SAM", "CHL", "C", "50", "Chile", "C50 (Chile - Metropolitana de Santiago, Valparaiso)", true));
		tmcTableInfos.put("A0 101", new TMCInfo("A0 101", "101", "NAM", "USA", "1", "101", "USA", "A0 101 (USA - Alabama, Georgia, Tennessee)", true));
		tmcTableInfos.put("A0 102", new TMCInfo("A0 102", "102", "NAM", "USA", "1", "102", "USA", "A0 102 (USA - Alabama, Florida)", true));
		tmcTableInfos.put("A0 103", new TMCInfo("A0 103", "103", "NAM", "USA", "1", "103", "USA", "A0 103 (USA - Delaware, Maryland, New Jersey, Pennsylvania)",
				true));
		tmcTableInfos.put("A0 104", new TMCInfo("A0 104", "104", "NAM", "USA", "1", "104", "USA", "A0 104 (USA - New York, Pennsylvania)", true));
		tmcTableInfos.put("A0 105", new TMCInfo("A0 105", "105", "NAM", "USA", "1", "105", "USA", "A0 105 (USA - California, Nevada)", true));
		tmcTableInfos.put("A0 106", new TMCInfo("A0 106", "106", "NAM", "USA", "1", "106", "USA", "A0 106 (USA - California, Nevada)", true));
		tmcTableInfos.put("A0 107", new TMCInfo("A0 107", "107", "NAM", "USA", "1", "107", "USA", "A0 107 (USA - Illinois, Indiana, Wisconsin)", true));
		tmcTableInfos.put("A0 108", new TMCInfo("A0 108", "108", "NAM", "USA", "1", "108", "USA", "A0 108 (USA - Michigan, Ohio)", true));
		tmcTableInfos.put("A0 110", new TMCInfo("A0 110", "110", "NAM", "USA", "1", "110", "USA",
				"A0 110 (USA - Delaware, Washington DC, Maryland, North Carolina, Virginia)", true));
		tmcTableInfos.put("A0 111", new TMCInfo("A0 111", "111", "NAM", "USA", "1", "111", "USA", "A0 111 (USA - Oklahoma, Texas)", true));
		tmcTableInfos.put("A0 112", new TMCInfo("A0 112", "112", "NAM", "USA", "1", "112", "USA", "A0 112 (USA - Texas)", true));
		tmcTableInfos.put("A0 113", new TMCInfo("A0 113", "113", "NAM", "USA", "1", "113", "USA", "A0 113 (USA - Arkansas, Louisiana, Mississippi, Tennessee)",
				true));
		tmcTableInfos.put("A0 114", new TMCInfo("A0 114", "114", "NAM", "USA", "1", "114", "USA", "A0 114 (USA - Oregon, Washington)", true));
		tmcTableInfos.put("A0 115", new TMCInfo("A0 115", "115", "NAM", "USA", "1", "115", "USA", "A0 115 (USA - Arizona, New Mexico, Texas)", true));
		tmcTableInfos.put("A0 116", new TMCInfo("A0 116", "116", "NAM", "USA", "1", "116", "USA", "A0 116 (USA - Colorado, Utah)", true));
		tmcTableInfos.put("A0 117", new TMCInfo("A0 117", "117", "NAM", "USA", "1", "117", "USA", "A0 117 (USA - Idaho, Montana, Wyoming)", true));
		tmcTableInfos.put("A0 118", new TMCInfo("A0 118", "118", "NAM", "USA", "1", "118", "USA",
				"A0 118 (USA - Illinois, Iowa, Michigan, Minnesota, Nebraska, North Dakota, South Dakota, Wisconsin)", true));
		tmcTableInfos.put("A0 119", new TMCInfo("A0 119", "119", "NAM", "USA", "1", "119", "USA", "A0 119 (USA - Illinois, Iowa, Kansas, Missouri, Oklahoma)",
				true));
		tmcTableInfos.put("A0 120", new TMCInfo("A0 120", "120", "NAM", "USA", "1", "120", "USA",
				"A0 120 (USA - Connecticut, Massachusetts, New Jersey, New York)", true));
		tmcTableInfos.put("A0 121", new TMCInfo("A0 121", "121", "NAM", "USA", "1", "121", "USA", "A0 121 (USA - Indiana, Kentucky, Tennessee)", true));
		tmcTableInfos.put("A0 122", new TMCInfo("A0 122", "122", "NAM", "USA", "1", "122", "USA", "A0 122 (USA - Kentucky, Maryland, Ohio, West Virginia)",
				true));
		tmcTableInfos.put("A0 125", new TMCInfo("A0 125", "125", "NAM", "USA", "1", "125", "USA", "A0 125 (USA - North Carolina, South Carolina)", true));
		tmcTableInfos.put("A0 126", new TMCInfo("A0 126", "126", "NAM", "USA", "1", "126", "USA", "A0 126 (USA - Hawaii)", true));
		tmcTableInfos.put("A0 129", new TMCInfo("A0 129", "129", "NAM", "USA", "1", "129", "USA",
				"A0 129 (USA - Maine, Massachusetts, New Hampshire, Rhode Island, Vermont)", true));
		tmcTableInfos.put("A0 133", new TMCInfo("A0 133", "133", "NAM", "USA", "1", "133", "USA", "A0 133 (USA - Alaska)", true));
		tmcTableInfos.put("A0 832", new TMCInfo("A0 832", "832", "NAM", "PRI", "8", "32", "Puerto Rico", "A0 832 (Puerto Rico)", true));
		tmcTableInfos.put("A1 C09", new TMCInfo("A1 C09", "C09", "NAM", "CAN", "C", "09", "Canada", "A1 C09 (Canada - Ontario)", true));
		tmcTableInfos.put("A1 C23", new TMCInfo("A1 C23", "C23", "NAM", "CAN", "C", "23", "Canada", "A1 C23 (Canada - British Columbia)", true));
		tmcTableInfos.put("A1 C24", new TMCInfo("A1 C24", "C24", "NAM", "CAN", "C", "24", "Canada", "A1 C24 (Canada - Quebec)", true));
		tmcTableInfos.put("A1 C27", new TMCInfo("A1 C27", "C27", "NAM", "CAN", "C", "27", "Canada", "A1 C27 (Canada - Alberta)", true));
		tmcTableInfos.put("A1 C28", new TMCInfo("A1 C28", "C28", "NAM", "CAN", "C", "28", "Canada", "A1 C28 (Canada - Manitoba)", true));
		tmcTableInfos.put("A1 C30", new TMCInfo("A1 C30", "C30", "NAM", "CAN", "C", "30", "Canada", "A1 C30 (Canada - New Brunswick, Nova Scotia)", true));
		tmcTableInfos.put("A1 C31", new TMCInfo("A1 C31", "C31", "NAM", "CAN", "C", "31", "Canada", "A1 C31 (Canada - Saskatchewan)", true));
		tmcTableInfos.put("A1 C34", new TMCInfo("A1 C34", "C34", "NAM", "CAN", "C", "34", "Canada", "A1 C34 (Canada - Newfoundland and Labrador)", true));
		tmcTableInfos.put("A1 C35", new TMCInfo("A1 C35", "C35", "NAM", "CAN", "C", "35", "Canada", "A1 C35 (Canada - Yukon)", true));
		tmcTableInfos.put("A2 B14", new TMCInfo("A2 B14", "B14", "SAM", "BRA", "B", "14", "Brazil", "A2 B14 (Brazil - Sul, Sudeste)", true));
		tmcTableInfos.put("A2 B15", new TMCInfo("A2 B15", "B15", "SAM", "BRA", "B", "15", "Brazil", "A2 B15 (Brazil -Nordeste, Centro-Oeste)", true));
		tmcTableInfos.put("A5 F36", new TMCInfo("A5 F36", "F36", "NAM", "MEX", "F", "36", "Mexico", "A5 F36 (Mexico)", true));
		tmcTableInfos.put("D0 A17", new TMCInfo("D0 A17", "A17", "MEA", "ZAF", "A", "17", "South Africa", "D0 A17 (South Africa)", false));
		tmcTableInfos.put("E0 501", new TMCInfo("E0 501", "501", "EUR", "ITA", "5", "01", "Italy", "E0 501 (Italy)", true));
		tmcTableInfos.put("E0 601", new TMCInfo("E0 601", "601", "EUR", "BEL", "6", "01", "Belgium", "E0 601 (Belgium)", true));
		tmcTableInfos.put("E0 723", new TMCInfo("E0 723", "723", "EUR", "RUS", "7", "23", "Russia", "E0 723 (Russia - Tsentral'niy federal'niy okrug)",
				true));
		tmcTableInfos.put("E0 724", new TMCInfo("E0 724", "724", "EUR", "RUS", "7", "24", "Russia", "E0 724 (Russia - Severo-Zapadniy federal'niy okrug)",
				true));
		tmcTableInfos.put("E0 725", new TMCInfo("E0 725", "725", "EUR", "RUS", "7", "25", "Russia", "E0 725 (Russia - Ural'skiy federal'niy okrug)", true));
		tmcTableInfos.put("E0 726", new TMCInfo("E0 726", "726", "EUR", "RUS", "7", "26", "Russia", "E0 726 (Russia - Privolzhskiy federal'niy okrug)", true));
		tmcTableInfos.put("E0 727", new TMCInfo("E0 727", "727", "EUR", "RUS", "7", "27", "Russia", "E0 727 (Russia - Yuzhniy federal'niy okrug)", true));
		tmcTableInfos.put("E0 728", new TMCInfo("E0 728", "728", "EUR", "RUS", "7", "28", "Russia", "E0 728 (Russia - Sibirskiy federal'niy okrug)", true));
		tmcTableInfos.put("E0 A01", new TMCInfo("E0 A01", "A01", "EUR", "AUT", "A", "01", "Austria", "E0 A01 (Austria)", true));
		tmcTableInfos.put("E0 D01", new TMCInfo("E0 D01", "D01", "EUR", "DEU", "D", "01", "Germany", "E0 D01 (Germany)", true));
		tmcTableInfos.put("E1 118", new TMCInfo("E1 118", "118", "EUR", "GRC", "1", "18", "Greece", "E1 118 (Greece)", true));
		tmcTableInfos.put("E1 409", new TMCInfo("E1 409", "409", "EUR", "CHE", "4", "09", "Switzerland", "E1 409 (Switzerland)", true));
		tmcTableInfos.put("E1 617", new TMCInfo("E1 617", "617", "EUR", "FIN", "6", "17", "Finnland", "E1 617 (Finnland)", true));
		tmcTableInfos.put("E1 701", new TMCInfo("E1 701", "701", "EUR", "LUX", "7", "01", "Luxembourg", "E1 701 (Luxembourg)", true));
		tmcTableInfos.put("E1 909", new TMCInfo("E1 909", "909", "EUR", "DNK", "9", "09", "Denmark", "E1 909 (Denmark)", true));
		tmcTableInfos.put("E1 C07", new TMCInfo("E1 C07", "C07", "EUR", "GBR", "C", "07", "Great Britain", "E1 C07 (Great Britain)", false));
		tmcTableInfos.put("E1 F17", new TMCInfo("E1 F17", "F17", "EUR", "FRA", "F", "17", "France", "E1 F17 (France Paris Supplement)", true));
		tmcTableInfos.put("E1 F32", new TMCInfo("E1 F32", "F32", "EUR", "FRA", "F", "32", "France", "E1 F32 (France)", true));
		tmcTableInfos.put("E2 305", new TMCInfo("E2 305", "305", "EUR", "POL", "3", "05", "Poland", "E2 305 (Poland)", true));
		tmcTableInfos.put("E2 E17", new TMCInfo("E2 E17", "E17", "EUR", "ESP", "E", "17", "Spain", "E2 E17 (Spain)", true));
		tmcTableInfos.put("E2 F49", new TMCInfo("E2 F49", "F49", "EUR", "NOR", "F", "49", "Norway", "E2 F49 (Norway)", true));
		tmcTableInfos.put("E3 242", new TMCInfo("E3 242", "242", "EUR", "IRE", "2", "42", "Ireland", "E3 242 (Ireland)", false));
		tmcTableInfos.put("E3 336", new TMCInfo("E3 336", "336", "EUR", "TUR", "3", "36", "Turkey", "E3 336 (Turkey)", true));
		tmcTableInfos.put("E3 817", new TMCInfo("E3 817", "817", "EUR", "NLD", "8", "17", "The Netherlands", "E3 817 (The Netherlands)", true));
		tmcTableInfos.put("E3 E33", new TMCInfo("E3 E33", "E33", "EUR", "SWE", "E", "33", "Sweden", "E3 E33 (Sweden)", true));
		tmcTableInfos.put("E4 633", new TMCInfo("E4 633", "633", "EUR", "UKR", "6", "33", "Ukraine", "E4 633 (Ukraine)", true));
		tmcTableInfos.put("E4 842", new TMCInfo("E4 842", "842", "EUR", "POR", "8", "42", "Portugal", "E4 842 (Portugal)", true));
		tmcTableInfos.put("F0 153", new TMCInfo("F0 153", "153", "AUS", "AUS", "1", "53", "Australia", "F0 153 (Australia - New South Wales, Australian Capital Territory)", false));
		tmcTableInfos.put("F0 254", new TMCInfo("F0 254", "254", "AUS", "AUS", "1", "54", "Australia", "F0 254 (Australia - New South Wales, Australian Capital Territory)", false));
		tmcTableInfos.put("F0 301", new TMCInfo("F0 301", "301", "AUS", "AUS", "1", "01", "Australia", "F0 301 (Australia - Victoria)", false));
		tmcTableInfos.put("F0 456", new TMCInfo("F0 456", "456", "AUS", "AUS", "1", "54", "Australia", "F0 456 (Australia - Queensland)", false));
		tmcTableInfos.put("F0 557", new TMCInfo("F0 557", "557", "AUS", "AUS", "1", "57", "Australia", "F0 557 (Australia - South Australia)", false));
		tmcTableInfos.put("F0 658", new TMCInfo("F0 658", "658", "AUS", "AUS", "1", "58", "Australia", "F0 658 (Australia - Western Australia)", false));
		tmcTableInfos.put("F0 759", new TMCInfo("F0 759", "759", "AUS", "AUS", "1", "59", "Australia", "F0 759 (Australia - Tasmania)", false));
		tmcTableInfos.put("F0 860", new TMCInfo("F0 860", "860", "AUS", "AUS", "1", "60", "Australia", "F0 860 (Australia - Northern Territory)", false));
		tmcTableInfos.put("F0 926", new TMCInfo("F0 926", "926", "MEA", "SAU", "9", "26", "Saudi Arabia", "F0 926 (Saudi Arabia)", true));
		tmcTableInfos.put("F0 F05", new TMCInfo("F0 F05", "F05", "APAC", "MYS", "F", "05", "Malaysia", "F0 F05 (Malaysia)", false));
		tmcTableInfos.put("F1 941", new TMCInfo("F1 941", "941", "AUS", "NZL", "9", "41", "New Zealand", "F1 941 (New Zealand)", false));
		tmcTableInfos.put("F2 502", new TMCInfo("F2 502", "502", "IND", "IND", "5", "02", "India",
				"F2 502 (India - Maharashtra, Madhya Pradesh, Jharkhand, Assam, Odisha, Bihar, Gujarat, West Bengal)", false));
		tmcTableInfos.put("F2 503", new TMCInfo("F2 503", "503", "IND", "IND", "5", "03", "India",
				"F2 503 (India - Tamil Nadu, Kerala, Andhra Pradesh, Goa, Karnataka)", false));
		tmcTableInfos.put("F2 504", new TMCInfo("F2 504", "504", "IND", "IND", "5", "04", "India",
				"F2 504 (India - Rajasthan, Uttar Pradesh, Delhi, Haryana, Chandigarh, Punjab)", false));
		tmcTableInfos.put("F2 A01", new TMCInfo("F2 A01", "A01", "APAC", "SGP", "A", "01", "Singapore", "F2 A01 (Singapore)", false));
		tmcTableInfos.put("F2 C21", new TMCInfo("F2 C21", "C21", "APAC", "IDN", "C", "21", "Indonesia", "F2 C21 (Indonesia)", false));
		tmcTableInfos.put("F2 D19", new TMCInfo("F2 D19", "D19", "MEA", "UAE", "D", "19", "United Arab Emirates", "F2 D19 (United Arab Emirates)", true));
		tmcTableInfos.put("F3 219", new TMCInfo("F3 219", "219", "APAC", "THA", "2", "19", "Thailand", "F3 219 (Thailand)", false));
	}

	/**
	 * Resolves a TMC stretch. Links are collected for the origin and the destination, each under
	 * both direction-key forms, and then the route between the first and last collected link is
	 * appended.
	 */
	private List<MapObjectWithDirection> getGeometryByTmcSequenceOfLocations(RDSTMCLocation tmcOrigin, RDSTMCLocation tmcTo, boolean rightSideDrivingCountry)
			throws Exception {

		List<MapObjectWithDirection> mapObjs = new ArrayList<MapObjectWithDirection>();
		char newPathDir = 0;

		mapObjs.addAll(getGeometryBySingleTmc(tmcOrigin.ebuCountryCode, tmcOrigin.tableId, tmcOrigin.locationId, tmcOrigin.tmcPathDirection,
				rightSideDrivingCountry));

		if (tmcOrigin.tmcPathDirection == '+') {
			newPathDir = 'P';
		} else {
			newPathDir = 'N';
		}

		mapObjs.addAll(getGeometryBySingleTmc(tmcOrigin.ebuCountryCode, tmcOrigin.tableId, tmcOrigin.locationId, newPathDir, rightSideDrivingCountry));

		mapObjs.addAll(getGeometryBySingleTmc(tmcTo.ebuCountryCode, tmcTo.tableId, tmcTo.locationId, tmcTo.tmcPathDirection, rightSideDrivingCountry));

		if (tmcTo.tmcPathDirection == '+') {
			newPathDir = 'P';
		} else {
			newPathDir = 'N';
		}

		mapObjs.addAll(getGeometryBySingleTmc(tmcTo.ebuCountryCode, tmcTo.tableId, tmcTo.locationId, newPathDir, rightSideDrivingCountry));

		// At least two links are needed for waypoints. If only one location matched, both
		// waypoints lie at that location.
		if (mapObjs.size() > 1) {

			// route from the first to the last found link to fill the gap between origin and destination
			List<MapDisplayObjectRoadLink> wayPoints = new ArrayList<MapDisplayObjectRoadLink>();
			wayPoints.add(mapObjs.get(0).mapObj);
			wayPoints.add(mapObjs.get(mapObjs.size() - 1).mapObj);
			// A new time value and new parameters are passed on each call; the route is then read
			// back from the shared router.
			RoutingParameters routingParams = new RoutingParameters(1);
			router.calculateRoute(System.currentTimeMillis(), wayPoints, routingParams);

			List<RouteLink> routeLinks = router.getResultRoute();

			for (RouteLink r : routeLinks) {
				// Route links carry the driving direction the router chose, instead of the F/T
				// direction that the TMC lookups give.
				mapObjs.add(new MapObjectWithDirection(r.line, r.drivingFromRef, rightSideDrivingCountry));
			}
		}

		return mapObjs;
	}

	/**
	 * Looks up only the P/N letter form of the direction, unlike the flow and stretch paths, which
	 * also try the raw direction character.
	 */
	private List<MapObjectWithDirection> getGeometryByTmcSinglePoint(RDSTMCLocation loc, boolean rightSideDrivingCountry) throws Exception {

		char newPathDir = 0;
		if (loc.tmcPathDirection == '+') {
			newPathDir = 'P';
		} else {
			newPathDir = 'N';
		}
		return getGeometryBySingleTmc(loc.ebuCountryCode, loc.tableId, loc.locationId, newPathDir, rightSideDrivingCountry);
	}

	/**
	 * Keys are built as country character + table number + direction + location number + "F" or
	 * "T". For example, 'D', 1, 'P', 12345 gives "D1P12345F" and "D1P12345T". The table number has
	 * no leading zero. Links found under F get true as the second constructor argument and links
	 * under T get false; the router passes drivingFromRef in the same position.
	 */
	private List<MapObjectWithDirection> getGeometryBySingleTmc(char ebuCountryCode, int locTabNr, int locNr, char pathDir, boolean rightSideDrivingCountry)
			throws Exception {

		List<MapObjectWithDirection> mapObjs = new ArrayList<MapObjectWithDirection>();

		List<MapDisplayObjectRoadLink> mapObjsFromRef = tmcToMapObjects.get(ebuCountryCode + "" + locTabNr + pathDir + locNr + "F");
		if (mapObjsFromRef != null) {
			for (MapDisplayObjectRoadLink mo : mapObjsFromRef) {
				mapObjs.add(new MapObjectWithDirection(mo, true, rightSideDrivingCountry));
			}
		}

		List<MapDisplayObjectRoadLink> mapObjsToRef = tmcToMapObjects.get(ebuCountryCode + "" + locTabNr + pathDir + locNr + "T");
		if (mapObjsToRef != null) {
			for (MapDisplayObjectRoadLink mo : mapObjsToRef) {
				mapObjs.add(new MapObjectWithDirection(mo, false, rightSideDrivingCountry));
			}
		}

		return mapObjs;
	}
}
