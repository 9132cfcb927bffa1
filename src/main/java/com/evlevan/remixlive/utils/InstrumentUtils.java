/*
 * Maps an instrument id to its display string resource and, for ids 1 to 7, to a shared drum
 * Instrument. Both tables are indexed by the same id, so id 3 gives instrument_clap and the CLAP
 * instrument.
 */
package com.evlevan.remixlive.utils;

import com.evlevan.common.objects.Instrument;
import com.evlevan.remixlive.R;

/**
 * Instruments by instrumentId (the index in R.array.instruments)
 */
public final class InstrumentUtils {

	/**
	 * Indexed directly by instrumentId: position 0 is "other", 1 to 7 are the drum families in the
	 * order of DRUM_INSTRUMENTS, and 8 to 15 are the other instruments.
	 */
	private static final int[] INSTRUMENT_NAMES = {R.string.instrument_other, R.string.instrument_kick, R.string.instrument_snare,
			R.string.instrument_clap, R.string.instrument_hihat, R.string.instrument_cymbal, R.string.instrument_tom,
			R.string.instrument_percussion, R.string.instrument_bass, R.string.instrument_synth, R.string.instrument_keys,
			R.string.instrument_guitar, R.string.instrument_strings, R.string.instrument_brass, R.string.instrument_vocal,
			R.string.instrument_fx};

	/**
	 * Shifted by one from the ids, since id 0 has no entry here. The same instances are returned
	 * on every call, so callers share them.
	 */
	private static final Instrument[] DRUM_INSTRUMENTS = {
			new Instrument(Instrument.Family.KICK, -1),
			new Instrument(Instrument.Family.SNARE, -1),
			new Instrument(Instrument.Family.CLAP, -1),
			new Instrument(Instrument.Family.HIHAT, -1),
			new Instrument(Instrument.Family.CYMBAL, -1),
			new Instrument(Instrument.Family.TOM, -1),
			new Instrument(Instrument.Family.PERCUSSION, -1)};

	/**
	 * @return the drum instrument, or null for the instruments of no drum family
	 */
	public static Instrument getInstrumentFromInstrumentId(int instrumentId) {
		// Id 0 (other) and ids 8 and up fall outside the drum range and get null.
		if (instrumentId < 1 || instrumentId > DRUM_INSTRUMENTS.length) {
			return null;
		}
		return DRUM_INSTRUMENTS[instrumentId - 1];
	}

	public static int getStringResIdFromInstrumentId(int instrumentId) {
		// Negative ids and ids of 16 and above fall back to "other" instead of throwing.
		if (instrumentId < 0 || instrumentId >= INSTRUMENT_NAMES.length) {
			return R.string.instrument_other;
		}
		return INSTRUMENT_NAMES[instrumentId];
	}
}
