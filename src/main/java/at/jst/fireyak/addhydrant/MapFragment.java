/*
 * Runs the osmdroid map of the add-point screen, with the stored water points, the user's location
 * and one marker for the point being added. onActivityCreated builds the overlays and listeners,
 * and the first layout puts the marker in the middle. Every scroll or zoom re-places it through
 * movenewpoi, so it keeps its screen spot, while a delayed listener reloads the water markers
 * through PoiManager. changelayer switches tile source and zoom limit, and onResume and onPause
 * turn location updates on and off.
 */
package at.jst.fireyak.addhydrant;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.jst.fireyak.R;
import at.jst.fireyak.map.InfoWindow.AddPoiInfowWindow;
import at.jst.fireyak.map.PoiManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The map of the add-POI screen. newPoi keeps its offset (distancelat/distancelon, in degrees)
 * from the north and east edge while the map moves, unless changeMarkerPosition is false. The
 * stored water points are shown with edit bubbles.
 */
public class MapFragment extends Fragment {

    /**
     * The marker of the point being added; its bubble is an AddPoiInfowWindow that receives this
     * fragment.
     */
    public Marker newPoi;
    /**
     * When false, movenewpoi still rescales the offsets but leaves the marker where it is.
     */
    public boolean changeMarkerPosition = true;
    /**
     * Offsets of newPoi below the north edge and west of the east edge, in degrees; they are
     * rescaled on every zoom.
     */
    public double distancelat, distancelon;
    /** Span of the last view, so a zoom scales the offsets and the marker keeps its place. */
    double spanlat, spanlon;

