/*
 * Lists the streets of one village with search, opens the house list for a tapped street and moves
 * the map there. Its arguments come from VillageListFragment: village name, postcode and village
 * id under "ID". Streets are loaded from the database and kept when their village matches. A tap
 * builds an address of postcode, village and street and passes it to HouseListFragment with the
 * village data, so that list can rebuild this one on back. The back key returns to the village
 * list through MainActivity.
 */
package at.jst.fireyak.villageplan;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.database.houses.MyDatabase;
import at.jst.fireyak.database.houses.Strassen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StreetListFragment extends ListFragment implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    /**
     * Holds street names only, so two streets with the same name appear as two identical rows.
     */
    private List<String> ViewStrassen = new ArrayList<String>();
    List<Strassen> strassen = new LinkedList<Strassen>();
    ArrayAdapter<String> arrayAdapter;
    Filter filter;
    FrameLayout fl;
    ActionBar actionBar;
    Context context;
    Bundle bundle = new Bundle();
    int mCurCheckPosition = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Replaces the default Bundle; the village name, postcode and id are all read from these
        // arguments.
        bundle = getArguments();
        View target =getView();
        // Focus on the root view is needed for the key listener below to get the back key.
        target.setFocusableInTouchMode(true);
        target.requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // go back to the village list
                            ((MainActivity) getActivity()).changeToVillagelist(false);
                            return true;
                    }
                }
                return false;
            }
        });
        super.onActivityCreated(savedInstanceState);
        strassen = null;
        // Cleared before refilling so a repeated onActivityCreated does not duplicate rows.
        ViewStrassen.clear();
        MyDatabase database = new MyDatabase(getActivity());
        strassen = database.getStrassen();

        for (Strassen tmpStreet : strassen
                ) {

            // Bundle.getInt returns 0 for a missing "ID", so the list then holds only streets
            // whose village is 0.
            if (tmpStreet.getOrt() == bundle.getInt("ID")) {
                ViewStrassen.add(tmpStreet.getName());
                String showStreet = " " + tmpStreet.getName();
            }
        }


        // The adapter wraps ViewStrassen directly; rows follow database order.
        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ViewStrassen);

        setListAdapter(arrayAdapter);

        // Built-in text filtering is off; the search view drives the adapter's filter instead.
        getListView().setTextFilterEnabled(false);
        filter = arrayAdapter.getFilter();

        setHasOptionsMenu(true); //enable options menu in fragment

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main, menu);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        MenuItem lSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(lSearch);
        // The search item is collapsed and emptied on each menu build so the village query does
        // not carry into this list.
        MenuItemCompat.collapseActionView(lSearch);
        searchView.setQuery("", false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Straßenname...");
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.clearFocus();


        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCurCheckPosition is never changed in this class, so 0 is saved.
        outState.putInt("curChoice", mCurCheckPosition);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        for (Strassen tmpStreet : strassen) {
            // Position indexes the filtered adapter, so the street is found again by name and
            // village; each street matching both opens the house list, and the last one's name
            // stays as the title.
            if (tmpStreet.getName().equals(arrayAdapter.getItem(position)) && tmpStreet.getOrt() == bundle.getInt("ID")) {
                getHouse(tmpStreet.getId(), tmpStreet.getName(),tmpStreet.getLat(),tmpStreet.getLon());
                actionBar.setTitle(tmpStreet.getName());

            }
        }


    }

    /**
     * Example: postcode 1234, village Town and street Main give the address "1234 Town Main".
     */
    void getHouse(long ID, String Name, double lat, double lon) {
        String adress = bundle.getString("PLZ") + " " + bundle.getString("Ortsname") + " " + Name;
        Bundle bundle2 = new Bundle();
        // The village id travels as "OrtsID" so HouseListFragment can restore it under "ID" when
        // it rebuilds this list.
        bundle2.putInt("OrtsID", bundle.getInt("ID"));
        bundle2.putString("PLZ", bundle.getString("PLZ"));
        bundle2.putString("Ortsname", bundle.getString("Ortsname"));
        bundle2.putString("Adress", adress);
        // HouseListFragment keeps only houses whose street equals this id.
        bundle2.putLong("ID_Strasse", ID);

        Fragment fragment = new HouseListFragment();
        fragment.setArguments(bundle2);

        FragmentTransaction ft = getFragmentManager().beginTransaction();


        Configuration config = getActivity().getResources().getConfiguration();
        // Portrait uses the slide-up container and landscape the villages pane, matching the
        // container this list was placed in.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ft.replace(R.id.content_slideup, fragment, "houselist");
        } else {
            ft.replace(R.id.villages, fragment, "houselist");
        }
        // After the commit is scheduled, MainActivity moves the map using the address, coordinates
        // and street id.
        ft.commit();

        ((MainActivity) getActivity()).changemap(adress,lat, lon, ID);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The filter runs on the adapter's own thread; true marks the change as handled.
        filter.filter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // False leaves submit to the search view's default handling.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
