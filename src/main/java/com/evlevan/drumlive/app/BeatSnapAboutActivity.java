/*
 * Shows the BeatSnap about layout and does nothing beyond inflating it.
 */
package com.evlevan.drumlive.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evlevan.beatsnap.R;

/**
 * About BeatSnap
 */
public final class BeatSnapAboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beatsnap_about);
	}
}