    MapView osmapView;
    FolderOverlay watermarkeroverlay = new FolderOverlay();
    TilesOverlay basemapoverlay;
    MyLocationNewOverlay mLocationOverlay;
    PoiManager poiManager;
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        osmapView = new MapView(inflater.getContext());
        return osmapView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // osmdroid's configuration is loaded from the same default preferences, and the package
        // name becomes the user agent before onResume sets any tile source.
        Configuration.getInstance().load(getActivity().getBaseContext(), preferences);
        Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());
        poiManager = new PoiManager(getActivity(), osmapView);

        osmapView.setMultiTouchControls(true);
        osmapView.setMaxZoomLevel(18.0);
        osmapView.getController().setZoom(18);
        // The location overlay doesn't exist yet here, so getlasLocation falls back to the
        // position stored in preferences and the map opens there.
        Location myPos = getlasLocation();
        osmapView.getController().setCenter(new GeoPoint(myPos.getLatitude(), myPos.getLongitude()));

        // A tap on the map closes the open bubble, as on the main map.
        osmapView.getOverlays().add(new MapEventsOverlay(getActivity(), new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                InfoWindow.closeAllInfoWindowsOn(osmapView);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        }));
        osmapView.getOverlays().add(watermarkeroverlay);

        newPoi = new Marker(osmapView);
        newPoi.setTitle(getString(R.string.addpoi_marker_title));
        // The sub-description carries "-365", the same value UploadActivity checks as id to create
        // a node instead of changing one.
        newPoi.setSubDescription("-365");
        newPoi.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        newPoi.setInfoWindow(new AddPoiInfowWindow(osmapView, getActivity().getBaseContext(), getActivity(), this));
        osmapView.getOverlays().add(newPoi);

        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getActivity()), osmapView);
        osmapView.getOverlays().add(mLocationOverlay);

        // The new point starts in the middle of the view.
        osmapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            // The bounding box is only valid after layout, so the offsets are set here: centre
            // them, place the marker, then load the markers.
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                centreNewPoi();
                movenewpoi();
                loadWaterMarkers();
            }
        });
        osmapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                movenewpoi();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                movenewpoi();
                return true;
            }
        });
        // Markers are loaded only once the map has rested for 50 ms.
        osmapView.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                loadWaterMarkers();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                loadWaterMarkers();
                return true;
            }
        }, 50));
    }

    /**
     * Keeps newPoi at the same screen spot. On a zoom the offsets are scaled by the ratio of new
     * to old span: with spanlat 0.01 and distancelat 0.005, zooming to a span of 0.005 gives
     * distancelat 0.0025, still half the height. A plain scroll leaves spans and offsets
     * unchanged, so the marker moves with the view. The first call, while spanlat is 0, only
     * records the spans.
     */
    void movenewpoi() {
        BoundingBox bb = osmapView.getBoundingBox();
        if (spanlat > 0 && spanlon > 0) {
            distancelat = distancelat * bb.getLatitudeSpan() / spanlat;
            distancelon = distancelon * bb.getLongitudeSpan() / spanlon;
        }
        spanlat = bb.getLatitudeSpan();
        spanlon = bb.getLongitudeSpan();
        if (changeMarkerPosition) {
            newPoi.setPosition(new GeoPoint(bb.getLatNorth() - distancelat, bb.getLonEast() - distancelon));
            osmapView.invalidate();
        }
    }

    /**
     * Offsets of half the spans put the marker at the centre; the marker itself only moves when
     * movenewpoi follows.
     */
    void centreNewPoi() {
        BoundingBox bb = osmapView.getBoundingBox();
        distancelat = bb.getLatitudeSpan() / 2;
        distancelon = bb.getLongitudeSpan() / 2;
    }

    /**
     * Passes my position, the fix or the saved one, rather than the centre of the view.
     */
    void loadWaterMarkers() {
        poiManager.loadWaterMarkers(watermarkeroverlay, getlasLocation(), false, true);
        poiManager.getWaterMarkers(false);
    }

    /** Moves the map, and with it the new point, to my position. */
    public void changetomyposition() {
        // The offsets are centred before the view moves, so the marker stays in the middle of each
        // view that follows.
        Location myPos = getlasLocation();
        centreNewPoi();
        movenewpoi();
        osmapView.getController().setCenter(new GeoPoint(myPos.getLatitude(), myPos.getLongitude()));
    }

    public void centeronnewpoi() {
        osmapView.getController().setCenter(newPoi.getPosition());
    }

    /**
     * In edit mode the point stays where it is and can be dragged; leaving it puts the point back
     * in the middle of the view.
     */
    public void setEditMode(boolean edit) {
        InfoWindow.closeAllInfoWindowsOn(osmapView);
        changeMarkerPosition = !edit;
        newPoi.setDraggable(edit);
        if (!edit) {
            centreNewPoi();
            movenewpoi();
        }
    }

    /**
     * The four layers of the main map: OpenStreetMap, basemap.at with its label overlay, Bing
     * aerial (all flags false) and OpenTopoMap. save stores the choice in MAP_LAYER.
     */
    public void changelayer(boolean change_to_normal, boolean change_to_basemap, boolean save, boolean change_to_topo) {
        // Layer 2 (Bing) is the default when all three flags are false; if several are true,
        // normal wins over basemap, and basemap over topo.
        int layer = 2;
        if (change_to_normal) {
            layer = 0;
        } else if (change_to_basemap) {
            layer = 1;
        } else if (change_to_topo) {
            layer = 3;
        }
        // The branches set the zoom limit: 21 for OpenStreetMap, 19 for basemap.at and Bing, and
        // 17 or 18 for OpenTopoMap.
        double maxzoom = 19.0;
        osmapView.setTilesScaledToDpi(preferences.getBoolean("map_switch_scale_dpi", false));
        if (layer == 0) {
            osmapView.setTileSource(TileSourceFactory.MAPNIK);
            maxzoom = 21.0;
        } else if (layer == 1) {
            osmapView.setTileSource(basemap("Basemap.at", "bmaporthofoto30cm", ".jpeg"));
            // The label overlay is built once and inserted at index 1, after the tap overlay added
            // first in onActivityCreated and before the water markers.
            if (basemapoverlay == null) {
                MapTileProviderBasic provider = new MapTileProviderBasic(getActivity().getBaseContext());
                provider.setTileSource(basemap("Basemap.at Overlay", "bmapoverlay", ".png"));
                basemapoverlay = new TilesOverlay(provider, getActivity().getBaseContext());
                basemapoverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
                osmapView.getOverlays().add(1, basemapoverlay);
            }
        } else if (layer == 2) {
            BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");
            BingMapTileSource bingTileSource = new BingMapTileSource(null);
            bingTileSource.setStyle("AerialWithLabels");
            osmapView.setTileSource(bingTileSource);
        } else {
            osmapView.setTileSource(new XYTileSource("OpenTopoMap", 1, 18, 256, ".png",
                    new String[]{"https://a.tile.opentopomap.org/", "https://b.tile.opentopomap.org/"}));
            maxzoom = preferences.getBoolean("map_switch_zoom_max", false) ? 18.0 : 17.0;
        }
        // Switching away from basemap.at only disables the label overlay, so it doesn't draw over
        // another source.
        if (basemapoverlay != null) {
            basemapoverlay.setEnabled(layer == 1);
        }
        // Zoom is clamped before the new maximum is set: at zoom 20, switching to Bing first sets
        // zoom 19.
        if (osmapView.getZoomLevelDouble() > maxzoom) {
            osmapView.getController().setZoom(maxzoom);
        }
        osmapView.setMaxZoomLevel(maxzoom);
        if (save) {
            preferences.edit().putInt("MAP_LAYER", layer).apply();
        }
        osmapView.invalidate();
    }

    // basemap.at puts y before x: base + "15/11400/17800.jpeg".
    static OnlineTileSourceBase basemap(String name, String layer, final String ending) {
        // Zoom range 0 to 19 with 256-pixel tiles; the photo layer and the label overlay differ
        // only in layer path and file ending.
        return new OnlineTileSourceBase(name, 0, 19, 256, ending, new String[]{"https://maps.wien.gv.at/basemap/" + layer + "/normal/google3857/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/"
                        + MapTileIndex.getX(pMapTileIndex) + mImageFilenameEnding;
            }
        };
    }

    /** My fix, else the position saved by the main map. */
    Location getlasLocation() {
        Location location = new Location("");
        // Before onActivityCreated creates the overlay, or while there is no fix yet, the stored
        // MY_POSITION_LAT/LON strings are parsed, with fixed fallbacks.
        GeoPoint fix = mLocationOverlay == null ? null : mLocationOverlay.getMyLocation();
        location.setLatitude(fix != null ? fix.getLatitude() : Double.parseDouble(preferences.getString("MY_POSITION_LAT", "48.136247")));
        location.setLongitude(fix != null ? fix.getLongitude() : Double.parseDouble(preferences.getString("MY_POSITION_LON", "15.273401")));
        return location;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MAP_LAYER defaults to 0, OpenStreetMap; the number is turned back into flags, e.g. 2
        // sets none, so changelayer picks Bing.
        int layer = preferences.getInt("MAP_LAYER", 0);
        changelayer(layer == 0, layer == 1, false, layer == 3);
        mLocationOverlay.enableMyLocation();
    }

    @Override
    public void onPause() {
        mLocationOverlay.disableMyLocation();
        // The database helper is closed on every pause, while the same PoiManager is kept for the
        // next resume.
        poiManager.closeDBHelper();
        super.onPause();
    }
}
