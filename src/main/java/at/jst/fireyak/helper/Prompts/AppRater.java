/*
 * Counts launches in the private "apprater" preferences and shows a rating dialog once both the
 * launch and the day thresholds are reached. Each launch calls app_launched, which updates the
 * count and the first-launch time before it tests them. The three buttons write back to the same
 * preferences, so the next launch sees the choice. A set dontshowagain flag ends all counting.
 */
package at.jst.fireyak.helper.Prompts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import at.jst.fireyak.R;

/**
 * Counts the app's launches and asks for a rating in the store once it has been started
 * LAUNCHES_UNTIL_PROMPT times over at least DAYS_UNTIL_PROMPT days. "Später" starts counting anew,
 * "Nein danke" and "Bewerten" end the asking.
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(final Activity activity) {
        // The launch count, the first-launch time and dontshowagain all live in this one
        // preference file, which the button listeners also write.
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The count is raised on every launch up to the prompt, so the seventh launch (count 7) is
        // the first that can pass the launch test.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded, so the current time is taken as the
        // start.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        // apply writes in the background; the test below uses the local launchCount and
        // firstLaunch, not a fresh read.
        editor.apply();

        // 3 days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, and 24L keeps the product in long
        // arithmetic. Until a button is pressed both tests stay true, so a dialog closed with back
        // comes up again on every later launch.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("dontshowagain", true).apply();
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resets both the count and the start time, so the next prompt needs
                            // seven more launches over three more days.
                            prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
                        }
                    })
                    .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("dontshowagain", true).apply();
                        }
                    })
                    .show();
        }
    }
}
