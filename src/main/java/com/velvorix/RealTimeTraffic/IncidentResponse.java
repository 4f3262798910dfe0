/*
 * Turns an Axiom XML traffic document into a list of TrafficItem objects. The document-level parse
 * walks the root's children, hands each TRAFFIC_ITEMS or TRAFFICML_INCIDENTS container to the
 * recursive element parse, and skips diagnostic. The element parse dispatches on each child's
 * local name. A TRAFFIC_ITEM creates a new item and appends it to the shared list. Wrapper
 * elements recurse with the current item, and leaf elements set that item's fields. The four
 * criticality colors are instance fields, chosen when ROAD_CLOSED is read, and an unrecognized
 * element aborts the whole parse with an exception.
 */
package com.velvorix.RealTimeTraffic;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.IllegalFormatFlagsException;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.log4j.Logger;

public class IncidentResponse
{
    /**
     * Attribute name with no namespace, read from TRAFFIC_ITEM_DESCRIPTION to pick the preferred
     * description.
     */
    private QName TYPE_QNAME = new QName("TYPE");
    /**
     * Float RGB components 0.75, 0.5, 0.5, so criticality 3 gets a muted red.
     */
    private Color criticality3 = new Color(75.0f / 100, 50.0f / 100, 50.0f / 100);
    /**
     * Float RGB components 0.8, 0.1, 0.1.
     */
    private Color criticality2 = new Color(80.0f / 100, 10.0f / 100, 10.0f / 100);
    private Color criticality1 = Color.red.brighter();
    private Color criticality0 = Color.red;
    /**
     * Pattern is two-digit month/day, four-digit year, a literal space, then 24-hour time; text in
     * any other shape makes parse throw ParseException, which escapes both parse methods.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss");

    private final Logger log = Logger.getLogger(this.getClass());

    /**
     * Package-private, so classes outside this package cannot construct it directly.
     */
    IncidentResponse() {
    }

    /**
     * With ignoreIfNoIncidentResponse set, an unexpected top-level tag ends parsing early and
     * returns the items gathered so far. For example, root children TRAFFIC_ITEMS then FOO return
     * the items from TRAFFIC_ITEMS. Without the flag, the same input throws.
     */
    public List<TrafficItem> parse(OMDocument doc, boolean ignoreIfNoIncidentResponse) throws Exception {
        List<TrafficItem> trafficItems = new ArrayList<TrafficItem>();
        Iterator<OMNode> topLevelElem = doc.getOMDocumentElement().getChildren();
        while (topLevelElem.hasNext())
        {
            OMNode nde = topLevelElem.next();
            // Text and comment nodes are skipped.
            if ((nde == null) || (nde.getType() != OMNode.ELEMENT_NODE))
                continue;
            OMElement elm = (OMElement)nde;

            switch (elm.getLocalName()) {
             case "TRAFFIC_ITEMS":
             // Passed with a null current item; items come into being only when a nested
             // TRAFFIC_ITEM is met.
             case "TRAFFICML_INCIDENTS": parse(elm, null, trafficItems);
                break;
             case "diagnostic": break;
             default:
                if (ignoreIfNoIncidentResponse) {
                    log.warn("Warning: document is no RelatimeResponse, toplevel tag =" + elm.getLocalName() +
                            ", ignoring");
                    return trafficItems;
                }
                throw new Exception("Error parsing TML IncidentResponse: Invalid top level tag " + elm.getLocalName());
            }
        }
        return trafficItems;
    }

