/*
 * An activity that puts PodcastPreferencesFragment under a toolbar with an up button and reports
 * to ActivityTracker when stopped. Its static getDefaultPlayMode reads the same DEFAULT_PLAY_MODE
 * key that the fragment edits.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * The stored string must be a PlayMode constant name, because valueOf throws
	 * IllegalArgumentException for anything else; when the key is absent, STREAM is used.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			String mode = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			result = PlayMode.valueOf(mode);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace swaps out any fragment already in podcast_pref_content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		// The toolbar is optional; without it, getSupportActionBar may still return the theme's
		// bar, or null.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item closes the activity, and the event still goes on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onActivityStopped(this);
	}
}
