package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.RDFViewer;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** The host start with the sample map, as a user drives it: buttons by their text, the log read back. */
class TestHost {
	static final String SAMPLE_MAP = "stubs/data/sample.map";

	final RDFViewerComponent host;
	final Controller traffic;
	final Model model;
	final List<String> log = new ArrayList<String>();

	TestHost() throws Exception {
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				synchronized (log) {
					log.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		host = RDFViewer.start(SAMPLE_MAP);
		traffic = (Controller) host.getPluginByName("RealTimeTraffic");
		model = traffic.model;
		host.getMapComponent().setSize(800, 600);
	}

	static OMDocument document(String xml) {
		return OMXMLBuilderFactory.createOMBuilder(new StringReader(xml)).getDocument();
	}

	static String resource(String name) {
		return "src/test/resources/" + name;
	}

	boolean logged(String text) {
		synchronized (log) {
			return log.stream().anyMatch(line -> line != null && line.contains(text));
		}
	}

	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void click(String text) {
		button(traffic.configPanel, text).doClick();
	}

	/** "Load Traffic" from the given source, waiting for the loader thread to finish. */
	void load(String source) throws InterruptedException {
		host.getUserSessionState().putIfAbsent("TRAFFIC_USER", "traffic");
		host.getUserSessionState().putIfAbsent("TRAFFIC_PASSWORD", "sample");
		click(source);
		click("Load Traffic");
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("RealtimeTrafficLoader")) {
				t.join(20000);
			}
		}
	}

	void loadFiles(String paths) throws InterruptedException {
		traffic.configPanel.loadFromFilePathTextField.setText(paths);
		load("File");
	}

	BufferedImage paint() {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		host.getMapComponent().paint(g);
		g.dispose();
		return image;
	}
}
