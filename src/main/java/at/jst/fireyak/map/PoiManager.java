/*
 * Draws stored water-supply points (hydrants, water tanks, fire water ponds, suction points) and
 * fire stations as map markers, and refreshes the stored set from the Overpass service.
 * getWaterMarkers downloads each kind for the visible box on a background thread and passes the
 * lists to the database helper; at close zoom it first drops stored entries the download no longer
 * holds. loadWaterMarkers and loadFireStations read the database, keep the entries inside the
 * current view and build markers off the main thread, then attach them on it. Hydrants go into one
 * of two clustering layers, so one can stay on the map while the other is filled; fire stations go
 * into a plain folder overlay. The public flags reload, reload_firestation and allowgetmarker are
 * cleared when a job starts and set again in its main-thread callback, and the callers check them
 * to skip work while a job runs.
 */
package at.jst.fireyak.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import at.jst.fireyak.R;
import at.jst.fireyak.database.openfiremarker.OFMPOIS;
import at.jst.fireyak.database.openfiremarker.OFMPOISDatabase;
import at.jst.fireyak.helper.Network.CheckConnection;
import at.jst.fireyak.map.InfoWindow.OfmFireStationInfoWindow;
import at.jst.fireyak.map.InfoWindow.OfmPoiInfoWindow;
import at.jst.fireyak.map.helper.MyRadiusMarkerClusterer;
import at.jst.fireyak.map.helper.OverpassAPIProvider;
import at.jst.fireyak.map.helper.POI;

import com.arasthel.asyncjob.AsyncJob;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * The Poi Manager is for loading and Downloading Points of Interest around the map.
 * It creates Markers, and adds them to the MarkerCluster, and loads informations out of the DB
 * it can get Markers from the Overpass API and Fill the database with them.
 */
public class PoiManager {

    /**
     * Save the OSMPoints
     */
    List<OFMPOIS> ofmpois = null;

    /**
     * Reload Flag for Watermarkers
     */
    public boolean reload = true;

    /**
     * Reload Flag for Firestations
     */
    public boolean reload_firestation = true;

    /**
     * is True if a new Download of Watermarkers got completed
     */
    public boolean allowgetmarker = true;
    /**
     * Marker Clusters
     */
    RadiusMarkerClusterer ofmMarkers, ofmMarkersOld;
    /**
     * Mapview for da Map ;-)
     */
    MapView osmapView;
    /**
     * Activity
     */
    Activity act;
    /**
     * Marker Overlay
     */
    FolderOverlay firestationmarkerOld, firestationmarker;
    /**
     * OverPass API Provider
     */
    private OverpassAPIProvider overpassProvider;
    /**
     * Check if the Internet is available
     */
    CheckConnection networking;
    /**
     * DBHelper for Hydrants
     */
    OFMPOISDatabase myofmDbHelper;
    /**
     * Progress Dialog
     */
    ProgressDialog progress;

    /**
     * Builds the helpers every later call uses and both cluster layers; if the activity has no
     * base context yet, initMarkerCluster creates nothing and ofmMarkers and ofmMarkersOld stay
     * null.
     */
    public PoiManager(Activity act, MapView osmapView) {
        this.act = act;
        this.osmapView = osmapView;
        overpassProvider = new OverpassAPIProvider();
        networking = new CheckConnection();
        // The database helper is opened once here and shared by all background jobs until
        // closeDBHelper is called.
        myofmDbHelper = new OFMPOISDatabase(this.act);
        // Both fire-station overlays start empty; loadFireStations replaces firestationmarker only
        // when the given overlay no longer holds it.
        firestationmarkerOld = new FolderOverlay();
        firestationmarker = new FolderOverlay();
        initMarkerCluster(true, true);
    }

