/*
 * Turns a parsed real-time traffic-flow XML document into RoadwayFlowItem and FlowItem objects,
 * gathered in roadwayFlowItems and flowItems. The document-level parse checks the root's child
 * elements and hands each accepted wrapper to the recursive element parse. That parse walks the
 * tree with the current roadway and flow item as arguments: a ROADWAY_FLOW_ITEM starts a new
 * roadway, a FLOW_ITEM starts a new flow item bound to it, and leaf tags write their text or
 * attributes into whichever of the two is current. Leaf tags such as CONFIDENCE or DESCRIPTION
 * therefore have to sit inside the matching FLOW_ITEM or ROADWAY_FLOW_ITEM.
 */
package com.velvorix.RealTimeTraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.log4j.Logger;

/** Parsing of RDS_TMC_REAL_TIME document
 * 
 * */
public class RealtimeResponse
{
  /**
   * Tag names, mostly matched with equalsIgnoreCase in the recursive parse; LANE_TYPE,
   * PREDICTIVE_FLOW and PREDICTION are matched exactly.
   */
  private static final String PREDICTION = "PREDICTION", CONFIDENCE = "CONFIDENCE", CURRENT_FLOW = "CURRENT_FLOW", DESCRIPTION = "DESCRIPTION";
  private static final String FLOW_ITEM = "FLOW_ITEM", FLOW_ITEMS = "FLOW_ITEMS", ID = "ID", JAM_FACTOR = "JAM_FACTOR", JAM_FACTOR_TREND = "JAM_FACTOR_TREND";
  private static final String LANE_TYPE = "LANE_TYPE", RDS_LINK = "RDS_LINK", PREDICTIVE_FLOW = "PREDICTIVE_FLOW", ROADWAY_FLOW_ITEM = "ROADWAY_FLOW_ITEM", ROADWAY_ID = "ROADWAY_ID";
  private static final String TRAVEL_TIME = "TRAVEL_TIME", TRAVEL_TIMES = "TRAVEL_TIMES", LOCATION = "LOCATION";
  /**
   * Attribute names with no namespace, read from PREDICTION elements.
   */
  private static final QName QN_SPEED = new QName("SPEED"), QN_UNTIL=new QName("UNTIL");
  /**
   * Names in the trafficml50_realtime namespace; TYPE_QNAME_LOCAL is the unqualified fallback
   * tried when the namespaced TYPE attribute is absent.
   */
  private static final QName AVGSPEED_QNAME = new QName("trafficml50_realtime", "AVERAGE_SPEED");
  private static final QName DIRECTION_QNAME = new QName("trafficml50_realtime", "DIRECTION");
  private static final QName DURATION_QNAME = new QName("trafficml50_realtime", "DURATION");
  private static final QName LENGTH_QNAME = new QName("trafficml50_realtime", "LENGTH");
  private static final QName TYPE_QNAME = new QName("trafficml50_realtime", "TYPE");
  private static final QName TYPE_QNAME_LOCAL = new QName("TYPE");
  private static final QName UNITS_QNAME = new QName("trafficml50_realtime", "UNITS");
  private final Logger log = Logger.getLogger(this.getClass());
  ArrayList<RoadwayFlowItem> roadwayFlowItems = new ArrayList<RoadwayFlowItem>();
  public ArrayList<FlowItem> flowItems = new ArrayList<FlowItem>();
  
  protected HashMap<Integer, FlowItem> linkIdFlow = new HashMap<Integer, FlowItem>();
  
  Controller controller;
  
  RealtimeResponse(final Controller controller) {
    this.controller = controller;
  }
  
