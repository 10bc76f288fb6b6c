/*
 * Hosts an osmdroid map inside a support Fragment and ties it to location tracking, address
 * lookup, tile-layer switching and a hose-line planner. Setup runs in onActivityCreated through
 * setupmap and setupMapButtons, which build a fixed overlay stack: event receiver, folder
 * overlays, location overlay and scale bar. Later methods only fill, clear, enable or disable
 * those folders. Address searches geocode off the main thread with AsyncJob, store the coordinates
 * through MyDatabase, then draw markers back on the UI thread. Long presses open a context menu
 * that places start, destination and via markers, drawLine rebuilds the polyline through them, and
 * calculate_pumps hands the route to DistanceCalculation.
 */
package at.jst.fireyak.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.database.houses.MyDatabase;
import at.jst.fireyak.helper.Network.CheckConnection;
import at.jst.fireyak.hydrocalculate.Calculation.DistanceCalculation;
import at.jst.fireyak.hydrocalculate.Fragments.CalculateFragment;
import at.jst.fireyak.map.InfoWindow.HouseInfoWindow;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements MapEventsReceiver so the MapEventsOverlay added in setupmap delivers taps and long
 * presses to singleTapConfirmedHelper and longPressHelper. Implements LocationListener so
 * LocationManager can feed fixes straight into onLocationChanged.
 */
public class OsmFragment extends Fragment implements MapEventsReceiver, LocationListener {

    /**
     * Identifying value passed as the user agent to every GeocoderNominatim created in this class.
     */
    final static String userAgent = "https://play.google.com/store/apps/details?id=at.jst.fireyak";

    //location
    LocationManager locationManager;
    /**
     * Name of the best enabled location provider, chosen in setupmap; while it is null,
     * getLocationUpdates and removeLocationUpdates do nothing.
     */
    String provider = null;
    /**
     * Fallback position used when no fix exists; overwritten from the location overlay or from
     * saved preferences, and also used as the default string when those preferences are parsed.
     */
    double latitude = 48.136247, longitude = 15.273401;

    //keep set startpoints
    GeoPoint startPoint;
    /** Start Marker */
    public Marker markerStart = null;

    //keep set Destination
    GeoPoint destinationPoint;
    /** Destination Marker */
    public Marker markerDestination = null;

    //house
    Marker housemarker = null;

    //map
    public MapView osmapView;
    /**
     * Label tile layer drawn above the orthophoto imagery; rebuilt each time the basemap layer is
     * chosen in changelayer.
     */
    TilesOverlay basemapoverlay;
    TilesOverlay basemaportho;
    /**
     * Set from getActivity in setupmap; initScaleBar, setupLocationOverlay and the cache methods
     * read it, so setupmap must run before them.
     */
    Context context;

    /**
     * Background jobs ask this whether a network is available before choosing between stored
     * coordinates and online geocoding.
     */
    CheckConnection networking = new CheckConnection();

    //overlays
    FolderOverlay calculationoverlay;
    /**
     * Holds the current house marker and its outline polygons; removeHouseMarker clears the whole
     * folder at once.
     */
    FolderOverlay houseoverlay;
    /**
     * Filled by PoiManager.loadWaterMarkers whenever the map moves, the layer changes or tracking
     * reports movement.
     */
    FolderOverlay watermarkeroverlay;
    /**
     * Holds only the basemap label TilesOverlay; it is enabled while the basemap layer is active
     * and disabled by every other layer branch.
     */
    FolderOverlay testoverlay;
    Road road;

    /**
     * Positions of the via markers, kept in step with viamarkers; both are created on the first
     * via point and set back to null together.
     */
    ArrayList<GeoPoint> newwaypoints;
    /**
     * Via markers in the order they were added, which is the order drawLine threads them between
     * start and destination.
     */
    ArrayList<Marker> viamarkers;
    /**
     * Rebuilt by drawLine as start, vias, destination; parsepumps reads it to compute the zoom
     * box, so drawLine must have run first.
     */
    ArrayList<Marker> waypoints;

    /**
     * Pump markers handed to parsepumps; kept so removeLine and the remove-via menu entry can take
     * them back off the map.
     */
    public List<Marker> pumps;


    /**
     * The single route polyline currently in calculationoverlay; drawLine removes it and adds a
     * fresh one on every call.
     */
    Polyline roadOverlay;
    /**
     * Set true by drawLine and false by removeLine with removeall.
     */
    boolean loeschleitung = false;

    /**
     * Last long-press position; the context menu handlers copy it, so longPressHelper must set it
     * before the menu opens.
     */
    GeoPoint mClickedGeoPoint;

    /**
     * Replaced wholesale by setupLocationOverlay; most location code dereferences it, so setupmap
     * must have run first.
     */
    private MyLocationNewOverlay mLocationOverlay;
    private CompassOverlay mCompassOverlay;
    private MinimapOverlay mMinimapOverlay;
    private ScaleBarOverlay mScaleBarOverlay;

    private SharedPreferences mPrefs;

    /**
     * This and the fields below are looked up in the activity layout, not in the fragment's own
     * view.
     */
    FloatingActionButton fab_location;
    FloatingActionButton fab_compass;

    private DirectedLocationOverlay directedLocationOverlay;

    /**
     * Speed readout, shown only while tracking mode is on.
     */
    TextView speedTxt;

    /**
     * Geocoded coordinates are written through addStreet and addHouse, keyed by the id the caller
     * passes in.
     */
    MyDatabase myDbHelper;

    /**
     * Created in onActivityCreated with the map view; its database helper is closed in onPause and
     * onDestroy.
     */
    PoiManager poiManager;

    // polygon
    protected Polygon mDestinationPolygon;

    /**
     * Default shared preferences; MAP_LAYER holds 0 to 3 for the four tile layers, and
     * MY_POSITION_LAT/LON hold the saved fallback position as strings.
     */
    SharedPreferences preferences;
    /**
     * Registered in onResume for provider-change broadcasts; each broadcast rebuilds the location
     * overlay with a new GpsMyLocationProvider.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            setupLocationOverlay();
        }
    };
    /**
     * Remembers the time of the last GPS fix across calls, so one instance must be shared by every
     * onLocationChanged call.
     */
    private final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
    /**
     * Time in milliseconds of the last water-marker fetch while tracking; starting at 0 means the
     * first moving GPS fix always fetches, since 0 + 10000 is below any current clock value.
     */
    long mOldtime;
    /**
     * Last computed speed in km/h.
     */
    double mSpeed = 0;

