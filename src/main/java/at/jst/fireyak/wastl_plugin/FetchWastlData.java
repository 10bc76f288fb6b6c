/*
 * Asks the incident server for this device's current or past incidents and updates the Einsatz
 * screen. getJson makes the request with the device token on a background thread. It then hands
 * the state, token and parsed list to a main-thread job. That job either fills the list, shows the
 * token for approval, or reports the failure. In check mode no screen is touched and it only
 * decides whether MainActivity switches. token creates and stores the UUID on first use.
 */
package at.jst.fireyak.wastl_plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import at.jst.fireyak.MainActivity;
import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

/**
 * Loads the incidents of this device from WASTL. The device is known by a token made once; until
 * it is approved the answer's state is "token" or "waiting" and the token is shown.
 */
public class FetchWastlData {

    /**
     * Tested before the request and again on failure, to pick the error message.
     */
    CheckConnection networking = new CheckConnection();

    /**
     * history loads past incidents instead of the current ones. check only asks whether one is
     * running and then switches MainActivity to the incident screen (isEinsatz).
     */
    public void getJson(final Activity activity, final Einsatz einsatz, final boolean history, final boolean check) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            // Fields of the job object, written in the background and read by the main-thread job;
            // state stays null when the request fails.
            String state, token;
            ArrayList<EinsatzData> einsatzData = new ArrayList<>();

            @Override
            public void doOnBackground() {
                // Set only after the answer has been parsed; any exception leaves it false.
                boolean loaded = false;
                if (networking.isAvailable(activity)) {
                    try {
                        token = token(activity);
                        // The URL is wastl_url followed by einsatz.ashx or historic.ashx and
                        // ?token=. A failed request returns null, JSONObject throws, and the catch
                        // leaves loaded false.
                        JSONObject answer = new JSONObject(BonusPackHelper.requestStringFromUrl(activity.getString(R.string.wastl_url)
                                + (history ? "historic.ashx" : "einsatz.ashx") + "?token=" + token));
                        // getString throws if CurrentState is missing, which also counts as a
                        // failure.
                        state = answer.getString("CurrentState");
                        // Keeps the local token when the answer has none; the returned one is only
                        // shown, not stored.
                        token = answer.optString("Token", token);
                        // Only the "data" state carries an incident list.
                        if (state.equals("data")) {
                            read(answer.optJSONArray("EinsatzData"), einsatzData);
                        }
                        loaded = true;
                    } catch (Exception e) {
                        Log.e("WASTL", "" + e);
                    }
                }
                // The inner class needs a final copy.
                final boolean finalLoaded = loaded;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // In check mode einsatz is null, so nothing on the screen is touched. It
                        // switches only when the load worked, the state is "data" and at least one
                        // incident came back.
                        if (check) {
                            if (finalLoaded && state.equals("data") && !einsatzData.isEmpty()) {
                                ((MainActivity) activity).changeToWastlPlugin(false);
                            }
                            return;
                        }
                        if (!finalLoaded) {
                            einsatz.progressBar.setVisibility(View.GONE);
                            // Network is tested again, so a lost connection shows error_network
                            // and any other failure shows the generic message.
                            Toast.makeText(activity.getBaseContext(), networking.isAvailable(activity)
                                    ? "Abrufen der Daten fehlgeschlagen" : activity.getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        } else if (state.equals("data")) {
                            einsatz.txt_token.setVisibility(View.GONE);
                            // The token hint is hidden once data arrives, and the adapter gets the
                            // parsed incidents.
                            einsatz.filladapter(einsatzData);
                        } else {
                            // Not approved yet: the token is shown so it can be approved in WASTL.
                            einsatz.progressBar.setVisibility(View.GONE);
                            einsatz.txt_no_einsatz.setVisibility(View.GONE);
                            einsatz.txt_token.setText(activity.getString(R.string.wastl_token, token));
                            einsatz.txt_token.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /** Switches to the incident screen when an incident is running. */
    public void isEinsatz(MainActivity activity) {
        // Passing null as einsatz is allowed only because check mode returns before using it.
        getJson(activity, null, false, true);
    }

    /** The device token, made once. */
    static String token(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // commit writes synchronously, so the read below sees the new token even on this first
        // call.
        if (preferences.getString("WASTL_TOKEN", null) == null) {
            preferences.edit().putString("WASTL_TOKEN", UUID.randomUUID().toString()).commit();
        }
        return preferences.getString("WASTL_TOKEN", null);
    }

    /**
     * A null list adds nothing. Entries are appended to einsatzData, which is not cleared here.
     */
    static void read(JSONArray list, ArrayList<EinsatzData> einsatzData) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            // Six parallel lists: index d in each belongs to disposition d.
            ArrayList<String> name = new ArrayList<>(), eigen = new ArrayList<>(), time = new ArrayList<>(),
                    alarm = new ArrayList<>(), aus = new ArrayList<>(), ein = new ArrayList<>();
            JSONArray dispos = e.optJSONArray("Dispositionen");
            for (int d = 0; dispos != null && d < dispos.length(); d++) {
                JSONObject dispo = dispos.getJSONObject(d);
                name.add(dispo.optString("Name"));
                eigen.add(dispo.optString("IsEigenalarmiert"));
                time.add(dispo.optString("DispoTime"));
                alarm.add(dispo.optString("AlarmTime"));
                aus.add(dispo.optString("AusTime"));
                ein.add(dispo.optString("EinTime"));
            }
            // optString gives "" for missing keys, so absent fields never make the entry fail. A
            // non-object entry in either array throws from getJSONObject.
            einsatzData.add(new EinsatzData(e.optString("EinsatzID"), e.optString("Status"), e.optString("Alarmstufe"),
                    e.optString("Meldebild"), e.optString("Nummer1"), e.optString("Plz"), e.optString("Strasse"), e.optString("Ort"),
                    e.optString("Abschnitt"), e.optString("Objekt"), e.optString("Bemerkung"), e.optString("EinsatzErzeugt"),
                    e.optString("Melder"), e.optString("MelderTelefon"), e.optString("EinsatzNummer"), name, eigen, time, alarm, aus, ein));
        }
    }
}
