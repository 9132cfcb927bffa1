package com.evlevan.remixlive.utils;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.nativeInterface.RLEngine;

public final class FXUtils {

	private static final int[] FX_NAMES = {R.string.fx_name_none, R.string.fx_name_delay, R.string.fx_name_filter,
			R.string.fx_name_flanger, R.string.fx_name_reverb, R.string.fx_name_ping_pong_delay, R.string.fx_name_whoosh};

	/**
	 * @param name the effect name of a pack file, e.g. "Delay" or "PingPongDelay"
	 * @return the matching fx, NONE when unknown
	 */
	public static RLEngine.Fx_Type getFxTypeFromStringName(String name) {
		// Non-letters are dropped so "Ping Pong Delay" and "ping-pong-delay" both match
		// PING_PONG_DELAY once its underscores are removed.
		String searched = name == null ? "" : name.replaceAll("[^A-Za-z]", "");
		for (RLEngine.Fx_Type fxType : RLEngine.Fx_Type.values()) {
			if (fxType.name().replace("_", "").equalsIgnoreCase(searched)) {
				return fxType;
			}
		}
		return RLEngine.Fx_Type.NONE;
	}

	public static int getFXStringRes(RLEngine.Fx_Type fxType) {
		// FX_NAMES is indexed by ordinal, so it must follow the order of Fx_Type, NONE first.
		return FX_NAMES[fxType.ordinal()];
	}

	/**
	 * @return the in-app product unlocking this fx, null for the free ones
	 */
	public static String getSkuFromFxType(RLEngine.Fx_Type fxType) {
		// Every fx without a case here, NONE included, is free.
		switch (fxType) {
			case FLANGER:
				return "com.evlevan.livepad.flanger";
			case REVERB:
				return "com.evlevan.livepad.reverb";
			case PING_PONG_DELAY:
				return "com.evlevan.livepad.pingpongdelay";
			case WHOOSH:
				return "com.evlevan.livepad.whoosh";
			default:
				return null;
		}
	}
}
