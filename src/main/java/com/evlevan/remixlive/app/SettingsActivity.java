package com.evlevan.remixlive.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evlevan.remixlive.R;

/**
 * The app's settings, in the default shared preferences that the engine service and the main screen listen to
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
