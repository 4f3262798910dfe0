/*
 * Holds the traffic flow data for one road stretch and formats it as text for the map detail
 * dialog and for labels. Numeric measures start at -1 until they are set. Predictions are added
 * one at a time through addPrediction and printed in the JVM's local time, with the unit chosen by
 * kph. Every formatting method reuses one static StringBuilder, resetting it on entry and
 * returning a copied string, so returned text stays valid after later calls.
 */
package com.velvorix.RealTimeTraffic;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class FlowItem {
    public List<MapObjectWithDirection> mapObjects;
	public Color color;
	public String label;
	public RoadwayFlowItem roadway;
	public String id;
	/**
	 * Only this constructor creates mapObjects; the RoadwayFlowItem constructor leaves it null but
	 * sets roadway, which getContentAsText needs.
	 */
	FlowItem() {
        mapObjects = new ArrayList<>();
    }
	public float currentDuration = -1;
	public float currentAverageSpeed = -1;
	public float freeflowDuration = -1;
	public float freeflowAverageSpeed = -1;
	public float jamFactor = -1;
	public float jamFactorTrend = -1;
	public float confidence = -1;
	public String laneType;
	public RDSTMCLocation rdsLink;
	public ArrayList<Prediction> predictions;
	public float length;
	public String unitOfLength;
	public boolean kph;
	
	public FlowItem(RoadwayFlowItem parent) {
		this.roadway = parent;
	}
	
	/**
	 * The labels carry a leading space, so the detail lines appear indented under the FLOW_ITEM
	 * line.
	 */
	private static final String LANE_TYPE = " LANE_TYPE:";
	private static final String CONF = " Conf:";
	private static final String DURATION = " duration:";
	private static final String LENGTH = " length:";
	private static final String ROAD = " Road:";
	private static final String FLOW_ITEM = "FLOW_ITEM:";
	private static final String SPEED = " Speed:";
	private static final String JAM = " Jam:";
private static final String FLOW = "Flow:";
	private static final StringBuilder SBUILD_FLOW = new StringBuilder();
	
	public String getContentAsText(final String lineFeed) {
		SBUILD_FLOW.setLength(0);
		SBUILD_FLOW.append(FLOW_ITEM).append(id).append(lineFeed);
		// roadway must be non-null here, so an item built with the no-argument constructor needs
		// roadway assigned first.
		SBUILD_FLOW.append(ROAD).append(roadway.description).append(lineFeed);
		SBUILD_FLOW.append(LENGTH).append(length).append(lineFeed);
		SBUILD_FLOW.append(DURATION).append(currentDuration).append('/').append(freeflowDuration).append(lineFeed);
		SBUILD_FLOW.append(SPEED).append(currentAverageSpeed).append('/').append(freeflowAverageSpeed).append(lineFeed);
		SBUILD_FLOW.append(JAM).append(jamFactor).append(" trend:").append(jamFactorTrend).append(lineFeed);
		SBUILD_FLOW.append(CONF).append(confidence).append(lineFeed);
		SBUILD_FLOW.append(LANE_TYPE).append(laneType).append(lineFeed);
		// The predictions header is printed only when at least one prediction exists, and each
		// prediction follows on its own tab-indented line.
		if (predictions != null && predictions.size() != 0) {
			SBUILD_FLOW.append(" predictions:").append(lineFeed);
			for (Prediction pred : predictions) {
				SBUILD_FLOW.append('\t').append(pred.toString()).append(lineFeed);
			}
		}	
		return	SBUILD_FLOW.toString();
	}
	@Override
	public String toString() {
		SBUILD_FLOW.setLength(0);
		SBUILD_FLOW.append(FLOW).append(id);
		SBUILD_FLOW.append(JAM).append(jamFactor).append('+').append(jamFactorTrend);
		return SBUILD_FLOW.toString();
	}
	
	public String speedPercentToString() {
		SBUILD_FLOW.setLength(0);
		SBUILD_FLOW.append(FLOW).append(id);
		// Current speed is shown as a whole percent of free-flow speed, truncated by the int cast:
		// 30 over 60 gives 50%, and 50 over 60 gives 83%. A zero free-flow speed yields float
		// infinity, which the cast turns into Integer.MAX_VALUE.
		SBUILD_FLOW.append( SPEED).append((int)(currentAverageSpeed*100f/freeflowAverageSpeed)).append('%');
		return SBUILD_FLOW.toString();
	}
	
	public String predictionsToString() {
		SBUILD_FLOW.setLength(0);
		SBUILD_FLOW.append(FLOW).append(id);
		// Only the first prediction is shown; with none, just "Flow:" and the id are returned.
		if (predictions != null && predictions.size() != 0) {
			SBUILD_FLOW.append(' ');
			SBUILD_FLOW.append(predictions.get(0).toString());
		} else {
			return SBUILD_FLOW.toString();
		}
		return SBUILD_FLOW.toString();
	}

	/**
	 * As an inner class, Prediction reads the enclosing item's kph flag when it prints its unit.
	 */
	class Prediction {
		String until;
		int speed;
		public Prediction(String until, int speed) {
			this.until = until;
			this.speed = speed;
		}
		public Date getUntil() throws ParseException {
			return DATE_FORMAT.parse(until);
		}
		@Override
		public String toString() {
			Date untilDate;
			try {
				untilDate = DATE_FORMAT.parse(until);
			} catch (NumberFormatException e) {
				Logger.getLogger(getClass()).error("cannot parse \"" + until + "\" as date", e);
				return "Until: " + until + " speed:" + speed;
			} catch (ParseException e) {
				Logger.getLogger(getClass()).error("cannot parse \"" + until + "\" as date", e);
				return "Until: " + until + " speed:" + speed;
			}
			return TIME_FORMAT.format(untilDate) + ": " + speed + " " + (kph ? "km/h" : "mph");
		}
	}

	public void addPrediction(String until, int speed) {
		if (predictions == null) {
			// The list is created on the first prediction, so predictions stays null for items
			// that never get one.
			predictions = new ArrayList<FlowItem.Prediction>(1);
		}
		predictions.add(new Prediction(until, speed));
	}
	/**
	 * The trailing Z is read as the UTC zone. TIME_FORMAT prints the times in the JVM default time
	 * zone.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
	private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
}
