/*
 * Connects the traffic model to the viewer as a plugin: it builds the model, configuration panel
 * and map renderer, hooks into the router plugin, and shows details of traffic items clicked on
 * the map. The host calls init1 first to hand over the plugin's name, XML configuration and
 * session properties. It then calls init2, which uses that name and fails if the "RDF Display" or
 * "Router" plugin is not loaded. Once registered through registerRouteLinkModifier, the router
 * asks modifyLinkSpeed for link speeds, which here passes the original value through. The route
 * listener and guidance callbacks are empty.
 */
package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteLinkSpeedModifier;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;

public class Controller
implements Plugin, RouteListener, RouteLinkSpeedModifier, MapObjectClickListener
{
	com.velvorix.rdf_psf_lite_mapdisplay.Controller displayPlugin;
	private com.velvorix.router_gui.Controller routingPlugin;
	String name;
	Element config;
	Properties userSessionState;
	RDFViewerComponent mainComponent;
	ConfigPanel configPanel;
	public Model model;
	MapRenderer mapRenderer;
	
	public Controller() {
	}
	

	@Override
	public void init1(String name, Element config, Properties userSessionState)
			throws Exception 
	{
		this.name = name;
		this.config = config;
		this.userSessionState = userSessionState;
	}

	@Override
	public void init2(RDFViewerComponent mainComponent) throws Exception
	{

		this.mainComponent = mainComponent;
		// The model is set before ConfigPanel and MapRenderer are constructed with this
		// controller.
		model = new Model(this, mainComponent.map);
		configPanel = new ConfigPanel(this);
		configPanel.setName(name);
		// Plugins are looked up by display name, and a null result means the plugin is absent. The
		// exception aborts init2 before the route listener or the "Live Services" window is
		// registered.
		displayPlugin = (com.velvorix.rdf_psf_lite_mapdisplay.Controller) mainComponent.getPluginByName("RDF Display");
		if (displayPlugin == null) {
			throw new Exception("RealTimeTraffic plugin requires 'RDF Display' plugin");
		}
		routingPlugin = (com.velvorix.router_gui.Controller) mainComponent.getPluginByName("Router");
		if (routingPlugin == null) {
			throw new Exception("Plugin " + name + " requires 'Router' plugin");
		}
		// Registering as a route listener gives the routeCalculated and guidance callbacks; speed
		// modification is registered separately through registerRouteLinkModifier.
		routingPlugin.addRouteListener(this);

		mapRenderer = new MapRenderer(this);
		mainComponent.pluginWindowRegister(configPanel, "Live Services");

	}

	@Override
	public void shutdown() {
	}

	public void refresh() {
		mainComponent.getMapComponent().repaint();
	}

	@Override
	public void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) throws Exception {
	}

	@Override
	public void hideGuidance(GuidanceInfo guidanceInfo) throws Exception {
	}

	@Override
	public double modifyLinkSpeed(MapDisplayObjectRoadLink ptrLink, int functionalClass,
			boolean drivingFromRef, long timestampMillis, double originalSpeed)
			throws Exception {
		// Returning originalSpeed unchanged means this modifier leaves every link's speed as the
		// router computed it.
		return originalSpeed;
	}
	void registerRouteLinkModifier(boolean register) {
		// true adds this controller as a speed modifier and false removes it; routingPlugin is
		// assigned only in init2, so this needs init2 to have run.
		if (register) {
			routingPlugin.addLinkSpeedModifier(this);
		} else {
			routingPlugin.removeLinkSpeedModifier(this);
		}
	}


	@Override
	public void routeCalculated(RouteSegment[] routeSegments) {
	}


	@Override
	public void mouseClicked(MapDisplayObject obj, double clickX,
			double clickY, MouseEvent mouseEvent) {


		String message = "";
		String title = "";
		if (obj != null && obj.name != null) {
			String id = obj.name;
			// Object names are matched by substring, so an item whose id is "12" also matches a
			// name containing "123", and one click can collect several items.
			for (TrafficItem ti : model.incidents) {
				String curId = "" + ti.id;
				if (id.contains(curId)) {
					if (title.isEmpty()) {
						title = "Incident"; 
					}
					message += ti.getContentAsText("\n");
				}
			}
			for (FlowItem ti : model.flows) {
				String curId = "" + ti.id;
				if (id.contains(curId)) {
					// The title grows from "Incident" to "Incident / Flow" at most once; the
					// endsWith check keeps later flows from repeating " / Flow".
					if (title.isEmpty()) {
						title = "Flow"; 
					} else if (!title.endsWith("Flow")) {
						title += " / Flow";
					}
					message += ti.getContentAsText("\n");
				}
			}
		}
		// When nothing matched, or the object or its name was null, message stays empty and no
		// dialog is shown.
		if (!message.isEmpty()) {
			title += " Details";
			final JDialog responseDialog = new JDialog();
			JScrollPane scrollPane = new JScrollPane();
			JPanel messagePane = new JPanel();
			messagePane.add(new JTextArea(message, 10, 80));
			scrollPane.getViewport().add(messagePane);
			responseDialog.getContentPane().add(scrollPane);
			JPanel buttonPane = new JPanel();
			JButton button = new JButton("OK");
			buttonPane.add(button);
			// The OK button hides and disposes the dialog; closing it from the window frame
			// disposes it too, through DISPOSE_ON_CLOSE.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					responseDialog.setVisible(false);
					responseDialog.dispose();
				}
			});
			responseDialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			responseDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			Dimension dim = new Dimension();
			dim.setSize(600, 600);
			responseDialog.setPreferredSize(dim);
			int width = responseDialog.getWidth();
			int height = responseDialog.getHeight();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screenSize.width/2) - (width/2);
			int y = (screenSize.height/2) - (height/2);
			// The centred offset is halved, which moves the dialog toward the top-left of the
			// screen instead of its centre.
			x /= 2;
			y /= 2;
			responseDialog.setLocation(x, y);
			responseDialog.pack();
			responseDialog.setVisible(true);
			responseDialog.setTitle(title);
		}
	}

}
