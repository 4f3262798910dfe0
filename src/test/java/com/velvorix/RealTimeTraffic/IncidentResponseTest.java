/*
 * Parses small hand-built TrafficML incident documents with IncidentResponse and checks the fields
 * and text of the resulting TrafficItems. The cases cover RDS-TMC paths with their AlertC codes,
 * location parts, colours by criticality, top-level tag handling and descriptive texts. tmc and
 * rdsTmc build the XML fragments. parse wraps items in TRAFFICML_INCIDENTS and TRAFFIC_ITEMS and
 * calls IncidentResponse.parse with false, under which an unexpected top-level tag throws.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.IllegalFormatFlagsException;
import java.util.List;

import org.junit.Test;

public class IncidentResponseTest {

	private static String tmc(int location, String rdsDirection) {
		// A location comes out coded as country.table.location plus a direction sign, as in
		// D.1.10002+.
		return "<EBU_COUNTRY_CODE>D</EBU_COUNTRY_CODE><TABLE_ID>1</TABLE_ID><LOCATION_ID>" + location + "</LOCATION_ID><RDS_DIRECTION>"
				+ rdsDirection + "</RDS_DIRECTION>";
	}

	private static String rdsTmc(int from, int to, int trafficCode) {
		// Both ends carry direction - while the path runs +, the opposite pairing that parsing
		// demands. TRAFFIC_CODE reappears as the phrase code with an R in front.
		return "<RDS-TMC><ORIGIN>" + tmc(from, "-") + "</ORIGIN><TO>" + tmc(to, "-") + "</TO><DIRECTION>+</DIRECTION>"
				+ "<ALERTC><TRAFFIC_CODE>" + trafficCode + "</TRAFFIC_CODE><URGENCY>normal</URGENCY><DURATION>3</DURATION><PHRASE_CODE>R"
				+ trafficCode + "</PHRASE_CODE></ALERTC></RDS-TMC>";
	}

	static List<TrafficItem> parse(String items) throws Exception {
		return new IncidentResponse().parse(TestHost.document("<TRAFFICML_INCIDENTS><TRAFFIC_ITEMS>" + items + "</TRAFFIC_ITEMS></TRAFFICML_INCIDENTS>"), false);
	}

	@Test
	public void eachRdsTmcKeepsItsOwnAlertC() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><TRAFFIC_ITEM_ID>1</TRAFFIC_ITEM_ID><RDS-TMC_LOCATIONS>" + rdsTmc(10001, 10002, 701)
				+ rdsTmc(10002, 10003, 702) + "</RDS-TMC_LOCATIONS></TRAFFIC_ITEM>").get(0);
		// Each RDS-TMC element adds its own AlertC, kept in document order.
		assertEquals(2, item.alertC.size());
		assertEquals(701, item.alertC.get(0).trafficCode);
		assertEquals(702, item.alertC.get(1).trafficCode);
	}

	@Test
	public void alertCTextIsShownOnceInTheIncidentText() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><RDS-TMC_LOCATIONS>" + rdsTmc(10001, 10003, 701) + "</RDS-TMC_LOCATIONS></TRAFFIC_ITEM>").get(0);
		String text = item.getContentAsText("\n");
		assertTrue(text, text.contains("ALERTC: TRAFFIC_CODE: 701 URGENCY:normal DURATION:3 Phrase: R701\n"));
		// The first and last positions are equal only when Phrase: appears once.
		assertEquals(text.indexOf("Phrase:"), text.lastIndexOf("Phrase:"));
	}

	@Test
	public void roadwayProximityComesFromItsOwnElement() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><LOCATION><DEFINED><ORIGIN><ROADWAY ID=\"5\"><DESCRIPTION>A5</DESCRIPTION></ROADWAY>"
				+ "<POINT ID=\"7\"><DESCRIPTION>Frankfurt-West</DESCRIPTION></POINT><DIRECTION><DESCRIPTION>East</DESCRIPTION></DIRECTION>"
				+ "<PROXIMITY><DESCRIPTION>at</DESCRIPTION></PROXIMITY></ORIGIN></DEFINED></LOCATION></TRAFFIC_ITEM>").get(0);
		assertEquals("East", item.origin.direction);
		assertEquals("at", item.origin.proximity);
		// The text joins the roadway's description, the proximity and the point's description.
		assertTrue(item.getContentAsText("\n").contains("ROADWAY: A5 at Frankfurt-West"));
	}

	@Test
	public void boundaryNameAndPlannedEventAreReadAsText() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><LOCATION><DEFINED><ORIGIN><ROADWAY ID=\"5\"><NAME>Ring</NAME></ROADWAY></ORIGIN></DEFINED>"
				+ "<POLITICAL_BOUNDARY><NAME>Frankfurt</NAME></POLITICAL_BOUNDARY></LOCATION><PLANNED_EVENT>"
				+ "<PLANNED_EVENT_TYPE_DESC>Concert</PLANNED_EVENT_TYPE_DESC><PLANNED_EVENT_DESC>Open air</PLANNED_EVENT_DESC></PLANNED_EVENT></TRAFFIC_ITEM>").get(0);
		assertEquals("Frankfurt", item.municipality);
		assertEquals("Concert: Open air", item.plannedEvent);
	}

	@Test
	public void topLevelTagsAreReadOrIgnoredOrRefused() throws Exception {
		String doc = "<TRAFFICML_INCIDENTS><diagnostic/><TRAFFIC_ITEMS><TRAFFIC_ITEM><TRAFFIC_ITEM_ID>1</TRAFFIC_ITEM_ID></TRAFFIC_ITEM>"
				+ "</TRAFFIC_ITEMS><OTHER/><TRAFFIC_ITEMS><TRAFFIC_ITEM/></TRAFFIC_ITEMS></TRAFFICML_INCIDENTS>";
		// With true the parser passes diagnostic and reads the first TRAFFIC_ITEMS. Only one item
		// comes back, although another TRAFFIC_ITEMS with an item follows OTHER.
		assertEquals(1, new IncidentResponse().parse(TestHost.document(doc), true).size());
		try {
			new IncidentResponse().parse(TestHost.document(doc), false);
			fail();
		} catch (Exception e) {
			// With false, the same document fails at OTHER, and the message names that tag.
			assertEquals("Error parsing TML IncidentResponse: Invalid top level tag OTHER", e.getMessage());
		}
		try {
			parse("<TRAFFIC_ITEM><UNKNOWN/></TRAFFIC_ITEM>");
			fail();
		} catch (Exception e) {
			// An unknown element inside a TRAFFIC_ITEM throws with a message that does not name
			// the element.
			assertEquals("Traffic Incident XML parse error", e.getMessage());
		}
	}

	@Test
	public void roadClosedOrCriticalityPicksTheColour() throws Exception {
		IncidentResponse response = new IncidentResponse();
		// The criticality colours are set on the response before parse, because items take their
		// colour while being read.
		response.setColorCriticality0(Color.BLUE);
		response.setColorCriticality1(Color.CYAN);
		List<TrafficItem> items = response.parse(TestHost.document("<TRAFFICML_INCIDENTS><TRAFFIC_ITEMS>"
				+ "<TRAFFIC_ITEM><CRITICALITY><ID> 1 </ID></CRITICALITY><ROAD_CLOSED>true</ROAD_CLOSED></TRAFFIC_ITEM>"
				+ "<TRAFFIC_ITEM><CRITICALITY><ID>1</ID></CRITICALITY><ROAD_CLOSED>false</ROAD_CLOSED></TRAFFIC_ITEM>"
				+ "<TRAFFIC_ITEM><ROAD_CLOSED>false</ROAD_CLOSED><CRITICALITY><ID>1</ID></CRITICALITY></TRAFFIC_ITEM>"
				+ "</TRAFFIC_ITEMS></TRAFFICML_INCIDENTS>"), false);
		// A closed road takes the criticality 0 colour even though its criticality ID is 1.
		assertEquals(Color.BLUE, items.get(0).color);
		assertEquals(Color.CYAN, items.get(1).color);
		assertEquals(null, items.get(2).color); // criticality after ROAD_CLOSED does not count
	}

	@Test(expected = IllegalFormatFlagsException.class)
	public void rdsDirectionMustBeOppositeToThePathDirection() throws Exception {
		// Both ends and the path share direction +, which parse rejects with
		// IllegalFormatFlagsException.
		parse("<TRAFFIC_ITEM><RDS-TMC_LOCATIONS><RDS-TMC><ORIGIN>" + tmc(1, "+") + "</ORIGIN><TO>" + tmc(2, "+")
				+ "</TO><DIRECTION>+</DIRECTION></RDS-TMC></RDS-TMC_LOCATIONS></TRAFFIC_ITEM>");
	}

	@Test
	public void itemTextsFollowTheirElements() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><TRAFFIC_ITEM_ID>9</TRAFFIC_ITEM_ID><TRAFFIC_ITEM_TYPE_DESC>EVENT</TRAFFIC_ITEM_TYPE_DESC>"
				+ "<ABBREVIATION><SHORT_DESC>short</SHORT_DESC><DESCRIPTION>long</DESCRIPTION></ABBREVIATION>"
				+ "<TRAFFIC_ITEM_DESCRIPTION>first</TRAFFIC_ITEM_DESCRIPTION><TRAFFIC_ITEM_DESCRIPTION>second</TRAFFIC_ITEM_DESCRIPTION>"
				+ "<TRAFFIC_ITEM_DESCRIPTION TYPE=\"DESC\">typed</TRAFFIC_ITEM_DESCRIPTION>"
				+ "<SCHEDULED_CONSTRUCTION_EVENT><SCHEDULED_CONSTRUCTION_TYPE_DESC>works</SCHEDULED_CONSTRUCTION_TYPE_DESC>"
				+ "<SCHEDULED_CONSTRUCTION_DETAIL>bridge works</SCHEDULED_CONSTRUCTION_DETAIL></SCHEDULED_CONSTRUCTION_EVENT>"
				+ "<COMMENTS><C>a</C><C> </C><C>b<D>c</D></C></COMMENTS><START_TIME>03/14/2015 08:30:00</START_TIME>"
				+ "<RDS-TMC_LOCATIONS>" + rdsTmc(10002, 10003, 1) + "<RDS-TMC><ORIGIN>" + tmc(10001, "-")
				+ "</ORIGIN></RDS-TMC></RDS-TMC_LOCATIONS></TRAFFIC_ITEM>").get(0);
		// The label is the type description followed by the id in parentheses.
		assertEquals("EVENT (9)", item.label);
		assertEquals("short", item.abbreviation);
		// The description with TYPE="DESC" is kept over the untyped ones before it.
		assertEquals("typed", item.description);
		assertEquals("bridge works", item.scheduledConstruction);
		// Comment texts are collected through nested elements, the blank one is dropped, and the
		// rest are joined with a comma and a space.
		assertEquals("a, b, c", item.comments);
		// START_TIME is read as month/day/year with seconds; the expected value is parsed in the
		// default time zone too, so both sides are the same local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-03-14 08:30"), item.startTime);
		String text = item.getContentAsText("\n");
		// Locations given direction - are printed with +, and an RDS-TMC with only an ORIGIN
		// prints just its origin; indexes follow document order.
		assertTrue(text, text.contains("RDS[0] Origin D.1.10002+ to D.1.10003+\nRDS[1] Origin D.1.10001+\n"));
	}

	@Test
	public void alertCReadsItsChildrenIgnoringCaseAndKeepsDefaultsOnBadNumbers() throws Exception {
		AlertC alertC = new AlertC();
		alertC.parse(TestHost.document("<ALERTC><traffic_code>12345678901</traffic_code><Duration>x</Duration><QUANTIFIERS>4</QUANTIFIERS>"
				+ "<ALERTC_DIRECTION>1</ALERTC_DIRECTION><NATURE>n</NATURE><ZZZ/><URGENCY>U</URGENCY></ALERTC>").getOMDocumentElement());
		// 12345678901 is beyond the int range, so trafficCode holds a long; tag names match
		// regardless of case.
		assertEquals(12345678901L, alertC.trafficCode);
		// The unreadable Duration leaves the default 0, and the unknown ZZZ element does not stop
		// URGENCY after it from being read.
		assertEquals(0, alertC.duration);
		assertEquals(4, alertC.quantifiers);
		assertEquals(1, alertC.alertcDirection);
		assertEquals("U", alertC.urgency);
	}
}
