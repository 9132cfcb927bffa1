package com.evlevan.drumlive.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.evlevan.beatsnap.R;

/**
 * Play button with three custom drawable states that its drawable can select on.
 */
public final class DrumlivePlayButton extends AppCompatImageButton {
	private boolean isWaitingPlay;
	private boolean isWaitingRecord;
    private boolean isRecording;

	private final static int[] STATE_WAITING_PLAY = { R.attr.state_waiting_play };
	private final static int[] STATE_RECORDING = { R.attr.state_record };
    private final static int[] STATE_WAITING_RECORD = { R.attr.state_waiting_record };

	public DrumlivePlayButton(Context context) {
		super(context);
	}

	public DrumlivePlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrumlivePlayButton(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	/**
	 * Adds at most one custom state. Waiting to play wins over waiting to record, which wins over
	 * recording. The extra slot holds the merged state.
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		//noinspection IfCanBeSwitch
		if(isWaitingPlay){
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates (drawableState, STATE_WAITING_PLAY);
			return drawableState;
		}
		if(isWaitingRecord){
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates (drawableState, STATE_WAITING_RECORD);
			return drawableState;
		}
        if(isRecording){
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates (drawableState, STATE_RECORDING);
			return drawableState;
		}
        else {
        	return super.onCreateDrawableState(extraSpace);
        }
	}

	/**
	 * Provide with the waiting state of the sequence
	 * @param isWaitingForPlay true if waiting for playing
	 */
	public void setWaitingPlay(boolean isWaitingForPlay) {
		// refreshDrawableState() runs onCreateDrawableState() again, so the new flag takes effect
		// at once.
		this.isWaitingPlay = isWaitingForPlay;
		refreshDrawableState();
	}

	/**
	 * Provide with the waiting state of the sequence
	 * @param isWaitingForRecording true if waiting for recording
	 */
	public void setWaitingRecord(boolean isWaitingForRecording) {
		this.isWaitingRecord = isWaitingForRecording;
		refreshDrawableState();
	}

	/**
	 * Provide with the recording state of the sequence
	 * @param isRecording true if recording
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
		refreshDrawableState();
	}
}
