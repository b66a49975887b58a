package com.mivorio.dev137436.app256767;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Inflates the preference tree and installs it. This must run after super.onCreate, because
	 * the manager field is null before that and the method throws.
	 */
	@Override
	public final void a() {
		// Hook the preference tree.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.c_3);
			PreferenceManager pm = this.a_4;

			boolean result;
			// A screen that is already installed is left alone, and nothing is posted.
			if (preferenceScreen != pm.c_3) {
				if (pm.c_3 != null) {
					pm.c_3.l();
				}

				pm.c_3 = preferenceScreen;
				result = true;
			} else {
				result = false;
			}

			if (result && preferenceScreen != null) {
				b = true;
				// Message 1 is posted only if none is pending, so repeated calls don't queue
				// duplicates.
				if (c_3 && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}

			// The cast fails if the DEFAULT_PLAY_MODE key belongs to a preference of another type.
			playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// The listener is only active while the fragment is resumed, so onResume refreshes the
			// summary for changes made while paused.
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CharSequence summary = playModePreference.f();
		playModePreference.a((CharSequence) summary.toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Preference preference = a(key);
		// Only list preferences get their summary refreshed; other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence summary = listPreference.f();
			preference.a(summary);
		}
	}
}
