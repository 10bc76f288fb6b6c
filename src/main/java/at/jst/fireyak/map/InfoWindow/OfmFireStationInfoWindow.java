/*
 * Fire station bubble that measures the route to the user in the background. The route is by road
 * when the network check passes, otherwise a straight line. The label also shows a count of
 * "B-Längen" derived from the CALCULATE_TUBE_LENGTH preference. roadtopoi and roadOverlay pass the
 * route from the background job to the main-thread job, and onClose removes the overlay. locme is
 * fixed at construction; when it is null, only the count is shown.
 */
package at.jst.fireyak.map.InfoWindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;
import at.jst.fireyak.hydrocalculate.Calculation.DistanceCalculation;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Bubble for a fire station marker with a directions button. The distance and B-length count are
 * filled in by getDistanceTo on every open.
 */
public class OfmFireStationInfoWindow extends MarkerInfoWindow {

    CheckConnection networking = new CheckConnection();
    String snippet;
    Button btn;
    Marker eItem;
    Location marker;
    Location locme;
    GeoPoint point;
    Road roadtopoi;
    Polyline roadOverlay;
    SharedPreferences preferences;
    double lat;
    double lon;
    int mSelectedPoint;
    Context thiscontext;
    TextView txtDistanz;
    RelativeLayout relative_btn_direction;
    Activity activity;
    MapView mview;

    public OfmFireStationInfoWindow(MapView mapView, Location location, Context context, Activity activity) {
        super(R.layout.bubble_ofminfowindows, mapView);
        this.locme = location;
        this.thiscontext = context;
        this.mview = mapView;
        this.activity = activity;
    }

    @Override
    public void onOpen(final Object item) {
        // Closes the other bubbles on this map first, so their onClose removes their route
        // overlays.
        InfoWindow.closeAllInfoWindowsOn(mview);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        eItem = (Marker) item;
        this.point = eItem.getPosition();
        relative_btn_direction = (RelativeLayout) mView.findViewById(R.id.relative_btn_direction);
        btn = (Button) mView.findViewById(R.id.bubble_moreinfo);
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_directions_black_48dp, activity.getTheme());
        // Copies and mutates the drawable, so tinting it does not affect other users of the same
        // resource.
        drawable = drawable.getConstantState().newDrawable();
        drawable.mutate().setColorFilter(activity.getResources().getColor(R.color.directions), PorterDuff.Mode.SRC_ATOP);
        btn.setBackground(drawable);
        relative_btn_direction.setVisibility(View.VISIBLE);
        btn.setVisibility(View.VISIBLE);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Example: a station at 48.2, 16.37 yields "google.navigation:q=48.2,16.37" for
                // the navigation intent.
                Intent gd = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+point.getLatitude()+","+point.getLongitude()));
                gd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(gd);
            }
        });

        ((TextView) mView.findViewById(R.id.bubble_description)).setVisibility(View.GONE);

        // The measurement runs asynchronously. onOpen returns before the distance is known, and
        // the loading panel stays visible until the job's main-thread part hides it.
        getDistanceTo();
        super.onOpen(item);
    }


    public void getDistanceTo() {
        mView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // The single-thread executor is shut down right after the job is submitted, so its thread
        // ends when the job finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String distanztopoi = "";
                int btubes = 0;
                // With no user location, the distance string stays empty and btubes stays 0 before
                // the increment below.
                if(locme!=null) {
                    LatLng poistart = new LatLng(point.getLatitude(), point.getLongitude());
                    LatLng poiend = new LatLng(locme.getLatitude(), locme.getLongitude());
                    GeoPoint start = new GeoPoint(locme.getLatitude(), locme.getLongitude());
                    ArrayList<GeoPoint> places = new ArrayList<>();
                    places.add(point);
                    places.add(start);
                    double length;
                    boolean online = false;
                    // Online, the road manager fetches a route on this background thread and its
                    // mLength is used. Offline, a half-transparent polyline and a straight-line
                    // length are used instead.
                    if (networking.isAvailable(activity)) {
                        RoadManager roadManager = new OSRMRoadManager(thiscontext);
                        roadtopoi = roadManager.getRoad(places);
                        length = roadtopoi.mLength;
                        online = true;
                    } else {
                        // offline: straight line as a half-transparent blue overlay
                        final Polyline polyline = new Polyline(getMapView());
                        polyline.setColor(0x800000FF);
                        polyline.setWidth(5);
                        polyline.setPoints(places);
                        roadOverlay = polyline;
                        roadtopoi = null;
                        DistanceCalculation distanceCalculation = new DistanceCalculation();
                        length = distanceCalculation.CalculationByDistance(poiend, poistart);
                    }

                    // length is treated as kilometres. Up to 1 km it is shown as truncated metres,
                    // e.g. 0.4567 gives "456m", or "~456m" for the offline estimate.
                    if (length <= 1) {
                        distanztopoi = "";
                        if (online) {
                            distanztopoi = "";
                        } else {
                            distanztopoi = "~";
                        }
                        int meter = (int) (length * 1000);
                        distanztopoi = distanztopoi + meter + "m";
                        // Metres are divided by the CALCULATE_TUBE_LENGTH preference, which
                        // defaults to 20, and truncated. For 0.4567 km: 456.7 / 20 = 22.835,
                        // giving 22.
                        btubes = (int) (length * 1000 / preferences.getLong("CALCULATE_TUBE_LENGTH", 20L));

                    } else {
                        double result = length;
                        // Above 1 km, the value is truncated to two decimals: 2.3456 gives 2.34,
                        // shown as "2.34km". Both branches compute btubes the same way.
                        result = Math.floor(result * 100) / 100;
                        if (online) {
                            distanztopoi = "";
                        } else {
                            distanztopoi = "~";
                        }
                        distanztopoi = distanztopoi + result + "km";
                        btubes = (int) (length * 1000 / preferences.getLong("CALCULATE_TUBE_LENGTH", 20L));
                    }
                }
                // Adds one after truncation, so 22 becomes 23. Without a location, the count reads
                // 1.
                btubes=btubes+1;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final String finalDistanztopoi = distanztopoi;
                int finalBtubes = btubes;
                // Example label: "Distanz: ~456m/~23 B-Längen". The overlay is added here on the
                // main thread. If the bubble closed while the job ran, the overlay is removed
                // again, because onClose's removal happened before the add.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        mView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        ((TextView) mView.findViewById(R.id.bubble_distance)).setText(Html.fromHtml("<u>Distanz:</u> "+finalDistanztopoi+"/~"+ finalBtubes +" B-Längen"));
                        if (roadtopoi != null) {
                            roadOverlay = RoadManager.buildRoadOverlay(roadtopoi);
                        }
                        if (roadOverlay != null) {
                            mMapView.getOverlays().add(roadOverlay);
                        }

                        if (!eItem.isInfoWindowOpen()) {
                            mMapView.getOverlays().remove(roadOverlay);
                        }
                        Log.d("Snippet", "" + snippet);
                        Log.d("InfoWindow", finalDistanztopoi);

                    }
                });
            }
        }, executor);
        executor.shutdown();

    }


    @Override
    public void onClose() {
        super.onClose();
        // Removes the route overlay that getDistanceTo put on the map.
        mMapView.getOverlays().remove(roadOverlay);
    }
}
