/*
 * Holds the data of one traffic incident: ids, times, status, the start and end roadways with
 * their RDS-TMC locations, Alert-C entries, free-text notes and the map data used for drawing. Its
 * main logic is getContentAsText, which writes the filled-in fields as a readable block of lines
 * ended by the caller's separator.
 */
package com.velvorix.RealTimeTraffic;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * class TraficItem containing complete Traffice Incident information.
 */
public class TrafficItem {

    String label;
    public List<Integer> drawLinkIds;
    public Color color;
    public RDSTMCLocation tmcLocationCode;
    /**
     * Package-private: only code in this package creates instances, and each starts with an empty
     * drawLinkIds list.
     */
    TrafficItem() {
        drawLinkIds = new ArrayList<>();
    }

    /**
     * -1 means the id has not been set.
     */
    public long id = -1, original_Id = -1, parentId = -1;
    public Date startTime, endTime, entryTime;

    public String criticality;
    /** used to compute the priority of category for display. The lower the value, the higher the priority in display.
     * this value is not part of the RDS TMC message structure
     */
    public int critNum = -1;
    public boolean verified = false;
    public boolean roadClosed = false;

    public String detour, laneBlockedDesc, abbreviation, status, type, description;

    public Roadway origin;
    /**
     * Negative infinity in latitude and longitude means no origin position has been set yet.
     */
    public double originLatLonZ[] = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0 };
    public Roadway toLoca;
    public String intersection, municipality;
    public boolean responseVehicles;
    public ArrayList<RDSTMCLocation> originRDS, toRDS;
    public ArrayList<AlertC> alertC;

    public String comments, scheduledConstruction, news, plannedEvent;
    public boolean eventItemCancelled;

    public List<MapObjectWithDirection> mapObjects = new ArrayList<MapObjectWithDirection>();

    /** Convert this instance to a multiline string
     * @param lineFeed String to insert at end of each line
     * @return Traffic Incident info as multiline string
     */
    public String getContentAsText(final String lineFeed) {
        final StringBuilder sBuf = new StringBuilder();
        sBuf.setLength(0);
        sBuf.append("-- Traffic Incident ------").append(lineFeed);

        // StringBuilder.append writes a null String as the text "null", so unset fields appear
        // that way in the output.
        sBuf.append("Id:").append(id).append(" Parent Id ").append(parentId).append(" originalId ")
                .append(original_Id).append(" type: ").append(type).append(lineFeed);

        sBuf.append(abbreviation).append(" Status: ").append(status)
                .append(" Criticallity: ").append(criticality).append(lineFeed);

        sBuf.append("Verified? ").append(verified);
        sBuf.append(" Start:").append(startTime).append(" end:").append(endTime)
                .append(" entered:").append(entryTime).append(lineFeed);
        sBuf.append("Road blocked? ").append(roadClosed);
        if (detour != null) {
            sBuf.append(" Detour:").append(detour);
        }
        sBuf.append(lineFeed);
        sBuf.append("Lanes Blocked: ").append(laneBlockedDesc).append(lineFeed);

        if (scheduledConstruction != null) {
            sBuf.append("Scheduled construction ").append(scheduledConstruction)
                    .append(" Cancelled:").append(eventItemCancelled).append(lineFeed);
        }

        // Ensures the line break follows the intersection and municipality only when at least one
        // of them was written.
        boolean addrPrinted = false;
        if (intersection != null) {
            sBuf.append(intersection).append(' ');
            addrPrinted = true;
        }
        if (municipality != null) {
            sBuf.append(municipality).append(' ');
            addrPrinted = true;
        }
        if (addrPrinted) {
            sBuf.append(lineFeed);
        }

        sBuf.append("Response vehicles present: ").append(responseVehicles).append(lineFeed);

        if (originRDS != null) {
            for (int r=0; r<originRDS.size(); r++ ) {
                if (originRDS.get(r) != null) {
                    sBuf.append("RDS[" + r + "] Origin ").append(originRDS.get(r).getCoded());
                }
                if (r < toRDS.size()) {
                    if (toRDS.get(r) != null) {
                        sBuf.append(" to ").append(toRDS.get(r).getCoded());
                    }
                }
                sBuf.append(lineFeed);
            }
        }

        if (origin != null) {
            // Proximity is written only when a defined point name exists, giving text such as
            // "ROADWAY: <description> <proximity> <point name>".
            sBuf.append("ROADWAY").append(':').append(' ').append(origin.description).append(' ');
            if (origin.definedPointName != null) {
                sBuf.append(origin.proximity).append(' ');
                sBuf.append(origin.definedPointName);
            }
            if (toLoca != null) {
                // No space is added after " TO", so the destination description follows it
                // directly.
                sBuf.append(" TO").append(toLoca.description);
                if (toLoca.definedPointName != null) {
                    sBuf.append(' ').append(toLoca.proximity).append(' ');
                    sBuf.append(toLoca.definedPointName);
                }
            }
            sBuf.append(lineFeed);
        }

        if (intersection != null) {
            sBuf.append("INTERSECTION: ").append(intersection).append(lineFeed);
        }
        if (alertC != null) {
            for (int r = 0; r < alertC.size(); r++) {
                if (alertC.get(r) != null) {
                    // The Alert-C text already contains line breaks of its own, and one more
                    // separator is added after it.
                    sBuf.append("ALERTC: ").append(alertC.get(r).getContentAsText(lineFeed)).append(lineFeed);
                }
            }
        }
        if (comments != null) {
            sBuf.append("COMMENTS: ").append(comments).append(lineFeed);
        }
        if (news != null) {
            sBuf.append("NEWS: ").append(news).append(lineFeed);
        }
        if (plannedEvent != null) {
            sBuf.append("PLANNED_EVENT: ").append(plannedEvent).append(lineFeed);
        }
        if (description != null) {
            sBuf.append("DESCRIPTION: ").append(description).append(lineFeed);
        }
        // The closing rule line marks the end of this incident's block when several blocks are
        // joined.
        sBuf.append("--------------------------").append(lineFeed);
        return sBuf.toString();
    }

}