    /**
     * Parses the child elements of parent, filling parentIncident; every TRAFFIC_ITEM
     * starts a new incident that is added to trafficItems.
     */
    public void parse(OMElement parent, TrafficItem parentIncident, List<TrafficItem> trafficItems) throws Exception {
        // Starts as the caller's item but is replaced at each TRAFFIC_ITEM child. Field elements
        // that follow a TRAFFIC_ITEM in the same parent therefore write to that newest item.
        TrafficItem incident = parentIncident;
        Iterator<OMNode> elem = parent.getChildren();
        while (elem.hasNext()) {
            OMNode nde = elem.next();
            if ((nde != null) && (nde.getType() == OMNode.ELEMENT_NODE)) {
                OMElement elm = (OMElement) nde;
                OMElement child;
                switch (elm.getLocalName()) {
                    case "ABBREVIATION":
                        child = OMTool.getFirstChild(elm, "DESCRIPTION", true);
                        if (child != null) incident.abbreviation = child.getText();
                        // Read after DESCRIPTION, so when both exist SHORT_DESC overwrites the
                        // abbreviation.
                        child = OMTool.getFirstChild(elm, "SHORT_DESC", true);
                        if (child != null) incident.abbreviation = child.getText();
                        break;
                    case "DETOUR_DESC":
                        incident.detour = elm.getText();
                        break;
                    case "CRITICALITY":
                        OMElement critID = OMTool.getFirstChild(elm, "ID", true);
                        // The text is trimmed, but non-integer content throws
                        // NumberFormatException.
                        if (critID != null) incident.critNum = Integer.parseInt(critID.getText().trim());
                        OMElement critDesc = OMTool.getFirstChild(elm, "DESCRIPTION", true);
                        if (critDesc != null) incident.criticality = critDesc.getText();
                        break;
                    case "COMMENTS":
                        // Text of the element and all descendants, joined with ", ".
                        incident.comments = OMTool.getAllTextIncludingChildren(elm, ", ");
                        break;
                    case "EDGE_ID":
                    case "INCIDENT":
                    case "VERSION_ID":
                        // ignored
                        break;
                    // EDGE and EVENT are pure wrappers; their children fill the same item.
                    case "EDGE":
                        parse(elm, incident, trafficItems);
                        break;
                    case "EVENT":
                        parse(elm, incident, trafficItems);
                        break;
                    case "EVENT_ITEM_CANCELLED":
                        // Boolean.parseBoolean yields true only for "true" in any case; padded or
                        // other text gives false.
                        incident.eventItemCancelled = Boolean.parseBoolean(elm.getText());
                        break;
                    case "ENTRY_TIME":
                        incident.entryTime = dateFormatter.parse(elm.getText());
                        break;
                    case "END_TIME":
                        incident.endTime = dateFormatter.parse(elm.getText());
                        break;
                    case "LOCATION":
                        //  <LOCATION>
                        Iterator<OMElement> locItr = elm.getChildElements();
                        while (locItr.hasNext()) {
                            OMElement locElm = locItr.next();
                            if ((locElm != null) && (locElm.getType() == OMNode.ELEMENT_NODE)) {
                                if (locElm.getLocalName().equalsIgnoreCase("INTERSECTION")) {
                                    incident.intersection = locElm.getText();
                                } else if (locElm.getLocalName().equalsIgnoreCase("DEFINED")) {
                                    //  <LOCATION><DEFINED>
                                    OMElement origin = OMTool.getFirstChild(locElm, "ORIGIN", true);
                                    if (origin != null) {
                                        //<LOCATION><DEFINED><ORIGIN><ROADWAY>
                                        //<LOCATION><DEFINED><TO><ROADWAY>
                                        OMElement originRoadway = OMTool.getFirstChild(origin, "ROADWAY", true);
                                        if (originRoadway == null)
                                        {
                                            log.error("Cannot find Roadway for element at " + origin.getLineNumber() + ":" + origin.toString());
                                            // Jumps to the next LOCATION child, so the TO part of
                                            // this DEFINED element is skipped as well.
                                            continue;
                                        }
                                        else {
                                            incident.origin = new Roadway();
                                            incident.origin.parseRoadway(originRoadway, origin);
                                        }
                                    }
                                    OMElement to = OMTool.getFirstChild(locElm, "TO", true);
                                    if (to != null) {
                                        OMElement toRoadway = OMTool.getFirstChild(to, "ROADWAY", true);
                                        // Unlike ORIGIN, a TO without ROADWAY is only logged and
                                        // parsing continues.
                                        if (toRoadway == null)
                                            {
                                            log.error("Cannot find Roadway for element at " + to.getLineNumber() + ":" + to.toString());
                                            }
                                        else
                                        {
                                            incident.toLoca = new Roadway();
                                            incident.toLoca.parseRoadway(toRoadway, to);
                                        }
                                    }
                                } else if (locElm.getLocalName().equalsIgnoreCase("NAVTECH")) {
                                    // A NAVTECH under LOCATION goes through the full element
                                    // dispatch, so it may hold any known element.
                                    parse(locElm, incident, trafficItems);
                                } else if (locElm.getLocalName().equalsIgnoreCase("POLITICAL_BOUNDARY")) {
                                    readPoliticalBoundaries(locElm, incident);

                                } else if (locElm.getLocalName().equalsIgnoreCase("GEOLOC")) {
                                    //  <LOCATION><GEOLOC>
                                    OMElement originCoords = OMTool.getFirstChild(locElm, "ORIGIN", true);
                                    if (originCoords != null) {
                                        //<LOCATION><GEOLOC><ORIGIN><LATITUDE>
                                        //<LOCATION><GEOLOC><ORIGIN><LONGITUDE>
                                        Iterator<OMElement> coordItr = originCoords.getChildElements();
                                        while (coordItr.hasNext()) {
                                            OMElement coordElm = coordItr.next();
                                            if (coordElm == null) continue;
                                            if (coordElm.getLocalName().equalsIgnoreCase("LATITUDE")) {
                                                // NEGATIVE_INFINITY marks an unset coordinate. The
                                                // first LATITUDE (and LONGITUDE) found across all
                                                // GEOLOC elements is kept, and later ones are
                                                // ignored.
                                                if (incident.originLatLonZ[0] == Double.NEGATIVE_INFINITY)
                                                    incident.originLatLonZ[0] = Double.parseDouble(coordElm.getText());
                                            } else if (coordElm.getLocalName().equalsIgnoreCase("LONGITUDE")) {
                                                if (incident.originLatLonZ[1] == Double.NEGATIVE_INFINITY)
                                                    incident.originLatLonZ[1] = Double.parseDouble(coordElm.getText());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case "LANES_BLOCKED":
                    case "LANES_CLEAR_DESC":
                        // Both tags share one field, so whichever comes later in the document
                        // wins.
                        incident.laneBlockedDesc = OMTool.getAllTextIncludingChildren(elm, ", ");
                        break;
                    case "NAVTECH":
                        parse(elm, incident, trafficItems);
                        break;
                    case "NEWS":
                        incident.news = OMTool.getAllTextIncludingChildren(elm, ", ");
                        break;
                    case "ORIGINAL_TRAFFIC_ITEM_ID":
                        // No trimming here; surrounding whitespace makes parseLong throw
                        // NumberFormatException.
                        incident.original_Id = Long.parseLong(elm.getText());
                        break;
                    case "PARENT_ITEM_ID":
                        incident.parentId = Long.parseLong(elm.getText());
                        break;
                    case "POLITICAL_BOUNDARY":
                        readPoliticalBoundaries(elm, incident);
                        break;
                    case "PLANNED_EVENT":
                        OMElement type = OMTool.getFirstChild(elm, "PLANNED_EVENT_TYPE_DESC", true);
                        OMElement desc = OMTool.getFirstChild(elm, "PLANNED_EVENT_DESC", true);
                        // Type "Concert" with desc "Stadium" gives "Concert: Stadium". Desc alone
                        // gives "Stadium", and neither gives "".
                        incident.plannedEvent = (type == null? "" : type.getText()) +
                                (desc == null? "" : (type == null? "" : ": ") + desc.getText());
                        break;

                    case "RDS-TMC_LOCATIONS":
                        // 1-n elements TMC <ORIGIN><TO><DIRECTION> (+ Alert-C)
                        incident.originRDS = new ArrayList<RDSTMCLocation>(1);
                        incident.toRDS = new ArrayList<RDSTMCLocation>(1);
                        incident.alertC = new ArrayList<AlertC>(1);
                        Iterator<OMElement> iter = elm.getChildElements();
                        while (iter.hasNext()) {
                            OMElement rdsTmcElem = iter.next();
                            // getChildElements yields only elements, so other tags are the only
                            // thing skipped here.
                            if (!rdsTmcElem.getLocalName().equals("RDS-TMC")) continue;
                            OMElement rdsOriginelm = OMTool.getFirstChild(rdsTmcElem, "ORIGIN", true);
                            // An entry without ORIGIN adds nothing. One with ORIGIN but no TO adds
                            // only to originRDS, so the lists need not line up by index.
                            if (rdsOriginelm == null) continue;
                            RDSTMCLocation orig = new RDSTMCLocation();
                            orig.parse(rdsOriginelm);
                            incident.originRDS.add(orig);
                            OMElement rdsToElm = OMTool.getFirstChild(rdsTmcElem, "TO", true);
                            if (rdsToElm == null) continue;
                            RDSTMCLocation toRDS = new RDSTMCLocation();
                            toRDS.parse(rdsToElm);
                            incident.toRDS.add(toRDS);

                            OMElement direc = OMTool.getFirstChild(rdsTmcElem, "DIRECTION", true);
                            if (direc == null) continue;
                            // Takes the first character of DIRECTION; empty text throws
                            // StringIndexOutOfBoundsException. Both ORIGIN and TO must carry this
                            // same character in tmcPathDirection, or the next checks throw.
                            char tmcPathDirection = direc.getText().charAt(0);
                            if (orig.tmcPathDirection != tmcPathDirection) {
                                throw new IllegalFormatFlagsException("RDS direction (of ORIGIN " + orig.ebuCountryCode + "." + orig.tableId + "." + orig.locationId + ") must be opposite to TMC path direction");
                            }

                            if (toRDS.tmcPathDirection != tmcPathDirection) {
                                throw new IllegalFormatFlagsException("RDS direction (of TO" + toRDS.ebuCountryCode + "." + toRDS.tableId + "." + toRDS.locationId + ") must be opposite to TMC path direction");
                            }

                            OMElement alertCElm = OMTool.getFirstChild(rdsTmcElem, "ALERTC", true);
                            // alertC gets an entry only when ORIGIN, TO, DIRECTION and ALERTC are
                            // all present and the direction check passed.
                            if (alertCElm == null) continue;
                            AlertC alertC = new AlertC();
                            alertC.parse(alertCElm);
                            incident.alertC.add(alertC);
                        }
                        break;
                    case "ROAD_CLOSED":
                        // A closed road always takes criticality0. Otherwise critNum picks the
                        // color, so critNum 2 gives criticality2. Values outside 0 to 3 leave
                        // color unchanged. critNum is whatever was set before this element, so
                        // CRITICALITY must precede ROAD_CLOSED in document order to count.
                        incident.roadClosed = Boolean.parseBoolean(elm.getText());
                        if (incident.roadClosed) {
                            incident.color = criticality0;
                        } else {
                            switch (incident.critNum) {
                                case 0:
                                    incident.color = criticality0;
                                    break;
                                case 1:
                                    incident.color = criticality1;
                                    break;
                                case 2:
                                    incident.color = criticality2;
                                    break;
                                case 3:
                                    incident.color = criticality3;
                                    break;
                            }
                        }
                        break;
                    case "START_TIME":
                        incident.startTime = dateFormatter.parse(elm.getText());
                        break;
                    case "SCHEDULED_CONSTRUCTION_EVENT":
                        parse(elm, incident, trafficItems);
                        break;
                    case "SCHEDULED_CONSTRUCTION_TYPE_DESC":
                    case "SCHEDULED_CONSTRUCTION_DETAIL":
                        // keep the longest text
                        String text = elm.getText();
                        // Keeps the longer text: "Roadwork" (8 chars) followed by "Lane closure"
                        // (12) leaves "Lane closure", while a shorter later text is dropped.
                        if (incident.scheduledConstruction == null || (incident.scheduledConstruction.length() < text.length())) {
                            incident.scheduledConstruction = text;
                        }
                        break;
                    case "TRAFFIC_ITEM":
                        incident = new TrafficItem();
                        // The item is appended before its children are parsed, so the list follows
                        // opening-tag order and a nested TRAFFIC_ITEM lands after its enclosing
                        // one.
                        trafficItems.add(incident);
                        parse(elm, incident, trafficItems);
                        break;
                    case "TRAFFIC_ITEM_ID":
                        incident.id = Long.parseLong(elm.getText());
                        break;
                    case "TRAFFIC_ITEM_STATUS_SHORT_DESC":
                        incident.status = elm.getText();
                        break;
                    case "TRAFFIC_ITEM_TYPE_DESC":
                        incident.type = elm.getText();
                        // Uses the id already set. Type "Accident" with id 42 gives "Accident
                        // (42)", but a TRAFFIC_ITEM_ID appearing later does not update the label.
                        incident.label = incident.type + " (" + incident.id + ")";
                        break;
                    case "TRAFFIC_ITEM_DESCRIPTION":
                        OMAttribute att = elm.getAttribute(TYPE_QNAME);
                        // A TYPE="desc" description (case-insensitive) always overwrites. Any
                        // other description fills the field only while it is still null, so the
                        // first untyped one stays unless a typed one follows.
                        if (att != null && att.getAttributeValue().equalsIgnoreCase("desc")) {
                            incident.description = elm.getText();
                        } else if (incident.description == null) {
                            incident.description = elm.getText();
                        }
                        break;
                    case "TRAFFIC_ITEMS":
                        parse(elm, incident, trafficItems);
                        break;
                    case "TRAFFIC_ITEM_DETAIL":
                        parse(elm, incident, trafficItems);
                        break;

                    case "VERIFIED":
                        incident.verified = Boolean.parseBoolean(elm.getText());
                        break;
                    default:
                        // Fails hard so that unknown schema content is not silently dropped; the
                        // message carries the element's serialized content.
                        log.error("Unrecognized element: " + elm.getLocalName() + ": content=" + elm.toString() );
                        printError(elm);
                        throw new Exception("Traffic Incident XML parse error");
                }
            }
        }
    }

    /**
     * Copies the NAME child's text into municipality; without NAME the field keeps its previous
     * value.
     */
    private static void readPoliticalBoundaries(OMElement elm, TrafficItem incident) {
        OMElement muniName = OMTool.getFirstChild(elm, "NAME", true);
        if (muniName != null) incident.municipality = muniName.getText();
    }

    /**
     * Logs an Exception object so the log entry carries a stack trace along with the element's
     * line number and name.
     */
    private void printError(OMElement acElm) {
        Logger.getLogger(this.getClass()).error(new Exception("Unknown element in " + this.getClass().getName() + " at line " + acElm.getLineNumber() + " Name:" + acElm.getLocalName()));
    }

    /**
     * Each setter replaces the color for later ROAD_CLOSED elements only; items already parsed
     * keep the Color they were given.
     */
    protected void setColorCriticality3(Color newCriticality3){
        criticality3 = newCriticality3;
    }

    protected void setColorCriticality2(Color newCriticality2){
        criticality2 = newCriticality2;
    }

    protected void setColorCriticality1(Color newCriticality1){
        criticality1 = newCriticality1;
    }

    protected void setColorCriticality0(Color newCriticality0){
        criticality0 = newCriticality0;
    }

}
