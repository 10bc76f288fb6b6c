/*
 * Checks the village-plan feature: how the app handles the plugin package at different versions
 * (it extracts a SQLite file to external storage, warns about an old plugin, or deletes the file
 * when the plugin is gone), and the village, street and house lists that sit in content_slideup
 * and move the map. Helpers read the current list through that container, tap rows by their text,
 * send back key events and change the orientation qualifiers. waitFor polls for asynchronous
 * results such as geocoding answers and distance texts. stored() reads the extracted database
 * directly to check the coordinates the app writes back.
 */
package at.jst.fireyak;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import at.jst.fireyak.map.OsmFragment;
import at.jst.fireyak.villageplan.HouseListFragment;
import at.jst.fireyak.villageplan.StreetListFragment;
import at.jst.fireyak.villageplan.VillageListFragment;

import static host.FireYakHost.idle;
import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VillagePlanTest {

    @Test
    public void pluginAtVersionTwoExtractsOnceAndShowsTheVillages() {
        MainActivity main = launch("us", 2).get();
        // The database is the hidden file ".hydromap.sqlite" in the app's external files
        // directory, and the EXTRACTED preference marks a finished extraction.
        File db = new File(main.getExternalFilesDir(null), ".hydromap.sqlite");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("EXTRACTED", false));
        assertTrue(db.exists());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_villlagelist).isVisible());
        // With the modification time set to 0, a second launch at the same version must leave it
        // at 0; rewriting the file would change it, so this shows that extraction is skipped.
        db.setLastModified(0);
        launch("us", 2);
        assertEquals(0, db.lastModified());
    }

    @Test
    public void otherVersionWarnsAndNoPluginDeletesTheDatabase() {
        MainActivity main = launch("us", 3).get();
        // At version 3 the app shows this outdated-plugin toast and keeps the village list entry
        // hidden.
        assertEquals("Gebietsplanplugin veraltet!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.navigationView.getMenu().findItem(R.id.nav_villlagelist).isVisible());
        File db = new File(main.getExternalFilesDir(null), ".hydromap.sqlite");
        launch("us", 2); // the matching plugin writes the database that removing it deletes
        assertTrue(db.exists());
        // Removing the package from the shadow package manager and then launching with 0 must
        // delete the extracted file and hide the entry.
        shadowOf(main.getPackageManager()).removePackage("at.jst.gebietsplan");
        main = launch("us", 0).get();
        assertFalse(main.navigationView.getMenu().findItem(R.id.nav_villlagelist).isVisible());
        assertFalse(db.exists());
        launch("us", 2); // installed again: extracted again
        assertTrue(db.exists());
    }

    @Test
    public void villageListSearchStreetsAndHousesMoveTheMap() throws Exception {
        MainActivity main = villages();
        assertEquals("[Forstbach, Lindenau, Mühldorf]", items(main));
        ((VillageListFragment) list(main)).onQueryTextChange("Lind");
        // Filtering is asynchronous, so the test polls until the adapter holds one row; the empty
        // query afterwards restores all three.
        waitFor(() -> list(main).getListAdapter().getCount() == 1);
        assertEquals("[Lindenau]", items(main));
        ((VillageListFragment) list(main)).onQueryTextChange("");
        waitFor(() -> list(main).getListAdapter().getCount() == 3);
        tap(main, "Forstbach");
        assertEquals("[Feldweg, Hauptstraße, Kirchengasse, Schulstraße]", items(main));
        tap(main, "Kirchengasse");
        // House rows join the number and the name with padding spaces, and tap() has to match that
        // exact text.
        assertEquals("[1      Pfarrhof, 2      Familie Leitner, 4      Familie Hofer]", items(main));
        // Nominatim's answer moves the map and is stored for the street
        waitFor(() -> near(map(main).getMapCenter(), 48.1376, 15.2715));
        // The geocoded latitude is written into t_strassen for the street, which is where the
        // offline test reads its stored coordinates from.
        assertEquals(48.1376, stored(main, "SELECT Latitude FROM t_strassen WHERE Name=?", "Kirchengasse"), 1e-6);
    }

    @Test
    public void offlineTheStoredCoordinatesAreUsed() throws Exception {
        MainActivity main = villages();
        // A null active network makes the app behave as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(main, "Mühldorf");
        tap(main, "Mühlenstraße");
        // stored coordinates: centred at zoom 18 (Nominatim's street line would zoom to its box)
        waitFor(() -> near(map(main).getMapCenter(), 48.1270, 15.2850));
        assertEquals(18, map(main).getZoomLevelDouble(), 0.01);
        tap(main, "8      Familie Schmid");
        // Offline, the bubble shows an approximate distance marked with "~"; online, as the next
        // test shows, it shows a figure in m or km.
        waitFor(() -> bubbleDistance(main).startsWith("Distanz: ~"));
        assertTrue(near(houseMarker(main).getPosition(), 48.1272, 15.2855));
    }

    @Test
    public void houseTapPlacesMarkerOutlineAndBubbleWithRouteDistance() throws Exception {
        MainActivity main = villages();
        tap(main, "Forstbach");
        tap(main, "Hauptstraße");
        tap(main, "3      Bäckerei Wagner");
        // houseMarker stays null until the folder overlay exists, so it is checked first; the
        // pattern accepts texts such as "Distanz: 850m" or "Distanz: 1.2km".
        waitFor(() -> houseMarker(main) != null && bubbleDistance(main).matches("Distanz: [0-9.]+k?m"));
        Marker marker = houseMarker(main);
        assertEquals("Haus Nr.: 3", marker.getSnippet());
        assertEquals("Bäckerei Wagner", marker.getTitle());
        assertTrue(near(marker.getPosition(), 48.1357, 15.2675));
        // The folder's first item is the house outline polygon, which here has five points.
        assertEquals(5, ((Polygon) houseOverlay(main).getItems().get(0)).getActualPoints().size());
        // The house position is also stored in t_haeuser under its number and name.
        assertEquals(48.1357, stored(main, "SELECT Latitude FROM t_haeuser WHERE Nr=? AND Name=?", "3", "Bäckerei Wagner"), 1e-6);
        // The bubble's more-info button starts a navigation intent whose data begins with the
        // house latitude.
        marker.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertTrue(directions.getDataString().startsWith("google.navigation:q=48.1357"));
    }

    @Test
    public void backKeyGoesFromHousesToStreetsToVillages() {
        MainActivity main = villages();
        tap(main, "Forstbach");
        tap(main, "Hauptstraße");
        assertTrue(list(main) instanceof HouseListFragment);
        // back() sends a full key down/up pair through dispatchKeyEvent, so the activity's key
        // handling runs, not only onBackPressed.
        back(main);
        assertTrue(list(main) instanceof StreetListFragment);
        // Going back to the street list sets the title to the village's name.
        assertEquals("Forstbach", main.getSupportActionBar().getTitle());
        back(main);
        assertTrue(list(main) instanceof VillageListFragment);
    }

    @Test
    public void rotationMovesTheListBetweenContainers() {
        MainActivity main = villages();
        Fragment villages = list(main);
        // In landscape the same fragment instance moves from content_slideup into the villages
        // container, so list() returns null.
        rotate(main, "+land");
        assertNull(list(main));
        assertEquals(villages, main.getSupportFragmentManager().findFragmentById(R.id.villages));
        ((ListFragment) villages).getListView().performItemClick(null, 0, 0);
        idle();
        Fragment streets = main.getSupportFragmentManager().findFragmentById(R.id.villages);
        assertTrue(streets instanceof StreetListFragment);
        // Back in portrait the street list returns to content_slideup, and the villages container
        // is then empty.
        rotate(main, "+port");
        assertEquals(streets, list(main));
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.villages));
    }

    private static MainActivity villages() {
        // Version 2 is the plugin version that extracts the database and shows the village list
        // entry, which this helper then opens.
        MainActivity main = launch("us", 2).get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_villlagelist));
        idle();
        return main;
    }

    private static ListFragment list(MainActivity main) {
        // Returns null when the container is empty, as in landscape.
        return (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_slideup);
    }

    private static String items(MainActivity main) {
        ListAdapter a = list(main).getListAdapter();
        StringBuilder b = new StringBuilder();
        // Builds the same "[a, b]" form as List.toString, so the expected values read as list
        // literals.
        for (int i = 0; i < a.getCount(); i++) b.append(i == 0 ? "" : ", ").append(a.getItem(i));
        return "[" + b + "]";
    }

    private static void tap(MainActivity main, String text) {
        ListAdapter a = list(main).getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).equals(text)) list(main).getListView().performItemClick(null, i, i);
        idle();
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void rotate(MainActivity main, String qualifier) {
        // A qualifier such as "+land" changes only the orientation; the new configuration is then
        // passed to the activity itself, which is not recreated here.
        RuntimeEnvironment.setQualifiers(qualifier);
        main.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
    }

    private static MapView map(MainActivity main) {
        return ((OsmFragment) main.getSupportFragmentManager().findFragmentById(R.id.osmapView)).osmapView;
    }

    private static boolean near(IGeoPoint p, double lat, double lon) {
        // 1e-3 degrees is about 110 m of latitude, enough to absorb geocoder rounding.
        return Math.abs(p.getLatitude() - lat) < 1e-3 && Math.abs(p.getLongitude() - lon) < 1e-3;
    }

    private static FolderOverlay houseOverlay(MainActivity main) {
        // Finds the folder overlay that holds a marker whose snippet starts with "Haus Nr.", and
        // returns null until one exists.
        for (Overlay o : map(main).getOverlays())
            if (o instanceof FolderOverlay)
                for (Overlay item : ((FolderOverlay) o).getItems())
                    if (item instanceof Marker && ((Marker) item).getSnippet().startsWith("Haus Nr.")) return (FolderOverlay) o;
        return null;
    }

    private static Marker houseMarker(MainActivity main) {
        FolderOverlay folder = houseOverlay(main);
        // The marker is taken as the folder's last item, after the outline.
        return folder == null ? null : (Marker) folder.getItems().get(folder.getItems().size() - 1);
    }

    private static String bubbleDistance(MainActivity main) {
        Marker marker = houseMarker(main);
        // Returns an empty string while there is no marker, so startsWith and matches inside
        // waitFor give false instead of throwing.
        return marker == null ? "" : ((TextView) marker.getInfoWindow().getView().findViewById(R.id.bubble_distance)).getText().toString();
    }

    private static double stored(MainActivity main, String query, String... selectionArgs) {
        // Each call opens the file read-only and closes it in finally; if no row matches, the
        // result is 0, which fails any latitude assertion.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(main.getExternalFilesDir(null), ".hydromap.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(query, selectionArgs)) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        } finally {
            db.close();
        }
    }
}
