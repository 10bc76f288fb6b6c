package at.jst.fireyak;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.jst.fireyak.map.OsmFragment;

import static host.FireYakHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMapAndTheDrawerItemsOfTheCountry() {
        MainActivity main = launch("us", 0).get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.osmapView) instanceof OsmFragment);
        assertEquals(main.getString(R.string.navigation_drawer_map), main.getSupportActionBar().getTitle());
        Menu menu = main.navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_weather).isVisible());
        assertTrue(menu.findItem(R.id.nav_addpoi).isVisible());
        assertFalse(menu.findItem(R.id.nav_wastl).isVisible());
        assertFalse(menu.findItem(R.id.nav_villlagelist).isVisible());
    }
}
