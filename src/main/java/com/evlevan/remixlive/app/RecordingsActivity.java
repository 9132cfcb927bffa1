/*
 * Hosts RecordingsFragment as the single fragment of this screen.
 */
package com.evlevan.remixlive.app;

import android.support.v4.app.Fragment;

import com.evlevan.common.app.FragmentHostActivity;
import com.evlevan.remixlive.fragments.RecordingsFragment;

/**
 * Lists the recordings of the master output
 */
public class RecordingsActivity extends FragmentHostActivity {

	@Override
	protected Fragment onCreateFragment() {
		return new RecordingsFragment();
	}
}
