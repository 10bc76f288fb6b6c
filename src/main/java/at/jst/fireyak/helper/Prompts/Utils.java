/*
 * Shows the main screen's dialogs. Each builds an AlertDialog on the given activity and shows it
 * at once. None returns what the user chose.
 */
package at.jst.fireyak.helper.Prompts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import at.jst.fireyak.R;

/**
 * Dialogs of the main screen: the offer to switch GPS on, and the explanations shown when the
 * waterline or the add-water-point screen is opened.
 */
public class Utils {

    /**
     * The positive button only opens the system settings; the app is not told whether GPS was
     * switched on.
     */
    public void displayPromptForEnablingGPS(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.prompt_gps_title)
                .setMessage(R.string.prompt_gps_message)
                .setPositiveButton(R.string.prompt_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void displayPromptWaterline(Activity activity) {
        showInfo(activity, R.string.prompt_waterline_title, R.string.prompt_waterline_message);
    }

    public void displaypromtaddpoi(Activity activity) {
        showInfo(activity, R.string.prompt_addpoi_title, R.string.prompt_addpoi_message);
    }

    /**
     * Shared builder for the two explanation dialogs: the title and message are string resource
     * ids, and the OK button only closes the dialog.
     */
    private void showInfo(Activity activity, int title, int message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
