/*
 * Drives the hose-line workflow of the main screen through the real UI under Robolectric: long
 * presses on the map pick menu entries that place departure, destination and via points, and the
 * drawn polyline and markers are then read back from the map's overlays. The helpers share the
 * launched activity and its map fragment, so each test calls start() first. The press helpers draw
 * the map before touching it, project pixels to map points, and idle the main looper so touch,
 * dialog and fragment work finishes before assertions. The tests cover line editing, a full
 * calculation with its pump list and kept inputs, error toasts, and moving the panel on rotation.
 */
package at.jst.fireyak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import at.jst.fireyak.hydrocalculate.Fragments.CalculateFragment;
import at.jst.fireyak.hydrocalculate.Fragments.CalculationDetailsFragment;
import at.jst.fireyak.map.OsmFragment;
import standin.StandIns;

import static host.FireYakHost.idle;
import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HoseLineTest {

    /**
     * Positions of the entries in the dialog that a long press opens; longPress() clicks the item
     * at this index.
     */
    static final int DEPARTURE = 0, DESTINATION = 1, VIA = 2, REMOVE_VIAS = 3;

    MainActivity main;
    OsmFragment osm;

    /**
     * Must run before any helper, since every helper reads main or osm.
     */
    void start() {
        main = launch("us", 0).get();
        osm = (OsmFragment) main.getSupportFragmentManager().findFragmentById(R.id.osmapView);
    }

    /** Presses the map at (x, y), holds it, lifts it at (toX, toY); returns the map point pressed. */
    GeoPoint press(int x, int y, int toX, int toY) {
        MapView map = osm.osmapView;
        // laid out and drawn as the screen shows it: markers only take touches where they were drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The pixel is projected before the gesture, so the returned point is where the press
        // began, not where a drag ended.
        GeoPoint at = (GeoPoint) map.getProjection().fromPixels(x, y);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time lets the long-press timeout fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A MOVE is sent only when the lift point differs, so a press without movement stays a
        // plain long press.
        if (toX != x || toY != y)
            map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
        return at;
    }

    /** Long-presses the map at (x, y), picks that entry of map_menu and returns the pressed point. */
    GeoPoint longPress(int x, int y, int entry) {
        GeoPoint at = press(x, y, x, y);
        // The long press must have opened a dialog; clicking its item then runs the chosen action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
        return at;
    }

    /** The map's overlay holding the hose line. */
    List<Overlay> calculation() {
        // The hose-line folder is recognised by holding the start marker, which tells it apart
        // from other folder overlays; without one this returns null.
        for (Overlay o : osm.osmapView.getOverlays())
            if (o instanceof FolderOverlay && ((FolderOverlay) o).getItems().contains(osm.markerStart))
                return ((FolderOverlay) o).getItems();
        return null;
    }

    /**
     * Returns the first polyline in that folder; its points run departure, vias, destination.
     */
    List<GeoPoint> line() {
        for (Overlay item : calculation())
            if (item instanceof Polyline)
                return ((Polyline) item).getActualPoints();
        return null;
    }

    Fragment panel(int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** Taps the panel's calculate button (the form's last view). */
    void calculate() {
        // The form is the first child of the panel's root view, so this depends on the panel
        // layout keeping that nesting.
        ViewGroup form = (ViewGroup) ((ViewGroup) panel(R.id.content_slideup).getView()).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    void waitForToast(final String text) throws Exception {
        // Toasts from the network checks can appear later than the click, so this polls instead of
        // asserting at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressSetsDepartureDestinationAndViasAndDrawsTheLine() throws Exception {
        start();
        GeoPoint start = longPress(50, 50, DEPARTURE);
        assertTrue(panel(R.id.content_slideup) instanceof CalculateFragment);
        // the map shrinks to make room for the panel, then the drag handle shows
        waitFor(() -> main.findViewById(R.id.handle).getVisibility() == View.VISIBLE);
        GeoPoint destination = longPress(150, 300, DESTINATION);
        GeoPoint via = longPress(250, 100, VIA);
        // The via is placed last but sits between departure and destination in the line.
        assertEquals(Arrays.asList(start, via, destination), line());
        // the via marker can be dragged; the line follows it
        press(250, 100, 200, 150);
        assertEquals(3, line().size());
        // Still three points, but the middle one no longer equals the point first pressed, so the
        // line followed the drag.
        assertFalse(via.equals(line().get(1)));
        // The removal entry is picked from a press on empty map; afterwards only the two end
        // points remain.
        longPress(100, 200, REMOVE_VIAS);
        assertEquals(Arrays.asList(start, destination), line());
    }

    @Test
    public void calculateShowsPumpsAndDetailsAndKeepsTheInputs() throws Exception {
        start();
        longPress(50, 50, DEPARTURE);
        longPress(150, 300, DESTINATION);
        View form = panel(R.id.content_slideup).getView();
        ((Spinner) form.findViewById(R.id.flow_spinner)).setSelection(7);
        ((EditText) form.findViewById(R.id.inputpressure)).setText("1,5");
        ((EditText) form.findViewById(R.id.outputpressure)).setText("10");
        ((EditText) form.findViewById(R.id.tube)).setText("20.5");
        // Moving the centre away first makes the later centre check prove that the calculation
        // moved the map back.
        osm.osmapView.getController().setCenter(new GeoPoint(47.0, 14.0));
        calculate();
        waitFor(() -> panel(R.id.content_slideup) instanceof CalculationDetailsFragment);
        // Extra looper time lets the zoom animation to the line finish before the centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the map zoomed back to the line
        GeoPoint from = osm.markerStart.getPosition(), to = osm.markerDestination.getPosition();
        // The map centre lies at the mid latitude of the two markers, within 1e-4 degrees.
        assertEquals((from.getLatitude() + to.getLatitude()) / 2, osm.osmapView.getMapCenter().getLatitude(), 1e-4);
        List<Marker> pumps = osm.pumps;
        assertFalse(pumps.isEmpty());
        assertTrue(calculation().containsAll(pumps));
        for (Marker pump : pumps) {
            assertEquals("Tragkraftspritze", pump.getTitle());
            assertTrue(pump.getSnippet(), pump.getSnippet().matches("Entfernung: ~\\d+m<br>Steigung: -?\\d+m"));
            // a pump stands where the pressure has fallen to the input pressure of 1,5 bar
            double in = Double.parseDouble(pump.getSubDescription().replaceAll("Eingangsdruck: (.*)bar", "$1"));
            assertTrue(in <= 1.5 && in > 1.3);
        }
        String destination = osm.markerDestination.getSnippet();
        // Length and rise are parsed from the destination snippet so the list header can be
        // checked against the same numbers.
        int length = Integer.parseInt(destination.replaceAll("Entfernung: (\\d+)m<br>.*", "$1"));
        String rise = destination.replaceAll(".*Steigung: (-?\\d+)m<br>.*", "$1");
        ListView rows = (ListView) main.findViewById(R.id.pumpen);
        // Rows are a header, one per pump, then the fire object; with 2 pumps that is 4 rows and
        // the fire row is index 3.
        assertEquals(pumps.size() + 2, rows.getCount());
        View header = rows.getAdapter().getView(0, null, rows);
        assertEquals("~ " + length + " m", text(header, R.id.row_length));
        assertEquals("~ " + rise + " m", text(header, R.id.row_elevation));
        // The hose count is length over the entered hose length plus one, e.g. 300 m / 20.5 =
        // 14.6, truncated to 14, shown as "ca. 15".
        assertEquals("ca. " + ((int) (length / 20.5) + 1), text(header, R.id.row_tubes));
        // Pumps in the list count one more than the pump markers.
        assertEquals("ca. " + (pumps.size() + 1), text(header, R.id.row_pumps));
        View pump = rows.getAdapter().getView(1, null, rows);
        assertEquals("Pumpe 1", text(pump, R.id.txt_title));
        // The row's info text is the marker snippet and sub-description joined, with every <br>
        // turned into a line break.
        assertEquals((pumps.get(0).getSnippet() + "\n" + pumps.get(0).getSubDescription()).replace("<br>", "\n"), text(pump, R.id.txt_info));
        View fire = rows.getAdapter().getView(pumps.size() + 1, null, rows);
        assertEquals("Brandobjekt", text(fire, R.id.txt_title));
        assertEquals(destination.replace("<br>", "\n"), text(fire, R.id.txt_info));
        // tapping a row opens that marker's bubble
        rows.performItemClick(pump, 1, 1);
        assertTrue(pumps.get(0).isInfoWindowShown());
        rows.performItemClick(fire, pumps.size() + 1, pumps.size() + 1);
        assertTrue(osm.markerDestination.isInfoWindowShown());
        // back returns to the inputs, which are kept (the hose length as whole metres)
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        form = panel(R.id.content_slideup).getView();
        assertEquals(7, ((Spinner) form.findViewById(R.id.flow_spinner)).getSelectedItemPosition());
        // The value entered as "1,5" comes back written with a decimal point.
        assertEquals("1.5", text(form, R.id.inputpressure));
        assertEquals("10", text(form, R.id.outputpressure));
        assertEquals("20", text(form, R.id.tube));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void calculateReportsMissingPointsNoNetworkAndQuota() throws Exception {
        start();
        // Opening the panel from the drawer leaves both points unset.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_waterline));
        idle();
        calculate();
        // This check runs before any point exists and is read at once, with no waiting.
        assertEquals("Ansaugstelle und/oder Brandobjekt nicht gesetzt!", ShadowToast.getTextOfLatestToast());
        longPress(50, 50, DEPARTURE);
        longPress(150, 300, DESTINATION);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        calculate();
        waitForToast("Keine Internetverbindung!");
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the elevation quota set to zero, a calculation must end in the daily-limit toast.
        StandIns.elevationQuota(0);
        try {
            calculate();
            waitForToast("Tageslimit an Abfragen wurde erreicht.");
        } finally {
            // Runs in finally so the quota is reset even when the wait fails, keeping it from
            // reaching later tests.
            StandIns.elevationQuota(-1);
        }
        // None of the failed attempts moved on to the details panel or created pumps.
        assertTrue(panel(R.id.content_slideup) instanceof CalculateFragment);
        assertNull(osm.pumps);
    }

    @Test
    public void rotationMovesThePanelBetweenBottomAndSide() {
        start();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_waterline));
        idle();
        assertTrue(panel(R.id.content_slideup) instanceof CalculateFragment);
        // Switching to landscape must move the same fragment type from the bottom container to the
        // side one and show the left layout.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
        assertTrue(panel(R.id.villages) instanceof CalculateFragment);
        assertNull(panel(R.id.content_slideup));
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_layout).getVisibility());
        // Back to portrait, the panel returns to the bottom container and the side container is
        // empty.
        RuntimeEnvironment.setQualifiers("+port");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
        assertTrue(panel(R.id.content_slideup) instanceof CalculateFragment);
        assertNull(panel(R.id.villages));
    }
}
