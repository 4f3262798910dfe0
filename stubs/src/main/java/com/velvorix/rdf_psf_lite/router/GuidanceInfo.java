/*
 * Stand-in for the map library's guidance info (the type only).
 */
package com.velvorix.rdf_psf_lite.router;

public class GuidanceInfo {
}
