/*
 * Shows a welcome screen whose only button closes it with finish, returning to the screen below
 * it.
 */
package com.evlevan.drumlive.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evlevan.beatsnap.R;

/**
 * Welcome screen, closed by its button
 */
public final class BeatSnapWelcomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beatsnap_welcome);

		findViewById(R.id.welcome_go_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
