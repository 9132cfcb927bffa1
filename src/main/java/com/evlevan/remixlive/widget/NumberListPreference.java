package com.evlevan.remixlive.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose value is kept as a number: a float when its values have a decimal point, an int otherwise
 */
public final class NumberListPreference extends ListPreference {

	public NumberListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// "0.5" is stored as a float, "4" as an int; a value that doesn't parse throws
		// NumberFormatException.
		return value.contains(".") ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The stored number, float or int, is turned back into the list's string: 0.5f gives
		// "0.5", 4 gives "4".
		Object value = getSharedPreferences().getAll().get(getKey());
		return value == null ? defaultReturnValue : String.valueOf(value);
	}
}
