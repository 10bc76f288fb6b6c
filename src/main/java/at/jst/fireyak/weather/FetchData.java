/*
 * Fetches current weather and an hourly forecast from the OpenWeatherMap API for a stored or
 * default position, then hands the parsed rows to the Weather activity. getJson reads the position
 * from the default shared preferences and runs both HTTP requests on a background thread through
 * AsyncJob. Each JSON response becomes WeatherData objects collected in one list, with the current
 * weather first. It also stores sunrise and sunset in the same preferences, where Weather reads
 * them to choose day or night icons. Results go back on the main thread, either to filladapter or
 * to a toast, and headingToString turns wind degrees into German compass names.
 */
package at.jst.fireyak.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holen der Wetterdaten von openweather Api
 *
 */
public class FetchData {

    /**
     * Connectivity check made before any request; when it reports no connection, no HTTP call is
     * made.
     */
    CheckConnection networking = new CheckConnection();
    SharedPreferences preferences;
    Activity act;
    /**
     * Default position, used when the stored coordinates are missing, cannot be parsed, or either
     * of them is zero.
     */
    double lat = 48.1362641;
    double lon = 15.2646415;

    /**
     * Needs an Activity that is a Weather instance, because the result is delivered by casting act
     * to Weather. Returns at once; the work runs in the background job below.
     */
    public void getJson(final Activity act) {
        this.act = act;
        final Context context = act.getBaseContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
        try {
            // The coordinates are stored as strings; an empty or missing value throws
            // NumberFormatException, which skips the override. If the latitude fails, the
            // longitude is never parsed.
            double templat = Double.parseDouble(preferences.getString("MY_POSITION_LAT", ""));
            double templon = Double.parseDouble(preferences.getString("MY_POSITION_LON", ""));

            // Both must be non-zero, so a stored pair with one zero coordinate falls back to the
            // default for both.
            if (templat != 0 && templon != 0) {
                lat = templat;
                lon = templon;
            }
            Log.d("Weather", "LAT: " + lat + " LON: " + lon);
        } catch (NumberFormatException e) {
            // Siehe standart-wert
        }


        // The fields of this anonymous job are its working state: the parsed values are
        // overwritten for each row, while weatherarray accumulates every finished row across both
        // requests.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

            StringBuffer builder = new StringBuffer();
            ArrayList<WeatherData> weatherarray = new ArrayList<>();

            String city = null;
            String datatime = null;
            long datadate = 0;
            String temp = null;
            String weatherdescription = null;
            String windspeed = null;
            String winddeg = null;
            String pressure = null;
            String humidity = null;
            int weatherid = 0;
            // finish only records whether the fetch ran at all, meaning a connection was found,
            // not whether it succeeded; errors records any non-200 response or caught exception.
            boolean finish = false;
            boolean errors = false;

            @Override
            public void doOnBackground() {
                Log.d("Weather", "fetching data (background)");
                if (networking.isAvailable(act)) {
                    URL url;
                    try {
                        //aktuelles wetter
                        url = new URL("http://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&lang=de&units=metric&appid=" + context.getString(R.string.open_weather_maps_app_id));

                        URLConnection Connection = url.openConnection();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(Connection.getInputStream()), 16384);

                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                        } finally {
                            reader.close();
                        }

                        // A body that is not JSON, or that lacks cod, throws JSONException and
                        // jumps to the catch, which also skips the forecast request.
                        JSONObject resp = new JSONObject(builder.toString());

                        // Errors is set by a non-200 "cod" or by an exception below; the rows
                        // collected before it are still shown.
                        if (resp.getInt("cod") == 200) {

                            Log.d("Weather", "Successfully fetched actual weather");

                            city = resp.getString("name");

                            temp = resp.getJSONObject("main").getString("temp");
                            pressure = resp.getJSONObject("main").getString("pressure");
                            humidity = resp.getJSONObject("main").getString("humidity");
                            windspeed = resp.getJSONObject("wind").getString("speed");
                            winddeg = headingToString(resp.getJSONObject("wind").getDouble("deg"));

                            // If several conditions are listed, the loop keeps the id and
                            // description of the last one; an empty array leaves the previous
                            // values in place.
                            JSONArray weather = resp.getJSONArray("weather");
                            for (int i = 0; i < weather.length(); i++) {

                                JSONObject currentEntry = weather.getJSONObject(i);

                                weatherid = currentEntry.getInt("id");
                                weatherdescription = currentEntry.getString("description");
                            }
                            // Formats as German medium time at a fixed GMT+1, independent of the
                            // device zone; dt is in seconds, hence the factor 1000.
                            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
                            formatter.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
                            datatime = formatter.format(new Date(resp.getLong("dt") * 1000));
                            // Cuts at the last colon to drop the seconds, for example 14:30:00
                            // becomes 14:30.
                            if (datatime != null && datatime.length() > 0) {
                                int pos = datatime.lastIndexOf(":");
                                if (pos != -1) {
                                    datatime = datatime.substring(0, pos);
                                }
                            }
                            datadate = resp.getLong("dt") * 1000;

                            // Sunrise and sunset are kept in seconds, and Weather.weather_icon
                            // multiplies them by 1000. commit writes synchronously, so the values
                            // are stored before the rows are posted to the UI.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("SUNRISE", resp.getJSONObject("sys").getLong("sunrise"));
                            editor.putLong("SUNSET", resp.getJSONObject("sys").getLong("sunset"));
                            editor.commit();

                            WeatherData currentdata = new WeatherData();

                            currentdata.setCity(city);
                            currentdata.setDatadate(datadate);
                            currentdata.setDatatime(datatime);
                            currentdata.setTemp(temp);
                            currentdata.setWeatherdescription(weatherdescription);
                            currentdata.setWindspeed(windspeed);
                            currentdata.setWinddeg(winddeg);
                            currentdata.setPressure(pressure);
                            currentdata.setHumidity(humidity);
                            currentdata.setWeatherid(weatherid);

                            // When this request succeeds, the current-weather row is always first,
                            // since the list is empty before it.
                            weatherarray.add(currentdata);

                        } else {
                            errors = true;
                        }


                        // A fresh buffer is needed; otherwise the forecast body would be appended
                        // to the first response and fail to parse.
                        builder = new StringBuffer();
                        url = new URL("http://api.openweathermap.org/data/2.5/forecast/hourly?lat=" + lat + "&lon=" + lon + "&lang=de&units=metric&appid=" + context.getString(R.string.open_weather_maps_app_id));

                        Connection = url.openConnection();
                        reader = new BufferedReader(
                                new InputStreamReader(Connection.getInputStream()), 16384);


                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                        } finally {
                            reader.close();
                        }

                        resp = new JSONObject(builder.toString());

                        if (resp.getInt("cod") == 200) {

                            Log.d("Weather", "Data successfully fetched!");
                            // The forecast names its city inside a city object, unlike the
                            // top-level name of the current response, and this value is used for
                            // every forecast row.
                            city = resp.getJSONObject("city").getString("name");
                            Log.d("Weather", "City: " + city);
                            JSONArray list = resp.getJSONArray("list");

                            // Creates one WeatherData per list entry. Each row is a new object, so
                            // later iterations do not change rows already added.
                            for (int index = 0; index < list.length(); index++) {

                                JSONObject currentEntry = list.getJSONObject(index);

                                DateFormat formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
                                formatter.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
                                datatime = formatter.format(new Date(currentEntry.getLong("dt") * 1000));
                                if (datatime != null && datatime.length() > 0) {
                                    int pos = datatime.lastIndexOf(":");
                                    if (pos != -1) {
                                        datatime = datatime.substring(0, pos);
                                    }
                                }
                                datadate = currentEntry.getLong("dt") * 1000;
                                temp = currentEntry.getJSONObject("main").getString("temp");
                                pressure = currentEntry.getJSONObject("main").getString("pressure");
                                humidity = currentEntry.getJSONObject("main").getString("humidity");

                                JSONArray weather = currentEntry.getJSONArray("weather");
                                for (int i = 0; i < weather.length(); i++) {
                                    JSONObject currentEntryIndex = weather.getJSONObject(i);
                                    weatherid = currentEntryIndex.getInt("id");
                                    weatherdescription = currentEntryIndex.getString("description");
                                }

                                windspeed = currentEntry.getJSONObject("wind").getString("speed");
                                winddeg = headingToString(currentEntry.getJSONObject("wind").getDouble("deg"));


                                WeatherData currentdata = new WeatherData();

                                currentdata.setCity(city);
                                currentdata.setDatadate(datadate);
                                currentdata.setDatatime(datatime);
                                currentdata.setTemp(temp);
                                currentdata.setWeatherdescription(weatherdescription);
                                currentdata.setWindspeed(windspeed);
                                currentdata.setWinddeg(winddeg);
                                currentdata.setPressure(pressure);
                                currentdata.setHumidity(humidity);
                                currentdata.setWeatherid(weatherid);

                                weatherarray.add(currentdata);

                            }
                            Log.d("Weather", (weatherarray.size()) + " ");
                        } else {
                            errors = true;
                        }

                    } catch (MalformedURLException e) {
                        // Any of these exceptions stops the remaining parsing. Rows already in
                        // weatherarray are kept and still shown, because finish is set afterwards
                        // regardless.
                        Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        errors = true;
                    } catch (IOException e) {
                        Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        errors = true;
                    } catch (JSONException e) {
                        Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        errors = true;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Set even when errors occurred, so the branch that fills the adapter runs
                    // whenever a connection was found.
                    finish = true;
                } else {
                    finish = false;
                }
                // Snapshots of the flags, handed to the main-thread job.
                final boolean ready = finish;
                final boolean error = errors;

