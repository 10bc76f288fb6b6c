/*
 * Decides whether the running version is new to this install and builds a dialog from the bundled
 * change log. The constructor reads the version name once. firstRun compares it with the value
 * stored under CHANGELOG_VERSION in the default preferences. getLogDialog writes it there, so
 * after one dialog firstRun stays false until the version name changes.
 */
package at.jst.fireyak.Changelog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import at.jst.fireyak.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * "Was ist neu": firstRun() tells whether this version runs for the first time, getLogDialog()
 * shows res/raw/changelog.txt and remembers the version as seen.
 */
public class ChangeLog {

    private static final String VERSION_KEY = "CHANGELOG_VERSION";

    private final Activity activity;
    private final Context context;
    private final String thisVersion;

    public ChangeLog(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ChangeLog", "no package info", e);
        }
        // String.valueOf turns a null versionName into the text "null", so thisVersion is never
        // null and equals() in firstRun can't throw.
        thisVersion = String.valueOf(version);
    }

    public boolean firstRun() {
        // On a fresh install the stored value falls back to "", which differs from any non-empty
        // version, so the first start counts as a first run.
        return !thisVersion.equals(prefs().getString(VERSION_KEY, ""));
    }

    public AlertDialog getLogDialog() {
        prefs().edit().putString(VERSION_KEY, thisVersion).apply();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(readLog())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.e("ChangeLog", "changelog not readable", e);
        }
        // Each line gets a trailing newline, which trim removes again at the end, along with blank
        // edges; a read error returns whatever lines were read before it.
        return log.toString().trim();
    }
}
