/*
 * Tests the water-point layer: downloading hydrants, ponds, tanks, suction points and fire
 * stations for the visible area into ofm.sqlite, showing them as markers with a title, icon and
 * snippet for each type, bubbles with distance and route, the details and photo activities, tile
 * caching for the view, and behaviour offline and when a stored point is no longer in the
 * downloaded data. Each test calls start() first; it fills the main and map fields that every
 * helper reads and gives a GPS fix that the distances are measured from. Map moves and taps
 * advance the main looper by fixed times instead of only idling, because the map reacts after a
 * delay. waitFor polls for download, marker and bubble results.
 */
package at.jst.fireyak;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.jst.fireyak.database.openfiremarker.OFMPOISDatabase;
import at.jst.fireyak.map.OsmFragment;
import at.jst.fireyak.ofm_info_window.ImageViewActivity;
import at.jst.fireyak.ofm_info_window.OFMPoiInfoActivity;

import static host.FireYakHost.idle;
import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaterPointsTest {

    /**
     * Both fields are set only by start(), so start() must run first in each test.
     */
    MainActivity main;
    MapView map;

    /** Starts the app with a GPS fix among the stand-in's water points (map at zoom 16 around it). */
    void start() {
        main = launch("at", 0).get();
        map = ((OsmFragment) main.getSupportFragmentManager().findFragmentById(R.id.osmapView)).osmapView;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1365);
        fix.setLongitude(15.2735);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow location
        // manager, and idle lets the app process it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    void menu(int id) throws Exception {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
        // The latest dialog is taken as the action's progress dialog, and the helper waits until
        // it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** Moves the map as a drag or pinch would; the map listener reacts after 50 ms. */
    void move(double zoom, double lat, double lon) {
        map.getController().setZoom(zoom);
        map.getController().setCenter(new GeoPoint(lat, lon));
        // Advancing 100 ms, twice the listener's delay, lets the delayed reload of markers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The marker shown at that point, once it is there. */
    Marker marker(double lat, double lon) throws Exception {
        // A one-element array lets the lambda store its result; if several markers match, the last
        // one found wins.
        Marker[] found = new Marker[1];
        waitFor(() -> {
            List<Marker> all = new ArrayList<>();
            collect(map.getOverlays(), all);
            for (Marker m : all)
                if (Math.abs(m.getPosition().getLatitude() - lat) < 1e-5 && Math.abs(m.getPosition().getLongitude() - lon) < 1e-5) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Gathers markers from plain overlays, from clusterer items and, recursively, from nested
     * folders.
     */
    static void collect(List<Overlay> overlays, List<Marker> all) {
        for (Overlay o : overlays) {
            if (o instanceof Marker) all.add((Marker) o);
            if (o instanceof RadiusMarkerClusterer) all.addAll(((RadiusMarkerClusterer) o).getItems());
            if (o instanceof FolderOverlay) collect(((FolderOverlay) o).getItems(), all);
        }
    }

    /** Taps the map at that point (just above it, on the pin), after the map was drawn. */
    void tap(GeoPoint at) {
        // Drawing once into an off-screen bitmap of the map's size gives the projection this size
        // before toPixels converts the point.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        // Advancing 500 ms lets the map's delayed tap handling run before the test looks at the
        // bubble.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The bubble's text once its distance has been worked out. */
    static String bubble(Marker m) throws Exception {
        View v = m.getInfoWindow().getView();
        // The loading panel is hidden once the distance is known; the result joins title and
        // distance with "|".
        waitFor(() -> v.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        return ((TextView) v.findViewById(R.id.bubble_title)).getText() + "|" + ((TextView) v.findViewById(R.id.bubble_distance)).getText();
    }

    /** Rows of ofm.sqlite, one a line, columns joined by ':'. */
    String db(String sql) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = new OFMPOISDatabase(main).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? ":" : "\n");
        }
        return b.toString();
    }

    static String rows(OFMPoiInfoActivity details) {
        RecyclerView list = (RecyclerView) details.findViewById(R.id.list_hydrant_info);
        StringBuilder b = new StringBuilder();
        // Reads only the rows the RecyclerView has laid out, each as "name=value" on its own line.
        for (int i = 0; i < list.getChildCount(); i++)
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.hydrant_info_name)).getText()).append('=')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.hydrant_info)).getText()).append('\n');
        return b.toString();
    }

    @Test
    public void downloadStoresTheViewsWaterPointsAndFireStations() throws Exception {
        start();
        move(14, 48.1355, 15.2735);
        menu(R.id.action_map_download_watermarkers);
        // A fire-station row is the sign that the download has finished, and the water-point rows
        // are checked after it.
        waitFor(() -> db("select id, primary_id from t_firestations").contains("5002:5\n"));
        String points = db("select id, primary_id from t_ofmwaterpoints");
        for (String row : new String[]{"4001:1", "4010:2", "5001:3", "4013:4"}) assertTrue(points, points.contains(row + "\n"));
        assertTrue(db("select id, name from t_firestations").contains("4016:FF Mühldorf\n"));
    }

    @Test
    public void pointsInViewShowAsMarkersWithTitleIconAndDetails() throws Exception {
        start();
        move(14, 48.1355, 15.2735);
        menu(R.id.action_map_download_watermarkers);
        // A small move after the download makes the map listener load markers for the view again.
        move(14, 48.1356, 15.2735);
        // Each entry holds latitude, longitude, the expected title (a string resource id or a
        // literal) and the icon resource.
        Object[][] shown = {{48.1361, 15.2703, R.string.hydrant_pillar, R.drawable.ic_hydrant},
                {48.1372, 15.2714, R.string.hydrant_underground, R.drawable.ic_unterflur_hydrant},
                {48.13455, 15.26945, R.string.hydrant_wall, R.drawable.ic_wandhydrant},
                {48.12555, 15.2863, R.string.hydrant_pond, R.drawable.ic_teich},
                {48.1352, 15.2725, R.string.hydrant_tank, R.drawable.ic_wassertank},
                {48.12505, 15.28545, R.string.hydrant_fire_water_pond, R.drawable.ic_teich},
                {48.1342, 15.2732, R.string.ofm_info_window_hsuction_point, R.drawable.ic_pump_marker},
                {48.1359, 15.2698, "FF Forstbach", R.drawable.ic_firestation}};
        for (Object[] e : shown) {
            Marker m = marker((Double) e[0], (Double) e[1]);
            assertEquals(e[2] instanceof String ? e[2] : main.getString((Integer) e[2]), m.getTitle());
            // The shadow of the icon tells which drawable resource it was created from.
            assertEquals(e[3], shadowOf(m.getIcon()).getCreatedFromResId());
        }
        // Snippets carry the pillar's diameter and flow and the volumes of tanks and ponds in m³;
        // the tank's sub-description carries its access note.
        assertTrue(marker(48.1361, 15.2703).getSnippet().contains("Ø80 1600l/min"));
        assertTrue(marker(48.1352, 15.2725).getSnippet().contains("100m³"));
        assertTrue(marker(48.12505, 15.28545).getSnippet().contains("1500m³"));
        assertTrue(marker(48.1352, 15.2725).getSubDescription().contains("Zufahrt über den Feldweg"));
    }

    @Test
    public void tappingAWaterPointShowsItsBubbleDetailsAndPhoto() throws Exception {
        start();
        menu(R.id.action_map_download_watermarkers);
        move(16, 48.1362, 15.2725);
        Marker pillar = marker(48.1361, 15.2703);
        tap(pillar.getPosition());
        // Passes the bubble text as the failure message, so a mismatch shows the actual text.
        assertTrue(bubble(pillar), bubble(pillar).matches("Überflurhydrant\\|Distanz: \\d+m"));
        pillar.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        // The details activity is built from the intent the main activity started, so it gets
        // exactly the extras the bubble sent.
        OFMPoiInfoActivity details = Robolectric.buildActivity(OFMPoiInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> details.findViewById(R.id.hydrant_card).getVisibility() == View.VISIBLE
                && details.findViewById(R.id.list_hydrant_info).getVisibility() == View.VISIBLE);
        // Waiting for the card and the list to become visible is not enough: idle lets the
        // RecyclerView lay out its rows before they are read.
        idle();
        assertEquals(main.getString(R.string.hydrant_pillar), details.getSupportActionBar().getTitle());
        String rows = rows(details);
        // The flow row keeps its trailing space, "1600l/min ".
        for (String row : new String[]{"Durchflussmenge=1600l/min ", "Lage=Gehsteig", "Bauart=Trockenhydrant", "Wasserquelle=Wasserleitung"})
            assertTrue(rows, rows.contains(row + "\n"));
        details.findViewById(R.id.prof_img_picBackground).performClick();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.img_fullscreen);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        // Tapping the photo starts the viewer, whose decoded bitmap must be 1024 pixels wide.
        assertEquals(1024, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Built directly with id and title extras and no marker; this tank has only two rows, the
        // inspection date and the volume.
        OFMPoiInfoActivity tank = Robolectric.buildActivity(OFMPoiInfoActivity.class, new Intent(main, OFMPoiInfoActivity.class)
                .putExtra("id", "4011").putExtra("title", main.getString(R.string.hydrant_tank))).setup().get();
        waitFor(() -> tank.findViewById(R.id.list_hydrant_info).getVisibility() == View.VISIBLE);
        idle();
        assertEquals("Zuletzt geprüft=2022-09-01\nVolumen=50000\n", rows(tank));
    }

    @Test
    public void fireStationBubbleShowsDistanceRouteAndDirections() throws Exception {
        start();
        menu(R.id.action_map_download_watermarkers);
        move(16, 48.1362, 15.2725);
        Marker station = marker(48.1359, 15.2698);
        tap(station.getPosition());
        // Group 1 is the distance in metres, group 2 the number of B-lengths.
        Matcher text = Pattern.compile("FF Forstbach\\|Distanz: (\\d+)m/~(\\d+) B-Längen").matcher(bubble(station));
        assertTrue(bubble(station), text.matches());
        // The count of B-lengths is metres/20 + 1 in integer division; for example 130 m gives
        // 130/20 + 1 = 7.
        assertEquals(Integer.parseInt(text.group(1)) / 20 + 1, Integer.parseInt(text.group(2)));
        // Opening the station's bubble also adds a route polyline to the map.
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        station.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=" + station.getPosition().getLatitude() + "," + station.getPosition().getLongitude(), directions.getDataString());
        // A tap on an empty spot closes the bubble and removes the route.
        tap(new GeoPoint(48.1380, 15.2760));
        assertFalse(station.isInfoWindowOpen());
        assertFalse(map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
    }

    @Test
    public void viewAreaTilesAreCachedAndCleared() throws Exception {
        start();
        main.findViewById(R.id.fab_layer).performClick();
        // Opens the layer chooser and picks its first row; the cache check below assumes the
        // chosen layer's tiles stop at zoom 19.
        main.findViewById(R.id.row_1).performClick();
        move(17, 48.1361, 15.2703);
        SqlTileWriter cache = new SqlTileWriter();
        ITileSource basemap = map.getTileProvider().getTileSource();
        // The tiles covering the view from zoom 17 to 20 are listed before the download, so the
        // same set is checked again after clearing.
        List<Long> area = CacheManager.getTilesCoverage(map.getBoundingBox(), 17, 20);
        menu(R.id.action_map_download_view);
        // from the view's zoom to +4, as far as the layer goes (basemap.at: 19)
        waitFor(() -> area.stream().allMatch(tile -> cache.exists(basemap, tile) == MapTileIndex.getZoom(tile) <= 19));
        // The view download also stores water points for the area.
        waitFor(() -> db("select id from t_ofmwaterpoints").contains("4001\n"));
        menu(R.id.action_map_clear_view);
        // Clearing the view must remove every tile of the listed area.
        waitFor(() -> area.stream().noneMatch(tile -> cache.exists(basemap, tile)));
    }

    @Test
    public void offlineNothingIsDownloadedAndStoredPointsStillShow() throws Exception {
        start();
        new OFMPOISDatabase(main).getWritableDatabase().execSQL("insert into t_ofmwaterpoints (id, lat, lon, emergency, primary_id) values (?, ?, ?, ?, ?)", new Object[]{"999", 48.1363, 15.2736, "fire_hydrant", 1});
        // a pond whose volume is neither a whole number nor one of the known texts
        new OFMPOISDatabase(main).getWritableDatabase().execSQL("insert into t_ofmwaterpoints (id, lat, lon, emergency, volume, primary_id) values (?, ?, ?, ?, ?, ?)", new Object[]{"998", 48.1366, 15.2733, "fire_water_pond", "1500 l", 3});
        // Offline the download fetches nothing, so only the two rows inserted above remain.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(R.id.action_map_download_watermarkers);
        move(16, 48.1364, 15.2735);
        // A hydrant row with no further type gets the generic hydrant title.
        assertEquals(main.getString(R.string.ofm_info_window_hydrant), marker(48.1363, 15.2736).getTitle());
        // A volume text that is neither a whole number nor a known text is shown as it is, at the
        // end of the snippet.
        assertTrue(marker(48.1366, 15.2733).getSnippet().endsWith(" 1500 l"));
        // Exactly the two inserted ids remain, so going offline neither added nor deleted rows.
        assertEquals("998\n999\n", db("select id from t_ofmwaterpoints order by id"));
    }

    @Test
    public void downloadAtZoom15OrCloserRemovesOnlyPointsTheStoreNoLongerHas() throws Exception {
        start();
        // a point stored earlier, since deleted from OpenStreetMap; the view holds one tank and one suction point
        new OFMPOISDatabase(main).getWritableDatabase().execSQL("insert into t_ofmwaterpoints (id, lat, lon, emergency, primary_id) values (?, ?, ?, ?, ?)", new Object[]{"999", 48.1363, 15.2736, "water_tank", 2});
        menu(R.id.action_map_download_watermarkers);
        // start() leaves the map at zoom 16, which is within the 15-or-closer range; the download
        // removes 999, which the new data lacks, and keeps the tank 4010 and the suction point
        // 4013 that it returned.
        waitFor(() -> !db("select id from t_ofmwaterpoints").contains("999"));
        String ids = db("select id from t_ofmwaterpoints");
        assertTrue(ids, ids.contains("4010\n") && ids.contains("4013\n"));
    }
}
