/*
 * Stand-in for the RDF Viewer's start (the host program is not to be had): reads the map file
 * named on the command line, registers the plug-ins "RDF Display", "Router", "DB Schema" and
 * "RealTimeTraffic", calls init1 on each, then init2 on each, and shows one window with the map
 * and the plug-in panels; shutdown on each when it closes.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

public class RDFViewer {

	/** Builds the component with the map and the four plug-ins started as the viewer starts them. */
	public static RDFViewerComponent start(String mapFile) throws Exception {
		RDFViewerComponent component = new RDFViewerComponent(new Map(mapFile), new Properties());
		component.addPlugin("RDF Display", new com.velvorix.rdf_psf_lite_mapdisplay.Controller());
		component.addPlugin("Router", new com.velvorix.router_gui.Controller());
		component.addPlugin("DB Schema", new com.velvorix.database_schema_graph.Controller());
		component.addPlugin("RealTimeTraffic", new com.velvorix.RealTimeTraffic.Controller());
		for (java.util.Map.Entry<String, Plugin> plugin : component.plugins.entrySet()) {
			plugin.getValue().init1(plugin.getKey(), null, component.getUserSessionState());
		}
		for (java.util.Map.Entry<String, Plugin> plugin : component.plugins.entrySet()) {
			try {
				plugin.getValue().init2(component);
			} catch (Exception e) {
				component.showErrorMessageBox("Plug-in " + plugin.getKey() + " could not be started", e);
			}
		}
		return component;
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		if (args.length != 1) {
			System.err.println("usage: RDFViewer <map file>");
			System.exit(2);
		}
		RDFViewerComponent component = start(args[0]);
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("RDF Viewer - " + args[0]);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					for (Plugin plugin : component.plugins.values()) {
						plugin.shutdown();
					}
					System.exit(0);
				}
			});
			frame.getContentPane().add(component);
			frame.pack();
			java.awt.Rectangle screen = frame.getGraphicsConfiguration().getBounds();
			frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
			frame.setVisible(true);
		});
	}
}
