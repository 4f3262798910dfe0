/*
 * Holds a MapDisplayObjectRoadLink together with its drivingFromRef and rightSideDrivingCountry
 * flags, all set once by a package-private constructor and read through package-private fields.
 */
package com.velvorix.RealTimeTraffic;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

public class MapObjectWithDirection {
    MapDisplayObjectRoadLink mapObj;
    boolean drivingFromRef;
    boolean rightSideDrivingCountry;

    MapObjectWithDirection(MapDisplayObjectRoadLink mapObj, boolean drivingFromRef, boolean rightSideDrivingCountry) {
        this.mapObj = mapObj;
        this.drivingFromRef = drivingFromRef;
        this.rightSideDrivingCountry = rightSideDrivingCountry;
    }
}
