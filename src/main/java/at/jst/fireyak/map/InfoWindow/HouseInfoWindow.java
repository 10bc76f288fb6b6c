/*
 * Bubble for a house marker. It has a directions button and a distance line that is filled in
 * asynchronously. onOpen sets up the views and calls getDistanceTo. That method measures on a
 * background thread: by road when the network check passes, as a straight line otherwise. It then
 * updates the label and the route overlay on the main thread. roadtopoi and roadOverlay carry the
 * route from the background job to the main-thread job and to onClose, which removes the overlay.
 * When locme is null, no distance is computed.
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

public class HouseInfoWindow extends MarkerInfoWindow {

    CheckConnection networking = new CheckConnection();
    String snippet;
    Button btn;
    Marker eItem;
    Location locme;
    GeoPoint point;
    Road roadtopoi;
    Polyline roadOverlay;
    SharedPreferences preferences;
    Context thiscontext;
    RelativeLayout relative_btn_direction;
    Activity activity;
    MapView mview;


    /**
     * location is the user's position and forms the route's other end; nothing here updates it
     * after construction.
     */
    public HouseInfoWindow(MapView mapView, Location location, Context context, Activity activity){
        super(R.layout.bubble_ofminfowindows, mapView);
        this.locme = location;
        this.thiscontext = context;
        this.mview = mapView;
        this.activity=activity;
    }

    @Override
    public void onOpen(final Object item) {
        // Closes any other bubble on this map before this one opens.
        InfoWindow.closeAllInfoWindowsOn(mview);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        eItem = (Marker) item;
        this.point = eItem.getPosition();
        btn = (Button) mView.findViewById(R.id.bubble_moreinfo);
        relative_btn_direction = (RelativeLayout) mView.findViewById(R.id.relative_btn_direction);
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_directions_black_48dp, this.activity.getTheme());
        // Copies the drawable before tinting, so the directions color does not spread to other
        // users of the same resource.
        drawable = drawable.getConstantState().newDrawable();
        drawable.mutate().setColorFilter(activity.getResources().getColor(R.color.directions), PorterDuff.Mode.SRC_ATOP);
        btn.setBackground(drawable);
        btn.setVisibility(View.VISIBLE);
        relative_btn_direction.setVisibility(View.VISIBLE);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Builds a navigation URI from the marker position. Example: a marker at 48.2,
                // 16.37 gives "google.navigation:q=48.2,16.37".
                Intent gd = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+point.getLatitude()+","+point.getLongitude()));
                gd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(gd);
            }
        });

        // snippet is used only in the debug log at the end of the main-thread job.
        snippet = eItem.getSubDescription();
        TextView distance = (TextView) mView.findViewById(R.id.bubble_distance);
        // This label shows until the background job replaces it with the measured distance.
        distance.setText(Html.fromHtml("<u>Distanz:</u> "));
        distance.setVisibility(View.VISIBLE);
        // Hides the description view when the marker has no snippet.
        if(eItem.getSnippet()==null){
            ((TextView) mView.findViewById(R.id.bubble_description)).setVisibility(View.GONE);
        }

        getDistanceTo();
        super.onOpen(item);
    }

    /**
     * Shows the loading panel, then runs the measurement on a single-thread executor. The executor
     * is shut down right after the job is submitted, so its thread ends once the job finishes.
     */
    public void getDistanceTo() {
        mView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String distanztopoi = "";
                // Without a user location, distanztopoi stays empty and the label reads only
                // "Distanz: ".
                if(locme!=null) {
                    LatLng poistart = new LatLng(point.getLatitude(), point.getLongitude());
                    LatLng poiend = new LatLng(locme.getLatitude(), locme.getLongitude());
                    GeoPoint start = new GeoPoint(locme.getLatitude(), locme.getLongitude());
                    ArrayList<GeoPoint> places = new ArrayList<>();
                    // The route runs from the marker to the user, so the marker is added first.
                    places.add(point);
                    places.add(start);
                    double length;
                    boolean online = false;
                    // Online, the road manager requests a real route from this background thread,
                    // and the road's mLength is used as the length.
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

                    // length is treated as kilometres. Up to and including 1 km, it is shown in
                    // whole metres, truncated: 0.4567 gives "456m". Offline the result becomes
                    // "~456m", with "~" marking a straight-line estimate.
                    if (length <= 1) {
                        distanztopoi = "";
                        if (online) {
                            distanztopoi = "";
                        } else {
                            distanztopoi = "~";
                        }
                        int meter = (int) (length * 1000);
                        distanztopoi = distanztopoi + meter + "m";
                        preferences.getLong("CALCULATE_TUBE_LENGTH", 20L);

                    } else {
                        preferences.getLong("CALCULATE_TUBE_LENGTH", 20L);
                        double result = length;
                        // Above 1 km, the value is truncated to two decimals: 2.3456 gives
                        // floor(234.56)/100 = 2.34, shown as "2.34km".
                        result = Math.floor(result * 100) / 100;
                        if (online) {
                            distanztopoi = "";
                        } else {
                            distanztopoi = "~";
                        }
                        distanztopoi = distanztopoi + result + "km";
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // distanztopoi is reassigned above, so a final copy is needed for the inner class.
                final String finalDistanztopoi = distanztopoi;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        mView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        ((TextView) mView.findViewById(R.id.bubble_distance)).setText(Html.fromHtml("<u>Distanz:</u> "+finalDistanztopoi));
                        if (roadtopoi != null) {
                            // Online, the overlay is built here on the main thread from the road.
                            // Offline, it is the polyline made in the background.
                            roadOverlay = RoadManager.buildRoadOverlay(roadtopoi);
                        }
                        if (roadOverlay != null) {
                            mMapView.getOverlays().add(roadOverlay);
                        }

                        // If the bubble closed while the job was running, onClose removed the
                        // overlay before it was added. So it is taken off again here.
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
        // Removes the route overlay added by getDistanceTo. The overlay is added only after the
        // background job ends, which is why the job also checks for a closed bubble.
        mMapView.getOverlays().remove(roadOverlay);
    }

}
