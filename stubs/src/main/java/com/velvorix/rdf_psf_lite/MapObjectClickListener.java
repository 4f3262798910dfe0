/*
 * Stand-in for the map library's click listener interface (the library is not to be had).
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.awt.event.MouseEvent;

public interface MapObjectClickListener {
	void mouseClicked(MapDisplayObject obj, double clickX, double clickY, MouseEvent mouseEvent);
}
