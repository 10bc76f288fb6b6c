/*
 * Shows a list of incidents next to a map inside this fragment. onCreateView places an EinsatzMap
 * in the einsatzMapView container, starts a load through FetchWastlData with this fragment as
 * target, and wires the list, buttons and menu. filladapter installs a list of EinsatzData into
 * the horizontal list. The first row drawn is geocoded once automatically, and a tap on any row
 * geocodes that row. Either path then reveals the navigation button, plus the village-plan button
 * when the VILLAGES preference is on. The navigation button reads the map's emergency marker, so
 * it depends on a prior geocode, and viewchange arranges the two panes by screen orientation.
 */
package at.jst.fireyak.wastl_plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;

import io.codetail.widget.RevealLinearLayout;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

public class Einsatz extends Fragment {
    EinsatAdapter adapter_einsatz;
    FetchWastlData getWastl = new FetchWastlData();
    TextView txt_token,txt_no_einsatz;
    SharedPreferences preferences;
    EinsatzMap mapFragment;
    Button btn_navigation,btn_villageplan;
    /**
     * Holds this fragment so the anonymous menu listeners can pass it to getJson, where this would
     * refer to the listener itself.
     */
    Einsatz einsatz;
    TwoWayView lvTest;
    RevealLinearLayout linearLayoutmain,linearLayoutright;
    FrameLayout leftlayout;
    ProgressBar progressBar;
    /**
     * Starts false and is only ever set to true in getView, so the automatic geocode of row 0
     * happens once per fragment instance, even if filladapter is called again later.
     */
    boolean  filladapter=false;



