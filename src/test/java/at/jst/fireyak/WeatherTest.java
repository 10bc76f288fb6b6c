/*
 * Robolectric tests that drive the weather page and the warnings page from MainActivity's
 * navigation drawer. Each test starts MainActivity through FireYakHost.launch with SIM country
 * "us" and no plugin. It then picks a drawer item, takes the Intent the activity started and
 * builds the target activity from that same Intent. Weather data arrives on a background job that
 * posts its result to the main looper. The checks therefore wait with waitFor, which idles that
 * looper until the condition holds or 20 seconds pass.
 */
package at.jst.fireyak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import at.jst.fireyak.weather.Weather;
import at.jst.fireyak.weather.WeatherData;

import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Asserts that the weather item starts Weather and no other page, then runs the full
     * create-start-resume cycle on the started Intent so its extras reach the screen.
     */
    private static Weather openWeather(MainActivity main) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_weather));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Weather.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Weather.class, started).setup().get();
    }

    /**
     * Reads epoch milliseconds as a time of day at a fixed UTC+1 offset, so row times and sun
     * times compare on one clock whatever the JVM's zone is; 0 ms gives 01:00.
     */
    private static LocalTime at(long millis) {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofHours(1)).toLocalTime();
    }

    @Test
    public void weatherShowsCurrentAndHourlyRowsForMyPosition() throws Exception {
        Weather weather = openWeather(launch("us", 0).get());
        TwoWayView list = (TwoWayView) weather.findViewById(R.id.lvItems);
        // The adapter is set only once the fetched data has been posted back, so reading it
        // earlier would give null.
        waitFor(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        assertEquals(25, rows.getCount());
        assertEquals("Wetter für Forstbach", weather.getSupportActionBar().getTitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(weather);
        // The sun times are stored in seconds, hence the factor 1000; a missing key reads 0 and
        // becomes 01:00.
        LocalTime rise = at(prefs.getLong("SUNRISE", 0) * 1000), set = at(prefs.getLong("SUNSET", 0) * 1000);
        boolean days = false, nights = false;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            LocalTime t = at(((WeatherData) rows.getItem(i)).getDatadate());
            // Day means rise <= t < set on the clock alone, with the date ignored: with rise 07:30
            // and set 16:45, a 07:30 row is day and a 16:45 row is night.
            boolean day = !t.isBefore(rise) && t.isBefore(set);
            days |= day;
            nights |= !day;
            assertEquals(weather.getString(day ? R.string.day_weather_cloudy : R.string.night_weather_cloudy),
                    ((TextView) row.findViewById(R.id.weather_icon)).getText().toString());
            assertEquals(t.format(DateTimeFormatter.ofPattern("HH:mm")), ((TextView) row.findViewById(R.id.time_field)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.date_field)).getText().toString().contains("2"));
            assertEquals("Überwiegend bewölkt", ((TextView) row.findViewById(R.id.details_field)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.current_temperature_field)).getText().toString().matches("-?[0-9.]+ °C"));
            // Matches text such as "Wind: 3.1m/s Südwest" over "Luftfeuchtigkeit: 87 %"; the
            // direction must be one of the eight compass points listed.
            assertTrue(((TextView) row.findViewById(R.id.additional_field)).getText().toString()
                    .matches("Wind: [0-9.]+m/s (Nord|Nordost|Ost|Südost|Süd|Südwest|West|Nordwest)\nLuftfeuchtigkeit: [0-9]+ %"));
        }
        // Passes only if the rows span at least one day hour and one night hour, so both icon
        // strings were checked.
        assertTrue(days && nights);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weatherErrorsShowTheirToastAndCloseTheProgress() throws Exception {
        MainActivity main = launch("us", 0).get();
        // far from every place the weather service knows: it answers cod 404
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("MY_POSITION_LAT", "-33.87").putString("MY_POSITION_LON", "151.21").commit();
        // The position strings are committed before Weather is built, so the screen opened next
        // reads them.
        openWeather(main);
        waitFor(() -> "Konnte Wetterdaten nicht laden!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With no active network the next open must end in the no-connection toast; its text
        // differs from the earlier toast, so the wait cannot be met by the stale one.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openWeather(main);
        waitFor(() -> "Keine Internetverbindung!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void warningsItemOpensTheWarningsPage() {
        MainActivity main = launch("us", 0).get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_web));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The web view's last load must be exactly the uwz_url string resource.
        assertEquals(main.getString(R.string.uwz_url), shadowOf((WebView) web.findViewById(R.id.webview_uwz)).getLastLoadedUrl());
    }
}
