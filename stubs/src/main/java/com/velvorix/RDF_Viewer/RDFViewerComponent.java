/*
 * Stand-in for the RDF Viewer's main component (the host program is not to be had): it holds the
 * map, the plug-ins by name, the map panel and the plug-in panels (a tab each), shows message
 * boxes and answers the plug-ins' HTTP requests.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.security.sasl.AuthenticationException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class RDFViewerComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RDFViewerComponent.class);

	public Map map;
	final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private final Properties userSessionState;
	private final MapComponent mapComponent;
	private final JTabbedPane pluginWindows = new JTabbedPane();

	public RDFViewerComponent(Map map, Properties userSessionState) {
		super(new BorderLayout());
		this.map = map;
		this.userSessionState = userSessionState;
		mapComponent = new MapComponent(map);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mapComponent, pluginWindows);
		split.setResizeWeight(0.7);
		add(split);
	}

	public void addPlugin(String name, Plugin plugin) {
		plugins.put(name, plugin);
	}

	public Plugin getPluginByName(String name) {
		return plugins.get(name);
	}

	/** The panel is shown as a tab under its name, the newest in front; the group is its tool tip. */
	public void pluginWindowRegister(JPanel panel, String group) {
		pluginWindows.addTab(panel.getName(), null, panel, group);
		pluginWindows.setSelectedComponent(panel);
	}

	public void pluginWindowShow(String name) {
		int index = pluginWindows.indexOfTab(name);
		if (index >= 0) {
			pluginWindows.setSelectedIndex(index);
		}
	}

	public JTabbedPane getPluginWindows() {
		return pluginWindows;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public Properties getUserSessionState() {
		return userSessionState;
	}

	public void showErrorMessageBox(String message, Throwable t) {
		String text = (t == null || t.getMessage() == null) ? message : message + "\n" + t.getMessage();
		log.error(text);
		showMessageBox(text, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showInfoMessageBox(String message) {
		log.info(message);
		showMessageBox(message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Not modal, so a plug-in's loader thread goes on; without a display only the log has it. */
	private void showMessageBox(String text, String title, int type) {
		if (!GraphicsEnvironment.isHeadless()) {
			JDialog dialog = new JOptionPane(text, type).createDialog(this, title);
			dialog.setModal(false);
			dialog.setVisible(true);
		}
	}

	/**
	 * GET through HttpURLConnection (so the JVM's proxy settings apply), with Basic credentials
	 * when a user is given. Fills contentType[0] and charset[0] from the response.
	 */
	public InputStream httpRequest(String url, String user, String password, String[] contentType, String[] charset) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (user != null) {
			String credentials = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new AuthenticationException("HTTP 401 for " + url);
		}
		if (status >= 400) {
			throw new IOException("HTTP " + status + " for " + url);
		}
		contentType[0] = connection.getContentType();
		charset[0] = null;
		if (contentType[0] != null) {
			for (String part : contentType[0].split(";")) {
				if (part.trim().toLowerCase().startsWith("charset=")) {
					charset[0] = part.trim().substring(8);
				}
			}
		}
		return connection.getInputStream();
	}
}
