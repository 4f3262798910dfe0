package com.velvorix.RealTimeTraffic;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

/** describes the roadway affected by an incident plus city and road description, if known
 * 
 *
 */
public class Roadway
{
  private static final String ID="ID", DIRECTION="DIRECTION", DESCRIPTION="DESCRIPTION", POINT="POINT", PROXIMITY="PROXIMITY";
  public long id;
  public String description, definedPointName;
  public long definedPointId;
  public String direction, proximity;
  /**
   * ID and DESCRIPTION come from roadwayElm, but POINT, DIRECTION and PROXIMITY come from parent. Fields
   * whose element or attribute is missing or unparsable keep their prior values (0 or null on a
   * new instance).
   */
  void parseRoadway ( final OMElement roadwayElm, final OMElement parent )
  {
    OMAttribute att = roadwayElm.getAttribute(new QName(ID));
    if (att != null)
    {
      try {
        // A non-numeric ID is logged and id stays unchanged; definedPointId below is handled the
        // same way.
        id = Long.parseLong(att.getAttributeValue());
      } catch (final NumberFormatException e) {
        Logger.getLogger( getClass() ).error(e);
      }
    }
    final OMElement descr = OMTool.getFirstChild(roadwayElm, DESCRIPTION, true);
    if ( descr != null ) {
      description = descr.getText();
    }
    
    final OMElement point = OMTool.getFirstChild(parent, POINT, true);
    if ( point != null )
    {
      final OMAttribute pointAtt = point.getAttribute(new QName(ID));
      if ( pointAtt!=null )
      {
        try {
          definedPointId=Long.parseLong(pointAtt.getAttributeValue());
        } catch (final NumberFormatException e) {
          Logger.getLogger( getClass() ).error(e);
        }
      }
      final OMElement pointDesc = OMTool.getFirstChild(point, DESCRIPTION, true);
      if ( pointDesc!= null ){
        definedPointName = pointDesc.getText();
      }
    }
    
    final OMElement dir = OMTool.getFirstChild(parent, DIRECTION, true);
    if ( dir != null ){
      final OMElement desc = OMTool.getFirstChild(dir, DESCRIPTION, true);
      if ( desc != null ){
        direction = desc.getText();
      }
    }
    
    final OMElement prox = OMTool.getFirstChild(parent, PROXIMITY, true);
    if ( prox != null )
    {
      final OMElement desc = OMTool.getFirstChild(prox, DESCRIPTION, true);
      if ( desc != null ){
        proximity = desc.getText();
      }
    }
  }
  
}
