/*
 * Formats the device's total RAM, and the usable and total space of external storage and of the
 * data partition, as megabyte strings through one shared formatter.
 */
package com.evlevan.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.util.Locale;

/**
 * Memory and storage sizes, for the feedback mail
 */
public final class MemoryUtils {

	public static String GetRAMSizeString(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		return formatSize(memoryInfo.totalMem);
	}

	public static String getAvailableExternalMemorySizeString() {
		return formatSize(Environment.getExternalStorageDirectory().getUsableSpace());
	}

	public static String getTotalExternalMemorySizeString() {
		return formatSize(Environment.getExternalStorageDirectory().getTotalSpace());
	}

	public static String getAvailableInternalMemorySizeString() {
		return formatSize(Environment.getDataDirectory().getUsableSpace());
	}

	public static String getTotalInternalMemorySizeString() {
		return formatSize(Environment.getDataDirectory().getTotalSpace());
	}

	private static String formatSize(long bytes) {
		// Divides by 1024 squared and prints one decimal with a US locale so the separator is
		// always a dot; for example 3221225472 bytes gives "3072.0 MB".
		return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
	}
}
