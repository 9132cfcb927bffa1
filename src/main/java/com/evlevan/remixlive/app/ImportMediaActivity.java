package com.evlevan.remixlive.app;

import android.support.v4.app.Fragment;

import com.evlevan.common.app.FragmentHostActivity;
import com.evlevan.remixlive.fragments.ImportMediaFragment;

/**
 * Lists the device's audio to import as user samples. Result: "import_ids" (ImportMediaDesc list) and "bpm"
 * (-1 to detect it)
 */
public class ImportMediaActivity extends FragmentHostActivity {

	@Override
	protected Fragment onCreateFragment() {
		// The hosted fragment; this activity adds nothing else.
		return new ImportMediaFragment();
	}
}
