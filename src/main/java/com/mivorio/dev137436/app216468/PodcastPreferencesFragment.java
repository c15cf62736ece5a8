/*
 * Preference screen for podcast settings that keeps each list preference's summary showing its
 * chosen entry. The play mode summary is set on resume. Later changes update summaries through a
 * listener that is registered only between onResume and onPause.
 */
package com.mivorio.dev137436.app216468;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Looked up here because onResume reads it, so the preference screen must exist by this
		// point.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The summary is set before the listener is registered, so it shows the stored value even
		// if that value changed while the screen was paused.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, which fails the instanceof
		// test, so only list preferences shown here are updated.
		Preference preference = findPreference(key);
		
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
		}
	}
}
