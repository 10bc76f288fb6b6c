/*
 * Checks the main map screen end to end under Robolectric: the layer sheet, following the GPS fix,
 * settings effects, and the about and share entries of the navigation drawer. Several tests
 * destroy the activity and launch a new one to show that state stored in the default shared
 * preferences, such as the chosen layer or the last position, is restored. Tile checks draw the
 * map into a bitmap and compare pixel colours, so graphics run in native mode. The static helpers
 * take the activity explicitly, so they work on whichever instance a test has launched.
 */
package at.jst.fireyak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import at.jst.fireyak.map.OsmFragment;
import at.jst.fireyak.settings.SettingsActivity;

import static host.FireYakHost.idle;
import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes map.draw produce real pixels, which waitForTile reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapTest {

    @Test
    public void layerSheetSwitchesLayerCreditZoomAndTilesAndTheLayerComesBack() throws Exception {
        ActivityController<MainActivity> controller = launch("us", 0);
        MainActivity main = controller.get();
        // row, MAP_LAYER, credit, max zoom, the tile stand-in's colour for that layer
        Object[][] layers = {{R.id.row_1, 1, "basemap.at", 19, 0x6f7f55}, {R.id.row_2, 0, "OpenStreetMap", 21, 0xf2efe9},
                {R.id.row_3, 2, "Microsoft Bing", 19, 0x4a6b3a}, {R.id.row_4, 3, "OpenTopoMap", 17, 0xdde8c8}};
        // Each pass checks the stored layer index, credit text, max zoom, whether the label
        // overlay shows, and the colour actually drawn.
        for (Object[] layer : layers) {
            pickLayer(main, (int) layer[0]);
            MapView map = map(main);
            assertEquals(layer[1], prefs(main).getInt("MAP_LAYER", -1));
            assertTrue(credit(main).contains((String) layer[2]));
            assertEquals((int) layer[3], map.getMaxZoomLevel(), 0);
            // The label overlay must be shown for layer 1 only and hidden for every other layer.
            assertEquals(layer[1].equals(1), labelOverlayShown(map));
            waitForTile(map, (int) layer[4]);
        }
        // The last layer picked was row_4, so a fresh launch must restore its credit, zoom limit
        // and tiles from preferences.
        controller.pause().stop().destroy();
        MainActivity next = launch("us", 0).get();
        assertTrue(credit(next).contains("OpenTopoMap"));
        assertEquals(17, map(next).getMaxZoomLevel(), 0);
        waitForTile(map(next), 0xdde8c8);
    }

    @Test
    public void myLocationFollowsTheFixShowsSpeedRotatesAndKeepsThePosition() throws Exception {
        ActivityController<MainActivity> controller = launch("us", 0);
        MainActivity main = controller.get();
        View myLocation = main.findViewById(R.id.fab_myloc), compass = main.findViewById(R.id.fab_compass);
        TextView speed = (TextView) main.findViewById(R.id.txt_speed);
        // A first fix exists before follow mode is turned on.
        fix(main, 47.5, 14.5, 0, 0);
        myLocation.performClick();
        assertEquals(View.VISIBLE, compass.getVisibility());
        assertEquals(View.VISIBLE, speed.getVisibility());
        // A speed of 5 m/s is shown as 18 km/h (5 × 3.6), and a bearing of 90 turns both compass
        // and map by -90.
        fix(main, 47.6, 14.6, 5, 90);
        assertEquals("18 km/h", speed.getText().toString());
        assertEquals(47.6, map(main).getMapCenter().getLatitude(), 1e-4);
        assertEquals(-90, compass.getRotation(), 0.01);
        assertEquals(-90, map(main).getMapOrientation(), 0.01);
        compass.performClick();
        // After the compass is toggled, the same fix with bearing 90 leaves both the compass and
        // the map unrotated.
        fix(main, 47.6, 14.6, 5, 90);
        assertEquals(0, compass.getRotation(), 0.01);
        assertEquals(0, map(main).getMapOrientation(), 0.01);
        myLocation.performClick();
        assertEquals(View.GONE, compass.getVisibility());
        assertEquals(View.GONE, speed.getVisibility());
        // Turning follow mode off stores the last fix as strings, which the next launch uses as
        // map centre.
        assertEquals(47.6, Double.parseDouble(prefs(main).getString("MY_POSITION_LAT", "")), 1e-9);
        assertEquals(14.6, Double.parseDouble(prefs(main).getString("MY_POSITION_LON", "")), 1e-9);
        controller.pause().stop().destroy();
        MapView next = map(launch("us", 0).get());
        assertEquals(47.6, next.getMapCenter().getLatitude(), 1e-4);
        assertEquals(14.6, next.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void settingsScaleTilesToDpiRecentreOnceAndLetTheTopoMapReach18() {
        ActivityController<MainActivity> controller = launch("us", 0);
        MainActivity main = controller.get();
        // Opening settings only records the intent; the settings activity is built here from that
        // intent.
        Intent started = open(main, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Pausing the main activity first lets the later resume run its handling of changed
        // settings.
        controller.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
        ListView list = settings.getListView();
        // Clicking the items at positions 1 and 2 must set the dpi_switch_changed flag.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertTrue(prefs(main).getBoolean("dpi_switch_changed", false));
        settings.finish();
        // The centre is moved elsewhere so the recentring on resume can be seen.
        map(main).getController().setCenter(new GeoPoint(47.0, 13.0));
        controller.resume();
        idle();
        assertTrue(map(main).isTilesScaledToDpi());
        // On resume the map is scaled to dpi, recentred to this latitude and the flag is cleared,
        // so the recentring happens only once.
        assertEquals(48.136247, map(main).getMapCenter().getLatitude(), 1e-4);
        assertFalse(prefs(main).getBoolean("dpi_switch_changed", true));
        pickLayer(main, R.id.row_4);
        // With tiles scaled to dpi, the topo layer reaches zoom 18 rather than the 17 seen in the
        // layer test.
        assertEquals(18, map(main).getMaxZoomLevel(), 0);
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        Intent started = open(launch("us", 0).get(), R.id.nav_about);
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        assertEquals("FireYak", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        // The version shown is the about_version string formatted with "1.0".
        assertEquals(about.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        MainActivity main = launch("us", 0).get();
        Intent chooser = open(main, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static MapView map(MainActivity main) {
        return ((OsmFragment) main.getSupportFragmentManager().findFragmentById(R.id.osmapView)).osmapView;
    }

    private static SharedPreferences prefs(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    private static String credit(MainActivity main) {
        return ((TextView) main.findViewById(R.id.map_layer_name)).getText().toString();
    }

    private static Intent open(MainActivity main, int item) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        idle();
        // Returns the intent of the next activity started by the menu action.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void pickLayer(MainActivity main, int row) {
        main.findViewById(R.id.fab_layer).performClick();
        // The layer button must open the sheet and, after a row is picked, show again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sheet).getVisibility());
        main.findViewById(row).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_layer).getVisibility());
    }

    private static boolean labelOverlayShown(MapView map) {
        // The label layer counts as shown only when an enabled folder overlay holds a tiles
        // overlay.
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof FolderOverlay && overlay.isEnabled())
                for (Overlay item : ((FolderOverlay) overlay).getItems())
                    if (item instanceof TilesOverlay) return true;
        return false;
    }

    /** Draws the map until the screen shows a tile of the given colour, as the tile stand-in serves it. */
    private static void waitForTile(final MapView map, final int rgb) throws Exception {
        // One bitmap is reused for every attempt; waitFor redraws into it until a sample matches.
        final Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            map.draw(new Canvas(bitmap));
            // Samples three points along the diagonal, e.g. on a 400×600 map at (100,150),
            // (200,300) and (300,450).
            for (int i = 1; i < 4; i++) {
                int pixel = bitmap.getPixel(map.getWidth() * i / 4, map.getHeight() * i / 4);
                boolean same = true;
                // Shifts 0, 8 and 16 compare blue, green and red, each within 3, while alpha is
                // ignored.
                for (int shift = 0; shift < 24; shift += 8)
                    same &= Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) <= 3;
                if (same) return true;
            }
            return false;
        });
    }

    /** The device's GPS reports a fix; Android delivers it on the main looper. */
    private static void fix(MainActivity main, double lat, double lon, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Accuracy, time and elapsed time are set alongside position, speed and bearing so the fix
        // is a full GPS reading.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(MainActivity.LOCATION_SERVICE)).simulateLocation(location);
        // Two seconds of looper time let the fix be delivered and the map, compass and speed text
        // update before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
