package at.jst.fireyak.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import at.jst.fireyak.R;

/**
 * The map settings read by OsmFragment.changelayer: map_switch_scale_dpi and map_switch_zoom_max.
 * Changing the DPI scaling sets dpi_switch_changed, so the map centres on the position once more.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("map_switch_scale_dpi").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putBoolean("dpi_switch_changed", true).apply();
                return true;
            }
        });
    }
}
