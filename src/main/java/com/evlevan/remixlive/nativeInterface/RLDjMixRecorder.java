package com.evlevan.remixlive.nativeInterface;

import android.content.Context;

/**
 * Records the master mix into a file of the record directory; the engine writes it.
 */
public class RLDjMixRecorder extends RLRecorder {
	//-----------------------------------------------------------------CONSTRUCTORS
	public RLDjMixRecorder(Context context, String recordDir, int sampleRate, int channels) {
		super();
	}
}
