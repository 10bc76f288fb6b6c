/*
 * A fragment that shows an osmdroid map centred on the saved position and marks a geocoded address
 * on it. onCreateView loads the osmdroid configuration, builds the map and sets the zoom and
 * centre. geocodeAdress looks the address up on a background thread, then sets the emergency
 * marker and moves the map on the main thread. It needs the map from onCreateView to exist first.
 */
package at.jst.fireyak.wastl_plugin;

import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.util.List;

import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The map beside the incident list; geocodeAdress marks the incident's address with emergency.
 */
public class EinsatzMap extends Fragment {

    /**
     * Passed to GeocoderNominatim as its user agent.
     */
    final static String userAgent = "https://play.google.com/store/apps/details?id=at.jst.fireyak";

    public MapView osmapView;
    public Marker emergency;
    CheckConnection networking = new CheckConnection();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        // The osmdroid configuration has to be loaded before the MapView is built, so the map uses
        // these settings.
        Configuration.getInstance().load(inflater.getContext(), preferences);
        // Tile requests identify themselves by the package name.
        Configuration.getInstance().setUserAgentValue(inflater.getContext().getPackageName());
        osmapView = new MapView(inflater.getContext());
        osmapView.setMultiTouchControls(true);
        osmapView.setMaxZoomLevel(19.0);
        osmapView.getController().setZoom(14);
        // The default strings are used only when no position has been saved. A stored value that
        // is not a number makes parseDouble throw here.
        osmapView.getController().setCenter(new GeoPoint(Double.parseDouble(preferences.getString("MY_POSITION_LAT", "48.136247")),
                Double.parseDouble(preferences.getString("MY_POSITION_LON", "15.273401"))));
        return osmapView;
    }

    /** Looks the address up in Austria in the background, then marks and centres it. */
    public void geocodeAdress(final String adress) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            // Carries the result from the background job to the main-thread job; null means not
            // found.
            GeoPoint point = null;

            @Override
            public void doOnBackground() {
                // Without a network nothing is looked up, so point stays null and the toast below
                // reports the address as not found.
                if (networking.isAvailable(getActivity())) {
                    try {
                        // Only the first match is asked for and used.
                        List<Address> addresses = new GeocoderNominatim(userAgent).getFromLocationName(adress, 1, 46.37, 17.17, 49.02, 9.53, false);
                        if (!addresses.isEmpty()) {
                            point = new GeoPoint(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                        }
                    } catch (Exception e) {
                        // Any geocoder error is only logged and ends as "not found".
                        Log.e("EinsatzMap", "" + e);
                    }
                }
                // Map and marker changes must run on the main thread, so both outcomes are handled
                // there.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (point == null) {
                            Toast.makeText(getActivity().getBaseContext(), "Adresse nicht gefunden: " + adress, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The marker is made once and reused on later calls.
                        if (emergency == null) {
                            emergency = new Marker(osmapView);
                            emergency.setIcon(getResources().getDrawable(R.drawable.ic_fire));
                            emergency.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        }
                        // The reload menu takes the marker off the map, so it is put back here.
                        osmapView.getOverlays().remove(emergency);
                        // Removing first keeps the overlay list from holding the same marker twice
                        // when it is still on the map.
                        osmapView.getOverlays().add(emergency);
                        emergency.setTitle(adress);
                        emergency.setPosition(point);
                        // Zooms close in on the address.
                        osmapView.getController().setZoom(17);
                        osmapView.getController().animateTo(point);
                        osmapView.invalidate();
                    }
                });
            }
        });
    }
}
