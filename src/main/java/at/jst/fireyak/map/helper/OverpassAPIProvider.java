/*
 * Builds an Overpass query URL for one tag in a box, fetches it and turns the JSON elements into
 * POI objects. urlForPOISearch comes first and its result goes to getPOIsFromUrl. Both return null
 * on failure rather than throwing. Ways come back with a computed center, nodes with their own
 * coordinates, and the parser reads either.
 */
package at.jst.fireyak.map.helper;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches OpenStreetMap through the Overpass API for nodes and ways with one tag inside a
 * bounding box, and reads the JSON answer into POIs.
 */
public class OverpassAPIProvider {

    /**
     * The encoded query is appended straight after data=.
     */
    static final String OVERPASS_URL = "http://overpass-api.de/api/interpreter?data=";

    /**
     * @param tag     key=value, e.g. emergency=fire_hydrant
     * @param maxResults the most elements the answer may hold
     * @param timeout    the server's timeout in seconds
     */
    public String urlForPOISearch(String tag, BoundingBox bb, int maxResults, int timeout) {
        // Locale.US keeps a decimal point, since a locale such as German would write commas and
        // break the query. Overpass wants the box as south, west, north, east.
        String box = String.format(Locale.US, "(%.6f,%.6f,%.6f,%.6f)", bb.getLatSouth(), bb.getLonWest(), bb.getLatNorth(), bb.getLonEast());
        // For tag emergency=fire_hydrant, timeout 25 and maxResults 500 this gives
        // [out:json][timeout:25];(node[emergency=fire_hydrant](box);way[emergency=fire_hydrant](box););out
        // center 500; and "out center" adds a center point to each way.
        String query = "[out:json][timeout:" + timeout + "];(node[" + tag + "]" + box + ";way[" + tag + "]" + box + ";);out center " + maxResults + ";";
        try {
            // URLEncoder turns spaces into "+", which the query string would not read as a space,
            // so each becomes %20.
            return OVERPASS_URL + URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e("OverpassAPIProvider", e.toString());
            return null;
        }
    }

    /**
     * @return the POIs of the answer, or null when the request or the JSON failed
     */
    public ArrayList<POI> getPOIsFromUrl(String url) {
        Log.d("OverpassAPIProvider", "request " + url);
        // A failed request gives null here, which is passed on to the caller.
        String json = BonusPackHelper.requestStringFromUrl(url);
        if (json == null) {
            return null;
        }
        try {
            JSONArray elements = new JSONObject(json).getJSONArray("elements");
            ArrayList<POI> pois = new ArrayList<>(elements.length());
            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                // Ways carry their position in "center"; nodes have lat and lon on the element
                // itself.
                JSONObject position = element.has("center") ? element.getJSONObject("center") : element;
                // Elements without tags get an empty object, so every tag lookup below returns
                // null instead of throwing.
                JSONObject tags = element.optJSONObject("tags");
                if (tags == null) {
                    tags = new JSONObject();
                }
                POI poi = new POI();
                // A missing id or coordinate throws JSONException, and that drops the whole list,
                // not just this element.
                poi.mId = element.getLong("id");
                poi.mLocation = new GeoPoint(position.getDouble("lat"), position.getDouble("lon"));
                poi.mDescription = tag(tags, "emergency", "amenity");
                poi.mName = tag(tags, "name");
                // When there is no name, the type falls back to the emergency or amenity value.
                poi.mType = poi.mName != null ? poi.mName : poi.mDescription;
                poi.mUrl = tag(tags, "website", "contact:website", "url");
                poi.mFireCouplingType = tag(tags, "couplings:type", "fire_hydrant:coupling_type");
                poi.mFireCouplings = tag(tags, "couplings:diameters", "fire_hydrant:couplings");
                poi.mFireDiameter = tag(tags, "fire_hydrant:diameter");
                poi.mFireFlow = tag(tags, "flow_rate", "fire_hydrant:flow_capacity");
                poi.mFirePressure = tag(tags, "fire_hydrant:pressure");
                poi.mFirePositon = tag(tags, "fire_hydrant:position");
                poi.mFireType = tag(tags, "fire_hydrant:type");
                poi.mFireNote = tag(tags, "note");
                poi.mFireOperator = tag(tags, "operator");
                poi.mFireRef = tag(tags, "ref");
                poi.mSurveyDate = tag(tags, "survey:date");
                poi.mDescriptionNote = tag(tags, "description");
                poi.mWaterSource = tag(tags, "water_source");
                poi.mPillarType = tag(tags, "pillar:type");
                poi.mAWWA_Class = tag(tags, "fire_hydrant:awwa_class");
                poi.mWaterVolume = tag(tags, "water_tank:volume", "water_volume", "volume");
                pois.add(poi);
            }
            Log.d("OverpassAPIProvider", pois.size() + " POIs read");
            return pois;
        } catch (JSONException e) {
            Log.e("OverpassAPIProvider", e.toString());
            return null;
        }
    }

    /**
     * Returns the value of the first key present, in the order given. For example, with only "url"
     * set, ("website", "contact:website", "url") gives the url value; with none of them it returns
     * null.
     */
    private static String tag(JSONObject tags, String... keys) {
        for (String key : keys) {
            if (tags.has(key)) {
                return tags.optString(key);
            }
        }
        return null;
    }
}
