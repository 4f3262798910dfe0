package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import org.junit.Test;

public class MapRendererTest {

	@Test
	public void flowMarkersOfLinksSharingAStartPointLieOnTheRoad() throws Exception {
		TestHost t = new TestHost();
		t.loadFiles(TestHost.resource("flow.xml"));
		t.paint();
		WgsRectangle view = t.host.getMapComponent().getCurrentMapRectangle();
		boolean linkEnd = false;
		for (MapDisplayObject marker : t.host.getMapComponent().getClickableObjects()) {
			double lat = marker.latLonZ[0], lon = marker.latLonZ[1];
			assertTrue(lat + "," + lon, lat >= view.bottom && lat <= view.top && lon >= view.left && lon <= view.right);
			// flows 102 and 201 start at 50.1,8.62; the second marker is at link 2001's last point
			linkEnd |= lat == 50.115 && lon == 8.62;
		}
		assertTrue(linkEnd);
	}
}
