// Stands in for osmbonuspack's org.osmdroid.bonuspack.routing.RoadManager (osmbonuspack is not served here).
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.setColor(0x800000FF);
        roadOverlay.setWidth(5.0f);
        roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}
