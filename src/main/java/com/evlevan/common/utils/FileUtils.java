package com.evlevan.common.utils;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	//-----------------------------------------------------------------PUBLIC METHODS
	/**
	 * @return the app's own folder on the external storage (packs, samples, imports), or null when not mounted
	 */
	public static File getApplicationDataDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	/**
	 * @return the path of the sub folder of the app's music folder, created if needed, or null
	 */
	public static String getMusicSubDir(Context context, String subDirName) {
		File musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (musicDir == null) {
			return null;
		}
		File subDir = new File(musicDir, subDirName);
		// A failed mkdirs gives null rather than the path of a folder that does not exist.
		if (!subDir.exists() && !subDir.mkdirs()) {
			return null;
		}
		return subDir.getAbsolutePath();
	}

	/**
	 * @return the first "base N.ext" (N from 1 to maxIndex) not existing in dir, or null
	 */
	public static String generateNonExistentFilename(File dir, String base, String extension, int maxIndex) {
		// Example: base "Beat" and extension ".wav" try "Beat 1.wav", "Beat 2.wav" and so on, so
		// the extension must carry its dot. A maxIndex below 1 always gives null.
		for (int i = 1; i <= maxIndex; i++) {
			String filename = base + " " + i + extension;
			if (!new File(dir, filename).exists()) {
				return filename;
			}
		}
		return null;
	}

	/**
	 * Copies the input to the output, then closes both
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even when reading or writing throws.
		try {
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static JSONObject readJSONFile(File file) throws IOException, JSONException {
		// The stream opened here is closed by copyFile.
		return readJSONFileFromStream(new FileInputStream(file));
	}

	public static JSONObject readJSONFileFromStream(InputStream inputStream) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyFile(inputStream, out);
		// The whole file is held in memory and decoded as UTF-8 before parsing.
		return new JSONObject(out.toString("UTF-8"));
	}
}
