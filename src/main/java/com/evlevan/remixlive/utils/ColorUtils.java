/*
 * Maps track colour ids and instrument families to ARGB pad colours. Colour ids index PAD_COLORS,
 * whose last entry is kept for sequences, so track ids cycle over the first twelve. The passive
 * and gradient shades are darker versions of the active colour, made by brightFactor. The other
 * helpers change saturation, alpha or pick a random pastel.
 */
package com.evlevan.remixlive.utils;

import android.graphics.Color;

import com.evlevan.common.objects.Instrument;

import java.util.Random;

/**
 * The pad colours: colour ids of the tracks, instrument family colours, colour helpers
 */
public final class ColorUtils {

	private static final int[] PAD_COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF00ACC1, 0xFF1E88E5,
			0xFF5E35B1, 0xFFD81B60, 0xFF8D6E63, 0xFF43A047, 0xFF3949AB, 0xFF00897B, 0xFFBDBDBD};
	// the last colour of PAD_COLORS is for the sequences, it is not offered to the tracks
	public static final int SEQUENCE_COLOR_ID = PAD_COLORS.length - 1;
	private static final int[] FAMILY_COLORS = {0xFF9E9E9E, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF00ACC1,
			0xFF1E88E5, 0xFF8E24AA};
	private static final Random random = new Random();

	public static int getNumColors() {
		// PAD_COLORS has 13 entries, so 12 colours are offered to tracks.
		return SEQUENCE_COLOR_ID;
	}

	public static int getColorIDForCol(int colIndex) {
		// For example, column 14 gives 14 % 12 = 2. A negative index would give a negative id.
		return colIndex % getNumColors();
	}

	public static int getPadActiveColor(int colorId) {
		// colorId must lie in 0..12. The column default of -1 would throw here.
		return PAD_COLORS[colorId];
	}

	public static int getPadPassiveColor(int colorId) {
		// A factor of -0.65 keeps 35% of each channel; for example, red 229 becomes 80.
		return brightFactor(PAD_COLORS[colorId], -0.65f);
	}

	public static int getPadGradientCenterColor(int colorId) {
		return brightFactor(PAD_COLORS[colorId], -0.3f);
	}

	public static int getPadColorForInstrumentFamily(int familyOrdinal, boolean selected) {
		int color = FAMILY_COLORS[familyOrdinal];
		// familyOrdinal must lie in 0..7. A selected pad is moved 40% of the way towards white.
		return selected ? brightFactor(color, 0.4f) : color;
	}

	public static int getPadColorFromInstrumentId(int instrumentId, boolean selected) {
		Instrument instrument = InstrumentUtils.getInstrumentFromInstrumentId(instrumentId);
		// When no instrument matches the id, the colour falls back to family slot 0.
		return getPadColorForInstrumentFamily(instrument == null ? 0 : instrument.family.ordinal(), selected);
	}

	/**
	 * @param factor from -1 (black) to 1 (white), 0 keeps the colour
	 */
	public static int brightFactor(int color, float factor) {
		// Alpha is kept. For example, a channel of 100 becomes 100 + 155 * 0.4 = 162 with factor
		// 0.4, and 70 with factor -0.3.
		return Color.argb(Color.alpha(color), brightChannel(Color.red(color), factor), brightChannel(Color.green(color), factor),
				brightChannel(Color.blue(color), factor));
	}

	public static int saturatedColor(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Saturation is multiplied and capped at 1, so a factor above 1 cannot push it out of
		// range.
		hsv[1] = Math.min(1f, hsv[1] * factor);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static int getColorWithAlpha(int color, int alpha) {
		// The alpha value, 0 to 255, replaces the top byte; for example, 0xFF1E88E5 with 128 gives
		// 0x801E88E5.
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	public static int randomPastelColor() {
		// The hue is a random whole degree, with low saturation and high value. The colour comes
		// out fully opaque.
		return Color.HSVToColor(new float[]{random.nextInt(360), 0.3f, 0.95f});
	}

	private static int brightChannel(int channel, float factor) {
		return factor >= 0 ? (int) (channel + (255 - channel) * factor) : (int) (channel * (1 + factor));
	}
}
