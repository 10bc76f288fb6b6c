/*
 * Builds a details list with a summary row first, then one row per pump marker taken from the map
 * fragment, then a final fire-destination row. onCreateView reads tube count, distance and
 * elevation from the fragment arguments and copies markers from the OsmFragment found by id. It
 * fills infos and hands it to pumpAdapter, which picks one of three row layouts by position.
 * Tapping a pump or destination row asks MainActivity to move the map to that marker, and the back
 * key calls changeToWaterline(false). The hosting activity must be a MainActivity with an
 * OsmFragment at R.id.osmapView.
 */
package at.jst.fireyak.hydrocalculate.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.map.OsmFragment;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.Marker;

public class CalculationDetailsFragment extends Fragment {

    public int tubes;
    public int distance;
    public int elevation;
    public List<Marker> pumps;
    Marker fire_destination;
    OsmFragment osmFragment;
    ListView pumpen;

    Bundle bundle = new Bundle();
    ArrayList<Items> infos = new ArrayList<Items>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_hydrocalculate_details, container, false);

        final Activity act = getActivity();

        // The map fragment must already be attached here. Its pumps list is shared by reference,
        // so row types and click handling follow that list's current size.
        osmFragment = (OsmFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.osmapView);

        pumps = osmFragment.pumps;
        fire_destination = osmFragment.markerDestination;

        // getArguments must return a bundle here. A missing key makes getInt return 0.
        bundle = getArguments();

        // The stored count is the argument plus one; for example, tube 3 gives tubes 4, shown as
        // "ca. 4" in the summary row.
        tubes = bundle.getInt("tube") + 1;
        distance = bundle.getInt("distance");
        elevation = bundle.getInt("elevation");

        // first entry is a placeholder for the summary header row
        infos.add(new Items("hello", "info_hello"));

        // Counting starts at 1 because row 0 is the summary, so the pump at list index 0 is
        // labelled "Pumpe 1" and sits at row 1.
        int i=1;
        for (Marker m : pumps) {
            // Snippet and sub-description are joined with a <br>, then every <br> becomes a
            // newline so the TextView shows separate lines.
            String itemInfo = (m.getSnippet() + "<br>" + m.getSubDescription()).replace("<br>", "\n");
            infos.add(new Items("Pumpe " + i, itemInfo));
            i++;
        }

        // The destination row is always last, at index pumps.size() + 1; getItemViewType and the
        // click handler both rely on that position.
        infos.add(new Items("Brandobjekt", fire_destination.getSnippet().replace("<br>", "\n")));


        pumpen = (ListView) root.findViewById(R.id.pumpen);

        pumpen.setAdapter(new pumpAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_1, infos));

        pumpen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position p maps to pumps index p - 1. With 2 pumps, positions 1 and 2 move to
                // those pumps, and position 3 gives i = 2, which is not below the size, so the map
                // moves to the destination.
                if (position > 0) {
                    Log.d("Position", "" + position);
                    final int i = position - 1;
                    if (i < pumps.size()){
                        Marker marker = pumps.get(i);
                        ((MainActivity) act).movetopump(marker);
                    }
                    else{
                        ((MainActivity) act).movetopump(fire_destination);
                    }
                }
            }
        });


        // The root view must hold focus in touch mode to receive key events; without this the
        // back-key listener is not called.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Handling only ACTION_DOWN makes one press act once, and returning true consumes
                // the event so the default back handling does not also run.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    ((MainActivity) act).changeToWaterline(false);
                    return true;
                }
                return false;
            }
        });

        return root;
    }

    class pumpAdapter extends ArrayAdapter<Items> {
        private LayoutInflater inflater= null;
        private ArrayList<Items> items;

        public pumpAdapter(Context context, int fregat_row, ArrayList<Items> objects){
            super(context, fregat_row, objects);
            inflater = LayoutInflater.from(context);
            items = objects;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a pump row, 1 the summary and 2 the destination. ListView recycles a
            // convertView only into rows of the same type, so the tag cast in getView matches the
            // holder class.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // the first row is the summary header
            if (position == 0) {
                return 1;
            }
            // rows after the pumps show the fire destination, the others the pumps
            else {
                // With 2 pumps, position 3 is greater than 2 and gets the destination layout,
                // while positions 1 and 2 get pump rows.
                if (position > pumps.size()){
                    return 2;
                }
                else {
                    return 0;
                }
            }
        }

        @Override
        public Items getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            ViewHolder holder;
            ViewInfoHolder viewInfoHolder;

            // A new row inflates the layout for its type and caches its TextViews in a holder
            // stored as the view's tag; a recycled row reads that tag back instead of searching
            // again.
            if (convertView == null) {

                holder = new ViewHolder(); ;
                viewInfoHolder = new ViewInfoHolder();

                if (type == 0) {
                    Log.d("Type", "0");
                    convertView = inflater.inflate(R.layout.row_pumps, null);

                    holder.textView1 = (TextView) convertView.findViewById(R.id.txt_title);
                    holder.textView2 = (TextView) convertView.findViewById(R.id.txt_info);
                    convertView.setTag(holder);
                }
                else if (type == 1){

                    Log.d("Type1", "set TextViews");

                    convertView = inflater.inflate(R.layout.row_details, null);

                    viewInfoHolder.textView1 = (TextView) convertView.findViewById(R.id.row_length);
                    viewInfoHolder.textView2 = (TextView) convertView.findViewById(R.id.row_elevation);
                    viewInfoHolder.textView3 = (TextView) convertView.findViewById(R.id.row_tubes);
                    viewInfoHolder.textView4 = (TextView) convertView.findViewById(R.id.row_pumps);

                    convertView.setTag(viewInfoHolder);
                }
                else if (type==2){
                    Log.d("Type", "2");

                    convertView = inflater.inflate(R.layout.row_firepoint, null);

                    holder.textView1 = (TextView) convertView.findViewById(R.id.txt_title);
                    holder.textView2 = (TextView) convertView.findViewById(R.id.txt_info);
                    convertView.setTag(holder);
                }
            }else{
                Log.d("Holder", "hello" + type);

                if (type == 0) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    holder = null;
                }
                if(type ==2){
                    holder = (ViewHolder) convertView.getTag();
                }
                if (type == 1) {
                    viewInfoHolder = (ViewInfoHolder) convertView.getTag();
                } else {
                    viewInfoHolder = null;
                }
            }

            Items item = items.get(position);
            if (item !=null){

                if (type == 0) {
                    holder.textView1.setText(item.data1);
                    holder.textView2.setText(item.data2);
                    Log.d("Type", "0");
                }
                else if (type ==2){
                    //new firepointview

                    holder.textView1.setText(item.data1);
                    holder.textView2.setText(item.data2);
                    Log.d("Type", "0");

                }
                else if (type == 1){
                    Log.d("Type", "1");
                    // The summary row ignores its placeholder item and shows the fragment fields
                    // instead.
                    viewInfoHolder.textView1.setText("~ " + distance + " m");
                    viewInfoHolder.textView2.setText("~ " + elevation + " m");
                    viewInfoHolder.textView3.setText("ca. " + tubes);
                    // The pump count shown is the marker count plus one; for example, 2 markers
                    // display "ca. 3".
                    viewInfoHolder.textView4.setText("ca. " + (pumps.size()+1));
                }
            }
            return convertView;
        }

        /**
         * Caches the four summary TextViews: length, elevation, tubes and pumps.
         */
        private class ViewInfoHolder{
            TextView textView1;
            TextView textView2;
            TextView textView3;
            TextView textView4;

            @Override
            public String toString(){
                return "-";
            }
        }

        /**
         * Caches title and info TextViews, shared by pump and destination rows.
         */
        private class ViewHolder {
            TextView textView1;
            TextView textView2;

            @Override
            public String toString() {
                return "-";
            }
        }
    }


}
