package com.evlevan.common.utils;

import android.os.Build;

import java.util.Locale;

public final class Utils {

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasMarshMallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * @param timeMs  a duration in milliseconds
	 * @param compact true to leave out the hours when there are none
	 * @return the duration as h:mm:ss or m:ss
	 */
	public static String convertTimeToPresentableString(long timeMs, boolean compact) {
		// Whole seconds, truncated: 3725999 ms gives "1:02:05", and compact with 125000 ms gives
		// "2:05". Hours are not wrapped at 24.
		long seconds = timeMs / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (compact && hours == 0) {
			return String.format(Locale.US, "%d:%02d", minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}
}