    /**
     * Creates the map in code rather than inflating a layout, uses a hardware layer, and on API 12
     * and up adds mouse-wheel zoom.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        osmapView = new MapView(inflater.getContext());

        osmapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            osmapView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    // Only pointer-class sources with scroll actions are consumed; every other
                    // event returns false so normal touch handling continues.
                    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                            // A negative vertical axis zooms out around the current center; zero
                            // or positive first animates to the point under the cursor and then
                            // zooms in one level.
                            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                                osmapView.getController().zoomOut();
                            } else {
                                final IGeoPoint point = osmapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()); // mouse location to geopoint
                                osmapView.getController().animateTo(point);
                                osmapView.getController().zoomIn();
                            }
                            // Returning true marks the wheel event as handled.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        return osmapView;
    }

    /**
     * Runs after the activity's view exists, which setupMapButtons needs because it finds the
     * buttons in the activity layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before setupmap, whose map listener and addOpenFireMarkerPoi call into it.
        poiManager = new PoiManager(getActivity(), osmapView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        Context ctx = getActivity().getBaseContext();
        // Loads osmdroid's settings from preferences and sets the package name as tile user agent
        // before any tile is requested.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue(ctx.getPackageName());
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        String [] tileServerArray = { "http://a.tile.openstreetmap.org/",
                "http://b.tile.openstreetmap.org/"};

        // Starting limit only; each branch of changelayer sets its own maximum zoom.
        osmapView.setMaxZoomLevel(18.0);

        setupmap();
        setupMapButtons();

    }

    /**
     * Empty public constructor required so the system can recreate the fragment.
     */
    public OsmFragment() {
    }

    /**
     * Set in onDestroy; getValues checks it and skips layer changes afterwards.
     */
    boolean destroy = false;

    /**
     * Guards the unregister in onPause against a pause that happens before any onResume registered
     * the receiver.
     */
    boolean receiverconnected = false;




    /**
     * Order matters: context is set first, the location overlay is created before MyLocation reads
     * it, and the folder overlays exist before any marker code runs.
     */
    public void setupmap() {

        context = getActivity();

        // Reads the Cloudmade key only when none is loaded yet.
        if (CloudmadeUtil.getCloudmadeKey().length() == 0)
            CloudmadeUtil.retrieveCloudmadeKey(context.getApplicationContext());

        setupLocationOverlay();



        directedLocationOverlay = new DirectedLocationOverlay(context);

        mScaleBarOverlay = new ScaleBarOverlay(osmapView);
        mScaleBarOverlay.setCentred(true);
        // Offset 0 puts the scale bar at half the screen width.
        initScaleBar(0);

        // zoom buttons only on devices without a touchscreen
        osmapView.setBuiltInZoomControls(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));

        osmapView.setMultiTouchControls(true);

