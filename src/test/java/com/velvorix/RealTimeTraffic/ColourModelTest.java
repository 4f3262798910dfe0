/*
 * Loads the same flow file once per colour model and checks the colour and label each flow gets.
 * Before each load, the test selects that model's entry in the combo box. load builds a fresh
 * TestHost, so no colour from an earlier load carries over. assertFlow looks a flow up by id
 * through ModelTest.flow.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/** Each entry of the colour model combo box, chosen before a load, and the flows' colours and labels. */
public class ColourModelTest {

	/** flow 101: jam 2.0, 90 of 120 km/h, predicted 60; 102: jam 7.5, 24 of 120; 201: jam 9.5, 5 of 70 */
	private static TestHost load(int entry) throws Exception {
		TestHost t = new TestHost();
		// The selection comes before loadFiles because the asserted colours and labels are the
		// ones this load assigns.
		t.traffic.configPanel.colorModel.setSelectedIndex(entry);
		t.loadFiles(TestHost.resource("flow.xml"));
		return t;
	}

	private static void assertFlow(TestHost t, String id, Color color, String label) {
		FlowItem flow = ModelTest.flow(t, id);
		assertEquals(label, flow.label);
		assertEquals(color, flow.color);
	}

	@Test
	public void jamFactorGreenToRed() throws Exception {
		TestHost t = load(Model.JAM_FACTOR_GRADIENT);
		// Red and green here are jam/10 and 1 − jam/10: 2.0 gives 0.2 and 0.8, and 7.5 gives 0.75
		// and 0.25.
		assertFlow(t, "101", new Color(0.2f, 0.8f, 0.3f), "Flow:101 Jam:2.0+0.0");
		assertFlow(t, "102", new Color(0.75f, 0.25f, 0f), "Flow:102 Jam:7.5+1.0");
	}

	@Test
	public void jamFactorGreenYellowRed() throws Exception {
		TestHost t = load(Model.JAM_FACTOR_BANDS);
		assertFlow(t, "101", Color.GREEN, "Flow:101 Jam:2.0+0.0");
		assertFlow(t, "102", Color.RED, "Flow:102 Jam:7.5+1.0");
		assertFlow(t, "201", Color.BLACK, "Flow:201 Jam:9.5+-1.0");
	}

	@Test
	public void speedPercentGreenToRed() throws Exception {
		TestHost t = load(Model.SPEED_PERCENT_GRADIENT);
		// Green is the speed share and red is its complement: 90 of 120 is 75%, so green is 0.75
		// and red 0.25; 24 of 120 is 20%.
		assertFlow(t, "101", new Color(0.25f, 0.75f, 0.4f), "Flow:101 Speed:75%");
		assertFlow(t, "102", new Color(0.8f, 0.2f, 0.2f), "Flow:102 Speed:20%");
	}

	@Test
	public void speedPercentGreenYellowRed() throws Exception {
		TestHost t = load(Model.SPEED_PERCENT_BANDS);
		assertFlow(t, "101", new Color(120, 255, 0), "Flow:101 Speed:75%");
		assertFlow(t, "102", new Color(255, 120, 0), "Flow:102 Speed:20%");
		assertFlow(t, "201", new Color(255, 80, 25), "Flow:201 Speed:7%");
	}

	@Test
	public void predictiveSpeedGreenToRed() throws Exception {
		TestHost t = load(Model.PREDICTIVE);
		// 18:15 UTC in the tests' time zone (pom.xml)
		assertFlow(t, "101", new Color(0.5f, 0.5f, 0.4f), "Flow:101 23:45: 60 km/h");
		// Flow 102 has no prediction, so it is grey and its label carries only its id; 23:45 above
		// is 18:15 plus the zone's 5:30 offset.
		assertFlow(t, "102", Color.GRAY, "Flow:102");
	}
}
