package com.evlevan.remixlive.objects;

/**
 * One note of a sequence: its start (pad down) and end (pad up) times, -1 while not known.
 */
public final class TimedSequenceEvent {

	private float startTimeMs = -1;
	private float endTimeMs = -1;

	public TimedSequenceEvent() {
	}

	public float getStartTimeMs() {
		return startTimeMs;
	}

	public void setStartTimeMs(float startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	public float getEndTimeMs() {
		return endTimeMs;
	}

	public void setEndTimeMs(float endTimeMs) {
		this.endTimeMs = endTimeMs;
	}

	public boolean isCompleted() {
		// Any negative time counts as unknown, so 0 remains a valid start time.
		return startTimeMs >= 0 && endTimeMs >= 0;
	}
}
