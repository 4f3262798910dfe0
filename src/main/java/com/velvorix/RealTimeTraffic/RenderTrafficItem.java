/*
 * Collects what is needed to draw one traffic item: a polyline stored as a flat list of latitude,
 * longitude and altitude triples, the ids merged into it, and a colour, label and type. The
 * constructor seeds the first point and id, and the add methods extend both.
 */
package com.velvorix.RealTimeTraffic;

import java.awt.Color;
import java.util.ArrayList;

/**
 * maintains the coordinates and ids of a traffic item intended for drawing
 *
 */
public class RenderTrafficItem {

    /**
     * Flat triples: point k sits at indices 3k, 3k+1 and 3k+2, so the size is always a multiple of
     * three.
     */
    public ArrayList<Double> latLonZ;
	public ArrayList<String> ids = new ArrayList<String>();
	
	public Color color;
	public String label;
	public String type;
	
	public RenderTrafficItem(final String id, final double [] aLatLonZ, final Color c, final String label, final String type){
		ids.add(id);
		latLonZ = new ArrayList<Double>();
		latLonZ.add( aLatLonZ[0] );
		latLonZ.add( aLatLonZ[1] );
		latLonZ.add( aLatLonZ[2] );
		color =c;
		this.label = label;
		this.type = type;
	}
	
	/**
	 * adds a coordinate to the list ONLY IF neither its latitude nor its longitude is contained already
	 */
	public void addCoordinate ( final double[] aLatLonZ)
	{
	  // contains searches every stored value, altitudes included, not just matching positions.
	  // With [48.1, 11.5, 0] stored, adding [48.1, 11.6, 0] is refused because 48.1 already
	  // appears, and so is [11.5, 48.2, 0].
	  if ( !latLonZ.contains (aLatLonZ[0] ) && !latLonZ.contains( aLatLonZ[1]) )
	  {
	    latLonZ.add( aLatLonZ[0] );
	    latLonZ.add( aLatLonZ[1] );
	    latLonZ.add( aLatLonZ[2] );
	  }
	}
	
	public void addCoordinate(final double lat, final double lon, final double alt)
    {
      latLonZ.add(lat);
      latLonZ.add(lon);
      latLonZ.add(alt);
    }
	
	public double [] getFirstCoordinate(){
		return new double [] { latLonZ.get(0), latLonZ.get(1), latLonZ.get(2) };
	}
	public double [] getLastCoordinate(){
		// The last point starts three values from the end; with six stored values lastIdx is 3.
		final int lastIdx = latLonZ.size() - 3;
		return new double [] { latLonZ.get(lastIdx+0), latLonZ.get(lastIdx+1), latLonZ.get(lastIdx+2) };
	}
	
	/**
	 * Counts stored values, not points: three per point.
	 */
	public int getCoordinatesSize(){
		return latLonZ.size();
	}
	
	public void addId ( final String id )
	{
		if ( !ids.contains ( id ) )
		{
			ids.add ( id );
		}
	}

}
