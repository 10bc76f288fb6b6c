/*
 * Activity that shows the weather rows in a horizontal list. onCreate prepares the preferences,
 * the progress dialog and the icon font, then starts FetchData.getJson(this). FetchData later
 * calls filladapter on the main thread with the collected WeatherData rows, or dismisses the
 * dialog itself when there is no connection. WeatherAdapter renders each row and uses weather_icon
 * to choose a glyph from the condition id and from whether the row's time of day falls between the
 * stored sunrise and sunset. timecode reduces timestamps to comparable time-of-day numbers for
 * that check.
 */
package at.jst.fireyak.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.jst.fireyak.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.lucasr.twowayview.TwoWayView;

public class Weather extends AppCompatActivity {

    TwoWayView lvTest;
    FetchData getData = new FetchData();
    SharedPreferences preferences;
    /**
     * Shown in onCreate, and dismissed either by filladapter or by the no-connection branch in
     * FetchData.
     */
    ProgressDialog progress;
    WeatherAdapter adapter;
    /**
     * Loaded before the fetch starts, so getView can apply it to every icon.
     */
    Typeface weatherFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wetterdaten werden geladen ...");
        progress.show();
        weatherFont = Typeface.createFromAsset(getAssets(), "fonts/weather.ttf");
        // Starts the background fetch and returns at once; lvTest below must be set before
        // filladapter runs with the results.
        getData.getJson(this);

        lvTest = (TwoWayView) findViewById(R.id.lvItems);

    }

    /**
     * Each call builds a new adapter over the given list instead of updating the old one.
     */
    public void filladapter(ArrayList<WeatherData> array) {
        adapter = new WeatherAdapter(getBaseContext(), array);
        lvTest.setAdapter(adapter);
        // Takes the city from the second row; with fewer than two rows the title stays unchanged.
        // After a successful current-weather request, that row is the first forecast entry.
        if (array.size() >= 2) {
            String city = array.get(1).city;
            getSupportActionBar().setTitle(getString(R.string.title_activity_weather) + " für " + city);
        }
        progress.dismiss();
    }

    class WeatherAdapter extends ArrayAdapter<WeatherData> {

        public WeatherAdapter(Context context, ArrayList<WeatherData> users) {
            // Resource 0 is passed because getView is overridden and inflates row_weather itself.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WeatherData data = getItem(position);

            // Recycled rows are reused; only new ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_weather, parent, false);
            }

            TextView time_field = (TextView) convertView.findViewById(R.id.time_field);
            time_field.setText(data.datatime);


            TextView date_field = (TextView) convertView.findViewById(R.id.date_field);
            // The date uses the device's default locale format, at the same fixed GMT+1 used for
            // the times.
            DateFormat formatter = DateFormat.getDateInstance();
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
            date_field.setText(formatter.format(new Date(data.datadate)));


            TextView icon_field = (TextView) convertView.findViewById(R.id.weather_icon);

            // The text is a glyph from the weather font, so the typeface must be set for it to
            // show as an icon.
            icon_field.setText(weather_icon(data.weatherid, data.datadate));
            icon_field.setTypeface(weatherFont);


            TextView details_field = (TextView) convertView.findViewById(R.id.details_field);
            details_field.setText(data.weatherdescription);

            TextView temp_field = (TextView) convertView.findViewById(R.id.current_temperature_field);
            temp_field.setText(data.temp + " °C");

            TextView additional_field = (TextView) convertView.findViewById(R.id.additional_field);
            additional_field.setText("Wind: " + data.windspeed + "m/s " + data.winddeg + "\nLuftfeuchtigkeit: " + data.humidity + " %");


            return convertView;
        }
    }

    /**
     * Groups condition ids by hundreds, for example 501 gives 5 and the rainy glyph, 803 gives 8
     * and the cloudy glyph. 800 alone gets sun or moon. Ids whose group is not listed, including
     * the default 0, yield an empty string.
     */
    public String weather_icon(int code, long time) {
        String temp = "";
        int rawcode = code / 100;
        // Stored in seconds, converted here to milliseconds. When nothing is stored, both are 0
        // and give the same time code, so the day range is empty and every row gets a night icon.
        long sunrise = preferences.getLong("SUNRISE", 0) * 1000;
        long sunset = preferences.getLong("SUNSET", 0) * 1000;

        long sunrisens = timecode(sunrise);
        long sunsetns = timecode(sunset);
        // Only the time of day is compared, so the single stored sunrise and sunset decide day or
        // night for forecast rows on every date.
        long currenttimens = timecode(time);


        if (code == 800) { //Klarer Himmel: Sonne oder Mond
            // Day runs from sunrise inclusive to sunset exclusive.
            if (currenttimens >= sunrisens && currenttimens < sunsetns) {
                temp = getString(R.string.weather_sunny);
            } else {
                temp = getString(R.string.weather_clear_night);
            }

        } else {
            if (currenttimens >= sunrisens && currenttimens < sunsetns) {
                switch (rawcode) {
                    case 2:
                        temp = getString(R.string.day_weather_thunder);
                        break;
                    case 3:
                        temp = getString(R.string.day_weather_drizzle);
                        break;
                    case 5:
                        temp = getString(R.string.day_weather_rainy);
                        break;
                    case 6:
                        temp = getString(R.string.day_weather_snowy);
                        break;
                    case 7:
                        temp = getString(R.string.day_weather_foggy);
                        break;
                    case 8:
                        temp = getString(R.string.day_weather_cloudy);
                        break;
                }
            } else {
                switch (rawcode) {
                    case 2:
                        temp = getString(R.string.night_weather_thunder);
                        break;
                    case 3:
                        temp = getString(R.string.night_weather_drizzle);
                        break;
                    case 5:
                        temp = getString(R.string.night_weather_rainy);
                        break;
                    case 6:
                        temp = getString(R.string.night_weather_snowy);
                        break;
                    case 7:
                        temp = getString(R.string.night_weather_foggy);
                        break;
                    case 8:
                        temp = getString(R.string.night_weather_cloudy);
                        break;
                }
            }
        }

        return temp;
    }

    /**
     * This turns a timestamp into an HHmmss-style number in GMT+1, for example "06:45:10" becomes
     * 64510, so times can be compared numerically. If the formatted time is not purely digits
     * after the colons are removed, the result is 0.
     * The time is formatted in German 24-hour form, also under 12-hour locales.
     */
    public long timecode(long processedDate) {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
        String date = formatter.format(new Date(processedDate)).replace(":", "");
        long ntimecode = 0;
        try {
            ntimecode = Long.parseLong(date);
        } catch (NumberFormatException e) {
        }


        return ntimecode;
    }
}
