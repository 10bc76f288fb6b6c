// Stands in for osmbonuspack's org.osmdroid.bonuspack.routing.OSRMRoadManager (osmbonuspack is not served here).
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {

    public static final String DEFAULT_SERVICE = "https://router.project-osrm.org/route/v1/driving/";

    private final String mUserAgent;

    public OSRMRoadManager(Context context) {
        mUserAgent = context.getPackageName();
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(DEFAULT_SERVICE);
        for (int i = 0; i < waypoints.size(); i++) {
            url.append(i > 0 ? ";" : "").append(waypoints.get(i).getLongitude()).append(",").append(waypoints.get(i).getLatitude());
        }
        url.append("?overview=full&geometries=geojson");
        String result = BonusPackHelper.requestStringFromUrl(url.toString(), mUserAgent);
        if (result == null) {
            return new Road(waypoints);
        }
        try {
            JSONObject json = new JSONObject(result);
            if (!"Ok".equals(json.optString("code"))) {
                Log.e(BonusPackHelper.LOG_TAG, "OSRM error: " + json.optString("code"));
                return new Road(waypoints);
            }
            JSONObject route = json.getJSONArray("routes").getJSONObject(0);
            // Only length and shape are filled; the library also sets duration, legs and
            // turn-by-turn nodes, and gives the straight-line Road on failure a status.
            Road road = new Road();
            road.mLength = route.getDouble("distance") / 1000.0;
            JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                road.mRouteHigh.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
            }
            return road;
        } catch (JSONException e) {
            Log.e(BonusPackHelper.LOG_TAG, "OSRM answer not readable", e);
            return new Road(waypoints);
        }
    }
}
