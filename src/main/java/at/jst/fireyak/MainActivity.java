/*
 * Hosts the app's main screen: a map container plus a navigation drawer that swaps side-panel
 * fragments (village list, hydraulic calculation) and replacement fragments for the map
 * (AddWaterPoi, Einsatz) in and out. Setup runs only once permissions are present. Before Android
 * 6.0 onCreate calls it directly; otherwise it goes through checkPermissions, possibly on a later
 * onResume. Setup probes a companion package and the SIM or locale country to set enable flags,
 * and checkRights turns those flags into visible drawer items. The addpoi and wastl flags record
 * what the map container holds, and setMapFragment puts an OsmFragment back before code casts to
 * it. The chosen drawer item is kept under DRAWER_KEY in the default shared preferences, so
 * getSaveState can rebuild it or re-check it.
 */
package at.jst.fireyak;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.jst.fireyak.Changelog.ChangeLog;
import at.jst.fireyak.addhydrant.AddWaterPoi;
import at.jst.fireyak.helper.Prompts.AppRater;
import at.jst.fireyak.helper.Prompts.Permissions;
import at.jst.fireyak.helper.Prompts.Utils;
import at.jst.fireyak.helper.ViewActions.ViewChanger;
import at.jst.fireyak.hydrocalculate.Fragments.CalculateFragment;
import at.jst.fireyak.map.OsmFragment;
import at.jst.fireyak.settings.SettingsActivity;
import at.jst.fireyak.villageplan.VillageListFragment;
import at.jst.fireyak.wastl_plugin.Einsatz;
import at.jst.fireyak.wastl_plugin.FetchWastlData;
import at.jst.fireyak.weather.Weather;