    //  A MarkerCluster needs to have its style set for his appearance
    public void initMarkerCluster(boolean createnew, boolean createold) {

        // Nothing is created while the activity has no base context, so the cluster fields keep
        // their previous values, which are null on the first call.
        if (act.getBaseContext() != null) {
            // The two flags choose which cluster to rebuild; loadWaterMarkers calls this once with
            // only createold and once with only createnew.
            if (createnew) {
                ofmMarkers = new MyRadiusMarkerClusterer(act.getBaseContext());
                // Markers are grouped only up to zoom level 13; above that osmdroid shows them one
                // by one.
                ofmMarkers.setMaxClusteringZoomLevel(13);
                ofmMarkers.getTextPaint().setColor(Color.WHITE);
                ofmMarkers.getTextPaint().setTextSize(25);

                // The cluster icon is anchored at its bottom right corner, and the count text sits
                // at 1 - 0.48 = 0.52 of the icon height.
                ofmMarkers.mAnchorU = Marker.ANCHOR_RIGHT;
                ofmMarkers.mAnchorV = Marker.ANCHOR_BOTTOM;
                ofmMarkers.mTextAnchorV = 1 - 0.48f;
                // Markers within 100 pixels of each other on screen merge into one cluster.
                ofmMarkers.setRadius(100);



                // The cast requires ic_cluster to resolve to a bitmap drawable; any other drawable
                // type throws ClassCastException here.
                Bitmap clusterIcon = ((BitmapDrawable) act.getResources().getDrawable(R.drawable.ic_cluster)).getBitmap();
                ofmMarkers.setIcon(clusterIcon);
            }
            // The old cluster gets exactly the same style as the new one, so swapping the two on
            // the map changes nothing visible.
            if (createold) {
                ofmMarkersOld = new MyRadiusMarkerClusterer(act.getBaseContext());
                ofmMarkersOld.setMaxClusteringZoomLevel(13);
                ofmMarkersOld.getTextPaint().setColor(Color.WHITE);
                ofmMarkersOld.getTextPaint().setTextSize(25);

                ofmMarkersOld.mAnchorU = Marker.ANCHOR_RIGHT;
                ofmMarkersOld.mAnchorV = Marker.ANCHOR_BOTTOM;
                ofmMarkersOld.mTextAnchorV = 1 - 0.48f;
                ofmMarkersOld.setRadius(100);


                Bitmap clusterIcon = ((BitmapDrawable) act.getResources().getDrawable(R.drawable.ic_cluster)).getBitmap();
                ofmMarkersOld.setIcon(clusterIcon);

            }
        }
    }

