/*
 * Holds the codes and descriptive strings for one TMC location table and country, together with
 * whether traffic drives on the right there. Every field is set by the constructor and is visible
 * only within the package.
 */
package com.velvorix.RealTimeTraffic;

/** information on a specific TMC table and country code
 * 
 */
public class TMCInfo 
{
  String table, rmob, country, description, isoCountry, ebuCountry, locationTableNo;
  boolean rightSideDrivingCountry;
  String table20;
  public TMCInfo(final String table, final String table20, final String rmob, 
      final String isoCountry, final String ebuCountry, final String locationTableNo, 
      final String country, final String description, final boolean rightSideDrivingCountry) 
  {
    this.table=table;
    this.table20=table20;
    this.rmob=rmob;
    this.country = country;
    this.isoCountry = isoCountry;
    this.ebuCountry = ebuCountry;
    this.description = description;
    this.locationTableNo = locationTableNo;
    this.rightSideDrivingCountry = rightSideDrivingCountry;
  }
}
