package com.evlevan.remixlive.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.billing.RemixliveBillingController;

/**
 * The app's settings, in the default shared preferences that the engine service and the main screen listen to
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML has to be loaded first, because findPreference only finds keys that have already
		// been added from a resource.
		addPreferencesFromResource(R.xml.preferences);
		// high quality recording is sold: unpaid, it can't be turned on
		findPreference("hq_recording_key").setEnabled(RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.hqrecording"));
	}
}
