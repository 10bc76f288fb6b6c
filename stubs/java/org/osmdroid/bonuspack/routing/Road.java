// Stands in for osmbonuspack's org.osmdroid.bonuspack.routing.Road (osmbonuspack is not served here).
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    /** length of the route in km */
    public double mLength;
    /** the route's shape */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public Road() {
    }

    /** A straight line through the waypoints, used when no route could be fetched. */
    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh.addAll(waypoints);
        for (int i = 1; i < waypoints.size(); i++) {
            mLength += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i)) / 1000.0;
        }
    }
}