                // Views and toasts are touched only here, on the main thread.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // With a connection, the adapter is filled even if errors is true, so a
                        // partial list and the error toast can appear together. Without one, the
                        // progress dialog is dismissed here, because filladapter never runs.
                        if (ready) {
                            Log.d("Weather", "fill adapter");
                            ((Weather) act).filladapter(weatherarray);
                        } else {
                            Toast.makeText(act.getBaseContext(), "Keine Internetverbindung!", Toast.LENGTH_SHORT).show();
                            ((Weather) act).progress.dismiss();
                        }
                        // Checked independently of ready; without a connection errors stays false,
                        // so only the no-connection toast shows.
                        if (error) {
                            Toast.makeText(act.getBaseContext(), "Konnte Wetterdaten nicht laden!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each of the eight sectors spans 45 degrees centred on its direction. Rounding x/45 gives 0
     * to 8, and the ninth entry maps the upper half of the last sector back to Nord. For example,
     * 100 gives 2.22, then 2, which is Ost; 350 gives 7.78, then 8, which is Nord.
     */
    public static String headingToString(double x) {
        String directions[] = {"Nord", "Nordost", "Ost", "Südost", "Süd", "Südwest", "West", "Nordwest", "Nord"};
        return directions[(int) Math.round((x % 360) / 45)];
    }
}
