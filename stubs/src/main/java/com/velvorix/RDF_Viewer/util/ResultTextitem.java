/*
 * Stand-in for the RDF Viewer's text result interface (the host program is not to be had).
 */
package com.velvorix.RDF_Viewer.util;

public interface ResultTextitem {
	String getContentAsText(String lineFeed);

	boolean hasGeometry();
}