  /** parse an RDS TMC real time document 
   * 
   * @param doc OMDocument
   * @param ignoreIfNoRealtimeResponse on an unexpected top level tag, log a warning and stop instead of throwing
   * @throws Exception
   */
  public void parse (final OMDocument doc, final boolean ignoreIfNoRealtimeResponse) throws Exception {
      // iterate through the xml Tags
      final Iterator<OMNode> children = doc.getOMDocumentElement().getChildren();
      // Only element children are examined, so whitespace text and comments between tags are
      // skipped.
      while (children.hasNext() )
      {
        final OMNode nde = children.next();
        if (nde != null && nde.getType() == OMNode.ELEMENT_NODE)
        {
           final OMElement elm = (OMElement) nde;
           switch ( elm.getLocalName() )
           {
             case "ROADWAY_FLOW_ITEMS":
             case "TRAFFICML_REALTIME":
             {
               // A wrapper element has no enclosing roadway or flow item, so the recursion starts
               // with both null.
               parse(elm, null, null);
               break;
             }
             // A diagnostic element is accepted and skipped without being read.
             case "diagnostic":
             {
               break;
             }
             default:
             {
               // On the first unexpected tag the method either returns, leaving any later siblings
               // unread, or throws with the element's line number.
               if ( ignoreIfNoRealtimeResponse )
               {
                 log.warn("Warning: document is no RelatimeResponse, toplevel tag ="+elm.getLocalName()+", ignoring");
                 return;
               }
               else throw new Exception("Error parsing RealTimeresponse: Unexpected top level tag '"+elm.getLocalName()+"' in line "+elm.getLineNumber());
              
             }
           }
        }
      }
  }
  
  
  /** parse the child elements of a realtime response element recursively
   * @param parent
   * @param roadway
   * @param flow
   * @throws Exception
   */
  public void parse (final OMElement parent, RoadwayFlowItem roadway, FlowItem flow) 
  throws Exception {
    // iterate through the xml Tags
    final Iterator<OMNode> children = parent.getChildren();
    // Same element-only filter as the document-level loop; each child is dispatched by name below.
    while (children.hasNext() )
    {
      final OMNode nde = children.next();
      if (nde != null && nde.getType() == OMNode.ELEMENT_NODE)
      {
         final OMElement elm = (OMElement) nde;
         // The first character only narrows the choice; each case then compares the full name, and
         // a name under a known letter that matches nothing goes to printError.
         switch (elm.getLocalName().charAt(0)) // switch on the first letter of the tag name
         {
           case 'C': case'c':
           {
               if ( elm.getLocalName().equalsIgnoreCase(CONFIDENCE) )
               {
                 try {
                   // A malformed number is logged and the field keeps its previous value; the same
                   // pattern applies to the other float fields.
                   flow.confidence=Float.parseFloat( elm.getText() );
                 } catch ( final NumberFormatException e ){
                   log.error("Failed to parse condifence:\""+elm.getText()+"\"", e);
                 }
                 
               }
               else if ( elm.getLocalName().equalsIgnoreCase(CURRENT_FLOW) )
               {
                 // nested elements belong to the current FlowItem
                 parse (elm, roadway, flow);
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'D': case 'd':
           {
               if ( elm.getLocalName().equalsIgnoreCase(DESCRIPTION) )
               {
                 roadway.description=elm.getText();
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'F': case 'f':
           {
               // The local flow variable is replaced, so siblings after this FLOW_ITEM in the same
               // loop also see the new item, not the one passed in.
               if ( elm.getLocalName().equalsIgnoreCase(FLOW_ITEM) )
               {
                 // new instance of FlowItem
                 flow = new FlowItem(roadway);
                 flowItems.add(flow);
                 // recursion: fill the new flow item
                 parse(elm, roadway, flow);
               }
               else if ( elm.getLocalName().equalsIgnoreCase(FLOW_ITEMS) )
               {
                 // The direction is taken from the namespaced DIRECTION attribute and stored on
                 // the roadway that all its flow items share.
                 final OMAttribute attr = elm.getAttribute(DIRECTION_QNAME);
                 if( attr != null )
                 {
                   roadway.direction=attr.getAttributeValue();
                 }
                 // recursion: collect flow items
                 parse (elm, roadway, flow);
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'I': case 'i':
           {
               if ( elm.getLocalName().equalsIgnoreCase(ID) )
               {
                 flow.id=elm.getText();
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'J': case 'j':
           {
               if ( elm.getLocalName().equalsIgnoreCase(JAM_FACTOR) )
               {
                 try {
                   flow.jamFactor=Float.parseFloat(elm.getText());
                 } catch ( final NumberFormatException e ) {
                   log.warn("Failed to parse JamFactor \""+elm.getText()+"\"", e);
                 }
                 
               }
               else if ( elm.getLocalName().equalsIgnoreCase(JAM_FACTOR_TREND) )
               {
                 try {
                    flow.jamFactorTrend=Float.parseFloat(elm.getText());
                 } catch ( final NumberFormatException e ) {
                   log.error("Failed to parse JamFactorTrend:\""+elm.getText()+"\"", e);
                 }
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'L': case 'l':
           {
               // Matched case-sensitively, so a tag spelled in lower case falls through to
               // printError. The type comes from the namespaced TYPE attribute or, failing that,
               // the unqualified one; one of them is expected to be present.
               if ( elm.getLocalName().equals(LANE_TYPE) )
               {
                 OMAttribute type = elm.getAttribute(TYPE_QNAME);
                 if( type == null )
                 {
                   type = elm.getAttribute(TYPE_QNAME_LOCAL);
                 }
                 flow.laneType=type.getAttributeValue();
                 parse (elm, roadway, flow);
               }
               else {
                 printError(elm);
               }
               break;
           }
           
           case 'P': case 'p':
           {
               if ( PREDICTIVE_FLOW.equals( elm.getLocalName()) ) 
               {
                 // extract predicted flow speeds
                 final Iterator<OMElement>itr = elm.getChildrenWithLocalName(PREDICTION);
                 while ( itr.hasNext() )
                 {
                   final OMElement pr = itr.next();
                   flow.addPrediction(pr.getAttributeValue(QN_UNTIL), Integer.parseInt( pr.getAttributeValue(QN_SPEED)) );
                 }
                 parse (elm, roadway, flow);
               }
               else if ( PREDICTION.equals (elm.getLocalName()) )
               {
                 // ignore, processed above
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'R': case 'r':
           {
               if ( elm.getLocalName().equalsIgnoreCase(RDS_LINK) )
               {
                   // The location is parsed only when a LOCATION child exists; otherwise rdsLink
                   // keeps its previous value.
                   final OMElement rdsLoc = OMTool.getFirstChild(elm, LOCATION, true);
                   if ( rdsLoc != null ) {
                   
                     flow.rdsLink = new RDSTMCLocation();
                     flow.rdsLink.parse(rdsLoc);
                   }
                   final OMElement leng = elm.getFirstChildWithName(LENGTH_QNAME);
                   if ( leng != null ) {
                     try {
                       // The unit is stored before the length text is parsed, so it is kept even
                       // when the number is malformed.
                       final OMAttribute unit = leng.getAttribute(UNITS_QNAME);
                       if ( unit != null ) {
                         flow.unitOfLength = unit.getAttributeValue();
                       }
                       flow.length = Float.parseFloat(leng.getText());
                     } catch ( final NumberFormatException e ) {
                       log.error("Parsing length failed for \""+leng.getText()+"\"", e);
                     }
                   }
               }
               else if ( elm.getLocalName().equalsIgnoreCase(ROADWAY_FLOW_ITEM) )
               {
                 // new instance of RoadwayFlowItem
                 roadway= new RoadwayFlowItem();
                 roadwayFlowItems.add(roadway);
                 // recursion: fill the new roadway and collect its flow items
                 parse(elm, roadway, null);
               }
               else if ( elm.getLocalName().equalsIgnoreCase(ROADWAY_ID) )
               {
                 roadway.roadwayId=elm.getText();
               }
               else {
                 printError(elm);
               }
               break;
           }
           case 'T': case 't':
           {
               if ( elm.getLocalName().equalsIgnoreCase(TRAVEL_TIMES) )
               {
                 parse (elm, roadway, flow);
               }
               else if ( elm.getLocalName().equalsIgnoreCase(TRAVEL_TIME) )
               {
                 OMAttribute ttType = elm.getAttribute(TYPE_QNAME);
                 if (ttType == null) {
                   ttType = elm.getAttribute(TYPE_QNAME_LOCAL);
                 }
                 if (ttType == null) {
                   log.error(new Exception("TRAVEL_TIME without mandatory attribute type given at line "+elm.getLineNumber()));
                   // Siblings after this TRAVEL_TIME are still parsed.
                   continue;
                 }
                 
                 // The type is compared ignoring case, so "Current" and "CURRENT" both select
                 // current. With TYPE="current" and DURATION text "12.5", currentDuration becomes
                 // 12.5. For an unknown type both flags stay false, so duration and speed are
                 // still parsed but not stored.
                 boolean isCurrent=false, isFreeflow=false;
                 if (ttType.getAttributeValue().equalsIgnoreCase("current")) {
                   isCurrent=true;
                   isFreeflow = false;
                 } else if( ttType.getAttributeValue().equalsIgnoreCase("freeflow") ) {
                   isFreeflow = true;
                   isCurrent = false;
                 } else {
                   log.error(new Exception("TRAVEL_TIME type given with invalid (unknown) attribute value=\""+ttType.getAttributeValue()+"\" at line "+elm.getLineNumber()  ));
                 }
                 
                 final OMElement dur = elm.getFirstChildWithName(DURATION_QNAME);
                 if ( dur != null ) {
                    try {
                      final float val=Float.parseFloat(dur.getText());
                      if ( isCurrent ) {
                        flow.currentDuration = val;
                      } else if ( isFreeflow ) {
                        flow.freeflowDuration = val;
                      }
                    } catch ( final NumberFormatException e ) {
                      log.error(e);
                    }
                 }
                 
                 final OMElement spd = elm.getFirstChildWithName(AVGSPEED_QNAME);
                 if ( spd != null ) {
                   // Unlike LENGTH, this UNITS attribute is looked up without a namespace. Any
                   // value other than KPH (ignoring case) sets kph to false, and a missing
                   // attribute leaves it unchanged.
                   final OMAttribute units = spd.getAttribute(new QName("UNITS"));
                   if ( units !=null ) {
                     flow.kph=( units.getAttributeValue().equalsIgnoreCase("KPH") );
                   }
                   try {
                     final float val=Float.parseFloat(spd.getText());
                     if ( isCurrent ) {
                       flow.currentAverageSpeed=val;
                     } else if ( isFreeflow ) {
                       flow.freeflowAverageSpeed=val;
                     }
                   } catch ( final NumberFormatException e ) {
                     log.error(e);
                   }
                 }
                 
               }
               else {
                 printError(elm);
               }
               break;
           }
           default:
           {
             // A tag whose first letter has no case is reported twice: once here with its full
             // content and once by printError.
             log.error("Unrecognized element: "+elm.getLocalName()+": content="+elm.toString() );
             printError(elm);
           }
         }
      }
    }
  }

  private void printError(final OMElement acElm) {
    // Wrapping the message in an Exception makes the log carry a stack trace next to the element's
    // source line number; the element's XML is logged right after.
    log.error(new Exception("Unknown element in "+this.getClass().getName()+" at line "+acElm.getLineNumber()+" Name: "+acElm.getLocalName()) );
    log.error(acElm.toString());
    
  }
  
}
