package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class IncidentResponseTest {

	private static String tmc(int location, String rdsDirection) {
		return "<EBU_COUNTRY_CODE>D</EBU_COUNTRY_CODE><TABLE_ID>1</TABLE_ID><LOCATION_ID>" + location + "</LOCATION_ID><RDS_DIRECTION>"
				+ rdsDirection + "</RDS_DIRECTION>";
	}

	private static String rdsTmc(int from, int to, int trafficCode) {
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
		assertEquals(2, item.alertC.size());
		assertEquals(701, item.alertC.get(0).trafficCode);
		assertEquals(702, item.alertC.get(1).trafficCode);
	}

	@Test
	public void alertCTextIsShownOnceInTheIncidentText() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><RDS-TMC_LOCATIONS>" + rdsTmc(10001, 10003, 701) + "</RDS-TMC_LOCATIONS></TRAFFIC_ITEM>").get(0);
		String text = item.getContentAsText("\n");
		assertTrue(text, text.contains("ALERTC: TRAFFIC_CODE: 701 URGENCY:normal DURATION:3 Phrase: R701\n"));
		assertEquals(text.indexOf("Phrase:"), text.lastIndexOf("Phrase:"));
	}

	@Test
	public void roadwayProximityComesFromItsOwnElement() throws Exception {
		TrafficItem item = parse("<TRAFFIC_ITEM><LOCATION><DEFINED><ORIGIN><ROADWAY ID=\"5\"><DESCRIPTION>A5</DESCRIPTION></ROADWAY>"
				+ "<POINT ID=\"7\"><DESCRIPTION>Frankfurt-West</DESCRIPTION></POINT><DIRECTION><DESCRIPTION>East</DESCRIPTION></DIRECTION>"
				+ "<PROXIMITY><DESCRIPTION>at</DESCRIPTION></PROXIMITY></ORIGIN></DEFINED></LOCATION></TRAFFIC_ITEM>").get(0);
		assertEquals("East", item.origin.direction);
		assertEquals("at", item.origin.proximity);
		assertTrue(item.getContentAsText("\n").contains("ROADWAY: A5 at Frankfurt-West"));
	}
}