    /**
     * Load the Hydrants around the Map. It recreates the MarkerCluster
     *
     * @param markeroverlay the Markeroverlay in the MapView
     * @param myPos         the Position of the User
     * @param loadstations  if True it loads the FireStations around the area
     * @param edit          just relevant for the InfoWindow, if true the user can edit the Markers
     */
    public void loadWaterMarkers(final FolderOverlay markeroverlay, final Location myPos, boolean loadstations, final boolean edit) {

        // Fire stations are refreshed only when the caller asks for them and no station load is
        // still running.
        if (reload_firestation && loadstations) {
            loadFireStations(markeroverlay, myPos);
        }
        // reload stays false from here until the main-thread callback below, so calls made while a
        // load runs do nothing.
        if (reload) {
            reload = false;
            // ofmpois is cleared first, so a failed database read leaves it null and the marker
            // loop is skipped.
            ofmpois = null;

            // The cluster referenced by ofmMarkers becomes ofmMarkersOld and is put on the
            // overlay, then the items of ofmMarkers are cleared and it is removed from the
            // overlay; any exception here, such as from a null cluster, is ignored.
            try {
                initMarkerCluster(false, true);
                ofmMarkersOld = ofmMarkers;
                markeroverlay.add(ofmMarkersOld);

                ofmMarkers.getItems().clear();
                markeroverlay.remove(ofmMarkers);
            } catch (Exception e) {

            }
            // A fresh, empty ofmMarkers is built on the calling thread before the background job
            // starts adding markers to it.
            initMarkerCluster(true, false);
            // The database read and marker building run off the main thread; the overlay is
            // changed only in the main-thread callback.
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {

                    try {
                        // A read error is only logged and leaves ofmpois null; the callback below
                        // still swaps the clusters and sets reload again.
                        ofmpois = myofmDbHelper.getOFMPOIS();
                    } catch (Exception ex) {
                        Log.e("POIMANAGER", ex.toString());
                    }
                    Drawable icon = null;

                    //  Get the actual Coordinates of the mapview
                    BoundingBox bb = osmapView.getProjection().getBoundingBox();
                    if (ofmpois != null) {
                        for (OFMPOIS poi : ofmpois) {
                            // The box edges are read again for each point, and a point is kept
                            // only if it lies inside them, edges included; e.g. with south 48.1
                            // and north 48.3, a point at latitude 48.3 is shown.
                            double north = bb.getLatNorth();
                            double south = bb.getLatSouth();
                            double east = bb.getLonEast();
                            double west = bb.getLonWest();

                            //  check if the Point is on the map
                            if (south <= poi.getLat() && poi.getLat() <= north && west <= poi.getLon() && poi.getLon() <= east) {
                                // Every visible point gets a marker, but only the four emergency
                                // kinds checked below add it to a cluster; a marker for any other
                                // value is dropped.
                                Marker m = new Marker(osmapView);
                                // The info window gets the point id as a string and the edit flag;
                                // markers can be dragged only in edit mode.
                                m.setInfoWindow(new OfmPoiInfoWindow(osmapView, myPos, act.getBaseContext(), act, poi.getId() + "", edit));
                                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                m.setDraggable(edit);
                                // Hydrants are matched by the exact value, while fire water ponds
                                // further down match any value containing their key.
                                if (poi.getEmergency().equals("fire_hydrant")) {

                                    // The snippet starts with the underlined details heading;
                                    // comparing it with that same heading later tells whether any
                                    // detail was appended.
                                    String snippet = "<u>" + act.getResources().getString(R.string.ofm_info_window_details) + ":</u> ";
                                    if (poi.getDiameter() != null) {
                                        // A diameter of 100, for example, adds "Ø100 ".
                                        snippet += "Ø" + poi.getDiameter() + " ";
                                    }
                                    if (poi.getFlow_capacity() != null) {
                                        String flow = "";
                                        // Only an all-digit flow value is converted: it is
                                        // multiplied by about 16.67 and rounded, so "120" becomes
                                        // 2000 and adds "2000l/min "; any other value is appended
                                        // as stored.
                                        if (poi.getFlow_capacity().matches("\\d+")) {
                                            String s = poi.getFlow_capacity().replaceAll("[^0-9.]+", "??");
                                            flow = (int) Math.round(Integer.valueOf(s) * 16.66666666666666666666666666666666666666667) + "l/min ";
                                        } else {
                                            Log.d("PoiManager", "Flow capacity: " + poi.getFlow_capacity() + "is no int");
                                            flow = poi.getFlow_capacity();
                                        }
                                        snippet += flow;
                                    }
                                    if (poi.getPressure() != null) {
                                        snippet += "<br> <u>" + act.getResources().getString(R.string.ofm_info_window_pressure) + "</u>: " + poi.getPressure() + "bar ";
                                    }

                                    if (poi.getCoupling_type() != null) {
                                        snippet += "<br> <u>" + act.getResources().getString(R.string.ofm_info_window_coupling_type) + ":</u> " + poi.getCoupling_type();
                                    }
                                    if (poi.getCouplings() != null) {
                                        snippet += "<br><u>" + act.getResources().getString(R.string.ofm_info_window_couplings) + ":</u> " + poi.getCouplings();
                                    }

                                    // The snippet is set only when at least one detail was
                                    // appended, so a hydrant without diameter, flow, pressure or
                                    // couplings shows no snippet.
                                    if (!snippet.equals("<u>" + act.getResources().getString(R.string.ofm_info_window_details) + ":</u> ")) {
                                        m.setSnippet(snippet);
                                    }

                                    // The type picks the title and icon; an unknown type gets the
                                    // title "NULL" and keeps the marker's default icon, and a
                                    // missing type is shown as a generic hydrant with the pillar
                                    // icon.
                                    if (poi.getType() != null) {
                                        if (poi.getType().equals("pillar")) {
                                            m.setTitle(act.getResources().getString(R.string.hydrant_pillar));
                                            icon = act.getResources().getDrawable(R.drawable.ic_hydrant);

                                        } else if (poi.getType().equals("underground")) {
                                            m.setTitle(act.getResources().getString(R.string.hydrant_underground));
                                            icon = act.getResources().getDrawable(R.drawable.ic_unterflur_hydrant);

                                        } else if (poi.getType().equals("wall")) {
                                            m.setTitle(act.getResources().getString(R.string.hydrant_wall));
                                            icon = act.getResources().getDrawable(R.drawable.ic_wandhydrant);

                                        } else if (poi.getType().equals("pond")) {
                                            m.setTitle(act.getResources().getString(R.string.hydrant_pond));
                                            icon = act.getResources().getDrawable(R.drawable.ic_teich);
                                        } else {
                                            m.setTitle("NULL");
                                            icon = null;
                                        }
                                        if (icon != null) {
                                            m.setIcon(icon);
                                        }
                                    } else {
                                        m.setTitle(act.getResources().getString(R.string.ofm_info_window_hydrant));

                                        icon = act.getResources().getDrawable(R.drawable.ic_hydrant);
                                        m.setIcon(icon);
                                    }

                                    if (poi.gettNote() != null) {
                                        m.setSubDescription("<u>" + act.getResources().getString(R.string.ofm_info_window_description) + ":</u> " + poi.gettNote());
                                    }
                                    // The same marker object goes into both clusters, so it is
                                    // present whichever cluster is on the map when the callback
                                    // swaps them.
                                    m.setPosition(new GeoPoint(poi.getLat(), poi.getLon()));
                                    ofmMarkers.add(m);
                                    ofmMarkersOld.add(m);
                                    //end fire hydrant
                                }
                                // Water tanks always get the tank title and icon; a snippet is
                                // added only when a volume is stored.
                                if (poi.getEmergency().equals("water_tank")) {
                                    m.setTitle(act.getResources().getString(R.string.hydrant_tank));

                                    m.setIcon(act.getResources().getDrawable(R.drawable.ic_wassertank));
                                    if (poi.getVolume() != null) {
                                        if (!poi.getVolume().matches("\\d+")) {
                                            Log.d("PoiManager", "Tank Volume no int " + poi.getVolume());
                                            m.setSnippet("<u>Details:</u> " + poi.getVolume());
                                        } else {
                                            // An all-digit volume is divided by 1000 and rounded
                                            // to whole cubic metres, e.g. "25000" gives "25m³" and
                                            // "1400" gives "1m³".
                                            double cubicMetres = Math.round(Integer.valueOf(poi.getVolume()) / 1000.0);
                                            m.setSnippet("<u>" + act.getResources().getString(R.string.ofm_info_window_details) + ":</u> " + (int) cubicMetres + "m³");
                                        }
                                    }

                                    if (poi.gettNote() != null) {
                                        m.setSubDescription("<u>" + act.getResources().getString(R.string.ofm_info_window_description) + ":</u> " + poi.gettNote());
                                    }

                                    m.setPosition(new GeoPoint(poi.getLat(), poi.getLon()));
                                    ofmMarkers.add(m);
                                    ofmMarkersOld.add(m);


                                    //end water tank
                                }
                                // Matched with contains, so any emergency value that includes
                                // "fire_water_pond" is drawn as a pond.
                                if (poi.getEmergency().contains("fire_water_pond")) {
                                    m.setTitle(act.getResources().getString(R.string.hydrant_fire_water_pond));
                                    m.setIcon(act.getResources().getDrawable(R.drawable.ic_teich));

                                    if (poi.getVolume() != null) {
                                        // Values containing one of these four substrings, and any
                                        // other value that is not a plain int, are shown verbatim.
                                        if (poi.getVolume().toLowerCase().contains("m3") || poi.getVolume().toLowerCase().contains("2/4") ||
                                                poi.getVolume().toLowerCase().contains("m³") || poi.getVolume().toLowerCase().contains("unknown") || !poi.getVolume().matches("\\d+")) {
                                            Log.d("Letter in Volume", "" + poi.getVolume());
                                            m.setSnippet("<u>" + act.getResources().getString(R.string.ofm_info_window_details) + "</u> " + poi.getVolume());
                                        } else {
                                            // Rounding can reach zero or round up: "400" gives
                                            // "0m³" and "500" gives 0.5, rounded to "1m³".
                                            double cubicMetres = Math.round(Integer.valueOf(poi.getVolume()) / 1000.0);
                                            m.setSnippet("<u>" + act.getResources().getString(R.string.ofm_info_window_details) + "</u> " + (int) cubicMetres + "m³");
                                        }
                                    }

                                    if (poi.gettNote() != null) {
                                        m.setSubDescription("<u>" + act.getResources().getString(R.string.ofm_info_window_description) + ":</u> " + poi.gettNote());
                                    }
                                    m.setPosition(new GeoPoint(poi.getLat(), poi.getLon()));
                                    ofmMarkers.add(m);
                                    ofmMarkersOld.add(m);


                                    //end fire water pond
                                }
                                // Suction points carry only a title, an icon and an optional note;
                                // no snippet is set for them.
                                if (poi.getEmergency().equals("suction_point")) {
                                    m.setTitle(act.getResources().getString(R.string.ofm_info_window_hsuction_point));
                                    m.setIcon(act.getResources().getDrawable(R.drawable.ic_pump_marker));

                                    if (poi.gettNote() != null) {
                                        m.setSubDescription("<u>" + act.getResources().getString(R.string.ofm_info_window_description) + ":</u> " + poi.gettNote());
                                    }
                                    m.setPosition(new GeoPoint(poi.getLat(), poi.getLon()));
                                    ofmMarkers.add(m);
                                    ofmMarkersOld.add(m);

                                }
                            }


                        }
                    }

                    // Back on the main thread the filled cluster is put on the overlay, the old
                    // one is emptied and taken off, and the map is redrawn; errors here are
                    // ignored, so reload is set true again in every case.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            try {
                                markeroverlay.add(ofmMarkers);
                                ofmMarkersOld.getItems().clear();
                                markeroverlay.remove(ofmMarkersOld);
                                osmapView.invalidate();
                            } catch (Exception ex) {

                            }
                            reload = true;

                        }
                    });
                }
            });
        }
    }

    /**
     * This method has no guard of its own; loadWaterMarkers checks reload_firestation, which stays
     * false until the callback below sets it.
     */
    public void loadFireStations(final FolderOverlay markeroverlay, final Location myPos) {
        reload_firestation = false;
        try {
            // The shown station overlay is emptied at once; if markeroverlay no longer holds it, a
            // new one is made and attached, so the markers added later land on an overlay that is
            // on the map.
            firestationmarker.getItems().clear();
            if (!markeroverlay.getItems().contains(firestationmarker)) {
                firestationmarker = new FolderOverlay(act.getBaseContext());
                markeroverlay.add(firestationmarker);
            }
        } catch (Exception e) {

        }
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // The markers are built here and added to the shown overlay on the main thread,
                // which draws it.
                final List<Marker> stations = new ArrayList<>();
                // Any failure while reading or building is logged and keeps the markers gathered
                // up to that point; the callback still runs and sets the flag again.
                try {
                    // load Firestations out of the Database
                    List<OFMPOIS> firestations = myofmDbHelper.getStations();

                    // get Current View
                    BoundingBox bb = osmapView.getProjection().getBoundingBox();
                    if (firestations != null) {
                        for (OFMPOIS poi : firestations) {
                            double north = bb.getLatNorth();
                            double south = bb.getLatSouth();
                            double east = bb.getLonEast();
                            double west = bb.getLonWest();
                            if (south <= poi.getLat() && poi.getLat() <= north && west <= poi.getLon() && poi.getLon() <= east) {
                                Marker m = new Marker(osmapView);
                                // Every station gets the same kind of info window, built without
                                // an id.
                                m.setInfoWindow(new OfmFireStationInfoWindow(osmapView, myPos, act.getBaseContext(), act));
                                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                // Only entries whose emergency is exactly "fire_station" are
                                // shown, and only at zoom 12 or closer; the zoom is read on this
                                // background thread as each entry is checked.
                                if ("fire_station".equals(poi.getEmergency()) && osmapView.getZoomLevel() >= 12) {
                                    m.setTitle(poi.getName());
                                    m.setIcon(act.getResources().getDrawable(R.drawable.ic_firestation));
                                    // The website is shown under the description heading.
                                    if (poi.getWebsite() != null) {
                                        m.setSubDescription("<u>" + act.getResources().getString(R.string.ofm_info_window_description) + ":</u> " + poi.getWebsite());
                                    }
                                    m.setPosition(new GeoPoint(poi.getLat(), poi.getLon()));

                                    stations.add(m);
                                }
                                //end firestation
                            }
                        }
                    }


                } catch (Exception ex) {
                    Log.e("POIMANAGER", ex.toString());
                }
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // The overlay is changed only here on the main thread, because the map
                        // draws from it.
                        for (Marker m : stations) {
                            firestationmarker.add(m);
                        }
                        reload_firestation = true;
                        osmapView.invalidate();
                    }
                });
            }
        });

    }

    /**
     * Download all Fire Hydrants which are in the current Displayed Map.
     * Download Fire Stations and Inserts it in the database
     *
     * @param bigarea indicates if Download should be in an normal Size. False = normal Size
     */
    public void getWaterMarkers(boolean bigarea) {
        // A new dialog is made on every call but shown only for a big-area download; the callback
        // dismisses it in both cases.
        progress = new ProgressDialog(act);
        progress.setTitle("Downloading");
        progress.setMessage(act.getResources().getText(R.string.downloading_watermarkers));
        if (bigarea) {
            progress.show();
        }


        //  allow to get Markers only if the last Query has been completed
        Log.d("GET MARKER", "" + allowgetmarker);
        // A big-area request runs even while another download is still going, and each job sets
        // allowgetmarker back to true in its own callback.
        if (allowgetmarker || bigarea) {
            allowgetmarker = false;
            // The job runs on its own single-thread executor instead of the default background
            // pool.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                // The view box is taken when the job object is created on the calling thread, so
                // panning afterwards does not change the downloaded area.
                BoundingBox currentView = osmapView.getBoundingBox();
                @Override
                public void doOnBackground() {
                    // just for Small Download Actions
                    int maxResults = 600, timeout = 15;
                    // Each list stays null when the network is unavailable or its URL could not be
                    // built, and the database helper is still called with those nulls.
                    ArrayList<POI> firehydrant = null, water_tank = null, suction_point = null, water_pond = null, firestation = null;

                    // A normal request asks for at most 600 results with timeout 15, a big-area
                    // one for 5000 with timeout 30.
                    if (bigarea) {
                        maxResults = 5000;
                        timeout = 30;
                    }


                    // Five queries are built for the same box and limits, one per tag, and fetched
                    // one after another on this thread.
                    if (networking.isAvailable(act)) {
                        //get firehydrants
                        String url = overpassProvider.urlForPOISearch("emergency=fire_hydrant", currentView, maxResults, timeout);
                        //get water tanks
                        String url2 = overpassProvider.urlForPOISearch("emergency=water_tank", currentView, maxResults, timeout);

                        //get water suction_point
                        String url3 = overpassProvider.urlForPOISearch("emergency=suction_point", currentView, maxResults, timeout);

                        //Water Pond
                        String url4 = overpassProvider.urlForPOISearch("emergency=fire_water_pond", currentView, maxResults, timeout);
                        //Fire Station
                        String url5 = overpassProvider.urlForPOISearch("amenity=fire_station", currentView, maxResults, timeout);

                        if (url != null) {
                            firehydrant = overpassProvider.getPOIsFromUrl(url);
                        }
                        if (url2 != null) {
                            water_tank = overpassProvider.getPOIsFromUrl(url2);

                        }
                        if (url3 != null) {
                            suction_point = overpassProvider.getPOIsFromUrl(url3);
                        }
                        if (url4 != null) {
                            water_pond = overpassProvider.getPOIsFromUrl(url4);
                        }
                        if (url5 != null) {
                            firestation = overpassProvider.getPOIsFromUrl(url5);
                        }
                        // Stored entries missing from the download are removed only at zoom 15 or
                        // closer; errors in that check are ignored and the download is still
                        // stored.
                        if (osmapView.getZoomLevel() >= 15) {
                            try {
                                // The check starts its own background job, so it runs alongside
                                // the addHydrant call below rather than finishing before it.
                                checkfordeletedMarker(currentView, firehydrant, water_tank, suction_point, water_pond, firestation);
                            } catch (Exception e) {

                            }
                        }

                    }
                    // All five lists, null or not, go to the database helper in this order:
                    // hydrants, tanks, ponds, suction points, stations.
                    myofmDbHelper.addHydrant(firehydrant, water_tank, water_pond, suction_point, firestation);

                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            // allowgetmarker turns true only here, after the data is stored, so a
                            // normal download waits until the previous one has been stored.
                            progress.dismiss();
                            allowgetmarker = true;
                        }
                    });
                }
            }, executor);
            // The executor's thread ends once the download job has run.
            executor.shutdown();
        }
    }

    //  Checks if a marker has to be deleted
    public void checkfordeletedMarker(BoundingBox bb, ArrayList<POI> hydrantpoi, ArrayList<POI> tankpoi, ArrayList<POI> suctionpoi, ArrayList<POI> pondpoi, ArrayList<POI> firestationpoi) {
        // The arguments are copied into final locals so that the anonymous job below can read
        // them.
        final BoundingBox view = bb;
        final ArrayList<POI> hydrantpois = hydrantpoi;
        final ArrayList<POI> tankpois = tankpoi;
        final ArrayList<POI> suctionpois = suctionpoi;
        final ArrayList<POI> pondpois = pondpoi;

        // In the background, each stored point inside the box is compared by id with the
        // downloaded list of its own kind.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    // Stored points are read fresh from the database; a read error or a null
                    // downloaded list throws into the outer catch, which ends the whole pass
                    // without logging.
                    List<OFMPOIS> ofmpoi = myofmDbHelper.getOFMPOIS();
                    myofmDbHelper.getStations();

                    if (ofmpoi != null) {

                        for (OFMPOIS poi : ofmpoi) {

                            double north = view.getLatNorth();
                            double south = view.getLatSouth();
                            double east = view.getLonEast();
                            double west = view.getLonWest();

                            if (south <= poi.getLat() && poi.getLat() <= north && west <= poi.getLon() && poi.getLon() <= east) {

                                // found starts false and, once true, later ids are skipped, so it
                                // ends true if any downloaded id of the same kind matches; e.g. a
                                // stored id "123" matches a POI whose mId is 123.
                                Boolean found = false;
                                if (poi.getEmergency().contains("fire_hydrant")) {
                                    // An empty downloaded list leaves found false, so every stored
                                    // entry of that kind inside the box is removed.
                                    if (hydrantpois.size() > 0) {
                                        for (POI p : hydrantpois) {
                                            if (!found) {
                                                found = poi.getId().equals("" + p.mId);
                                            }
                                        }
                                    }
                                } else if (poi.getEmergency().contains("water_tank")) {
                                    if (tankpois.size() > 0) {
                                        for (POI p : tankpois) {
                                            if (!found) {
                                                found = poi.getId().equals("" + p.mId);
                                            }
                                        }
                                    }
                                } else if (poi.getEmergency().contains("fire_water_pond")) {
                                    if (pondpois.size() > 0) {
                                        for (POI p : pondpois) {
                                            if (!found) {
                                                found = poi.getId().equals("" + p.mId);
                                            }
                                        }
                                    }
                                } else if (poi.getEmergency().contains("suction_point")) {
                                    if (suctionpois.size() > 0) {
                                        for (POI p : suctionpois) {
                                            if (!found) {
                                                found = poi.getId().equals("" + p.mId);
                                            }
                                        }
                                    }
                                }

                                // An entry whose emergency value contains none of the four keys
                                // also keeps found false and is removed here.
                                if (!found) {
                                    Log.d("PoiManager", "Removing Marker with id= " + poi.getId());
                                    myofmDbHelper.removePoi(poi.getId());
                                }
                            }

                        }
                    }
                } catch (Exception e) {

                }

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                    }
                });

            }
        });
    }

    /**
     * Closes the helper shared by every job; call it only once no load or download still needs the
     * database.
     */
    public void closeDBHelper() {
        myofmDbHelper.close();
    }
}
