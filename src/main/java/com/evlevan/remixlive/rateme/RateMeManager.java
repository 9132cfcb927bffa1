/*
 * Counts app launches in the default shared preferences and shows a three-button rating dialog on
 * every tenth counted launch. The counter is stored modulo LAUNCHES_BETWEEN_PROMPTS, so it wraps
 * to 0 on the launch that shows the dialog. Rate and No thanks set the done flag, which stops both
 * counting and prompts for good. Later leaves the flag unset, so the cycle starts again. run needs
 * a live activity to show the dialog.
 */
package com.evlevan.remixlive.rateme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.evlevan.remixlive.R;

/**
 * Asks the user to rate the app on the store every LAUNCHES_BETWEEN_PROMPTS launches, until the user rates it or
 * declines
 */
public final class RateMeManager {

	public static final String LAUNCH_COUNT_KEY = "rate_me_launch_count";
	private static final String DONE_KEY = "rate_me_done";
	private static final int LAUNCHES_BETWEEN_PROMPTS = 10;

	private final Activity activity;
	private final SharedPreferences sharedPreferences;

	public RateMeManager(Activity activity) {
		this.activity = activity;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	//--------------------------------------------------------------------------------------------------------------PUBLIC METHODS

	/**
	 * Counts this launch and shows the rate prompt when it is due
	 */
	public void run() {
		if (sharedPreferences.getBoolean(DONE_KEY, false)) {
			return;
		}
		// For example, a stored 9 gives (9+1)%10 = 0, which is saved and shows the dialog. A
		// stored 3 saves 4 and returns. After a fresh install, the first prompt appears on the
		// tenth call.
		int launchCount = (sharedPreferences.getInt(LAUNCH_COUNT_KEY, 0) + 1) % LAUNCHES_BETWEEN_PROMPTS;
		sharedPreferences.edit().putInt(LAUNCH_COUNT_KEY, launchCount).apply();
		if (launchCount != 0) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.rate_me_message, activity.getString(R.string.app_name)));
		builder.setPositiveButton(R.string.rate_me, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sharedPreferences.edit().putBoolean(DONE_KEY, true).apply();
				// The done flag is saved before the store page opens, so the prompt never returns
				// even if the user leaves without rating.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
			}
		});
		// A null listener just dismisses the dialog, without setting the done flag.
		builder.setNeutralButton(R.string.later, null);
		builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sharedPreferences.edit().putBoolean(DONE_KEY, true).apply();
			}
		});
		builder.show();
	}
}
