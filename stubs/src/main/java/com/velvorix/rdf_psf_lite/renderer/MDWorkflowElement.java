/*
 * Stand-in for the map library's render step interface.
 */
package com.velvorix.rdf_psf_lite.renderer;

public interface MDWorkflowElement {
	void render(MDContext context);
}
