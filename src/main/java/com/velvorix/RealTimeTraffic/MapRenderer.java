/*
 * Draws the model's real-time traffic data onto the map on each render pass: flow segments and
 * incidents become polylines offset toward the travelled side of the road, plus clickable markers.
 * The constructor registers this renderer with the map component and preloads the incident icons.
 * render then checks two checkboxes on the controller's config panel to decide which layers to
 * draw. Every clickable marker is handed to the controller as its click listener, along with the
 * ids of the items it stands for. The drawImages flag, set once in the constructor, decides
 * whether incidents appear as icons or as labelled points.
 */
package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.CoordinateUtils;
import com.velvorix.rdf_psf_lite.util.ImageLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MapRenderer implements MDWorkflowElement
{
	private static final Color		FONT_COLOR			= Color.BLACK;
	private static final BasicStroke	STROKE_FLOW			= new BasicStroke(2f);
	private static final BasicStroke	STROKE_INCIDENT		= new BasicStroke(4f);
	private static final float		PIXELOFFSET		 	= STROKE_FLOW.getLineWidth();

	private Controller				controller;
	private Model					model;
	private RDFViewerComponent		mainComponent;
	private MapComponent				mapComponent;
	
	/**
	 * Icons keyed by incident type; the DEFAULT entry is the fallback for any type without its own
	 * icon.
	 */
	private HashMap<String, BufferedImage> incidentImage = new HashMap<String, BufferedImage>();
	private boolean drawImages = false;
	
	public MapRenderer(Controller controller)
	{
		this.controller = controller;
		this.model = controller.model;
		this.mainComponent = controller.mainComponent;
		this.mapComponent = mainComponent.getMapComponent();

		// Make the needed calls to display data on the map
		mapComponent.addWorkflowElement(this, 300);
		
		//load icons
		try
		{
			// The four icons load in sequence, and the first IOException skips the rest, so
			// drawImages is set only when all four loaded.
			BufferedImage img = ImageLoader.readImage("icons/construction.png");
			incidentImage.put("CONSTRUCTION", img);
			
			img = ImageLoader.readImage("icons/event.png");
			incidentImage.put("EVENT", img);
			
			img = ImageLoader.readImage("icons/masstransit.png");
			incidentImage.put("MASS TRANSIT", img);
			
			img = ImageLoader.readImage("icons/incident.png");
			incidentImage.put("DEFAULT", img);
			
			drawImages = true;
		}
		catch (IOException e)
		{
			// After a failed load drawImages stays false for the renderer's lifetime, and
			// incidents are drawn as labelled points instead of icons.
			Logger.getLogger(this.getClass()).error("Incident Icons can't be loaded " + e.getMessage());
		}

	}
	
	public void render(MDContext context)
	{
		// Converts the flow stroke width of 2 pixels into meters at the current scale, so lines
		// keep the same screen offset at any zoom. At 5 m/pixel, flow lines move 10 m and incident
		// lines move three times that, 30 m, which places incidents outside the flow lines.
		double shiftMeterFlow = context.getScaleYMeterPerPixel() * PIXELOFFSET;
		double shiftMeterIncident = shiftMeterFlow * 3d;

		if(controller.configPanel.displayFlowCheckBox.isSelected())
		{
			//shift lines to the driving side, depending on the direction of travel
			
			HashMap<String, RenderTrafficItem> flowPois = new HashMap<String, RenderTrafficItem>();
			
			for (FlowItem fl : model.flows)
			{
				for(MapObjectWithDirection mo : fl.mapObjects)
				{
					// Right-hand driving with travel along the reference direction shifts right,
					// and travelling against the reference flips the side. For example, a
					// right-hand country with travel against the reference draws on the left.
					boolean shiftRight = mo.rightSideDrivingCountry;
					if(!mo.drivingFromRef)
						shiftRight = !shiftRight;

					context.renderPolyLine(CoordinateUtils.shiftPolyLine(mo.mapObj.latLonZ,shiftRight,shiftMeterFlow),
							fl.color, FONT_COLOR, STROKE_FLOW, fl.label, 2200, true, 1);
					
					
					// The key is the first lat and lon of the map object, so objects from any flow
					// that start at the same point merge into one marker entry. Each later object
					// adds its flow id plus the lat and lon of its last vertex, with elevation 0.
					String key = mo.mapObj.latLonZ[0] + ";" + mo.mapObj.latLonZ[1];
					RenderTrafficItem cur = flowPois.get(key);
					if(cur == null)
					{
						RenderTrafficItem i = new RenderTrafficItem(""+fl.id, mo.mapObj.latLonZ, fl.color,fl.label, "");
						flowPois.put(key, i);
					} else
					{
						cur.addId(""+fl.id);
						double lat = mo.mapObj.latLonZ[mo.mapObj.latLonZ.length-3];
						double lng = mo.mapObj.latLonZ[mo.mapObj.latLonZ.length-2];
						cur.addCoordinate(lat, lng, 0);
					}
				}
			}
			
			// Creates one clickable point per stored lat/lon/z triple. Its id string joins all
			// merged ids, each followed by ";", e.g. "7;9;".
			for(String t : flowPois.keySet())
			{
				RenderTrafficItem i = flowPois.get(t);
				for(int j = 0; j < i.latLonZ.size(); j += 3)
				{
					double[] latLonZ = { i.latLonZ.get(j),
							i.latLonZ.get(j+1),
							i.latLonZ.get(j+2)};
					String ids = "";
					for(String id : i.ids)
						ids += id +";";
					MapDisplayObjectPoint coords = new MapDisplayObjectPoint(latLonZ, ids);
					coords.setObjectSpecificClickListener(controller);
					context.addClickableMapDisplayObject(coords);
					context.renderPoint(latLonZ[0], latLonZ[1], i.color,
							i.color, STROKE_FLOW,i.label,
							2200, null);
				}
			}
			
			
		}
		
		// render incidents
		if(controller.configPanel.displayIncidentsCheckBox.isSelected())
		{
			HashMap<String, RenderTrafficItem> incidentPois = new HashMap<String, RenderTrafficItem>();

			//shift the lines depending on the driving side and the reference direction
			for (TrafficItem ti : model.incidents)
			{
				for(MapObjectWithDirection mo : ti.mapObjects)
				{
					boolean shiftRight = mo.rightSideDrivingCountry;
					if(!mo.drivingFromRef)
						shiftRight = !shiftRight;
					// When icons are available the polyline label is empty, so the line carries no
					// text next to the icon.
					context.renderPolyLine(CoordinateUtils.shiftPolyLine(mo.mapObj.latLonZ,shiftRight,shiftMeterIncident),
							ti.color, FONT_COLOR, STROKE_INCIDENT, drawImages ? "" : ti.label ,
							2200,  true, 1);
					
				
					// Only links listed in drawLinkIds produce markers. Keying by incident id
					// gives an incident spanning several links a single entry.
					if(ti.drawLinkIds.contains(mo.mapObj.linkId))
					{
						//put in dict to draw only once (if incident goes over multiple links)
						String key = "" + ti.id;
						RenderTrafficItem cur = incidentPois.get(key);
						if(cur == null)
						{
							RenderTrafficItem i = new RenderTrafficItem(""+ti.id, mo.mapObj.latLonZ, ti.color,ti.label, ti.type);
							incidentPois.put(key, i);
						} else
						{
							// Once getCoordinatesSize() reports 6, further links are ignored.
							// Otherwise the last lat/lon/elevation triple of this link is
							// appended, which keeps the markers at the incident's start and end.
							if(cur.getCoordinatesSize() == 6) //only draw start and end of the incident for multiple links
							{
								//nothing to do
							}
							else
							{
								cur.addCoordinate(mo.mapObj.latLonZ[mo.mapObj.latLonZ.length-3], 
										mo.mapObj.latLonZ[mo.mapObj.latLonZ.length-2], 
										mo.mapObj.latLonZ[mo.mapObj.latLonZ.length-1] );
							}
						}						
					}
				}
			}

			// Records start/end pairs already drawn. A later incident with identical first and
			// last coordinates still gets clickable areas but no icons, so icons are not stacked
			// on each other.
			HashMap<String, Boolean> control = new HashMap<String, Boolean>();
			double scale = context.getScaleYMeterPerPixel();
			for(String t : incidentPois.keySet())
			{
				RenderTrafficItem i = incidentPois.get(t);
				
				boolean renderBoxOnly = false;
				
				String ids = "";
				// Unlike the flow markers, ids here are concatenated without a separator.
				for(String id : i.ids)
					ids += id;
				
				double [] firstCoordinate = i.getFirstCoordinate(); //order is:  lat , lon , meters (elevation)
				double [] lastCoordinate = i.getLastCoordinate(); //order is:  lat , lon , meters (elevation)

				String key = firstCoordinate[0]+" "+firstCoordinate[1]+" "+firstCoordinate[2];
				key += lastCoordinate[0]+" "+lastCoordinate[1]+" "+lastCoordinate[2];
				
				//is there an entry with the same first and last coordinates ?
				if(control.get(key) != null)
					renderBoxOnly = true;
				
				control.put(key, true);

				if(drawImages)
				{
					BufferedImage img = null;
					
					//icons
					if(i.type.equalsIgnoreCase("CONSTRUCTION"))
					{
						img = incidentImage.get("CONSTRUCTION");
					}
					else if(i.type.equalsIgnoreCase("EVENT"))
					{
						img = incidentImage.get("EVENT");
					}
					else if (i.type.equalsIgnoreCase("MASS TRANSIT"))
					{
						img = incidentImage.get("MASS TRANSIT");
					}
					else
						img = incidentImage.get("DEFAULT");
					
					
					
					// The clickable area is a closed square ring of five vertices, the last
					// repeating the first, ±0.0001*scale degrees around the start. It grows with
					// meters per pixel, so it keeps a similar screen size: at 10 m/pixel the
					// half-side is 0.001 degrees.
					double[] bbox = new double[] 
							{				
								firstCoordinate[0] + 0.0001*scale , firstCoordinate[1] - 0.0001*scale, 0 ,
								firstCoordinate[0] + 0.0001*scale , firstCoordinate[1] + 0.0001*scale, 0 ,
								firstCoordinate[0] - 0.0001*scale , firstCoordinate[1] + 0.0001*scale, 0 ,
								firstCoordinate[0] - 0.0001*scale , firstCoordinate[1] - 0.0001*scale, 0 ,
								firstCoordinate[0] + 0.0001*scale , firstCoordinate[1] - 0.0001*scale, 0 
						};

					MapDisplayObjectPolygon coords = new MapDisplayObjectPolygon(bbox, ids);
					coords.setObjectSpecificClickListener(controller);
					context.addClickableMapDisplayObject(coords);
									
					
					if(!renderBoxOnly)
					{
						// The icon is drawn at the current meters-per-pixel value for both axes.
						context.renderImage(firstCoordinate, img, new double[]
								{ context.getScaleYMeterPerPixel(),
								context.getScaleYMeterPerPixel()}, 0);
					}
					
					bbox = new double[]{
							lastCoordinate[0] + 0.0001*scale , lastCoordinate[1] - 0.0001*scale, 0 ,
							lastCoordinate[0] + 0.0001*scale , lastCoordinate[1] + 0.0001*scale, 0 ,
							lastCoordinate[0] - 0.0001*scale , lastCoordinate[1] + 0.0001*scale, 0 ,
							lastCoordinate[0] - 0.0001*scale , lastCoordinate[1] - 0.0001*scale, 0 ,
							lastCoordinate[0] + 0.0001*scale , lastCoordinate[1] - 0.0001*scale, 0 
					};
					
					coords = new MapDisplayObjectPolygon(bbox,ids);
					coords.setObjectSpecificClickListener(controller);
					context.addClickableMapDisplayObject(coords);

					if(!renderBoxOnly)
					{
						context.renderImage(lastCoordinate, img, new double[]
								{ context.getScaleYMeterPerPixel(),
								context.getScaleYMeterPerPixel()}, 0);
					}
					
				}
				else
				{
					// Without icons, both start and end get a clickable point plus a labelled
					// point in the incident colour, drawn with the thicker incident stroke.
					MapDisplayObjectPoint coords = new MapDisplayObjectPoint(firstCoordinate,ids);
					coords.setObjectSpecificClickListener(controller);
					context.addClickableMapDisplayObject(coords);
					context.renderPoint(firstCoordinate[0], firstCoordinate[1], i.color,
							i.color , STROKE_INCIDENT, i.label , 2200, null);

					coords = new MapDisplayObjectPoint(lastCoordinate,ids);
					coords.setObjectSpecificClickListener(controller);
					context.addClickableMapDisplayObject(coords);
					context.renderPoint(lastCoordinate[0],lastCoordinate[1],i.color , i.color, STROKE_INCIDENT,
							i.label , 2200, null);
				}
			}
		}
	}
}