    public static Einsatz newInstance(String param1, String param2) {
        Einsatz fragment = new Einsatz();
        Bundle args = new Bundle();
        return fragment;
    }
    public Einsatz() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_einsatz, container, false);
        setHasOptionsMenu(true);
        // Must be assigned before enable_buttons can run, since that method reads the VILLAGES
        // flag from it.
        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The map lives in the einsatzMapView container, and every later lookup finds it by that
        // id and casts it to EinsatzMap.
        fragmentTransaction.replace(R.id.einsatzMapView, new EinsatzMap());
        fragmentTransaction.commitAllowingStateLoss();

        txt_token=(TextView) rootView.findViewById(R.id.einsatz_token_view);
        txt_no_einsatz=(TextView) rootView.findViewById(R.id.kein_einsatz);
        progressBar=(ProgressBar) rootView.findViewById(R.id.loading_einsatz_progress);
        // Starts loading with both flags false; the history menu item repeats this call with the
        // first flag true.
        getWastl.getJson(getActivity(), this,false,false);
        einsatz=this;
        lvTest = (TwoWayView) rootView.findViewById(R.id.lveinsaetze);
        btn_navigation= (Button) rootView.findViewById(R.id.btn_einsatz_navigation);
        btn_villageplan= (Button) rootView.findViewById(R.id.btn_einsatz_villageplan);
        lvTest.setSelector(getResources().getDrawable(R.drawable.twowayview));


        lvTest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // adresse_2 holds the PLZ and Ort text and adresse_1 the street and number (see
                // getView), so the query reads PLZ Ort Strasse Nummer1, the same order used for
                // the automatic first-row geocode.
                TextView txt_adress_1 = (TextView) view.findViewById(R.id.row_einsatz_adresse_2);
                TextView  txt_adress_2 = (TextView) view.findViewById(R.id.row_einsatz_adresse_1);
                lvTest.smoothScrollToPositionFromOffset(i, i-1);
                mapFragment = (EinsatzMap) getActivity().getSupportFragmentManager().findFragmentById(R.id.einsatzMapView);
                mapFragment.geocodeAdress(txt_adress_1.getText().toString() + " " + txt_adress_2.getText().toString());
                enable_buttons();
                Log.d("Einsatz",i+" "+txt_adress_1.getText().toString()+" "+txt_adress_2.getText().toString());
            }
        });
        btn_navigation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mapFragment = (EinsatzMap) getActivity().getSupportFragmentManager().findFragmentById(R.id.einsatzMapView);
                Intent i;
                // Builds a google.navigation URI from the emergency marker's coordinates, e.g.
                // latitude 1.5 and longitude 2.5 give q=1.5,2.5. This needs the marker to have a
                // position, and the button only becomes visible through enable_buttons after a
                // geocode request.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+mapFragment.emergency.getPosition().getLatitude()+","+mapFragment.emergency.getPosition().getLongitude()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            }
        });

        btn_villageplan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               ((MainActivity)getActivity()).changeToVillagelist(false);
            }
        });
        linearLayoutmain= (RevealLinearLayout) rootView.findViewById(R.id.einsatz_main_layout);
        linearLayoutright= (RevealLinearLayout) rootView.findViewById(R.id.einsatz_right_layout);
        leftlayout=(FrameLayout) rootView.findViewById(R.id.einsatz_left_layout);

        // The display size is read once here, and viewchange later sizes the panes from its larger
        // side.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        width=size.x;
        height=size.y;


        // Runs only after width, height and all three layouts have been set, which viewchange
        // relies on.
        viewchange();


        return rootView;
    }
    /**
     * Called after each geocode request, from a row tap or the first row render. Navigation is
     * always shown, and the village plan only when the VILLAGES preference is true (default
     * false).
     */
    public void  enable_buttons(){

        btn_navigation.setVisibility(View.VISIBLE);
        if (preferences.getBoolean("VILLAGES",false)){
            btn_villageplan.setVisibility(View.VISIBLE);
        }
        else {
            btn_villageplan.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the whole adapter with a new one over the given list, hides the loading spinner and
     * shows the no-incident text only when the list is empty. An empty list draws no row 0, so no
     * automatic geocode happens.
     */
    public void filladapter(ArrayList<EinsatzData> einsatzData){
        adapter_einsatz=new EinsatAdapter(getActivity().getBaseContext(),einsatzData);
        lvTest.setAdapter(adapter_einsatz);
        progressBar.setVisibility(View.GONE);
        if ( adapter_einsatz.isEmpty()){
            txt_no_einsatz.setVisibility(View.VISIBLE);
        }
        else {
            txt_no_einsatz.setVisibility(View.GONE);
        }
    }
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /**
     * Renders each EinsatzData as a row_einsatz view. Rows are recycled, so every optional
     * TextView is first set GONE and only made VISIBLE when its source field is non-empty, to
     * avoid keeping a previous row's state.
     */
    class EinsatAdapter extends ArrayAdapter<EinsatzData> {
        public EinsatAdapter(Context context, ArrayList<EinsatzData> users) {
            super(context, 0, users);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            EinsatzData user = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_einsatz, parent, false);
            }

            // The postal code gets a trailing space only when present, so an empty PLZ with Ort X
            // yields X without a leading space. PLZ, Objekt, Strasse, Ort, Bemerkung,
            // EinsatzErzeugt and Alarmstufe are dereferenced below, so each must be non-null.
            String plz = "";
            if (user.PLZ.length() > 0) {
                plz = user.PLZ + " ";
            }


            TextView txt_alarmstufe=  (TextView) convertView.findViewById(R.id.row_einsatz_alarmstufe);
            txt_alarmstufe.setText(" "+user.Alarmstufe+" ");
            setEinsatzstufeColor(txt_alarmstufe, user.Alarmstufe);
            ((TextView) convertView.findViewById(R.id.row_einsatz_meldebild)).setText(user.Meldebild);
            TextView objekt = (TextView) convertView.findViewById(R.id.row_einsatz_objekt);
            objekt.setText(user.Objekt);
            objekt.setVisibility(View.GONE);
            if (user.Objekt.length() > 0) {
                objekt.setVisibility(View.VISIBLE);
            }
            TextView Strasse=(TextView) convertView.findViewById(R.id.row_einsatz_adresse_1) ;
            // Visibility depends on Strasse alone, so a house number without a street stays
            // hidden.
            Strasse.setText(user.Strasse+" "+user.Nummer1);
            Strasse.setVisibility(View.GONE);
            if (user.Strasse.length() > 0) {
                Strasse.setVisibility(View.VISIBLE);
            }
            TextView txt_adress2= (TextView) convertView.findViewById(R.id.row_einsatz_adresse_2);
            txt_adress2.setText(plz+user.Ort);
            txt_adress2.setVisibility(View.GONE);
            if (user.PLZ.length() > 0||user.Ort.length() > 0) {
                txt_adress2.setVisibility(View.VISIBLE);
            }
            TextView txt_Bemerkung=(TextView) convertView.findViewById(R.id.row_einsatz_bemerkung_2);
            txt_Bemerkung.setText(user.Bemerkung);
            txt_Bemerkung.setVisibility(View.GONE);
            if (user.Bemerkung.length()> 0) {
                txt_Bemerkung.setVisibility(View.VISIBLE);
            }
            TextView txt_dateTime = (TextView) convertView.findViewById(R.id.row_einsatz_date_time);
            // Every T is replaced by a space, so a date-time value written with a T separator
            // shows date and time separated by a space.
            txt_dateTime.setText(user.EinsatzErzeugt.replace("T"," "));
            txt_dateTime.setVisibility(View.VISIBLE);
            // getView can run many times for position 0 while scrolling or relayouting, so the
            // flag limits this automatic map update to the first time.
            if (position==0&&!filladapter){

                mapFragment = (EinsatzMap) getActivity().getSupportFragmentManager().findFragmentById(R.id.einsatzMapView);
                mapFragment.geocodeAdress(txt_adress2.getText().toString() + " " + Strasse.getText().toString());
                enable_buttons();
                filladapter=true;
            }
            return convertView;
        }
    }
    /**
     * Checked in the order T, B, S, so a value with both T and B gets the T colour. Any other
     * value gets no background colour.
     */
    public  void setEinsatzstufeColor(TextView tw_object,String alarmstufe){
        if (alarmstufe.contains("T")){
            tw_object.setBackgroundColor(Color.parseColor("#2962FF"));
        }else  if (alarmstufe.contains("B")){
            tw_object.setBackgroundColor(Color.parseColor("#D50000"));
        }else  if (alarmstufe.contains("S")){
            tw_object.setBackgroundColor(Color.parseColor("#64DD17"));
        }else{
            tw_object.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    int width,height;
    /**
     * Sizes the two panes from the larger screen side, so the result does not depend on which
     * field holds it. In landscape both panes get half side by side, e.g. 1920 gives 960 each. In
     * portrait the right pane gets a third as its height (1920 gives 640) and the left pane wraps
     * its content.
     */
    public void viewchange(){
        int max_length=width;
        if ( width<height){
            max_length=height;
        }
        // Skips resizing when called before onCreateView has looked the layouts up.
        if (linearLayoutmain!=null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearLayoutmain.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(max_length/2,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(max_length/2,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                linearLayoutright.setLayoutParams(param);
                leftlayout.setLayoutParams(param2);
            } else {

                linearLayoutmain.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        max_length / 3);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayoutright.setLayoutParams(param);
                leftlayout.setLayoutParams(param2);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // hide keybord
        View view = getActivity().getCurrentFocus();
        if (view!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // On this screen search is hidden and the history and reload actions are shown.
        menu.findItem(R.id.action_search).setVisible(false);
        MenuItem menuItem_history=menu.findItem(R.id.action_history);
        menuItem_history.setVisible(true);
        menuItem_history.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Same load as in onCreateView but with the first flag true. Returning
                        // false lets normal menu handling continue.
                        getWastl.getJson(getActivity(), einsatz, true,false);
                        return false;
                    }
                }
        );
        MenuItem menuItemreload=menu.findItem(R.id.action_reload);
        menuItemreload.setVisible(true);
        menuItemreload.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        mapFragment = (EinsatzMap) getActivity().getSupportFragmentManager().findFragmentById(R.id.einsatzMapView);
                        // The old emergency marker is removed and the map redrawn before
                        // reloading, so the previous position does not stay on screen while new
                        // data arrives.
                        mapFragment.osmapView.getOverlays().remove(mapFragment.emergency);
                        mapFragment.osmapView.invalidate();
                        getWastl.getJson(getActivity(), einsatz, false,false);
                        return false;
                    }
                }
        );


        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Hides the map-specific actions and the wiki help item of the shared main menu on this
        // screen.
        menu.findItem(R.id.action_map_clear_view).setVisible(false);
        menu.findItem(R.id.action_map_download_view).setVisible(false);
        menu.findItem(R.id.action_map_download_watermarkers).setVisible(false);
        menu.findItem(R.id.action_help_ofmwiki).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {

            // Opens the OpenFireMap wiki page through a view intent and consumes the event; all
            // other ids go to the superclass.
            case R.id.action_help_ofmwiki:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://wiki.openstreetmap.org/wiki/OpenFireMap"));
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
