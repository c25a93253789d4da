package com.mimerel.lockscreen.preferences;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.services.BroadcastStarterService;

/**
 * The launcher: every setting the lock screen reads, with the news sections on large screens.
 * Turning the lock screen on or off takes effect at once.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		int preferences = isTablet ? R.xml.preference_tablet : R.xml.preference;

		// The lock screen reads these settings without defaults of its own (the news headers).
		PreferenceManager.setDefaultValues(this, preferences, false);
		addPreferencesFromResource(preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (getString(R.string.settingUseLockscreen).equals(key))
			BroadcastStarterService.toggleLockscreen(this);
	}
}
