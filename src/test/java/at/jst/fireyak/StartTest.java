/*
 * Drives MainActivity under Robolectric through its start: where the map opens, which drawer
 * entries show for a given country code, which dialogs appear on a first and on a later start, and
 * how the back key goes from a drawer screen to the map and then out of the app. Every test
 * launches through the shared host helpers with a country code and 0 as the second argument.
 * idle() runs after each action that posts work, so fragment transactions and clicks have finished
 * before anything is asserted.
 */
package at.jst.fireyak;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import at.jst.fireyak.map.OsmFragment;

import static host.FireYakHost.idle;
import static host.FireYakHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMapAndTheDrawerItemsOfTheCountry() {
        MainActivity main = launch("us", 0).get();
        OsmFragment map = (OsmFragment) main.getSupportFragmentManager().findFragmentById(R.id.osmapView);
        // With country code "us" the map still opens at 48.136247/15.273401; the tolerance of 1e-4
        // degrees is about 11 m of latitude.
        assertEquals(48.136247, map.getCenter().getLatitude(), 1e-4);
        assertEquals(15.273401, map.getCenter().getLongitude(), 1e-4);
        assertEquals(main.getString(R.string.navigation_drawer_map), main.getSupportActionBar().getTitle());
        Menu menu = main.navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_weather).isVisible());
        assertTrue(menu.findItem(R.id.nav_addpoi).isVisible());
        // The incident entry stays hidden for "us"; austriaShowsWastlAndHidesWeather shows it for
        // "at". The village list entry is also hidden, as it is in VillagePlanTest whenever the
        // second argument is 0.
        assertFalse(menu.findItem(R.id.nav_wastl).isVisible());
        assertFalse(menu.findItem(R.id.nav_villlagelist).isVisible());
    }

    @Test
    public void firstStartShowsTheChangeLogAndTheNextStartWithGpsOffOnlyTheGpsPrompt() {
        MainActivity main = launch("us", 0).get();
        // The first launch shows exactly one dialog, the change log, whose German text starts with
        // the checked prefix.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Neu in dieser Version"));
        // no location provider at all: the map has none to ask for updates on resume and pause
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // The three-argument launch returns the controller, so the test can pause and resume this
        // activity later.
        ActivityController<MainActivity> started = launch("us", 0, false);
        MainActivity next = started.get();
        // Shown dialogs add up within a test, so 2 means the change log from the first start plus
        // one new dialog, the GPS prompt.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.prompt_gps_message), message(prompt));
        // The prompt's positive button must start the system location-source settings, and idle
        // lets the click's work run before the started intent is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(next).getNextStartedActivity().getAction());
        // With every provider switched off, pausing and resuming must pass without an exception.
        started.pause().resume();
    }

    @Test
    public void austriaShowsWastlAndHidesWeather() {
        Menu menu = launch("at", 0).get().navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_wastl).isVisible());
        assertFalse(menu.findItem(R.id.nav_weather).isVisible());
    }

    @Test
    public void backReturnsToTheMapAndOnTheMapLeaves() {
        MainActivity main = launch("us", 0).get();
        // Calls the navigation listener directly instead of opening the drawer, and idle then
        // commits the fragment change.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_waterline));
        idle();
        assertEquals(main.getString(R.string.navigation_drawer_waterline), main.getSupportActionBar().getTitle());
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.navigation_drawer_map), main.getSupportActionBar().getTitle());
        // The waterline screen's fragment, tagged "calculateFragment", is removed after back, not
        // just hidden.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("calculateFragment"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The change log and the GPS prompt both keep their body text under android.R.id.message, so
     * one helper reads either of them.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
