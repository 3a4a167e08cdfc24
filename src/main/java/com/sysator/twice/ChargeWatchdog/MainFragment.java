/*
 * Preference screen loaded from XML. It passes the charged and discharged switch states on to
 * WatchdogService by broadcasting an on or off action whenever either stored value changes. The
 * change listener is built in onCreatePreferences, registered in onStart and unregistered in
 * onStop, so broadcasts go out only while the fragment is started. onStart also writes the level
 * thresholds into the switch summaries as percentages and dims the icons.
 */
package com.sysator.twice.ChargeWatchdog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class MainFragment extends PreferenceFragmentCompat {
    private SharedPreferences preferences;
    /**
     * Kept in a field for the fragment's lifetime. SharedPreferences holds its listeners weakly,
     * so a listener with no other reference could stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_main);

        Context context = getActivity().getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Keys other than the two switch keys are ignored. A null key is skipped before any
        // comparison.
        listener = (prefs, key) -> {
                     String keyCharged = getString(R.string.charged_key);
                     String keyDischarged = getString(R.string.discharged_key);
                     if (key != null) {
                         // broadcast the new state of the switch
                         if (key.equals(keyCharged)) {
                             // The value is read back from the preferences, so the broadcast
                             // reflects the value just stored. For example, turning the charged
                             // switch on sends the charged switch-on action.
                             if (prefs.getBoolean(keyCharged, false)) {
                                 getActivity().sendBroadcast(new Intent(WatchdogService.ActionReceiver.ACTION_CHARGED_SWITCH_ON));
                             } else {
                                 getActivity().sendBroadcast(new Intent(WatchdogService.ActionReceiver.ACTION_CHARGED_SWITCH_OFF));
                             }
                         } else if (key.equals(keyDischarged)) {
                             if (prefs.getBoolean(keyDischarged, false)) {
                                 getActivity().sendBroadcast(new Intent(WatchdogService.ActionReceiver.ACTION_DISCHARGED_SWITCH_ON));
                             } else {
                                 getActivity().sendBroadcast(new Intent(WatchdogService.ActionReceiver.ACTION_DISCHARGED_SWITCH_OFF));
                             }
                         }
                     }
                 };
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Preference preference = findPreference(getString(R.string.discharged_key));
        // Shows the threshold as a percentage, for example a stored 30 becomes "30%". The
        // fallbacks 30 and 100 match the defaults MainActivity writes.
        preference.setSummary(String.format("%d%%", preferences.getInt(getString(R.string.discharged_level_key), 30)));
        // Alpha 150 of 255 leaves each of the three icons partly transparent.
        preference.getIcon().setAlpha(150);
        preference = findPreference(getString(R.string.charged_key));
        preference.setSummary(String.format("%d%%", preferences.getInt(getString(R.string.charged_level_key), 100)));
        preference.getIcon().setAlpha(150);
        preference = findPreference(getString(R.string.power_off_key));
        preference.getIcon().setAlpha(150);

        // Registered after the summaries are set, so the listener never receives changes made
        // during this setup.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onStop() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onStop();
    }
}
