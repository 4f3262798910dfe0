/*
 * Parses hand-built TrafficML realtime documents and checks the flow items, the handling of
 * unexpected top-level tags, the RDS-TMC location rules, and the OMTool helpers that the parsers
 * use. parse wraps roadway fragments in a TRAFFICML_REALTIME root whose default namespace and t
 * prefix name the same namespace. The ROADWAY fixture packs several odd cases into one flow item.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.axiom.om.OMElement;
import org.junit.Test;

public class RealtimeResponseTest {

	private static RealtimeResponse parse(String roadways, boolean ignore) throws Exception {
		RealtimeResponse response = new RealtimeResponse(null);
		// The t prefix lets the fixture's t:UNITS attribute resolve.
		response.parse(TestHost.document("<TRAFFICML_REALTIME xmlns=\"trafficml50_realtime\" xmlns:t=\"trafficml50_realtime\">" + roadways + "</TRAFFICML_REALTIME>"), ignore);
		return response;
	}

	/**
	 * The edge cases are an unreadable LENGTH, an MPH speed, TRAVEL_TIME types in mixed case, a
	 * TRAVEL_TIME without TYPE, an unknown SOMETHING element, and a prediction whose UNTIL is not
	 * a time.
	 */
	private static final String ROADWAY = "<ROADWAY_FLOW_ITEMS><ROADWAY_FLOW_ITEM><DESCRIPTION>A5</DESCRIPTION><FLOW_ITEMS><FLOW_ITEM><ID>7</ID>"
			+ "<RDS_LINK><LOCATION><EBU_COUNTRY_CODE>D</EBU_COUNTRY_CODE><TABLE_ID>1</TABLE_ID><LOCATION_ID>12345</LOCATION_ID>"
			+ "<RDS_DIRECTION>-</RDS_DIRECTION></LOCATION><LENGTH t:UNITS=\"KM\">x</LENGTH></RDS_LINK><LANE_TYPE TYPE=\"hov\"/>"
			+ "<CURRENT_FLOW><JAM_FACTOR>4</JAM_FACTOR><CONFIDENCE>0.5</CONFIDENCE><SOMETHING/><TRAVEL_TIMES>"
			+ "<TRAVEL_TIME TYPE=\"current\"><DURATION>60</DURATION><AVERAGE_SPEED UNITS=\"MPH\">30</AVERAGE_SPEED></TRAVEL_TIME>"
			+ "<TRAVEL_TIME TYPE=\"FREEFLOW\"><AVERAGE_SPEED>60</AVERAGE_SPEED></TRAVEL_TIME>"
			+ "<TRAVEL_TIME><AVERAGE_SPEED>99</AVERAGE_SPEED></TRAVEL_TIME><TRAVEL_TIME TYPE=\"freeflow\"><DURATION>99</DURATION></TRAVEL_TIME>"
			+ "</TRAVEL_TIMES></CURRENT_FLOW><PREDICTIVE_FLOW><PREDICTION UNTIL=\"2026-12-17T09:30:00Z\" SPEED=\"40\"/>"
			+ "<PREDICTION UNTIL=\"later\" SPEED=\"45\"/></PREDICTIVE_FLOW></FLOW_ITEM></FLOW_ITEMS></ROADWAY_FLOW_ITEM></ROADWAY_FLOW_ITEMS>";

	@Test
	public void flowItemsTakeTheirValuesAndTexts() throws Exception {
		RealtimeResponse response = parse(ROADWAY, false);
		assertEquals(1, response.roadwayFlowItems.size());
		FlowItem flow = response.flowItems.get(0);
		assertEquals("A5", flow.roadway.description);
		// The RDS direction - is stored inverted, so the coded link ends in +.
		assertEquals("D.1.12345+", flow.rdsLink.getCoded());
		assertEquals("KM", flow.unitOfLength);
		// The unreadable length x gives 0.
		assertEquals(0f, flow.length, 0);
		assertEquals("hov", flow.laneType);
		assertEquals(4f, flow.jamFactor, 0);
		assertEquals(30f, flow.currentAverageSpeed, 0);
		assertEquals(60f, flow.currentDuration, 0);
		assertEquals(60f, flow.freeflowAverageSpeed, 0);
		// a TRAVEL_TIME without TYPE is skipped: the one after it is read
		assertEquals(99f, flow.freeflowDuration, 0);
		// 30 of 60 is 50%.
		assertEquals("Flow:7 Speed:50%", flow.speedPercentToString());
		// 09:30 UTC in the tests' time zone, Asia/Kolkata (pom.xml)
		assertEquals("Flow:7 15:00: 40 mph", flow.predictionsToString());
		String text = flow.getContentAsText("|");
		// A prediction whose UNTIL cannot be read is listed raw, as Until: later speed:45.
		assertTrue(text, text.startsWith("FLOW_ITEM:7| Road:A5| length:0.0| duration:60.0/99.0| Speed:30.0/60.0| Jam:4.0 trend:-1.0|"
				+ " Conf:0.5| LANE_TYPE:hov| predictions:|\t15:00: 40 mph|\tUntil: later speed:45|"));
	}

	@Test
	public void anUnexpectedTopLevelTagStopsOrThrows() throws Exception {
		// With true the parse stops at the unexpected TRAFFIC_ITEMS, so the second ROADWAY is
		// never read.
		assertEquals(1, parse(ROADWAY + "<TRAFFIC_ITEMS/>" + ROADWAY, true).flowItems.size());
		try {
			// diagnostic is accepted; the exception names the first tag that is not.
			parse("<diagnostic/><TRAFFIC_ITEMS/>", false);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error parsing RealTimeresponse: Unexpected top level tag 'TRAFFIC_ITEMS'"));
		}
	}

	private static RDSTMCLocation location(String children) throws Exception {
		RDSTMCLocation location = new RDSTMCLocation();
		location.parse(TestHost.document("<LOCATION>" + children + "</LOCATION>").getOMDocumentElement());
		return location;
	}

	@Test
	public void rdsTmcLocationRules() throws Exception {
		// the RDS direction is stored inverted; an RDS-TMC wrapper is unwrapped; a bad table id is kept at 0
		assertEquals("D.0.5-", location("<RDS-TMC><EBU_COUNTRY_CODE>D</EBU_COUNTRY_CODE><TABLE_ID>x</TABLE_ID><LOCATION_ID>5</LOCATION_ID>"
				+ "<RDS_DIRECTION>+</RDS_DIRECTION></RDS-TMC><LOCATION_ID>6</LOCATION_ID>").getCoded());
		// The coded form above keeps LOCATION_ID 5 from inside the wrapper, not the 6 after it. A
		// two-letter country code, a two-character direction and an element a location does not
		// know each throw.
		for (String bad : new String[] { "<EBU_COUNTRY_CODE>DE</EBU_COUNTRY_CODE>", "<RDS_DIRECTION>+-</RDS_DIRECTION>", "<POINT/>" }) {
			try {
				location(bad);
				fail(bad);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("EBU Country Code 'DE'") || e.getMessage().contains("Invalid RDS Direction")
						|| e.getMessage().contains("Unknown RDS-TMC element"));
			}
		}
	}

	@Test
	public void omToolFindsDepthFirstAndJoinsNonEmptyTexts() throws Exception {
		OMElement root = TestHost.document("<R><A><B>deep</B></A><B>direct</B><C> <D>d</D><E></E><F>f<G>g</G></F></C></R>").getOMDocumentElement();
		// With true the search goes depth first, so the B inside A is found before the direct
		// child B.
		assertEquals("deep", OMTool.getFirstChild(root, "B", true).getText());
		assertEquals("direct", OMTool.getFirstChild(root, "B", false).getText());
		// A null parent gives null rather than throwing.
		assertEquals(null, OMTool.getFirstChild(null, "B", true));
		// Whitespace-only and empty texts are left out, and the rest are joined with the separator
		// in document order through nested children.
		assertEquals("d; f; g", OMTool.getAllTextIncludingChildren(OMTool.getFirstChild(root, "C", false), "; "));
		// A null element gives an empty string.
		assertEquals("", OMTool.getAllTextIncludingChildren(null, "; "));
	}
}
