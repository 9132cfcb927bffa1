// Stand-in for Crashlytics (Fabric crash reporting service): its log goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

	public static void log(String msg) {
		Log.i("Crashlytics", msg);
	}
}
