/*
 * Inflates the preference screen from R.xml.preferences. Changes land in the default preferences,
 * where the running service reacts to them, as MediaActionDialogTest shows with the floating
 * button.
 */
package com.jalbeno.screenrecorder.fragment;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.jalbeno.screenrecorder.R;

/**
 * The settings page; the service reads these keys through PreferenceUtil.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
