/*
 * Detail screen for one OpenStreetMap water-supply point such as a fire hydrant. onCreate takes
 * the node id from the extras and starts two loaders on it: XMLInfoParser and ImageGrabber, which
 * sets the header image and the flickrImages list. parseData takes a node's tag list and feeds
 * every key/value pair to setData, which keeps the recognised tags in string fields. setRows then
 * turns the filled fields into labelled Poi_Info rows in the list shown by the RecyclerView and
 * swaps the loading overlay for the list.
 */
package at.jst.fireyak.ofm_info_window;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.jst.fireyak.R;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OFMPoiInfoActivity extends AppCompatActivity {
    Activity activity;
    private RecyclerView recyclerView;
    /**
     * The same list object the adapter holds, so rows appended by setRows appear after
     * notifyDataSetChanged; setRows only appends and never clears it.
     */
    private List<Poi_Info> poi_infoList = new ArrayList<>();
    private Poi_Info_Adapter mAdapter;
    /**
     * Assigned by ImageGrabber's main-thread job; null until a header image has loaded. The first
     * entry's URL is what a tap on the header opens.
     */
    public List<ImageList> flickrImages;
    private RelativeLayout loading;


    // TODO: Check if all the Data ist set
    String node_id;
    /**
     * Tag values copied by setData; each stays null until its key is seen, and setRows adds a row
     * only for non-null ones.
     */
    String name;
    String emergency;
    String pillar_type;
    String type;
    String water_source;
    String couplings;
    String coupling_type;
    String diameter;
    String coupling_count;
    String hydrant_volume;
    String position;
    String pressure;
    String flow_capacity;
    String operator;
    String survey;
    String ref;
    String volume;
    String note;
    String description;

    String awwa_class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ofmpoi_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        loading = (RelativeLayout) activity.findViewById(R.id.loading_poi_info_activity);


        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.list_hydrant_info);
        recyclerView.setNestedScrollingEnabled(false);
        mAdapter = new Poi_Info_Adapter(poi_infoList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    Log.d("RecyclerView", "scroll up");
                }
                else
                    Log.d("RecyclerView", "scroll down");
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // TapListener ProfImgPic to Request Original Image
        ImageView imageView = (ImageView) findViewById(R.id.prof_img_picBackground);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before images have arrived the tap does nothing; afterwards it opens the Large
                // URL of the first photo, titled with the current toolbar title.
                if (flickrImages != null && !flickrImages.isEmpty()) {
                    Intent intent = new Intent(activity, ImageViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", flickrImages.get(0).getUrl());
                    bundle.putString("title", "" + getSupportActionBar().getTitle());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        });

        final XMLInfoParser xmlInfoParser = new XMLInfoParser();

        // Get Node ID from the extras, where title is the Node Type
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and the loading overlay stays. With extras, "title"
        // must be present because equals is called on it; only the fire water pond label passes
        // true to the parser.
        if (bundle != null) {
            Log.d("OFM Info", "Get ID");

            node_id = bundle.getString("id");
            if (bundle.getString("title").equals(getResources().getString(R.string.hydrant_fire_water_pond))) {
                xmlInfoParser.getInfo(this, node_id, true);
            } else {
                xmlInfoParser.getInfo(this, node_id, false);
            }

            // The image lookup runs alongside the tag parsing; the two meet only in this
            // activity's fields and views.
            ImageGrabber imageGrabber = new ImageGrabber();
            imageGrabber.getInfo(this, node_id);
        }
    }

    /**
     * Each item must be an Element whose k and v attributes form one tag. Rows are built only when
     * an emergency tag was seen, since setRows dereferences emergency; otherwise the list stays
     * empty and the loading overlay remains.
     */
    public void parseData(NodeList nodeList) {

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            Log.d("XMLInfo", "get List: " + element.getAttribute("k") + " " + element.getAttribute("v"));
            setData(element.getAttribute("k"), element.getAttribute("v"));
        }

        if (emergency != null) {
            setRows();
        }
    }

    /**
     * Compares the key against every known tag in turn; some fields take several keys, e.g.
     * couplings:diameters and fire_hydrant:couplings both set couplings, so whichever comes later
     * in the node list wins. Unknown keys are ignored.
     */
    public void setData(String key, String value) {

        if (key.equals("description")) {
            description = value;
        }

        if (key.equals("emergency")) {
            emergency = value;
        }

        if (key.equals("couplings:diameters") || key.equals("fire_hydrant:couplings")) {
            couplings = value;
        }

        if (key.equals("couplings:type") || key.equals("fire_hydrant:coupling_type")) {
            coupling_type = value;
        }

        if (key.equals("fire_hydrant:diameter")) {
            diameter = value;
        }

        if (key.equals("flow_rate") || key.equals("fire_hydrant:flow_capacity")) {
            flow_capacity = value;
        }

        if (key.equals("couplings")) {
            coupling_count = value;
        }

        if (key.equals("water_tank:volume")) {
            hydrant_volume = value;
        }

        if (key.equals("fire_hydrant:position")) {
            position = value;
        }

        if (key.equals("fire_hydrant:pressure")) {
            pressure = value;
        }

        if (key.equals("fire_hydrant:type")) {
            type = value;
        }

        if (key.equals("operator")) {
            operator = value;
        }

        if (key.equals("ref")) {
            ref = value;
        }

        if (key.equals("survey:date")) {
            survey = value;
        }

        if (key.equals("note")) {
            note = value;
        }

        if (key.equals("water_volume")) {
            volume = value;
        }

        if (key.equals("pillar:type")) {
            // Maps the tag value to a localised label by fixed index into
            // hydrant_pillartype_array; any other value leaves pillar_type as it was.
            switch (value) {
                case "dry_barrel":
                    pillar_type = getResources().getStringArray((R.array.hydrant_pillartype_array))[1];
                    break;
                case "wet_barrel":
                    pillar_type = getResources().getStringArray((R.array.hydrant_pillartype_array))[2];
                    break;
            }
        }

        if (key.equals("water_source")) {
            // Reset to empty first, so an unmatched value still yields a water source row with
            // empty text.
            water_source = "";
            for (int i = 0; i < getResources().getStringArray(R.array.hydrant_watersource_array_data).length; i++) {
                if (getResources().getStringArray(R.array.hydrant_watersource_array_data)[i].equals(value)) {
                    // The display array is one entry ahead of the data array: a match at data
                    // index 0 takes display entry 1.
                    water_source = getResources().getStringArray(R.array.hydrant_watersource_array)[i + 1];
                    break;
                }
            }
        }

        if (key.equals("name")) {
            name = value;
        }

        if (key.equals("fire_hydrant:awwa_class")) {
            awwa_class = value;
        }

    }


    /**
     * Precondition: emergency is non-null. Sets the toolbar title from emergency and, for fire
     * hydrants, from the hydrant type, then appends rows in the order of the if blocks below,
     * which is the order on screen.
     */
    public void setRows() {

        // An emergency value outside these four leaves the toolbar title unchanged.
        if (emergency.equals("fire_hydrant")) {
            if (type != null) {
                if (type.equals("pillar")) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_pillar));
                } else if (type.equals("underground")) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_underground));
                } else if (type.equals("wall")) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_wall));
                } else if (type.equals("pond")) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_pond));
                } else {
                    getSupportActionBar().setTitle(getResources().getString(R.string.hydrant));
                }
            } else {
                getSupportActionBar().setTitle(getResources().getString(R.string.hydrant));
            }
        } else if (emergency.equals("suction_point")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_suction_point));
        } else if (emergency.equals("water_tank")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_tank));
        } else if (emergency.equals("fire_water_pond")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.hydrant_fire_water_pond));
        }

        // Survey Date
        if (survey != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_survey), survey);
            poi_infoList.add(poi_info);
        }

        if (pillar_type != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_pillar_type), pillar_type);
            poi_infoList.add(poi_info);
        }
        if (water_source != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_water_source), water_source);
            poi_infoList.add(poi_info);
        }

        // Diameter mm
        if (diameter != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_diameter), diameter + " mm");
            poi_infoList.add(poi_info);
        }

        // Position
        if (position != null) {
            String pos = null;
            // Values other than these four leave pos null, yet a position row is still added.
            if (position.equals("lane")) {
                pos = getResources().getString(R.string.hydrant_lane);
            } else if (position.equals("parking_lot")) {
                pos = getResources().getString(R.string.hydrant_parking_lot);
            } else if (position.equals("sidewalk")) {
                pos = getResources().getString(R.string.hydrant_sidewalk);
            } else if (position.equals("green")) {
                pos = getResources().getString(R.string.hydrant_green);
            }
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_position), pos);
            poi_infoList.add(poi_info);
        }

        // Pressure bar
        if (pressure != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_pressure), pressure + " bar");
            poi_infoList.add(poi_info);
        }

        // Volume
        if (hydrant_volume != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_volume), hydrant_volume);
            poi_infoList.add(poi_info);
        }

        // Flow Capacity
        if (flow_capacity != null) {
            String flow;
            // Only a plain digit string is converted; anything else is shown as written. The
            // factor 100/6 equals 1000/60, turning cubic metres per hour into litres per minute:
            // "60" gives 1000, shown as "1000l/min ". A digit string beyond int range makes
            // Integer.valueOf throw NumberFormatException.
            if (flow_capacity.matches("\\d+")) {
                int l = (int) (Math.round((100.0 / 6.0) * (Integer.valueOf(flow_capacity))));
                flow = l + "l/min ";
            } else {
                flow = flow_capacity;
            }
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_flow_capacity), flow);
            poi_infoList.add(poi_info);
        }

        // Coupling Count
        if (coupling_count != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_coupling_count), coupling_count);
            poi_infoList.add(poi_info);
        }

        // Coupling Type
        if (coupling_type != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_coupling_type), coupling_type);
            poi_infoList.add(poi_info);
        }

        // Coupling Diameter
        if (couplings != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_couplings), couplings);
            poi_infoList.add(poi_info);
        }

        // Operator
        if (operator != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_operator), operator);
            poi_infoList.add(poi_info);
        }

        // Referenz Nummer
        if (ref != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_ref), ref);
            poi_infoList.add(poi_info);
        }

        // Volume m^3
        if (volume != null) {
            String vol;
            // Digit strings are taken as litres and rounded to whole cubic metres: "2500" gives
            // 2.5, Math.round makes it 3, shown as "3 m³"; values under 500 round to 0.
            if (!volume.matches("\\d+")) {
                Log.d("Letter in Volume", "" + volume);
                vol = volume;
            } else {
                int l = (int) (Math.round(Integer.valueOf(volume) / 1000.00));
                vol = l + " m" + (char) 0x00B3;
            }

            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_volume), vol);
            poi_infoList.add(poi_info);
        }

        // Note
        if (note != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_note), note);
            poi_infoList.add(poi_info);
        }

        // Description
        if (description != null) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_note), description);
            poi_infoList.add(poi_info);
        }

        // When no field produced a row, a single no-data row is shown instead of an empty list.
        if (poi_infoList.isEmpty()) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_no_data), "");
            poi_infoList.add(poi_info);
        }

        if (poi_infoList.isEmpty()) {
            Poi_Info poi_info = new Poi_Info(getResources().getString(R.string.hydrant_no_data), "");
            poi_infoList.add(poi_info);
        }

        // Tells the adapter the shared list changed, then replaces the loading overlay with the
        // list.
        mAdapter.notifyDataSetChanged();

        loading.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }


}
