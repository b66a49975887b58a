/*
 * Inflates the podcast_preferences screen and keeps each list preference's summary showing its
 * selected entry. It listens for shared-preference changes only between onResume and onPause, and
 * sets the play-mode summary directly on resume.
 */
package com.mivorio.dev137436.app256767;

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
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Hook the preference tree.
		if (getPreferenceManager() == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceManager pm = getPreferenceManager();
			// The inflated XML is merged into the current screen, which is passed as the root, and
			// the result is installed as the screen.
			PreferenceScreen preferenceScreen = pm.inflateFromResource(pm.getContext(), R.xml.podcast_preferences, getPreferenceScreen());
			setPreferenceScreen(preferenceScreen);

			// The cast needs DEFAULT_PLAY_MODE to be declared as a ListPreference in the XML; the
			// key matches the one PodcastPreferences.getDefaultPlayMode reads.
			playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// Pairs with the registration in onResume, so no changes are heard while the fragment
			// is paused.
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is refreshed here because a change made while paused raised no callback.
		CharSequence summary = playModePreference.getEntry();
		playModePreference.setSummary(summary.toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Preference preference = findPreference(key);
		// A key with no matching preference gives null and fails this check; preferences that are
		// not lists keep their summary unchanged.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence summary = listPreference.getEntry();
			preference.setSummary(summary);
		}
	}
}
