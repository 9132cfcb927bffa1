package com.evlevan.remixlive.utils;

import com.evlevan.remixlive.R;

/**
 * Conversions between the pad/pack parameter values and the indexes of their choice lists
 * (R.array.quantize_pad_values, quantize_pack_values, quantize_pack_drum_values: QUANTIZE_VALUES; R.array.repeat_values:
 * REPEAT_VALUES; R.array.quantize_replay_values: REPLAY_QUANTIZE_VALUES) and the sample types (0 loop, 1 fx, 2 drum, 3 note)
 */
public final class ParamConverterUtils {

	// in beats, the first value is off
	private static final float[] QUANTIZE_VALUES = {0, 0.25f, 0.5f, 1, 2, 4, 8, 16};
	/**
	 * The first value is off, as in the other lists; any value up to 0 maps to it.
	 */
	private static final float[] REPEAT_VALUES = {-1, 0.125f, 0.25f, 0.5f, 1, 2};
	private static final float[] REPLAY_QUANTIZE_VALUES = {0, 0.125f, 0.25f, 0.5f, 1};
	/**
	 * The index in these three arrays is the type id, so they must keep the same order.
	 */
	private static final String[] TYPE_NAMES = {"loop", "fx", "drum", "note"};
	private static final int[] TYPE_STRINGS = {R.string.loops, R.string.fxs, R.string.drums, R.string.notes};
	private static final int[] TYPE_ICONS = {R.drawable.picto_type_loop, R.drawable.picto_type_fx, R.drawable.picto_type_drum,
			R.drawable.picto_type_note};

	public static int getTypeIdFromString(String type) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(type)) {
				return i;
			}
		}
		// Unknown or null names fall back to 0, the loop type.
		return 0;
	}

	/**
	 * @return the type name of the pack files, the reverse of getTypeIdFromString
	 */
	public static String getStringFromTypeId(int typeId) {
		return TYPE_NAMES[typeId >= 0 && typeId < TYPE_NAMES.length ? typeId : 0];
	}

	public static int getStringResFromTypeId(int typeId) {
		return TYPE_STRINGS[typeId >= 0 && typeId < TYPE_STRINGS.length ? typeId : 0];
	}

	public static int getIconResIdFromTypeId(int typeId) {
		return TYPE_ICONS[typeId >= 0 && typeId < TYPE_ICONS.length ? typeId : 0];
	}

	public static float getPadParamValueFromIndex(int index, int kind) {
		// No bounds check: an index past the list throws, and any kind other than 1 or 2 reads the
		// quantize list.
		return getValues(kind)[index];
	}

	/**
	 * @return the index of the closest value of the list, 0 (off) for a value up to 0
	 */
	public static int getParamIndexFromValue(float value, int kind) {
		if (value <= 0) {
			return 0;
		}
		float[] values = getValues(kind);
		// Index 0 is only for values up to 0, so the search starts at 1. The strict comparison
		// keeps the lower index on a tie: quantize 3 gives 2 beats, not 4.
		int index = 1;
		for (int i = 2; i < values.length; i++) {
			if (Math.abs(values[i] - value) < Math.abs(values[index] - value)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * @return a value in beats as a fraction of a 4 beats bar ("1/16", "1/4", "1", "2"...), "-" for none
	 */
	public static String getRepresentableStringFromFloat(float value) {
		if (value <= 0) {
			return "-";
		}
		// Whole bars, rounded: 8 gives "2", 6 gives "2" (1.5 rounds up).
		if (value >= 4) {
			return String.valueOf(Math.round(value / 4));
		}
		// 0.25 gives "1/16", 1 gives "1/4"; 3 rounds to "1/1".
		return "1/" + Math.round(4 / value);
	}

	/**
	 * @param kind 0 quantize, 1 repeat, 2 replay quantize
	 */
	private static float[] getValues(int kind) {
		return kind == 1 ? REPEAT_VALUES : kind == 2 ? REPLAY_QUANTIZE_VALUES : QUANTIZE_VALUES;
	}
}
