/*
 * Tests the incident screen available for country "at": the list of incidents loaded for the
 * WASTL_TOKEN preference, the background colour of each alarm level, the map marker at the chosen
 * incident's address, the navigation and village-plan buttons, history and reload from the
 * toolbar, and the views for an unknown token or an empty list. start() writes the token before
 * launching, so it is in place when the activity starts. Rows are read as the TwoWayView's child
 * views, and only laid-out rows are children, which is why the class fixes a tall screen.
 */
package at.jst.fireyak;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import at.jst.fireyak.wastl_plugin.Einsatz;
import at.jst.fireyak.wastl_plugin.EinsatzMap;

import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, tall enough for two incident rows
public class WastlTest {

    /** Sets the device token, starts the app in Austria and waits for the incident screen when expected. */
    private static MainActivity start(String token, int plugin, boolean incident) throws Exception {
        // commit() writes synchronously, so the token is stored before launch reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("WASTL_TOKEN", token).commit();
        final MainActivity main = launch("at", plugin).get();
        if (incident)
            waitFor(() -> row(main, 0) != null);
        return main;
    }

    private static View row(MainActivity main, int i) {
        TwoWayView list = (TwoWayView) main.findViewById(R.id.lveinsaetze);
        // Returns null both before the list is inflated and when there is no row at that index, so
        // waitFor can poll without exceptions.
        return list == null ? null : list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static EinsatzMap map(MainActivity main) {
        return (EinsatzMap) main.getSupportFragmentManager().findFragmentById(R.id.einsatzMapView);
    }

    private static void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void listShowsIncidentsMarksTheirAddressAndNavigates() throws Exception {
        final MainActivity main = start("approved-demo-token", 2, true);
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_wastl).isVisible());
        // The osmapView container now holds the Einsatz fragment instead of the plain map
        // fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.osmapView) instanceof Einsatz);
        assertEquals(main.getString(R.string.navigation_drawer_wastl), main.getSupportActionBar().getTitle());
        View first = row(main, 0);
        assertEquals(" T1 ", text(first, R.id.row_einsatz_alarmstufe));
        // Level T1 gets a blue background and the second row a red one, and the level text is
        // padded with one space on each side.
        assertEquals(Color.parseColor("#2962FF"), ((ColorDrawable) first.findViewById(R.id.row_einsatz_alarmstufe).getBackground()).getColor());
        assertEquals("Fahrzeugbergung nach Verkehrsunfall", text(first, R.id.row_einsatz_meldebild));
        assertEquals("Gemeindeamt", text(first, R.id.row_einsatz_objekt));
        assertEquals("Hauptstraße 12", text(first, R.id.row_einsatz_adresse_1));
        assertEquals("3243 Forstbach", text(first, R.id.row_einsatz_adresse_2));
        assertEquals("PKW in Hauswand, keine Verletzten", text(first, R.id.row_einsatz_bemerkung_2));
        // Date and time appear as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(first, R.id.row_einsatz_date_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Color.parseColor("#D50000"), ((ColorDrawable) row(main, 1).findViewById(R.id.row_einsatz_alarmstufe).getBackground()).getColor());

        // The emergency marker is set asynchronously and stays null until the first incident's
        // position is known.
        waitFor(() -> map(main).emergency != null);
        assertEquals(48.13625, map(main).emergency.getPosition().getLatitude(), 1e-5);
        assertTrue(map(main).osmapView.getOverlays().contains(map(main).emergency));
        // Both buttons are visible with the second argument at 2; with 0, as in the history test,
        // the village-plan button is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_einsatz_navigation).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_einsatz_villageplan).getVisibility());

        TwoWayView list = (TwoWayView) main.findViewById(R.id.lveinsaetze);
        // Clicking the second row moves the same marker to that incident's position.
        list.performItemClick(row(main, 1), 1, list.getItemIdAtPosition(1));
        waitFor(() -> Math.abs(map(main).emergency.getPosition().getLatitude() - 48.14460) < 1e-5);
        assertEquals(15.25860, map(main).emergency.getPosition().getLongitude(), 1e-5);

        main.findViewById(R.id.btn_einsatz_navigation).performClick();
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The navigation data carries the marker's latitude and longitude, separated by a comma.
        assertEquals("google.navigation:q=48.1446,15.2586", nav.getDataString());
    }

    @Test
    public void historyLoadsPastIncidentsAndReloadDropsTheMarker() throws Exception {
        final MainActivity main = start("approved-demo-token", 0, true);
        waitFor(() -> map(main).emergency != null);
        assertEquals(View.GONE, main.findViewById(R.id.btn_einsatz_villageplan).getVisibility());
        // History replaces the list with past incidents: here only one row, with a green level.
        menu(main, R.id.action_history);
        waitFor(() -> "Unwetter - Baum auf Fahrbahn".equals(text(row(main, 0), R.id.row_einsatz_meldebild)));
        assertEquals(Color.parseColor("#64DD17"), ((ColorDrawable) row(main, 0).findViewById(R.id.row_einsatz_alarmstufe).getBackground()).getColor());
        assertNull(row(main, 1));

        // the map's download and clear entries leave the incident screen as it is
        menu(main, R.id.action_map_download_view);
        menu(main, R.id.action_map_clear_view);
        menu(main, R.id.action_map_download_watermarkers);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.osmapView) instanceof Einsatz);

        // Reload removes the marker at once, and the list then comes back with the current
        // incidents.
        menu(main, R.id.action_reload);
        assertFalse(map(main).osmapView.getOverlays().contains(map(main).emergency));
        waitFor(() -> "Fahrzeugbergung nach Verkehrsunfall".equals(text(row(main, 0), R.id.row_einsatz_meldebild)));
    }

    @Test
    public void unknownTokenIsShownAndEmptyListSaysNoIncident() throws Exception {
        final MainActivity main = start("unknown-token", 0, false);
        // With an unknown token the app stays on the map screen at start.
        assertEquals(main.getString(R.string.navigation_drawer_map), main.getSupportActionBar().getTitle());
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_wastl));
        // Opening the entry shows the token view with the token formatted into
        // R.string.wastl_token and sets no adapter on the list.
        waitFor(() -> main.findViewById(R.id.einsatz_token_view) != null && main.findViewById(R.id.einsatz_token_view).getVisibility() == View.VISIBLE);
        TextView token = (TextView) main.findViewById(R.id.einsatz_token_view);
        assertEquals(main.getString(R.string.wastl_token, "unknown-token"), token.getText().toString());
        assertNull(((TwoWayView) main.findViewById(R.id.lveinsaetze)).getAdapter());

        // The new token takes effect on reload without a restart; with this token the adapter is
        // empty, the no-incident view shows and the token view is hidden.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("WASTL_TOKEN", "approved-quiet-token").commit();
        menu(main, R.id.action_reload);
        waitFor(() -> main.findViewById(R.id.kein_einsatz).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, token.getVisibility());
        assertTrue(((TwoWayView) main.findViewById(R.id.lveinsaetze)).getAdapter().isEmpty());
    }
}
