/*
 * Estimates a hose line between two map points, optionally routed through existing markers, and
 * works out where relay pumps must stand along it. Haversine distances between the points give the
 * horizontal length, which is split into 512 equal steps. A background job then asks the Google
 * Elevation API for 512 samples along the same path. Walking the samples, it lowers the pressure
 * by climb and friction at each step, and adds a pump marker whenever the pressure falls to the
 * input pressure. The result goes to MainActivity on the main thread, and the startelevation field
 * is overwritten by every run.
 */
package at.jst.fireyak.hydrocalculate.Calculation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class DistanceCalculation {

    /**
     * Pump markers collected during a calculation; jsonhigh fills the list of a separate instance
     * (dcalc), not this one's.
     */
    public ArrayList<Marker> pumps = new ArrayList<>();
    public CheckConnection networking = new CheckConnection();
    /**
     * Elevation of the previous sample while the background job walks the samples; it is reset to
     * the first sample's elevation at the start of each walk.
     */
    double startelevation = 0;


    /**
     * Great-circle (haversine) distance in kilometres on a sphere of radius 6371 km. Example: two
     * points one degree of latitude apart on one meridian give dLat ≈ 0.01745 rad, a ≈ 0.0000762,
     * c ≈ 0.01745, so about 111.2 km.
     */
    public double CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;//radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        // The rounded values formatted here only feed the log line; the method returns the
        // unrounded kilometre figure.
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec = Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value", "" + valueResult + "   KM  " + kmInDec
                + " Meter   " + meterInDec);

        return valueResult;
    }


    /**
     * Computes the step length and request path synchronously, then does the network call, parsing
     * and pump placement on a background job and reports on the main thread. act must be a
     * MainActivity or the final cast fails. flowPressure is treated as loss per 100 m, pumpoutput
     * as the pressure leaving each pump, and inputpressure as the level that triggers a new pump.
     */
    public void jsonhigh(final LatLng fromPosition, List<Marker> pumplist, final LatLng toPosition, final MapView osmapview, final Context context, final Activity act, final double flowPressure, final double inputpressure, final double pumpoutput, final double tubelength) {
        final String path;
        final double tonextpoint;
        //Bestimmung der Points
        if (pumplist != null) {
            // Index of the last marker; a non-null but empty list makes get(0) throw.
            int alllength = pumplist.size() - 1;
            LatLng startPoint = new LatLng(pumplist.get(0).getPosition().getLatitude(), pumplist.get(0).getPosition().getLongitude());
            // The sum runs from the start to the first marker, through each following marker, then
            // to the destination. The loop's first pass adds a zero leg because startPoint already
            // equals the first marker.
            double sumdistance = CalculationByDistance(fromPosition, startPoint);
            for (Marker pump : pumplist) {
                LatLng nextPoint = new LatLng(pump.getPosition().getLatitude(), pump.getPosition().getLongitude());
                sumdistance += CalculationByDistance(startPoint, nextPoint);
                startPoint = nextPoint;
            }
            sumdistance += CalculationByDistance(new LatLng(pumplist.get(alllength).getPosition().getLatitude(), pumplist.get(alllength).getPosition().getLongitude()), toPosition);
            // Converts kilometres to metres and divides by the 512 samples requested below, giving
            // the metres between samples; e.g. 2.56 km becomes 2560 / 512 = 5 m per step.
            tonextpoint = (sumdistance * 1000) / 512;
        } else {
            tonextpoint = (CalculationByDistance(fromPosition, toPosition) * 1000) / 512;
        }
        //Ausgabe der veränderlichen Werte
        Log.d("Flow Pressure", flowPressure + "");
        Log.d("Input Pressure", inputpressure + "");
        Log.d("Distance Elevation", tonextpoint + "m");
        //Erzeugen des Pfades
        if (pumplist != null) {
            StringBuilder builder = new StringBuilder();
            for (Marker pump : pumplist) {
                builder.append("|").append(pump.getPosition().getLatitude())
                        .append(",").append(pump.getPosition().getLongitude());
            }
            // Each marker adds "|lat,lon", so the request path reads from, then each marker, then
            // to, with pipes as separators.
            path = builder.toString();
        } else {
            path = "";
        }

        //Variable definition
        final String p1 = fromPosition.latitude + "," + fromPosition.longitude;
        final String p2 = "|" + toPosition.latitude + "," + toPosition.longitude;
        final String p3 = "&key=" + context.getString(R.string.google_elevation_key);
        // Turns loss per 100 m into loss per metre: 1.1 becomes 0.011 bar per metre.
        final double pressurelost = flowPressure / 100;

        // The fields below belong to the anonymous job, so the background part and the main-thread
        // part share them.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            //Init Globale Variablen
            StringBuffer builder = new StringBuffer();
            List<ElevationPoints> allElevations = new LinkedList<>();
            List<String> allhundrets = new ArrayList<>();
            double realdistance = 0;
            double allhundret = 0;
            double elevationold = 0;
            double pressure = pumpoutput;
            boolean calculate = false;
            boolean limit_reached = false;
            String errorcode = null;
            // A fresh instance used only to hold the pump markers handed to MainActivity.
            DistanceCalculation dcalc = new DistanceCalculation();
            boolean internetconnection = false;
            @Override
            public void doOnBackground() {
                String line;
                // Without a connection nothing is requested, and the main-thread part shows the
                // no-connection toast.
                if (networking.isAvailable(act)) {
                    try {
                        // samples=512 must match the divisor used for tonextpoint, otherwise the
                        // step length would not fit the sample spacing.
                        URL url = new URL("https://maps.googleapis.com/maps/api/elevation/json?path=" + p1
                                + path
                                + p2
                                + "&samples=512"
                                + p3);
                        URLConnection tc = url.openConnection();
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                        tc.getInputStream()),
                                16384);
                        try {
                            while ((line = in.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                        } finally {
                            in.close();
                        }
                        JSONObject json = new JSONObject(builder.toString());
                        // Only status "OK" enables the calculation. Any other status, or an
                        // exception below, leaves calculate false, and only OVER_QUERY_LIMIT sets
                        // the flag for its own message.
                        if (json.getString("status").equals("OK")) {
                            Log.d("Elevation", "Data OK");
                            calculate = true;
                        } else if (json.get("status").equals("INVALID_REQUEST")) {
                            calculate = false;
                        } else if (json.get("status").equals("OVER_QUERY_LIMIT")) {
                            calculate = false;
                            limit_reached = true;
                        } else if (json.get("status").equals("REQUEST_DENIED")) {
                            calculate = false;
                        } else if (json.get("status").equals("UNKNOWN_ERROR")) {
                            calculate = false;
                        }
                        // Results are parsed whatever the status; each becomes an ElevationPoints
                        // in response order, which the walk below relies on.
                        JSONArray jsonarray = json.getJSONArray("results");
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String elevation = jsonobject.getString("elevation");
                            String latitude = jsonobject.getJSONObject("location").getString("lat");
                            String longitude = jsonobject.getJSONObject("location").getString("lng");
                            ElevationPoints newPoint = new ElevationPoints();
                            newPoint.setElevation(Double.parseDouble(elevation));
                            newPoint.setLat(Double.parseDouble(latitude));
                            newPoint.setLon(Double.parseDouble(longitude));
                            allElevations.add(newPoint);
                        }

                    } catch (MalformedURLException e) {
                        Log.e("JSONREQUEST", android.util.Log.getStackTraceString(e));
                    } catch (IOException e) {
                        Log.e("JSONREQUEST", android.util.Log.getStackTraceString(e));
                    } catch (JSONException e) {
                        Log.e("JSONREQUEST", android.util.Log.getStackTraceString(e));
                    }
                    if (calculate) {
                        startelevation = allElevations.get(0).getElevation();
                        elevationold = startelevation;
                        for (ElevationPoints point : allElevations) {
                            // For the first sample h equals n, so its step has no rise and counts
                            // as exactly tonextpoint metres.
                            double h = startelevation;
                            double n = point.getElevation();
                            startelevation = n;
                            double hightdiff = n - h;        //Höhenunterschied
                            // Slope length of the step from the horizontal spacing and the rise;
                            // e.g. 5 m across and 1 m up gives sqrt(26) ≈ 5.10 m.
                            double path = Math.sqrt(tonextpoint * tonextpoint + hightdiff * hightdiff); //Gesamterdistanz pro Abschnitt in m
                            realdistance += path;

                            allhundret += path;
                            double abschnittsteigung = point.getElevation() - elevationold;
                            //Abfrage in Kombination ergibt druck am nächsten Punkt
                            pressure = pressure - (abschnittsteigung / 10) - (path * pressurelost);
                            elevationold = point.getElevation();
                            //Prüfung auf Pumpenstandpunkte
                            if (pressure <= inputpressure && pumpoutput > 0) {
                                //Druck Runden auf 2 Nachkommestellen
                                pressure = Math.floor(pressure * 100) / 100;
                                // Once pressure reaches the input pressure, a pump marker goes at
                                // this sample after rounding pressure down to two decimals (1.237
                                // becomes 1.23). With pumpoutput 0 no pump is ever placed.
                                GeoPoint position = new GeoPoint(point.getLat(), point.getLon());
                                Marker newpoint = new Marker(osmapview);
                                newpoint.setPosition(position);
                                newpoint.setTitle("Tragkraftspritze");
                                // Distance and rise in the snippet are measured from the start of
                                // the line, not from the previous pump. The rise truncates both
                                // elevations before subtracting, so 312.7 and 300.2 give 12.
                                int calculateddistance = (int) realdistance;
                                int calculatedelev = (int) point.getElevation() - (int) allElevations.get(0).getElevation();
                                newpoint.setSnippet("Entfernung: ~" + calculateddistance + "m<br>" + "Steigung: " + calculatedelev + "m");
                                newpoint.setSubDescription("Eingangsdruck: " + pressure + "bar");
                                newpoint.setIcon(context.getResources().getDrawable(R.drawable.ic_marker_pump));
                                newpoint.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                dcalc.pumps.add(newpoint);
                                // Resets to pump output so the walk continues from this pump.
                                pressure = pumpoutput;
                            }
                        }
                        // tonextpoint * 512 recovers the straight-line total in metres, for
                        // comparison with the slope-adjusted length.
                        Log.d("Distance: ", "Airline: " + (tonextpoint * 512) + " Real: " + realdistance);
                        //Druck Runden auf 2 Nachkommestellen
                        pressure = Math.floor(pressure * 100) / 100;
                    } else if (limit_reached) {
                        // The error texts set here are shown as a toast by the main-thread part.
                        errorcode = "Tageslimit an Abfragen wurde erreicht.";
                    } else {
                        errorcode = "Abrufen der Daten fehlgeschlagen";
                    }
                    // Marks that a connection existed even if the request failed, so the UI shows
                    // errorcode instead of the no-connection toast.
                    internetconnection = true;
                } else {
                    internetconnection = false;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Snapshots the flags into final locals for the main-thread job; pressure,
                // realdistance and allElevations are read there through the job's fields.
                final boolean ready = internetconnection;
                final boolean calulated = calculate;
                final String errorstring = errorcode;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (ready) {
                            if (calulated) {
                                Log.d("B-Längen", "~" + (int)(realdistance/tubelength));
                                int calculateddistance = (int) realdistance;
                                // Total rise from the first to the last sample, with the same
                                // truncation as the pump snippets.
                                int calculatedelev = (int) allElevations.get(allElevations.size() - 1).getElevation() - (int) allElevations.get(0).getElevation();
                                // The hose count truncates: 1000 m with 20 m tubes gives 50. A
                                // tube length of 0 gives an infinite quotient, which the int cast
                                // turns into Integer.MAX_VALUE.
                                int anzahlschlaeuche = (int) (realdistance/tubelength);
                                // pressure here is what remains at the destination after the last
                                // pump, rounded down to two decimals.
                                String popupinfo = "Entfernung: " + calculateddistance + "m<br>" + "Steigung: " + calculatedelev + "m<br>Eingangsdruck: " + pressure + "bar";
                                ((MainActivity) act).pumpmarkers(dcalc.pumps, popupinfo, anzahlschlaeuche, calculateddistance, calculatedelev);
                            } else {
                                ((MainActivity) act).makeatoast("" + errorstring);
                            }
                        } else {
                            ((MainActivity) act).makeatoast("Keine Internetverbindung!");
                        }
                    }
                });
            }
        });
    }
}
