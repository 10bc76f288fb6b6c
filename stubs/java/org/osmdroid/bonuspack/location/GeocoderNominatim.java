// Stands in for osmbonuspack's org.osmdroid.bonuspack.location.GeocoderNominatim (osmbonuspack is not served here).
package org.osmdroid.bonuspack.location;

import android.location.Address;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {

    public static final String NOMINATIM_SERVICE_URL = "https://nominatim.openstreetmap.org/";

    private final String mUserAgent;
    private boolean mPolygon;

    public GeocoderNominatim(String userAgent) {
        mUserAgent = userAgent;
    }

    /** true asks for the place's outline, returned in the extras as "polygonpoints". */
    public void setOptions(boolean providesPolygon) {
        mPolygon = providesPolygon;
    }

    public List<Address> getFromLocationName(String locationName, int maxResults,
                                             double lowerLeftLatitude, double lowerLeftLongitude,
                                             double upperRightLatitude, double upperRightLongitude,
                                             boolean bounded) throws IOException {
        String url = NOMINATIM_SERVICE_URL + "search?format=json&q=" + URLEncoder.encode(locationName, "UTF-8")
                + "&limit=" + maxResults
                + "&viewbox=" + lowerLeftLongitude + "," + upperRightLatitude + "," + upperRightLongitude + "," + lowerLeftLatitude
                + (bounded ? "&bounded=1" : "")
                + (mPolygon ? "&polygon_geojson=1" : "");
        String result = BonusPackHelper.requestStringFromUrl(url, mUserAgent);
        if (result == null) {
            throw new IOException("Nominatim request failed");
        }
        try {
            JSONArray places = new JSONArray(result);
            List<Address> addresses = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                // Only the position is set on the Address; the library also fills street, city,
                // postal code and country from the answer's address details.
                Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(place.getString("lat")));
                address.setLongitude(Double.parseDouble(place.getString("lon")));
                Bundle extras = new Bundle();
                // Extras hold only display_name and, when asked for, polygonpoints; the library
                // also stores the place's OSM id, OSM type and bounding box there.
                extras.putString("display_name", place.optString("display_name", null));
                JSONObject geojson = place.optJSONObject("geojson");
                if (mPolygon && geojson != null) {
                    extras.putParcelableArrayList("polygonpoints", readPoints(geojson.getJSONArray("coordinates")));
                }
                address.setExtras(extras);
                addresses.add(address);
            }
            return addresses;
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("Nominatim answer not readable", e);
        }
    }

    // Point [lon,lat], LineString [[lon,lat],..], Polygon and MultiPolygon: their first outer ring.
    private static ArrayList<GeoPoint> readPoints(JSONArray coordinates) throws JSONException {
        while (coordinates.get(0) instanceof JSONArray && coordinates.getJSONArray(0).get(0) instanceof JSONArray) {
            coordinates = coordinates.getJSONArray(0);
        }
        ArrayList<GeoPoint> points = new ArrayList<>();
        if (!(coordinates.get(0) instanceof JSONArray)) {
            points.add(new GeoPoint(coordinates.getDouble(1), coordinates.getDouble(0)));
            return points;
        }
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray c = coordinates.getJSONArray(i);
            points.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
        }
        return points;
    }
}
