package at.jst.fireyak.map.InfoWindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.ofm_info_window.OFMPoiInfoActivity;

import org.osmdroid.views.MapView;

/**
 * Bubble for a water point: texts and distance as in the house bubble, but its button opens the
 * details. With edit set (the add-POI map) it also offers to edit or delete the point.
 */
public class OfmPoiInfoWindow extends HouseInfoWindow {

    String id;
    boolean edit;

    public OfmPoiInfoWindow(MapView mapView, Location location, Context context, Activity activity, String id, boolean edit) {
        super(mapView, location, context, activity);
        this.id = id;
        this.edit = edit;
    }

    @Override
    public void onOpen(final Object item) {
        // The house bubble fills texts and distance; here its directions button becomes "details".
        super.onOpen(item);
        btn.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.btn_moreinfo, activity.getTheme()));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent info = new Intent(activity, OFMPoiInfoActivity.class);
                info.putExtra("id", id);
                info.putExtra("title", eItem.getTitle());
                activity.startActivity(info);
            }
        });

        mView.findViewById(R.id.bubble_edit_layout).setVisibility(edit ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.bubble_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                ((MainActivity) activity).changeToEditMode(id, eItem.getPosition(), false);
            }
        });
        mView.findViewById(R.id.bubble_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                ((MainActivity) activity).changeToEditMode(id, eItem.getPosition(), true);
            }
        });
    }
}