import com.konifar.fab_transformation.FabTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    Permissions checkPermission = new Permissions();

    //new version-ID from Gebietsplanplugin
    final int versionCodeGebietsplan = 2;

    /**
     * Assigned in setupApp and read by removeBackStack, so clearing the back stack before setupApp
     * has run would dereference null.
     */
    FragmentManager fm;
    FragmentTransaction ft;

    FloatingActionButton fab_layer;
    FloatingActionButton fab_location;
    CardView sheet;
    SharedPreferences preferences;

    /**
     * The enable_ flags are set by checkPlugins and checkISOCode and read by checkRights to show
     * drawer items. Their initial values apply until those checks run.
     */
    private boolean enable_villages = false;
    //weather disabled for AT, DE, CH in checkISOCode
    private boolean enable_weather = true;
    private boolean enable_uwz = true;
    //enabled in checkISOCode
    private boolean enable_waterline = false;


    private boolean enable_addpoi = true;

    private boolean enable_wastl = false;

    /**
     * Screen that the back button returns to. checkRights sets it to the map in both branches, so
     * only the map screen lets back leave the activity.
     */
    int defaulthome = R.id.nav_map;
    public NavigationView navigationView;
    public Utils promt = new Utils();

    /**
     * Request code for an image pick; onActivityResult hands the returned URI to the AddWaterPoi
     * fragment.
     */
    private static final int PICK_IMAGE = 1;

    public ViewChanger viewchanger;

    /**
     * True while the map container holds an AddWaterPoi, and wastl is true while it holds an
     * Einsatz. When both are false, the container holds an OsmFragment, which every OsmFragment
     * cast in this class relies on.
     */
    boolean addpoi = false;
    boolean wastl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Registering the toggle and syncing it makes the toolbar's hamburger icon open the drawer
        // and reflect its current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // ViewChanger receives the three side layouts, and changeView later switches between
        // map-only and panel layouts using them.
        viewchanger = new ViewChanger(this,
                (LinearLayout) findViewById(R.id.bottom_layout),
                (LinearLayout) findViewById(R.id.left_layout),
                (LinearLayout) findViewById(R.id.right_layout));

        //request permission if marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Permissions may be missing, so setup is deferred. checkPermissions calls setupApp
            // only once nothing is missing, otherwise a later onResume retries it.
            checkPermissions(false);
        } else
        {
            setupApp();
        }

        //PROMT
        //Displays diolog and whats new!
        ChangeLog cl = new ChangeLog(this, this);
        // The changelog dialog is shown only on the first run after an install or update, as
        // reported by ChangeLog.
        if (cl.firstRun())
            cl.getLogDialog().show();

        AppRater.app_launched(this);
    }

    public void setupApp()
    {
        // Must run before checkRights inside checkISOCode's sequence, because it sets
        // enable_villages, which decides whether the village item is shown.
        checkPlugins();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer highlight starts on the default screen; getSaveState below may move it to the
        // saved one.
        navigationView.setCheckedItem(defaulthome);

        //default fragment openmap
        fm = getSupportFragmentManager();

        // The map fragment is committed allowing state loss because setupApp can run from
        // onResume, after state may already have been saved.
        ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.osmapView, new OsmFragment());
        ft.commitAllowingStateLoss();

        fab_layer = (FloatingActionButton) findViewById(R.id.fab_layer);
        fab_location = (FloatingActionButton) findViewById(R.id.fab_myloc);
        sheet = (CardView) findViewById(R.id.sheet);

        // country check if it should shows weather Plugin
        checkISOCode();
        //needed for viewchanger (visible check's to instantionate textviews)
        checkRights();
        //changes view, if restored
        getSaveState(true);

        checkGPS();
    }

    /**
     * checks Locationstring und sets country
     */
    public void checkISOCode()
    {
        // Starts empty so the locale fallback below applies when there is no telephony service or
        // the SIM reports no country.
        String countryCode = "";

        //get country code from Simcard
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
        {
            countryCode = telephonyManager.getSimCountryIso();
        }

        if (countryCode.isEmpty())
        {
            //check country isocode by getting country as backup
            countryCode = Locale.getDefault().getCountry();
        }

        //convert to upercase
        countryCode = countryCode.toUpperCase();

        //always enabled
        enable_waterline = true;

        //check if weatherplugin is needed
        if (countryCode.contains("AT") || countryCode.contains("DE") || countryCode.contains("CH"))
            enable_weather = false;

        if (countryCode.contains("AT"))
        {
            //autoselect wastl menu
            enable_wastl = true;
            // Starts a FetchWastlData query right away for these devices, independent of which
            // screen is shown.
            new FetchWastlData().isEinsatz(this);
        }

    }

    public void checkPlugins()
    {
        //check Gebietsplanplugin
        PackageManager pm = getPackageManager();
        try
        {
            // Throws NameNotFoundException when the companion package is not installed; the catch
            // below then disables the village list.
            PackageInfo gebInfo = pm.getPackageInfo("at.jst.gebietsplan", 0);
            PackageInfo appInfo = pm.getPackageInfo(getPackageName(), 0);

            SharedPreferences.Editor editor = preferences.edit();
            //check if Version installed
            if (gebInfo.versionCode == versionCodeGebietsplan)
            {
                //check if was already extracted
                boolean extracted = preferences.getBoolean("EXTRACTED", false);
                // The EXTRACTED flag makes the extraction service start only once per matching
                // installation. It is reset whenever the version does not match or the package is
                // missing, so a later install extracts again.
                if (!extracted)
                {
                    //start Gebietsplanplugin Service for extracting data
                    Log.d("Hydromap", "Start Intent");
                    Intent intent = new Intent();
                    intent.setClassName("at.jst.gebietsplan","at.jst.gebietsplan.Extraction");
                    // Passes this app's external files directory as the service's text extra,
                    // presumably as the target for the extracted data; checkRights deletes a
                    // database file from the same directory when villages are disabled.
                    intent.putExtra(Intent.EXTRA_TEXT, getExternalFilesDir(null) + "");
                    intent.setType("text/plain");
                    startService(intent);
                    //remember,that data was extracted
                    editor.putBoolean("EXTRACTED", true);
                }
                enable_villages = true;
            } else
            {
                //set extracted false and disable village list
                editor.putBoolean("EXTRACTED", false);
                enable_villages = false;
                makeatoast("Gebietsplanplugin veraltet!");
            }
            // Only one apply covers both branches, so the EXTRACTED change is written together.
            editor.apply();

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            preferences.edit().putBoolean("EXTRACTED", false).apply();
            enable_villages = false;
        }
    }

    /**
     * The next four methods forward map requests to the fragment in the map container. Each casts
     * to OsmFragment, so each assumes neither the add-POI nor the wastl screen currently occupies
     * that container.
     */
    public void changemap(String address, double latitude, double longitude, long osm_id)
    {
        OsmFragment fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        fragment.movetostreet(address, latitude, longitude, osm_id);
    }

    public void addHouseMarker(String City, String streetname, String housenumer, double latitude, double longitude, long osm_id)
    {
        OsmFragment fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        fragment.addHouseMarker(City, streetname, housenumer, latitude, longitude, osm_id);
    }

    public void removeHouseMarker()
    {
        OsmFragment fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        fragment.removeHouseMarker();
    }

    public void movetopump(Marker marker)
    {
        OsmFragment fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        fragment.movetopump(marker);
    }

    public void changeToEditMode(String Name, GeoPoint point, boolean toggle)
    {

        // Casts the map container to AddWaterPoi, so it is only valid while the add-POI screen is
        // active (addpoi true).
        AddWaterPoi poi = (AddWaterPoi) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        poi.changeViewToEdit(true, Name, point, toggle);
    }

    public void transformfabback()
    {
        // Any exception is swallowed, so calling this while the container holds another fragment
        // type, which causes a ClassCastException, does nothing.
        try
        {

            AddWaterPoi poi = (AddWaterPoi) getSupportFragmentManager().findFragmentById(R.id.osmapView);
            poi.transform_fab_back();
        } catch (Exception e)
        {

        }


    }


    public void Transform(View view)
    {
        // Morphs the layer button into the sheet card that lists the four map sources. The row
        // listeners are attached each time the sheet opens.
        FabTransformation.with(fab_layer).transformTo(sheet);
        RelativeLayout item1, item2, item3, item4;

        item1 = (RelativeLayout) findViewById(R.id.row_1);
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Touch", "Basemap");
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).changelayer(false, true, true, false);
                Transform_back();

            }
        });

        item2 = (RelativeLayout) findViewById(R.id.row_2);
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Touch", "Openstreet");
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).changelayer(true, false, true, false);
                Transform_back();
            }
        });

        item3 = (RelativeLayout) findViewById(R.id.row_3);
        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Touch", "BingMaps");
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).changelayer(false, false, true, false);
                Transform_back();

            }
        });

        item4 = (RelativeLayout) findViewById(R.id.row_4);
        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Touch", "OpenTopo");
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).changelayer(false, false, true, true);
                Transform_back();
            }
        });

    }


    public void Transform_back()
    {
        // The layer button is hidden only while the sheet is shown, so this reverses the morph
        // only when the sheet is open and otherwise does nothing.
        if (fab_layer.getVisibility() != View.VISIBLE)
        {
            FabTransformation.with(fab_layer).transformFrom(sheet);
        }
    }


    //method to decide the pumpdistances from selected markers

    public void calcPumps(View view)
    {
        //let the map calculate the pumps
        OsmFragment Fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
        // Casts to OsmFragment, so this works only while the plain map fragment fills the map
        // container.
        Fragment.calculate_pumps();
    }

    public void pumpmarkers(List<Marker> list, String juncset, int sHoseminnt, int watertime, int reductions)
    {
        // The map parses the pump markers first; any exception after that, such as no fragment
        // tagged calculateFragment being present, is caught and ignored, so the details update is
        // skipped without failing the call.
        try
        {
            OsmFragment Fragment = (OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView);
            Fragment.parsepumps(list, juncset);

            CalculateFragment mFragment = (CalculateFragment) getSupportFragmentManager().findFragmentByTag("calculateFragment");
            mFragment.showDetails(sHoseminnt, watertime, reductions);
        } catch (Exception e)
        {
        }

    }

    public void makeatoast(String message)
    {
        // Uses the base context so the toast does not depend on an activity window; LENGTH_LONG
        // keeps it visible for the long duration.
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }


    //ckeck if GPS i turned on or not
    public void checkGPS()
    {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on still shows the
        // prompt.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            promt.displayPromptForEnablingGPS(this);
        }
    }


    @Override
    public void onBackPressed()
    {
        CalculateFragment mWaterline = (CalculateFragment) getSupportFragmentManager().findFragmentByTag("calculateFragment");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Order of checks: an open drawer is closed first; when the saved screen is the default,
        // the activity handles back normally; otherwise back returns to the default screen.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else if (preferences.getInt("DRAWER_KEY", 0) == defaulthome)
        {
            //default drawer is current drawer
            super.onBackPressed();
        } else
        {
            //Return to default drawer
            if (addpoi)
            {
                AddWaterPoi mAddpoi = (AddWaterPoi) getSupportFragmentManager().findFragmentById(R.id.osmapView);

                //Check if FragmentAddWater is in edit or adding mode
                if (mAddpoi.iseditmode)
                {
                    mAddpoi.changeViewToEdit(false, null, null, false);
                } else
                {
                    if (defaulthome == R.id.nav_villlagelist)
                    {
                        changeToVillagelist(false);
                    } else if (defaulthome == R.id.nav_map)
                    {
                        changeToMap(false);
                    }
                }
            } else
            {
                // The village branch is kept for a different default, but since checkRights always
                // sets the map as default, this normally calls changeToMap(false).
                if (defaulthome == R.id.nav_villlagelist)
                {
                    changeToVillagelist(false);
                } else if (defaulthome == R.id.nav_map)
                {
                    changeToMap(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map_cachmanager, menu);
        MenuItem item = menu.findItem(R.id.action_help_ofmwiki);
        // The help item defined in the menu resource is hidden on this screen.
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //handle menuitems
        int id = item.getItemId();

        if (id == R.id.action_map_download_view)
        {
            // The map container holds AddWaterPoi or Einsatz while addpoi or wastl is set, so the
            // OsmFragment cast is skipped then. The item is still consumed by returning true.
            if (!addpoi && !wastl)
            {
                //Execute download view
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).download_view_area();
            }
            return true;
        }
        if (id == R.id.action_map_clear_view)
        {
            if (!addpoi && !wastl)
            {
                //Execute clear view
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).clear_view_area();
            }
            return true;
        }
        if (id == R.id.action_map_download_watermarkers)
        {
            if (!addpoi && !wastl)
            {
                //Execute download watermarkers
                ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).download_view_watermarkers();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_villlagelist)
        {
            changeToVillagelist(false);
        } else if (id == R.id.nav_waterline)
        {
            changeToWaterline(false);
        } else if (id == R.id.nav_wastl)
        {
            changeToWastlPlugin(false);
        } else if (id == R.id.nav_weather)
        {
            Intent startwetter = new Intent(MainActivity.this, Weather.class);
            startActivity(startwetter);
        } else if (id == R.id.nav_map)
        {
            changeToMap(false);
        } else if (id == R.id.nav_addpoi)
        {
            changeToAddPoi(false);
        } else if (id == R.id.nav_web)
        {
            //startwebviewachtivity
            Intent startwebviev = new Intent(MainActivity.this, WebViewActivity.class);
            startActivity(startwebviev);
        } else if (id == R.id.nav_settings)
        {
            //startactivity
            Intent startsettings = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(startsettings);
        } else if (id == R.id.nav_about)
        {
            //Start Activity
            Intent startabout = new Intent(MainActivity.this, About.class);
            startActivity(startabout);
        } else if (id == R.id.nav_share)
        {
            String Text = getString(R.string.share_text);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            //Extra Text
            shareIntent.putExtra(Intent.EXTRA_TEXT, Text);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        }

        //Remeber selected Navigation Item, if not weather, web, settings, about or share
        SharedPreferences.Editor editor = preferences.edit();
        if (id != R.id.nav_weather
                && id != R.id.nav_about
                && id != R.id.nav_web
                && id != R.id.nav_settings
                && id != R.id.nav_share)
        {

            editor.putInt("DRAWER_KEY", id);
        }
        editor.apply();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * The state flag is true when restoring a saved screen (getSaveState) and false when the user
     * navigates. Only the user path clears the back stack and removes the distance line.
     */
    public void changeToVillagelist(boolean state)
    {
        //Manangment of Fragments must be done in Main Activity with context
        setMapFragment();
        if (!state)
        {
            removeBackStack();
            //remove distance line
            ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).removeLine(false, true);
        }
        VillageListFragment mVillageList = new VillageListFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        //Load appropriate Layout
        if (viewchanger.portrait())
            transaction.replace(R.id.content_slideup, mVillageList, "villages");

        else
            transaction.replace(R.id.villages, mVillageList, "villages");

        getSupportActionBar().setTitle(R.string.navigation_drawer_villageplan);
        transaction.commit();
        // The side panel is shown after the fragment is committed; changeView(true, false)
        // switches to the panel layout.
        viewchanger.changeView(true, false);

        navigationView.setCheckedItem(R.id.nav_villlagelist);
        setDrawerItem(R.id.nav_villlagelist);
    }

    public void changeToWaterline(boolean state)
    {
        setMapFragment();

        //Prompt, which explaines Waterline / Hydrauliccalculation
        promt.displayPromptWaterline(this);
        if (!state)
        {
            removeHouseMarker();
            removeBackStack();
        }
        // A fresh CalculateFragment is created each time, tagged "calculateFragment", which is the
        // tag pumpmarkers and onBackPressed look up.
        CalculateFragment mWaterline = new CalculateFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        //Loadd appropriate Layout
        if (viewchanger.portrait())
            transaction.replace(R.id.content_slideup, mWaterline, "calculateFragment");
        else
            transaction.replace(R.id.villages, mWaterline, "calculateFragment");

        getSupportActionBar().setTitle(R.string.navigation_drawer_waterline);
        transaction.commit();
        viewchanger.changeView(true, false);

        navigationView.setCheckedItem(R.id.nav_waterline);
        setDrawerItem(R.id.nav_waterline);
    }

    public void changeToMap(boolean state)
    {
        setMapFragment();
        if (!state)
        {
            removeHouseMarker();
            removeBackStack();
            //remove distance line
            ((OsmFragment) getSupportFragmentManager().findFragmentById(R.id.osmapView)).removeLine(false, true);
        }
        //Remove menu windows


        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // This local manager is the same support manager as the fm field; both side containers are
        // cleared, whichever orientation filled them.
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.villages) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.villages));
        }
        if (fm.findFragmentById(R.id.content_slideup) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.content_slideup));
        }

        viewchanger.changeView(false, false);
        transaction.commit();
        getSupportActionBar().setTitle(R.string.navigation_drawer_map);

        navigationView.setCheckedItem(R.id.nav_map);
        setDrawerItem(R.id.nav_map);
    }

    public void changeToAddPoi(boolean state)
    {
        //Manangment of Fragments must be done in Main Activity with context
        wastl = false;
        if (!state)
        {
            removeBackStack();
        }

        //Prompt, which explaines showing of POI
        promt.displaypromtaddpoi(this);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        //remove menu windows
        if (fm.findFragmentById(R.id.villages) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.villages));
        }
        if (fm.findFragmentById(R.id.content_slideup) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.content_slideup));
        }
        if (!addpoi)
        {
            transaction.replace(R.id.osmapView, new AddWaterPoi());
        }
        viewchanger.changeView(false, false);
        transaction.commit();
        getSupportActionBar().setTitle(R.string.navigation_drawer_mapping);

        navigationView.setCheckedItem(R.id.nav_addpoi);
        setDrawerItem(R.id.nav_addpoi);
        // Map buttons, layer label, compass and speed text are hidden because this screen replaces
        // the map fragment they belong to.
        setVisibilityFabButtons(true);
        ((FloatingActionButton) findViewById(R.id.fab_compass)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_speed)).setVisibility(View.GONE);

        // Set last so the !addpoi check above sees the previous screen.
        addpoi = true;
    }

    public void changeToWastlPlugin(boolean state)
    {
        //Manangment of Fragments must be done in Main Activity with context
        addpoi = false;
        if (!state)
        {
            removeBackStack();
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        //remove menu windows
        if (fm.findFragmentById(R.id.villages) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.villages));
        }
        if (fm.findFragmentById(R.id.content_slideup) != null)
        {
            transaction.remove(fm.findFragmentById(R.id.content_slideup));
        }
        if (!wastl)
        {
            transaction.replace(R.id.osmapView, new Einsatz());
        }
        viewchanger.changeView(false, false);
        transaction.commit();
        getSupportActionBar().setTitle(R.string.navigation_drawer_wastl);

        navigationView.setCheckedItem(R.id.nav_wastl);
        setDrawerItem(R.id.nav_wastl);
        setVisibilityFabButtons(true);
        ((FloatingActionButton) findViewById(R.id.fab_compass)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_speed)).setVisibility(View.GONE);

        wastl = true;
    }

    public void setMapFragment()
    {
        Log.d("Main", "addpoi" + addpoi);
        // Only rebuilds when the map container holds a replacement fragment; on the plain map this
        // does nothing.
        if (addpoi || wastl)
        {
            removeBackStack();
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.osmapView));
            // commitNow applies the swap synchronously, so callers that immediately look up and
            // cast the map container already find the new OsmFragment.
            transaction.replace(R.id.osmapView, new OsmFragment()).commitNow();
            addpoi = false;
            wastl = false;
            // Brings back the buttons and layer label that the add-POI and wastl screens hid.
            setVisibilityFabButtons(false);
        }
    }

    public void setVisibilityFabButtons(boolean newPOI)
    {
        HtmlTextView textView = (HtmlTextView) findViewById(R.id.map_layer_name);
        // True hides the map controls (used by the screens that replace the map), false shows them
        // again.
        if (newPOI)
        {
            fab_layer.setVisibility(View.GONE);
            fab_location.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else
        {
            fab_layer.setVisibility(View.VISIBLE);
            fab_location.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

    }

    //manages fragmentbackstack to remove all Entries
    public void removeBackStack()
    {
        // popBackStack only queues a pop, so the count stays the same during the loop and one pop
        // is queued per entry present at the start. For example, with three entries three pops run
        // later.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
        {
            fm.popBackStack();
        }
    }

    public void getSaveState(boolean needsInstantiation)
    {
        //set drawer menu on old state (if rotated or new start)
        //MAP is default fragment
        int selectedItem = preferences.getInt("DRAWER_KEY", R.id.nav_map);

        if (selectedItem == R.id.nav_villlagelist)
        {
            // A saved village screen is honoured only while villages are enabled; otherwise the
            // map is shown instead.
            if (enable_villages)
            {
                // With needsInstantiation true (setup), the screen is rebuilt through its changeTo
                // method in restore mode. With false (resume), the fragments survive, so only the
                // drawer highlight is updated.
                if (needsInstantiation)
                    changeToVillagelist(needsInstantiation);
                else
                {
                    navigationView.setCheckedItem(R.id.nav_villlagelist);
                }
            } else
                changeToMap(needsInstantiation);
        } else if (selectedItem == R.id.nav_waterline)
        {
            if (needsInstantiation)
                changeToWaterline(needsInstantiation);
            else
            {
                navigationView.setCheckedItem(R.id.nav_waterline);
            }
        } else if (selectedItem == R.id.nav_map)
        {
            if (needsInstantiation)
                changeToMap(needsInstantiation);
            else
            {
                navigationView.setCheckedItem(R.id.nav_map);
            }
        } else if (selectedItem == R.id.nav_addpoi)
        {
            if (needsInstantiation)
                changeToAddPoi(needsInstantiation);
            else
            {
                navigationView.setCheckedItem(R.id.nav_addpoi);
            }
        } else if (selectedItem == R.id.nav_wastl)
        {
            if (needsInstantiation)
            {
                changeToWastlPlugin(needsInstantiation);
            } else
            {
                navigationView.setCheckedItem(R.id.nav_wastl);
            }
        }
    }

    public void setDrawerItem(int id)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Called by every changeTo method, so DRAWER_KEY always names the last screen shown, which
        // onBackPressed and onConfigurationChanged read.
        editor.putInt("DRAWER_KEY", id);
        editor.apply();
    }

    public void checkRights()
    {
        //Check wether the device has needed rights to authomatic enable or disable certain menu-itemms

        if (enable_villages)
        {
            //show it if it was enabled
            navigationView.getMenu().findItem(R.id.nav_villlagelist).setVisible(true);
            defaulthome = R.id.nav_map;
        } else
        {
            navigationView.getMenu().findItem(R.id.nav_villlagelist).setVisible(false);
            defaulthome = R.id.nav_map;
            // The add-POI and wastl screens show no village list, so they stay.
            if (!addpoi && !wastl)
            {
                changeToMap(true);
            }

            //delete database
            File file = new File(getExternalFilesDir(null), ".hydromap.sqlite");
            if (file.delete())
            {
                Log.d("Database", "deleted");
            }
        }

        if (enable_waterline)
        {
            navigationView.getMenu().findItem(R.id.nav_waterline).setVisible(true);
        } else
        {
            navigationView.getMenu().findItem(R.id.nav_waterline).setVisible(false);
        }

        // The remaining flags only make items visible and never hide them, so a false flag leaves
        // the item as defined in the menu resource.
        if (enable_weather)
        {
            navigationView.getMenu().findItem(R.id.nav_weather).setVisible(true);
        }

        if (enable_uwz)
        {
            navigationView.getMenu().findItem(R.id.nav_web).setVisible(true);
        }

        if (enable_addpoi)
        {
            navigationView.getMenu().findItem(R.id.nav_addpoi).setVisible(true);
        }

        if (enable_wastl)
        {
            navigationView.getMenu().findItem(R.id.nav_wastl).setVisible(true);
        }

        //Save Settings
        SharedPreferences.Editor editor = preferences.edit();
        // Stored so other screens can read which features are enabled without this activity.
        editor.putBoolean("WATERLINE", enable_waterline);
        editor.putBoolean("VILLAGES", enable_villages);
        editor.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int selectedItem = preferences.getInt("DRAWER_KEY", R.id.nav_map);
        //Map is Default Fragment
        if (selectedItem != R.id.nav_map && selectedItem != R.id.nav_addpoi && selectedItem != R.id.nav_wastl)
        {
            //changes fragment from top to bottom
            viewchanger.changeView(true, true);
            FragmentManager fm = getSupportFragmentManager();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                Fragment fragment = fm.findFragmentById(R.id.villages);
                if (fragment != null)
                {
                    // The fragment is removed and the removal executed immediately before
                    // re-adding it, because the same instance can't be placed into the other
                    // container while still attached to the first.
                    fm.beginTransaction().remove(fragment).commit();
                    fm.executePendingTransactions();
                    fm.beginTransaction().replace(R.id.content_slideup, fragment).commit();
                }

            } else
            {
                Fragment fragment = fm.findFragmentById(R.id.content_slideup);
                if (fragment != null)
                {
                    fm.beginTransaction().remove(fragment).commit();
                    fm.executePendingTransactions();
                    fm.beginTransaction().replace(R.id.villages, fragment).commit();
                }

            }

            // The waterline screen is rebuilt with a fresh CalculateFragment rather than kept
            // after the move.
            if (selectedItem == R.id.nav_waterline)
                changeToWaterline(false);
            //view is resumed automatic


        } else
        { //map, add POI or wastl is shown
            //selected fragment can loaded normaly (no fragment was replaced with map
            viewchanger.changeView(false, true);
            // The replacement fragments get their own layout-change calls, since each cast matches
            // what that saved screen put in the map container.
            if (selectedItem == R.id.nav_addpoi)
            {
                ((AddWaterPoi) getSupportFragmentManager().findFragmentById(R.id.osmapView)).viewchanging();
            }
            if (selectedItem == R.id.nav_wastl)
            {
                ((Einsatz) getSupportFragmentManager().findFragmentById(R.id.osmapView)).viewchange();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch that no view handled collapses the layer sheet; returning true consumes the
        // event.
        Transform_back();
        return true;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // On Android 6.0+, checkPermissions decides between full setup and a light refresh.
        // Earlier versions always refresh plugins, rights and the drawer highlight, since setupApp
        // already ran in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checkPermissions(true);
        } else
        {
            checkPlugins();
            checkRights();
            getSaveState(false);
        }
    }

    @Override
    public void onDestroy()
    {

        Log.d("MainActivity", "DESTROYED");
        super.onDestroy();
    }

    //region Checks MARSHMALOW Permissions ---------------------
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions(boolean resume)
    {
        ArrayList<String> permissions = new ArrayList<>();
        // Collects a message for the missing permissions; only the permission list is used below.
        String message = "OSMDroid permissions:";
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            message += "\nStorage access to store map tiles.";
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            message += "\nLocation to show user location.";
        }
        if (!permissions.isEmpty())
        {
            // Requesting permissions skips setup here. The result handler does not start setup, so
            // it runs on a later onResume once nothing is missing.
            this.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else
        {
            if (resume)
            {
                // A null navigationView means setupApp has never completed, for example when
                // permissions were granted after onCreate, so full setup runs now. Otherwise only
                // the plugin check and drawer highlight refresh.
                if (navigationView != null)
                {
                    checkPlugins();
                    getSaveState(false);
                } else
                {
                    setupApp();
                }
            } else
            {
                setupApp();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            {
                // Both permissions default to granted, and the results then overwrite only those
                // that were actually requested, so a permission not asked for counts as already
                // granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                /* Check for ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE  */
                Boolean location = perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                Boolean storage = perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (location && storage)
                {
                } else if (location)
                {
                } else if (storage)
                {
                }
            }
            break;
            default:
                // Other request codes fall through to the superclass, which forwards them to
                // fragments.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion MARSHMALOW Permissions ---------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("OnResult", "RequestCode" + requestCode + " " + resultCode);
        // Only a successful pick is handled. The picked URI goes to the AddWaterPoi in the map
        // container, so this assumes the add-POI screen is still active.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK)
        {
            Uri datauri = data.getData();
            AddWaterPoi poi = (AddWaterPoi) getSupportFragmentManager().findFragmentById(R.id.osmapView);
            poi.parseImageData(datauri);
        }
    }
}
