/*
 * Holds one RDS-TMC location read from an Axiom XML element and formats it as a compact code
 * string. parse walks child elements, matching names case-insensitively, and fills the public
 * fields. It recurses into RDS-TMC, ORIGIN and TO wrappers, so nested values land in the same
 * object. getCoded reads those fields and so reflects whatever parse has set.
 */
package com.velvorix.RealTimeTraffic;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

public class RDSTMCLocation
{
	private final static String TO = "TO";
	private final static String ORIGIN = "ORIGIN";
	private final static String RDS_TMC = "RDS-TMC";
	private final static String TABLE_ID = "TABLE_ID";
	private final static String RDS_DIRECTION = "RDS_DIRECTION";
	private final static String LOCATION_DESC = "LOCATION_DESC";
	private final static String LOCATION_ID = "LOCATION_ID";
	private final static String EBU_COUNTRY_CODE = "EBU_COUNTRY_CODE";
	
	public char tmcPathDirection;

	/**
	 * EBU Country Code
	 */
	public char ebuCountryCode;

	/**
	 * Table ID
	 */
	public int tableId;

	/**
	 * Location ID
	 */
	public int locationId;

	/**
	 * Location Description (only available optionally)
	 */
	public String locationDesc;
	
	/**
	 * Any unrecognised child name throws. After an ORIGIN and a TO, whichever was parsed later
	 * overwrites shared fields.
	 */
	protected void parse(OMElement elm) throws Exception
	{
		OMElement rdsElm = null;
		Iterator<OMElement> rdsItr = elm.getChildElements();		
		while (rdsItr.hasNext())
		{
			rdsElm = rdsItr.next();
			if (rdsElm == null)
				continue;
			else if (rdsElm.getLocalName().equalsIgnoreCase(EBU_COUNTRY_CODE))
			{								
				// Text is not trimmed, so surrounding whitespace makes the length differ from 1
				// and throws.
				if (rdsElm.getText().length() != 1)
					throw new Exception("EBU Country Code '" + rdsElm.getText() + "' is " + rdsElm.getText().length() + " characters long, expected 1");
				ebuCountryCode = rdsElm.getText().charAt(0);
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(LOCATION_ID))
			{
				// Unlike the table id, a non-numeric location id propagates NumberFormatException.
				locationId = Integer.parseInt(rdsElm.getText());
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(LOCATION_DESC))
			{
				locationDesc = rdsElm.getText();
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(RDS_DIRECTION))
			{
				String dir = rdsElm.getText();
				if (dir.length() != 1)
					throw new IllegalArgumentException("Invalid RDS Direction '" + dir + "' in line " + rdsElm.getLineNumber());
				// The stored direction is inverted: "+" becomes '-', and any other single
				// character becomes '+'.
				tmcPathDirection = dir.charAt(0) == '+' ? '-' : '+';
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(TABLE_ID))
			{
				try
				{
					// On a parse failure the error is only logged, and tableId keeps its previous
					// value, 0 if never set.
					tableId = Integer.parseInt(rdsElm.getText());				
				}
				catch (NumberFormatException e)
				{
					Logger.getLogger(getClass()).error("Cannot parse table Id \"" + rdsElm.getText() + "\" as number.", e);
				}
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(RDS_TMC))
			{
				// Returning here skips any siblings that follow the RDS-TMC wrapper.
				parse(rdsElm); // recurse to unwrap
				return;
			}
			else if (rdsElm.getLocalName().equalsIgnoreCase(ORIGIN) || rdsElm.getLocalName().equalsIgnoreCase(TO))
				parse(rdsElm);
			else
				throw new IllegalArgumentException("Unknown RDS-TMC element at line " + rdsElm.getLineNumber() + " name:" + rdsElm.getLocalName());
		}
	}
	
	public String getCoded()
	{
		// For example, country 'D', table 1, location 12345 and direction '+' give "D.1.12345+".
		return ebuCountryCode + "." + tableId + "." + locationId + tmcPathDirection;
	}
}