        //Location Overlay

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria with enabledOnly true returns the best enabled provider, or null when
        // none is enabled, in which case location updates are skipped.
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, true);

        // Starting zoom before MyLocation(true) centers the map.
        osmapView.getController().setZoom(16);

        setHasOptionsMenu(true);

        myDbHelper = new MyDatabase(getActivity());

        // DelayedMapListener waits for 50 ms without new events, so a burst of zoom or scroll
        // events triggers one marker load and one fetch instead of many.
        osmapView.setMapListener(new DelayedMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent e) {

                addOpenFireMarkerPoi();
                getOpenFireMapMarkers();
                Log.d("MAP", "Moved");
                return true;
            }

            @Override
            public boolean onScroll(ScrollEvent e) {

                addOpenFireMarkerPoi();
                getOpenFireMapMarkers();
                Log.d("MAP", "Moved");
                return true;
            }
        }, 50));

        //overlay
        osmapView.setClickable(true);

        calculationoverlay = new FolderOverlay();
        houseoverlay = new FolderOverlay();
        watermarkeroverlay = new FolderOverlay();
        testoverlay = new FolderOverlay();


        MapEventsOverlay OverlayEvents = new MapEventsOverlay(context, this);
        // Index 0 puts it beneath every other overlay; markers get touches first and only
        // unhandled taps and long presses reach this fragment.
        osmapView.getOverlays().add(0, OverlayEvents);


        // Stacking order from bottom to top: label tiles, water markers, houses, calculation; all
        // except the water markers stay disabled until used.
        osmapView.getOverlays().add(testoverlay);
        testoverlay.setEnabled(false);

        osmapView.getOverlays().add(watermarkeroverlay);

        osmapView.getOverlays().add(houseoverlay);
        houseoverlay.setEnabled(false);

        osmapView.getOverlays().add(calculationoverlay);
        calculationoverlay.setEnabled(false);

        // setupLocationOverlay added it already; it moves above the markers here.
        osmapView.getOverlays().remove(mLocationOverlay);
        osmapView.getOverlays().add(mLocationOverlay);
        // Added after the location overlay so the scale bar draws on top of everything.
        osmapView.getOverlays().add(mScaleBarOverlay);

        // Centers on the current fix, or on the saved position when there is none.
        MyLocation(true);
    }

    /**
     * X offset is half the screen width plus the given shift; with a 1080-pixel-wide screen and
     * event 0 the offset is 540, with a fixed 10-pixel top offset.
     */
    public void initScaleBar(int event) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2 + event, 10);
    }

    /**
     * The activity layout must contain fab_myloc, fab_compass and txt_speed, because their
     * listeners and visibility are set here and in changeTrackingButtons.
     */
    public void setupMapButtons() {



        fab_location = (FloatingActionButton) getActivity().findViewById(R.id.fab_myloc);
        fab_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press toggles tracking mode and saves the current position.
                MyLocation(false);
            }
        });

        fab_compass = (FloatingActionButton) getActivity().findViewById(R.id.fab_compass);
        fab_compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips rotation mode; the change is applied on the next tracked fix in
                // onLocationChanged.
                if (mRoatationMode) {
                    mRoatationMode = false;
                } else {
                    mRoatationMode = true;

                }
            }
        });

        speedTxt = (TextView) getActivity().findViewById(R.id.txt_speed);

    }

    /**
     * Passes false to PoiManager.getWaterMarkers; download_view_area and
     * download_view_watermarkers pass true.
     */
    public void getOpenFireMapMarkers() {

        poiManager.getWaterMarkers(false);

    }

    /**
     * Loads water markers into watermarkeroverlay around the current or saved position.
     */
    public void addOpenFireMarkerPoi() {

        poiManager.loadWaterMarkers(watermarkeroverlay, getlasLocation(), true, false);

    }

    /**
     * Resolves a street either from stored coordinates or by geocoding in the background, saves
     * the result for the given id, then zooms the map to it on the UI thread.
     */
    public void movetostreet(final String adress, final double lat, final double lon, final long id) {

        Log.d("Map", "move to street");
        Context context = getActivity().getBaseContext();
        final Geocoder geoCoder = new Geocoder(getActivity());

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

            boolean result = false;
            GeocoderNominatim geocoder = new GeocoderNominatim(userAgent);
            GeoPoint street = null;
            Bundle extras = null;

            @Override
            public void doOnBackground() {

                // Stored coordinates are used only when both are nonzero and no network is
                // available; when online, the street is always geocoded again.
                if (lat != 0 && lon != 0 && !networking.isAvailable(getActivity())) {

                    street = new GeoPoint(lat, lon);

                } else {
                    Log.d("Strasse", adress);

                    // The polygonpoints extra read on the UI thread depends on this option.
                    geocoder.setOptions(true);

                    try {
                        BoundingBox bb = osmapView.getBoundingBox();
                        // Nominatim is asked first with the visible map box; if it finds nothing,
                        // the platform Geocoder is tried, and either hit is stored in the database
                        // under the id.
                        List<Address> addresses = geocoder.getFromLocationName(adress, 1, bb.getLatSouth(), bb.getLonEast(), bb.getLatNorth(), bb.getLonWest(), false);
                        if (addresses.size() == 0) {
                            addresses = geoCoder.getFromLocationName(adress, 1);
                            if (addresses.size() > 0) {

                                double latitude = addresses.get(0).getLatitude();
                                double longitude = addresses.get(0).getLongitude();

                                myDbHelper.addStreet(latitude, longitude, id);

                                street = new GeoPoint(latitude, longitude);

                            }


                        } else {
                            Address add = addresses.get(0);
                            String locality = add.getExtras().getString("display_name");
                            double latitude = add.getLatitude();
                            double longitude = add.getLongitude();

                            myDbHelper.addStreet(latitude, longitude, id);

                            street = new GeoPoint(latitude, longitude);
                            // Kept so the UI step can fit the map to the street's polygon.
                            extras = add.getExtras();
                        }
                    } catch (IOException e) {

                    }
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Views can only be changed on the main thread, so the map update is posted there.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if (street != null) {

                            BoundingBox boundingBox = null;

                            // With a polygon the map is fitted to its bounds with animation;
                            // otherwise it zooms to level 18 centered on the point.
                            if (extras != null && extras.containsKey("polygonpoints")) {

                                ArrayList<GeoPoint> polygonpoints = extras.getParcelableArrayList("polygonpoints");

                                if (polygonpoints != null) {

                                    boundingBox = BoundingBox.fromGeoPoints(polygonpoints);
                                }

                                if (boundingBox != null) {

                                    osmapView.zoomToBoundingBox(boundingBox, true);
                                }

                                osmapView.invalidate();


                            } else {

                                osmapView.getController().setZoom(18);
                                osmapView.getController().animateTo(street);

                            }


                        }
                    }
                });


            }
        });

    }


    /**
     * Works in two steps: an immediate marker from stored coordinates, then a background geocode
     * that replaces it with a fresh marker and, for house numbers, an outline.
     */
    public void addHouseMarker(final String adress, final String housename, final String number, final double lat, final double lon, final long id) {

        Log.d("Marker", "setHousemarker");
        final Context context = getActivity().getBaseContext();
        final Geocoder geoCoder = new Geocoder(getActivity());

        // Clears any previous house marker and polygon before the new marker is added.
        removeHouseMarker();

        housemarker = new Marker(osmapView);
        housemarker.setInfoWindow(new HouseInfoWindow(osmapView, getlasLocation(), context, getActivity()));
        housemarker.setTitle(housename);
        housemarker.setSnippet("Haus Nr.: " + number);
        housemarker.setIcon(getResources().getDrawable(R.drawable.ic_house));
        housemarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        houseoverlay.add(housemarker);


        // Only strictly positive coordinates give the immediate marker; for example 48.1, 15.3
        // shows it at once, while 0 or negative values wait for geocoding.
        if (lat > 0 && lon > 0) {

            Log.d("House", "point from Database");

            GeoPoint housepoint = new GeoPoint(lat,lon);
            housemarker.setPosition(housepoint);
            houseoverlay.setEnabled(true);
            osmapView.invalidate();

            housemarker.showInfoWindow();

            osmapView.getController().setZoom(18);
            osmapView.getController().animateTo(housepoint);

        }


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            boolean result = false;
            GeocoderNominatim geocoder = new GeocoderNominatim(userAgent);
            GeoPoint housepoint = null;
            String addressDisplayName = null;
            Bundle extras = null;
            boolean itsahouse;
            @Override
            public void doOnBackground() {

                // Same rule as in movetostreet: stored coordinates are used only offline and when
                // both are nonzero.
                if (lat != 0 && lon != 0 && !networking.isAvailable(getActivity())) {

                    housepoint = new GeoPoint(lat,lon);

                } else {

                    Log.d("HausAdresse= ", adress);


                    geocoder.setOptions(true);
                    try {

                        BoundingBox bb = osmapView.getBoundingBox();
                        List<Address> addresses = geocoder.getFromLocationName(adress, 1, bb.getLatSouth(), bb.getLonEast(), bb.getLatNorth(), bb.getLonWest(), false);
                        if (addresses.size() == 0) {

                            addresses = geoCoder.getFromLocationName(adress, 1);
                            if (addresses.size() > 0) {

                                double latitude = addresses.get(0).getLatitude();
                                double longitude = addresses.get(0).getLongitude();

                                myDbHelper.addHouse(latitude, longitude, id);
                                housepoint = new GeoPoint(latitude, longitude);

                            }


                        } else {
                            Address add = addresses.get(0);
                            double latitude = add.getLatitude();
                            double longitude = add.getLongitude();


                            myDbHelper.addHouse(latitude, longitude, id);

                            housepoint = new GeoPoint(latitude, longitude);


                            extras = add.getExtras();
                            // Keeps the part before the first comma; a display name starting with
                            // "7," gives "7", which isNumeric accepts as a house number.
                            addressDisplayName = add.getExtras().getString("display_name");
                            if (addressDisplayName!=null) {
                                addressDisplayName = addressDisplayName.split(",")[0];
                            }
                            Log.d("Geocoding", add.getExtras().getString("building") + isNumeric(addressDisplayName) + " : Hausnummer");

                        }
                    } catch (IOException e) {

                    }
                }

                // The outline polygon is drawn only when that first part parses as a number.
                itsahouse = isNumeric(addressDisplayName);

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if (housepoint != null) {

                            // Removes the immediate marker, so only the geocoded marker remains.
                            removeHouseMarker();

                            if (extras != null && extras.containsKey("polygonpoints") && itsahouse) {

                                ArrayList<GeoPoint> polygonpoints = extras.getParcelableArrayList("polygonpoints");

                                updateUIWithPolygon(polygonpoints, housename);
                            } else {
                                // Adds an empty, untitled polygon instead of an outline.
                                updateUIWithPolygon(null, "");

                            }

                            housemarker = new Marker(osmapView);
                            housemarker.setInfoWindow(new HouseInfoWindow(osmapView, getlasLocation(), context, getActivity()));
                            housemarker.setTitle(housename);
                            housemarker.setSnippet("Haus Nr.: " + number);
                            housemarker.setIcon(getResources().getDrawable(R.drawable.ic_house));
                            housemarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            houseoverlay.add(housemarker);
                            houseoverlay.setEnabled(true);
                            housemarker.setPosition(housepoint);
                            osmapView.invalidate();

                            housemarker.showInfoWindow();

                            osmapView.getController().setZoom(18);
                            osmapView.getController().animateTo(housepoint);
                        }
                    }
                });

            }
        });

    }
    //-------------------- map controls

    public void updateUIWithPolygon(ArrayList<GeoPoint> polygon, String polyname) {

        // Each call adds a new polygon to houseoverlay; older ones go only when removeHouseMarker
        // clears the folder. With null points nothing is outlined.
        mDestinationPolygon = new Polygon(osmapView);
        mDestinationPolygon.setFillColor(0x15ff0080);
        mDestinationPolygon.setStrokeColor(0x800000ff);
        mDestinationPolygon.setStrokeWidth(5.0f);
        mDestinationPolygon.setTitle(polyname);

        if (polygon != null) {

            mDestinationPolygon.setPoints(polygon);
        }

        houseoverlay.add(mDestinationPolygon);
        osmapView.invalidate();

    }

    /**
     * Closes the info window only when a marker exists, then empties the house folder, polygons
     * included, and disables it.
     */
    public void removeHouseMarker() {

        if (housemarker != null) {

            housemarker.closeInfoWindow();

        }
        houseoverlay.remove(housemarker);
        houseoverlay.getItems().clear();
        houseoverlay.setEnabled(false);
        osmapView.invalidate();

    }

    /**
     * Toggled only by the location button; onLocationChanged follows the position only while it is
     * true.
     */
    boolean mTrackingMode = false;
    boolean mRoatationMode = true;
    /**
     * Bearing of the last GPS fix at 0.1 km/h or more; it is kept while slower fixes arrive, so
     * the map holds its last heading.
     */
    float mAzimuthAngleSpeed = 0.0f;

    /**
     * With onStart it only centers the map. Otherwise it toggles tracking when a fix exists and
     * saves the position either way.
     */
    public void MyLocation(boolean onStart) {

        if (onStart) {

            if (mLocationOverlay.getMyLocation() != null) {
                osmapView.getController().setCenter(mLocationOverlay.getMyLocation());
            } else {

                // fall back to the last saved position
                try {
                    // Parses the saved strings with the current values as defaults; a malformed
                    // value leaves the field as it was.
                    latitude = Double.parseDouble(preferences.getString("MY_POSITION_LAT", latitude + ""));
                    longitude = Double.parseDouble(preferences.getString("MY_POSITION_LON", longitude + ""));
                } catch (NumberFormatException e) {
                }
                GeoPoint myposition = new GeoPoint(latitude, longitude);
                osmapView.getController().setCenter(myposition);
            }
        } else {

            // Without a fix the tracking toggle does nothing, but the current fallback values are
            // still saved below.
            if (mLocationOverlay.getMyLocation() != null) {

                // Make the map center follow the most recent location
                if (mTrackingMode) {

                    // Stop tracking my location
                    mTrackingMode = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // let the screen turn off again
                } else {

                    // Start tracking my location
                    mTrackingMode = true;
                    osmapView.getController().animateTo(mLocationOverlay.getMyLocation());
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on
                }

                changeTrackingButtons();

                Log.d("Change Location", "my position");
                latitude = mLocationOverlay.getMyLocation().getLatitude();
                longitude = mLocationOverlay.getMyLocation().getLongitude();
            }

            // Stored as strings so the Double.parseDouble readers in this class can load them.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("MY_POSITION_LAT", latitude + "");
            edit.putString("MY_POSITION_LON", longitude + "");
            edit.apply();

        }

        osmapView.invalidate();
    }

    /**
     * Works on a new drawable from the constant state and mutates it before tinting, so the shared
     * resource instance keeps its original color.
     */
    public void changeTrackingButtons() {

        Drawable myLoc = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_my_location_black_48dp, getActivity().getTheme()).getConstantState().newDrawable();

        if (mTrackingMode) {

            myLoc.mutate().setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

            fab_compass.setVisibility(View.VISIBLE);
            speedTxt.setVisibility(View.VISIBLE);
        } else {

            myLoc.mutate().setColorFilter(getActivity().getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

            fab_compass.setVisibility(View.GONE);
            speedTxt.setVisibility(View.GONE);
        }

        fab_location.setImageDrawable(myLoc);

    }

    /**
     * True only when Double.parseDouble accepts the string: "12" is true, "12a" and null are
     * false.
     */
    public static boolean isNumeric(String str) {
        if (str != null) {

            try {
                double d = Double.parseDouble(str);
            } catch (NumberFormatException nfe) {

                return false;
            }

            return true;
        } else {

            return false;
        }
    }


    /**
     * The three flags choose the layer: normal, basemap or topo, and all false means Bing aerial.
     * Each branch sets the tile source, attribution text and maximum zoom, and stores MAP_LAYER
     * when save is true.
     */
    public void changelayer(boolean change_to_normal, boolean change_to_basemap, boolean save, boolean change_to_topo) {

        // Without the storage permission a request is started and nothing changes on this call.
        if (isStoragePermissionGranted()) {

            if (osmapView != null) {



                final SharedPreferences.Editor prefedit = preferences.edit();

                if (preferences.getBoolean("map_switch_scale_dpi", false)) {
                    osmapView.setTilesScaledToDpi(true);
                    osmapView.invalidate();
                } else {
                    osmapView.setTilesScaledToDpi(false);
                    osmapView.invalidate();
                }

                // When the DPI setting has just changed, recenters on the fallback position and
                // resets the flag, saved by the apply at the end.
                if (preferences.getBoolean("dpi_switch_changed", false)) {

                    GeoPoint position = new GeoPoint(latitude, longitude);
                    osmapView.getController().setCenter(position);
                    prefedit.putBoolean("dpi_switch_changed", false);

                }


                if (change_to_normal) {

                    osmapView.setTileSource(TileSourceFactory.MAPNIK);

                    testoverlay.setEnabled(false);

                    HtmlTextView html = (HtmlTextView) getActivity().findViewById(R.id.map_layer_name);
                    html.setHtmlFromRawResource(getActivity(), R.raw.openstreetmap, new HtmlTextView.RemoteImageGetter());


                    if (save) {

                        prefedit.putInt("MAP_LAYER", 0);

                    }

                    if (osmapView.getZoomLevel() == 19) {
                        osmapView.getController().setZoom(18);
                    }

                    osmapView.setMaxZoomLevel(21.0);

                }

                if (change_to_basemap) {

                    // Orthophoto tiles use a zoom/y/x path; zoom 15, x 17800, y 11400 gives the
                    // base URL plus "15/11400/17800.jpeg".
                    osmapView.setTileSource(new OnlineTileSourceBase("Basemap.at", 0, 19, 256, "", new String[] { "https://maps.wien.gv.at/basemap/bmaporthofoto30cm/normal/google3857/" }) {
                        @Override
                        public String getTileURLString(long pMapTileIndex) {
                            return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" +
                                    MapTileIndex.getX(pMapTileIndex) + ".jpeg";

                        }
                    });


                    // Labels come from a second tile provider drawn as an overlay on top of the
                    // imagery.
                    final MapTileProviderBasic tileProviderBasic = new MapTileProviderBasic(getActivity().getBaseContext());
                    // Create a custom tile source
                    final ITileSource tileSource = new OnlineTileSourceBase("Basemap.at Overlay", 0, 19, 256, "", new String[] { "https://maps.wien.gv.at/basemap/bmapoverlay/normal/google3857/" }) {
                        @Override
                        public String getTileURLString(long pMapTileIndex) {
                            return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" +
                                    MapTileIndex.getX(pMapTileIndex) + ".png";
                        }
                    };
                    tileProviderBasic.setTileSource(tileSource);
                    // Create a TileOverlay together with the custom tile source

                    basemapoverlay = new TilesOverlay(tileProviderBasic, getActivity().getBaseContext());

                    // Transparent loading background lets the imagery show through while label
                    // tiles load.
                    basemapoverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

                    // Cleared first so choosing the basemap again does not stack label overlays.
                    testoverlay.getItems().clear();
                    testoverlay.add(basemapoverlay);

                    testoverlay.setEnabled(true);


                    // Reloads water markers after the layer change.
                    addOpenFireMarkerPoi();

                    HtmlTextView html = (HtmlTextView) getActivity().findViewById(R.id.map_layer_name);
                    html.setHtmlFromRawResource(getActivity(), R.raw.basemap, new HtmlTextView.RemoteImageGetter());


                    if (save) {

                        prefedit.putInt("MAP_LAYER", 1);

                    }

                    // basemap max zoom 19
                    osmapView.setMaxZoomLevel(19.0);

                }

                // Runs only when no layer flag is set, and stores MAP_LAYER 2.
                if (!change_to_basemap && !change_to_normal && !change_to_topo) {

                    // bing aerial maps

                    BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");
                    BingMapTileSource bingTileSource = new BingMapTileSource(null);
                    bingTileSource.setStyle("AerialWithLabels");

                    testoverlay.setEnabled(false);


                    osmapView.setTileSource(bingTileSource);

                    HtmlTextView html = (HtmlTextView) getActivity().findViewById(R.id.map_layer_name);
                    html.setHtmlFromRawResource(getActivity(), R.raw.bing, new HtmlTextView.RemoteImageGetter());

                    if (save) {

                        prefedit.putInt("MAP_LAYER", 2);

                    }

                    // bing max zoom 19
                    osmapView.setMaxZoomLevel(19.0);

                }

                if (change_to_topo) {

                    testoverlay.setEnabled(false);



                    String [] tileServerArray = { "https://a.tile.opentopomap.org/",
                            "https://b.tile.opentopomap.org/"};

                    // XYTileSource serves zoom 1 to 18 with zoom/x/y.png paths across the two
                    // servers.
                    XYTileSource tileSource = new XYTileSource("OpenTopoMap", 1, 18, 256, ".png", tileServerArray);

                    osmapView.setTileSource(tileSource);

                    HtmlTextView html = (HtmlTextView) getActivity().findViewById(R.id.map_layer_name);
                    html.setHtmlFromRawResource(getActivity(), R.raw.opentopo, new HtmlTextView.RemoteImageGetter());

                    if (save) {

                        prefedit.putInt("MAP_LAYER", 3);

                    }

                    // The map_switch_zoom_max preference allows zoom 18; otherwise the limit is 17
                    // and a deeper view is pulled back to 17.
                    if (preferences.getBoolean("map_switch_zoom_max", false)) {

                        osmapView.setMaxZoomLevel(18.0);

                    } else {
                        // topo max zoom 17 unless the higher zoom is enabled
                        osmapView.setMaxZoomLevel(17.0);
                        if (osmapView.getZoomLevel() > 17) {

                            osmapView.getController().setZoom(17);

                        }

                    }

                }

                // A single apply commits the MAP_LAYER and dpi_switch_changed edits together.
                prefedit.apply();

            }
        }

    }



    /**
     * Returns the map's current center point.
     */
    public IGeoPoint getCenter() {

        return osmapView.getMapCenter();
    }

    public void setCenter(IGeoPoint center) {

        osmapView.getController().setCenter(center);
    }

    //---------------------------------------  Other Needed stuff for the Map

    public Location getlasLocation() {

        // Returns the live fix and updates the fallback fields when one exists; otherwise it
        // parses the saved preference strings, using the fields as defaults.
        Location firegeotag = new Location("");

        if (mLocationOverlay.getMyLocation() != null) {
            latitude = mLocationOverlay.getMyLocation().getLatitude();
            longitude = mLocationOverlay.getMyLocation().getLongitude();
            firegeotag.setLatitude(latitude);
            firegeotag.setLongitude(longitude);
        } else {
            firegeotag.setLatitude(Double.parseDouble(preferences.getString("MY_POSITION_LAT", latitude + "")));
            firegeotag.setLongitude(Double.parseDouble(preferences.getString("MY_POSITION_LON", longitude + "")));

        }

        return firegeotag;
    }


    /**
     * Does nothing unless setupmap chose a provider and a fine or coarse location permission is
     * granted.
     */
    public void removeLocationUpdates() {
        if (locationManager != null && provider != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationManager.requestLocationUpdates(provider, 0, 0, this);
                locationManager.removeUpdates(this);

            }


        }
    }

    /**
     * A minimum time and distance of 0 deliver every provider update to onLocationChanged.
     */
    public void getLocationUpdates() {

        if (locationManager != null && provider != null) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationManager.requestLocationUpdates(provider, 0, 0, this);

            }
        }
    }

    /**
     * Rebuilds the route polyline through start, vias and destination in that order. The folder is
     * enabled and the waterline view switched even when an endpoint is still missing.
     */
    public void drawLine() {


        calculationoverlay.setEnabled(true);
        loeschleitung = true;

        this.waypoints = new ArrayList<>();

        if (markerStart != null && markerDestination != null) {

            startPoint = markerStart.getPosition();
            destinationPoint = markerDestination.getPosition();

            this.waypoints.add(markerStart);

            if (this.viamarkers != null) {
                for (Marker m : viamarkers) {

                    this.waypoints.add(m);

                }
            }

            this.waypoints.add(markerDestination);

            // Removes only the old polyline and pump markers, keeping the start, destination and
            // via markers, so repeated calls while dragging do not stack lines.
            removeLine(true, false);


            Polyline roadlines = new Polyline(osmapView);
            roadlines.setColor(0x800000ff);
            roadlines.setWidth(5.0f);

            ArrayList<GeoPoint> geopoints = new ArrayList<>();

            if (this.waypoints != null) {

                for (Marker point : this.waypoints) {

                    geopoints.add(point.getPosition());
                }

                roadlines.setPoints(geopoints);
            }


            roadOverlay = roadlines;

            calculationoverlay.add(roadOverlay);


        }


        // Switches the activity to the waterline view unless the calculate fragment is already
        // visible.
        CalculateFragment calconfrag = (CalculateFragment) getActivity().getSupportFragmentManager().findFragmentByTag("calculateFragment");

        if (calconfrag==null || !calconfrag.isVisible() ) {

            ((MainActivity) getActivity()).changeToWaterline(false);

        }

        osmapView.invalidate();

    }

    /**
     * Needs both endpoints set, or a toast is shown. The input fragment is found by orientation,
     * and nothing is calculated if it is absent.
     */
    public void calculate_pumps() {

        if (startPoint != null && destinationPoint != null) {

            drawLine();
            LatLng startpoint = new LatLng(markerStart.getPosition().getLatitude(), markerStart.getPosition().getLongitude());
            LatLng endpoint = new LatLng(markerDestination.getPosition().getLatitude(), markerDestination.getPosition().getLongitude());

            CalculateFragment fragment;

            if (((MainActivity) getActivity()).viewchanger.portrait()) {
                fragment = (CalculateFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_slideup);
            } else {
                fragment = (CalculateFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.villages);
            }

            DistanceCalculation disstask = new DistanceCalculation();
            if (fragment != null) {

                // Passes the start, via markers and end with the flow, input and output pressure
                // and tube values read from the fragment.
                disstask.jsonhigh(startpoint, viamarkers, endpoint, osmapView, context, getActivity(),fragment.flow_pressure, fragment.getinputpressure(), fragment.getoutputpressure(), fragment.gettube());
            }

        } else {

            ((MainActivity) getActivity()).makeatoast("Ansaugstelle und/oder Brandobjekt nicht gesetzt!");

        }
    }

    /**
     * Sets the destination snippet, adds the pump markers and fits the view to the route;
     * waypoints must already have been filled by drawLine.
     */
    public void parsepumps(List<Marker> pumpmarkers, String destinationcords) {

        markerDestination.setSnippet(destinationcords);

        pumps = pumpmarkers;

        Log.d("Pumps",""+pumps.size());

        for (Marker m : pumps) {
            Log.d("Pumps","add Pump");
            calculationoverlay.add(m);
        }


        // Extreme starting values ensure the first waypoint sets all four limits.
        double waynorth = -Double.MAX_VALUE;
        double waywest = -Double.MAX_VALUE;
        double waysouth = Double.MAX_VALUE;
        double wayeast = Double.MAX_VALUE;

        for (Marker marker : waypoints) {

            GeoPoint geop = marker.getPosition();

            if (geop.getLatitude() < waysouth) {

                waysouth = geop.getLatitude();
            }

            if (geop.getLatitude() > waynorth) {

                waynorth = geop.getLatitude();
            }

            if (geop.getLongitude() < wayeast) {

                wayeast = geop.getLongitude();
            }

            if (geop.getLongitude() > waywest) {

                waywest = geop.getLongitude();
            }

        }

        // Start 48.10, 15.20 and destination 48.20, 15.30 give 48.20, 15.30, 48.10, 15.20: max
        // latitude, max longitude, min latitude, min longitude, matching osmdroid's north, east,
        // south, west order.
        BoundingBox frompoints = new BoundingBox(waynorth, waywest, waysouth, wayeast);
        osmapView.zoomToBoundingBox(frompoints, true);
        osmapView.invalidate();

    }

    /**
     * Only opens the pump's info window; the camera is not moved.
     */
    public void movetopump(Marker pumpmarker) {

        pumpmarker.showInfoWindow();

    }


    /**
     * The flags are independent: pumpsonly drops the polyline and pumps, removeall drops every
     * marker and disables the folder, and with both false only info windows close.
     */
    public void removeLine(boolean pumpsonly, boolean removeall) {


        if (pumpsonly) {

            if (roadOverlay != null) {
                calculationoverlay.remove(roadOverlay);
            }
            if (pumps != null) {
                for (Marker m : pumps) {
                    Log.d("Pumps", "remove Pump");
                    calculationoverlay.remove(m);
                }
            }
        }

        if (removeall) {
            loeschleitung = false;

            if (roadOverlay != null) {
                calculationoverlay.remove(roadOverlay);
            }

            if (markerStart != null) {

                calculationoverlay.remove(markerStart);
                startPoint = null;
                markerStart = null;
            }

            if (markerDestination != null) {

                calculationoverlay.remove(markerDestination);
                destinationPoint = null;
                markerDestination = null;
            }


            if (pumps != null) {
                for (Marker m : pumps) {
                    Log.d("Pumps", "remove Pump");
                    calculationoverlay.remove(m);
                }
            }
            if (viamarkers != null) {

                for (Marker m1 : viamarkers) {

                    calculationoverlay.remove(m1);

                }
                viamarkers = null;
                newwaypoints = null;
            }


            // Clearing the items also removes anything not tracked in the fields above.
            calculationoverlay.getItems().clear();

            calculationoverlay.setEnabled(false);
        }
        InfoWindow.closeAllInfoWindowsOn(osmapView);
        osmapView.invalidate();

    }

    /**
     * The context menu opens only when the WATERLINE preference is on; a hidden button serves as
     * its anchor view. The press is reported as consumed either way.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {

        mClickedGeoPoint = p;
        Log.d("Longpress","On Longpress");

        if (preferences.getBoolean("WATERLINE", false)) {

            Button btn = (Button) getActivity().findViewById(R.id.invisiblebutton);
            registerForContextMenu(btn);
            getActivity().openContextMenu(btn);

        }


        return true;
    }

    /**
     * A tap on empty map closes every open info window.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {

        InfoWindow.closeAllInfoWindowsOn(osmapView);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);

    }

    /**
     * Each marker entry copies mClickedGeoPoint, adds the marker to calculationoverlay and redraws
     * the line.
     */
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_departure:

                Log.d("Marker", "set StartMarker");
                // Reuses the existing start marker; removing it before adding it again keeps a
                // single copy in the folder.
                if (markerStart == null) {

                    markerStart = new Marker(osmapView);
                }
                calculationoverlay.remove(markerStart);
                startPoint = new GeoPoint(mClickedGeoPoint);
                markerStart.setPosition(startPoint);
                markerStart.setTitle(getString(R.string.departure));
                markerStart.setIcon(getResources().getDrawable(R.drawable.ic_water));
                markerStart.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                markerStart.setDraggable(true);
                // The line is redrawn on each drag step; while dragging, the icon switches to its
                // drag version, anchored at the center.
                markerStart.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

                    public void onMarkerDrag(Marker arg0) {
                        drawLine();
                    }

                    public void onMarkerDragEnd(Marker arg0) {
                        drawLine();
                        arg0.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_water));
                    }

                    public void onMarkerDragStart(Marker arg0) {
                        arg0.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_water_drag));
                    }
                });
                calculationoverlay.add(markerStart);
                drawLine();

                return true;
            case R.id.menu_destination:

                if (markerDestination == null) {

                    markerDestination = new Marker(osmapView);

                }
                calculationoverlay.remove(markerDestination);
                destinationPoint = new GeoPoint(mClickedGeoPoint);
                markerDestination.setPosition(destinationPoint);
                markerDestination.setTitle(getString(R.string.destination));
                markerDestination.setIcon(getResources().getDrawable(R.drawable.ic_fire));
                markerDestination.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                markerDestination.setDraggable(true);
                markerDestination.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

                    public void onMarkerDrag(Marker arg0) {
                        drawLine();
                    }

                    public void onMarkerDragEnd(Marker arg0) {
                        drawLine();
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_fire));
                        arg0.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    }

                    public void onMarkerDragStart(Marker arg0) {
                        arg0.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_fire_drag));
                    }
                });
                calculationoverlay.add(markerDestination);
                drawLine();

                Log.d("Marker", "set DestinationMarker");

                return true;
            // Via markers are appended, so a new via point always joins the route just before the
            // destination.
            case R.id.menu_viapoint:

                if (this.newwaypoints == null) {

                    this.newwaypoints = new ArrayList<GeoPoint>();

                }
                if (this.viamarkers == null) {

                    this.viamarkers = new ArrayList<Marker>();

                }

                Marker markervia = new Marker(osmapView);
                GeoPoint viapoint = new GeoPoint(mClickedGeoPoint);
                markervia.setPosition(viapoint);
                markervia.setIcon(getResources().getDrawable(R.drawable.ic_via_point));
                markervia.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                markervia.setDraggable(true);
                markervia.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

                    public void onMarkerDrag(Marker arg0) {
                        drawLine();
                    }

                    public void onMarkerDragEnd(Marker arg0) {
                        drawLine();
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_via_point));
                    }

                    public void onMarkerDragStart(Marker arg0) {
                        arg0.setIcon(getResources().getDrawable(R.drawable.ic_via_point_drag));
                    }
                });
                calculationoverlay.add(markervia);
                newwaypoints.add(viapoint);
                viamarkers.add(markervia);
                drawLine();

                return true;

            // Removes all via points, not just one, along with the pump markers, then redraws if
            // both endpoints exist.
            case R.id.menu_remove_viapoint:

                if (pumps != null) {
                    for (Marker m : pumps) {
                        Log.d("Pumps", "remove Pump");
                        calculationoverlay.remove(m);
                    }
                }
                if (viamarkers != null) {

                    for (Marker m1 : viamarkers) {

                        calculationoverlay.remove(m1);

                    }
                    viamarkers = null;
                    newwaypoints = null;
                }

                if (markerStart != null && markerDestination != null) {

                    drawLine();
                }

                return true;

            default:
                return super.onContextItemSelected(item);

        }

    }

    /**
     * Caches tiles for the visible area from the current zoom to four levels deeper, so zoom 14
     * caches 14 to 18, but only when the layer is not MAP_LAYER 0. Water markers are fetched in
     * every case.
     */
    public void download_view_area() {

        if (preferences.getInt("MAP_LAYER", 0) != 0) {
            CacheManager cacheManager = new CacheManager(osmapView);
            int cachemin = osmapView.getZoomLevel();
            int cachemax = osmapView.getZoomLevel() + 4;

            cacheManager.downloadAreaAsync(context, osmapView.getBoundingBox(), cachemin, cachemax);
        }

        poiManager.getWaterMarkers(true);

    }

    public void download_view_watermarkers() {

        poiManager.getWaterMarkers(true);

    }

    /**
     * Clears cached tiles for the visible area from the current zoom to seven levels deeper.
     */
    public void clear_view_area() {
        CacheManager cacheManager = new CacheManager(osmapView);
        int cachemin = osmapView.getZoomLevel();
        int cachemax = osmapView.getZoomLevel() + 7;
        cacheManager.cleanAreaAsync(context, osmapView.getBoundingBox(), cachemin, cachemax);

    }

    /**
     * Reapplies the saved layer with save false, so MAP_LAYER is not rewritten; a value outside 0
     * to 3 changes nothing.
     */
    public void getValues() {

        if (!destroy) {

            if (preferences.getInt("MAP_LAYER", 0) == 0) {
                changelayer(true, false, false, false);
            } else {
                if (preferences.getInt("MAP_LAYER", 0) == 1) {
                    changelayer(false, true, false, false);
                } else {
                    if (preferences.getInt("MAP_LAYER", 0) == 2) {
                        changelayer(false, false, false, false);
                    } else {
                        if (preferences.getInt("MAP_LAYER", 0) == 3) {
                            changelayer(false, false, false, true);
                        }
                    }

                }
            }

        }

    }

    /**
     * On API 23 and up, a missing permission starts a request with code 1 and returns false at
     * once, without waiting for the answer.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    //------------------------------------  LOCATION

    public void onLocationChanged(Location location) {

        // Time the fix was handled, used by the ignorer and the 10-second fetch throttle.
        long locationfixtime = System.currentTimeMillis();

        GeoPoint myposition = new GeoPoint(location);


        // Ignore network fixes that arrive shortly after a GPS fix
        if (mIgnorer.shouldIgnore(location.getProvider(), locationfixtime)) {
            return;
        }

        if (mTrackingMode) {

            if (mLocationOverlay.getMyLocation() != null) {

                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {

                    // Converts meters per second to km/h: 10 m/s gives 36 km/h, shown rounded.
                    mSpeed = location.getSpeed() * 3.6;

                    long rspeed = Math.round(mSpeed);

                    speedTxt.setText(rspeed + " km/h");

                    // Below 0.1 km/h the bearing is not trusted, so heading and marker loading are
                    // skipped.
                    if (mSpeed >= 0.1) {

                        mAzimuthAngleSpeed = location.getBearing();

                        addOpenFireMarkerPoi();

                        // Fetches at most once every 10 seconds while moving.
                        if ((mOldtime + 10000) < locationfixtime) {

                            mOldtime = locationfixtime;
                            Log.d("Get FireMarkers", mOldtime + "");
                            getOpenFireMapMarkers();

                        }
                    }

                }

            }

            Log.d("Trackingmode", "enabled");

            osmapView.getController().animateTo(myposition);

            if (mRoatationMode) {

                // The negative bearing turns the map so the direction of travel points up; a
                // bearing of 90 gives an orientation of -90.
                fab_compass.setRotation(-mAzimuthAngleSpeed);
                osmapView.setMapOrientation(-mAzimuthAngleSpeed);

            } else {

                fab_compass.setRotation(0.0f);
                osmapView.setMapOrientation(0.0f);

            }

        } else {

            // Outside tracking mode the map is always north-up.
            osmapView.setMapOrientation(0.0f);
            osmapView.invalidate();

        }


    }

    /**
     * Stops and removes the previous overlay before creating a new provider and overlay.
     */
    public void setupLocationOverlay() {

        if (mLocationOverlay != null) {

            mLocationOverlay.disableMyLocation();
            osmapView.getOverlays().remove(mLocationOverlay);

        }

        // Uses the context field set in setupmap, so this must not run before setupmap.
        IMyLocationProvider provider = new GpsMyLocationProvider(context);

        mLocationOverlay = new MyLocationNewOverlay(provider, osmapView);

        // Added at the top of the overlay list; setupmap then moves it above the marker folders.
        osmapView.getOverlays().add(mLocationOverlay);

        mLocationOverlay.enableMyLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }

    /**
     * Stops location updates and the overlay's provider, closes the POI database and unregisters
     * the receiver registered in onResume.
     */
    @Override
    public void onPause() {

        removeLocationUpdates();

        mLocationOverlay.disableMyLocation();

        poiManager.closeDBHelper();

        if (receiverconnected) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        Log.d("PAUSE", "on Pause, done");
        super.onPause();
    }

    /**
     * Registers the provider-change receiver, restarts location, and reapplies the saved layer.
     */
    @Override
    public void onResume() {

        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        receiverconnected = true;


        try {

            try {

                mLocationOverlay.enableMyLocation();

            } catch (RuntimeException e) {
                // If the existing overlay fails to restart, a new overlay and provider replace it.
                setupLocationOverlay();
            }

            getLocationUpdates();
            getValues();
            osmapView.invalidate();
            Log.d("Resume", "resume");

        } catch (NullPointerException e) {
            Log.d("onResume", "NullPointerException: " + e);

        }

        super.onResume();
    }

    /**
     * Setting destroy first stops later getValues calls from changing layers.
     */
    @Override
    public void onDestroy() {

        Log.d("onDestroy", "MAP: ");
        destroy = true;


        poiManager.closeDBHelper();


        try {
            super.onDestroy();
        } catch (NullPointerException E) {
            Log.d("onDestroy", "NullPointerException: " + E);
        }

        super.onDestroy();
    }

    /**
     * A NullPointerException from the superclass is logged instead of thrown.
     */
    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (NullPointerException E) {
            Log.d("onLowMemory", "NullPointerException: " + E);
        }
    }
}
