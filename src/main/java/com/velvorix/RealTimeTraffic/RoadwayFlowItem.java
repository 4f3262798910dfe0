package com.velvorix.RealTimeTraffic;

/**
 * roadway data shared by the flow items of one ROADWAY_FLOW_ITEM
 * 
 */
class RoadwayFlowItem
{ 
  /**
   * Set by RealtimeResponse.parse; each field stays null when its element or attribute is absent.
   */
  String roadwayId;
  String description, direction;
  
}
