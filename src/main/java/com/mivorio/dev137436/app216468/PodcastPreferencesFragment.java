package com.mivorio.dev137436.app216468;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary equal to its chosen entry while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public final void a() {
		if (a_4 == null)
			throw new RuntimeException("This should be called after super.onCreate.");

		PreferenceScreen newPRoot = a_4.a(d_3, a_4.b);

		// swap in the new preference screen and rebind it if it changed
		boolean changed;

		// Only a different screen instance counts as a change. The same instance leaves the state
		// untouched.
		if (newPRoot != a_4.b) {
			if (a_4.b != null)
				a_4.b.l();

			a_4.b = newPRoot;
			changed = true;
		} else
			changed = false;

		if (changed && newPRoot != null) {
			b = true;

			// The message is posted only when none is pending, so repeated changes queue it once.
			if (c_3 && !e.hasMessages(1))
				e.obtainMessage(1).sendToTarget();
		}
		
		// Looked up here because onResume reads it, so a_4.b must not be null by this point.
		playModePreference = (ListPreference)a_4.b.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The listener is registered only between onResume and onPause.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Changes made while paused were not heard, so the summary is refreshed on resume.
		playModePreference.a((CharSequence)playModePreference.f().toString());
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference connectionPref = findPreference(key);
		
		// Only list preferences get their summary updated. Other keys are ignored.
		if (connectionPref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) connectionPref;
			connectionPref.a(listPref.f());
		}
	}
}
