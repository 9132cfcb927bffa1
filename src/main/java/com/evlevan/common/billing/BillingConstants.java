/*
 * Groups product SKUs into fixed lists, one per bundle SKU named in each comment; Arrays.asList
 * lists are fixed-size, so add or remove throws.
 */
package com.evlevan.common.billing;

import java.util.Arrays;
import java.util.Collection;

/**
 * In-app products sold together in a bundle
 */
public final class BillingConstants {

	/** Covered by com.evlevan.livepad.essentialfx */
	public static final Collection<String> rlEssentialFXSkuAvailables = Arrays.asList(
			"com.evlevan.livepad.flanger",
			"com.evlevan.livepad.reverb",
			"com.evlevan.livepad.pingpongdelay",
			"com.evlevan.livepad.whoosh");

	/** Covered by com.evlevan.livepad.fullfeature */
	public static final Collection<String> rlFeaturesPackSkuAvailables = Arrays.asList(
			"com.evlevan.livepad.unlimitedrecord",
			"com.evlevan.livepad.transpose",
			"com.evlevan.livepad.advancedsampleediting",
			"com.evlevan.livepad.importsamples",
			"com.evlevan.livepad.hqrecording",
			"com.evlevan.livepad.editcolors",
			"com.evlevan.livepad.sequencerecording");

	/**
	 * Holds only constants, so no instance is ever needed.
	 */
	private BillingConstants() {
	}
}
