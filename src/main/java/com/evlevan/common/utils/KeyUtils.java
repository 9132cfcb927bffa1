package com.evlevan.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class KeyUtils {

	/**
	 * The musical keys, the index in this list is the keyId stored in the database
	 */
	public static final List<String> StandardKeys = Collections.unmodifiableList(Arrays.asList(
			"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B",
			"Cm", "C#m", "Dm", "D#m", "Em", "Fm", "F#m", "Gm", "G#m", "Am", "A#m", "Bm"));

	/**
	 * @return the key name, or "-" for no key (-1)
	 */
	public static String getStandardKeyFromIndex(int keyIndex) {
		// Any index outside 0..23 shows as "-", not only -1.
		if (keyIndex < 0 || keyIndex >= StandardKeys.size()) {
			return "-";
		}
		// Indexes 0-11 are major keys and 12-23 minor, so keyId 21 is "Am".
		return StandardKeys.get(keyIndex);
	}
}
