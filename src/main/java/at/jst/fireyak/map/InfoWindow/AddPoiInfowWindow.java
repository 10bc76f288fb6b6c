/*
 * Bubble for a marker being placed on the add-hydrant map. It swaps the "more" button for a tinted
 * save button that passes the marker's position to MainActivity's edit mode. onOpen clears
 * MapFragment.changeMarkerPosition and onClose sets it back, so the flag is false while this
 * bubble is open. The activity must be a MainActivity, because onOpen and the button both cast it.
 */
package at.jst.fireyak.map.InfoWindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.addhydrant.MapFragment;
import at.jst.fireyak.helper.Network.CheckConnection;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class AddPoiInfowWindow extends MarkerInfoWindow {

    CheckConnection networking = new CheckConnection();
    String snippet;
    Button btn;
    Marker eItem;
    GeoPoint point;
    Polyline roadOverlay;
    SharedPreferences preferences;
    Context thiscontext;
    RelativeLayout relative_btn_direction;
    Activity activity;
    MapView mview;
    MapFragment mapFragment;


    /**
     * mapView goes to the superclass, which inflates the bubble layout, and is also kept in mview
     * for closing other bubbles. mapFragment is the object whose fields onOpen and onClose write.
     */
    public AddPoiInfowWindow(MapView mapView, Context context, Activity activity, MapFragment mapFragment){
        super(R.layout.bubble_ofminfowindows,mapView);
        this.thiscontext = context;
        this.mview = mapView;
        this.activity=activity;
        this.mapFragment=mapFragment;
    }

    @Override
    public void onOpen(final Object item) {
        mapFragment.changeMarkerPosition=false;
        // Closes every bubble open on this map, so this one is the only one left showing.
        InfoWindow.closeAllInfoWindowsOn(mview);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        eItem = (Marker) item;
        this.point = eItem.getPosition();
        relative_btn_direction = (RelativeLayout) mView.findViewById(R.id.relative_btn_direction);
        btn = (Button) mView.findViewById(R.id.bubble_moreinfo);
        final TextView textdescription = (TextView) mView.findViewById(R.id.bubble_description);
        textdescription.setVisibility(View.GONE);
        final TextView textdistance = (TextView) mView.findViewById(R.id.bubble_subdescription);
        textdistance.setTextColor(Color.parseColor("#ffffff"));
        textdistance.setVisibility(View.GONE);
        // set save icon instead of "more"
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_save_black_48dp, activity.getTheme());
        // Copies the shared drawable and mutates the copy, so the color filter tints only this
        // button and not other users of the same resource.
        drawable = drawable.getConstantState().newDrawable();
        drawable.mutate().setColorFilter(activity.getResources().getColor(R.color.material_drawer_primary_icon), PorterDuff.Mode.SRC_ATOP);
        btn.setBackground(drawable);
        relative_btn_direction.setVisibility(View.VISIBLE);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            // Reads the subdescription text and the marker position when the button is clicked,
            // not when the bubble opens.
            @Override
            public void onClick(View view) {
                ((MainActivity)activity).changeToEditMode(textdistance.getText().toString(), eItem.getPosition(), false);
            }
        });
        ((MainActivity) activity).transformfabback();

        super.onOpen(item);
    }

    @Override
    public void onClose() {
        super.onClose();
        mapFragment.changeMarkerPosition=true;
        // Stores the marker's offset from the map's north and east edges. Example: north edge
        // 48.30 and marker latitude 48.20 give distancelat 0.10. This uses eItem from the last
        // onOpen, so the bubble must have been opened first.
        final BoundingBox boundingBox = mMapView.getBoundingBox();
        mapFragment.distancelat=boundingBox.getLatNorth()-eItem.getPosition().getLatitude();
        mapFragment.distancelon=boundingBox.getLonEast()-eItem.getPosition().getLongitude();
    }

}
