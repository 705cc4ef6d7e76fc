/*
 * Builds one settings list by appending five preference XML resources in turn, and hooks a
 * listener onto the start_at_boot item only, so its change also switches a manifest component on
 * or off.
 */
package com.zenridex.preferences;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zenridex.R;
import com.zenridex.service.StartSessionReceiver;

/**
 * The settings screen. Values go to the default shared preferences, com.zenridex_preferences,
 * where Session reads them. Start at boot takes effect by turning the BOOT_COMPLETED receiver on
 * or off.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each call appends its preferences after those already added, so the order of these five
        // calls is the order the sections appear on screen.
        addPreferencesFromResource(R.xml.preferences_notifications_header);
        addPreferencesFromResource(R.xml.preferences_notifications_sound);
        addPreferencesFromResource(R.xml.preferences_notifications_vibrate);
        addPreferencesFromResource(R.xml.preferences_notifications_blink);
        addPreferencesFromResource(R.xml.preferences_general);

        // findPreference returns null when no loaded resource has this key, and the call chained
        // on it would then throw.
        findPreference("start_at_boot").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // DONT_KILL_APP asks the package manager not to stop the app's process
                        // when the component state changes, so the open settings screen keeps
                        // running.
                        getPackageManager().setComponentEnabledSetting(
                                new ComponentName(Preferences.this, StartSessionReceiver.class),
                                (Boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        // Returning true lets the preference store the new value as well; false
                        // would keep the old value saved.
                        return true;
                    }
                });
    }
}
