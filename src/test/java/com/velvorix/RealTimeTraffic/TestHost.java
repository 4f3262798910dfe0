package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.RDFViewer;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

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

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String text) {
		return find(container, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The showing dialog with this title, or null. */
	static Dialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}

	/** Once a dialog with this title shows, runs the action on it on the event thread, as a user answers it. */
	static void onDialog(String title, Consumer<Dialog> action) {
		Thread answer = new Thread(() -> {
			for (int i = 0; i < 600; i++) {
				Dialog d = dialog(title);
				if (d != null) {
					SwingUtilities.invokeLater(() -> action.accept(d));
					return;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	/** Clicks on the event thread, as a user does, so a modal dialog it opens is answered only once its loop runs. */
	void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(button(traffic.configPanel, text)::doClick);
	}

	/** "Load Traffic" from the given source, waiting for the loader thread to finish. */
	void load(AbstractButton source) throws Exception {
		source.doClick();
		click("Load Traffic");
		join("RealtimeTrafficLoader");
	}

	static void join(String threadName) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(threadName)) {
				t.join(20000);
			}
		}
	}

	void loadFiles(String paths) throws Exception {
		traffic.configPanel.loadFromFilePathTextField.setText(paths);
		host.getUserSessionState().setProperty("TRAFFIC_USER", "traffic");
		load(button(traffic.configPanel, "File"));
	}

	BufferedImage paint() {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		host.getMapComponent().paint(g);
		g.dispose();
		return image;
	}
}
