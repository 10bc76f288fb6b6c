/*
 * Top level of the area plan: lists all villages from the database as a searchable list and opens
 * the street list for a tapped village. The title is set to "Gebietsplan" each time the view is
 * created. Village data is read from the database only while the name list is empty, so a reused
 * fragment instance keeps its rows. A tap finds the village record by its shown name and replaces
 * the list container with a StreetListFragment carrying the village name, postcode and id.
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

import at.jst.fireyak.R;
import at.jst.fireyak.database.houses.MyDatabase;
import at.jst.fireyak.database.houses.Orte;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VillageListFragment extends ListFragment implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private List<String> ViewOrte = new ArrayList<String>();
    /**
     * Village ids in the same order as the names in ViewOrte.
     */
    private List<Integer> ortID = new ArrayList<Integer>();
    List<Orte> orte = new LinkedList<Orte>();
    ArrayAdapter<String> arrayAdapter;
    Filter filter;
    boolean mDuelPane;
    FrameLayout fl;
    ActionBar actionBar;
    int mCurCheckPosition = 0;
    Menu menu;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Resets the title whenever this list is shown, since the street and house lists set it to
        // a village or street name.
        actionBar.setTitle("Gebietsplan");


        // Loads only when empty, so reattaching keeps the existing lists without duplicates; with
        // no villages in the database it queries again each time.
        if (ViewOrte.isEmpty()) {
            MyDatabase database = new MyDatabase(getActivity());
            orte = database.getOrte();

            for (Orte tmpOrt : orte
                    ) {
                ViewOrte.add(tmpOrt.getName());
                ortID.add(tmpOrt.getId());
            }
        }


        // A new adapter is made each time over the same retained name list.
        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ViewOrte);

        setListAdapter(arrayAdapter);


        // Typing into the list does not filter; only the search view feeds the filter.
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
        MenuItemCompat.collapseActionView(lSearch);
        searchView.setQuery("", false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Ortsname...");
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.clearFocus();

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurCheckPosition);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        for (Orte tmpOrt : orte
                ) {
            // Position refers to the filtered adapter, so the village is matched by name; villages
            // sharing a name each trigger getStreet.
            if (tmpOrt.getName().equals(arrayAdapter.getItem(position))) {

                String ortsname = tmpOrt.getName();
                int ortId = tmpOrt.getId();
                String plz = tmpOrt.getPLZ();

                getStreet(ortId, ortsname, plz);
                // The title shows the tapped village's name.
                actionBar.setTitle(tmpOrt.getName());
            }
        }


    }

    /**
     * Its keys "Ortsname", "PLZ" and "ID" are the ones StreetListFragment reads.
     */
    void getStreet(int ID, String Name, String PLZ) {
        Bundle bundle = new Bundle();
        bundle.putString("Ortsname", Name);
        bundle.putString("PLZ", PLZ);
        bundle.putInt("ID", ID);

        Fragment fragment = new StreetListFragment();
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();


        Configuration config = getActivity().getResources().getConfiguration();
        // Portrait puts the street list in the slide-up container and landscape in the villages
        // pane, with tag "streetlist" as HouseListFragment uses on back.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ft.replace(R.id.content_slideup, fragment, "streetlist");
        } else {
            ft.replace(R.id.villages, fragment, "streetlist");
        }
        ft.commit();

    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Filtering runs asynchronously on the adapter; true marks the change as handled.
        filter.filter(s);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // False leaves submit to the search view's default behaviour.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
