/*
 * Loads the activity_fragment layout, installs its toolbar as the action bar and, on first
 * creation only, adds the subclass's fragment to R.id.fragment_container; the toolbar's home
 * button finishes the activity.
 */
package com.evlevan.common.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evlevan.remixlive.R;

/**
 * Shows one fragment under a toolbar whose up button closes the activity
 */
public abstract class FragmentHostActivity extends AppCompatActivity {

	/**
	 * @return the fragment to show, created once
	 */
	protected abstract Fragment onCreateFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Non-null here because the toolbar was just installed as the support action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the earlier fragment itself, so adding again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, onCreateFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
