package com.evlevan.common.objects;

/**
 * A drum instrument: its family (one row of the sequence view) and its pad icon
 */
public final class Instrument {

	/**
	 * One constant per row of the sequence view, plus NONE.
	 */
	public enum Family {
		NONE,
		KICK,
		SNARE,
		CLAP,
		HIHAT,
		CYMBAL,
		TOM,
		PERCUSSION
	}

	public final Family family;
	/**
	 * Resource id of the pad icon. Any int is kept as given.
	 */
	public final int iconRes;

	public Instrument(Family family, int iconRes) {
		this.family = family;
		this.iconRes = iconRes;
	}
}
