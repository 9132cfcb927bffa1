/*
 * Turns drags and button clicks on the sample envelope editor into changes of eight normalized
 * parameters (start, end, cut points and ADSR) and reports each new value to a listener instead of
 * storing it. Each touch move produces a delta measured from the previous touch point.
 * applyParamDelta adds that delta to values cached by setADSRInfo, so the owner must push updated
 * values back for drags to build up. Every touch and click first requires the
 * advancedsampleediting purchase; without it, a touch-down or click starts the purchase flow. It
 * also formats parameter values as text, using sample durations from the native engine.
 */
package com.evlevan.remixlive.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.PadWrapperInfo;

import java.text.DecimalFormat;

/**
 * Handle the adsr editors
 */
public final class ADSRController implements View.OnTouchListener, View.OnClickListener {

    /**
     * Rounded position of the previous touch event; each move's delta is measured from it.
     */
    private Point lastPoint;
    /**
     * Touch-down position; while editing END on a loop grid it moves only when a snap step fires.
     */
    private Point originalPoint;
    private float nbVerticalPxToMaxParam;//the number of pixels on the screen for a full range change of the sustain
    /**
     * Horizontal pixels for a full 0 to 1 change, e.g. 500 means a 50 px drag changes the value by
     * 0.1.
     */
    private float nbHorizontalPxToMaxParam;
    private float maxStepEnd;
    /**
     * Minimum horizontal distance in pixels from originalPoint before END changes on a loop grid.
     */
    private float intervalSnapEnd;
    private Activity activity;

    private boolean isUserInteracting = false;

    private ADSRType currentParamType = ADSRType.ATTACK;
    /**
     * Compared with PackController.GRID_LOOP_TYPE to choose snapped END editing.
     */
    private int currentGridType = 0;

    /**
     * Base values for applyParamDelta, filled only by setADSRInfo and never updated here.
     */
    private float currentAttack, currentDecay, currentSustain, currentRelease, currentStart, currentEnd, currentCutStart, currentCutEnd;

    private ADSRCurrentParamChangeListener listener;

    public enum ADSRType {
        ATTACK,
        DECAY,
        SUSTAIN,
        RELEASE,
        START,
        END,
        CUT_START,
        CUT_END
    }

    public ADSRController(float nbHorizontalPxToMaxParam, float nbVerticalPxToMaxParam, Activity activity) {
        this.nbHorizontalPxToMaxParam = nbHorizontalPxToMaxParam;
        this.nbVerticalPxToMaxParam = nbVerticalPxToMaxParam;
        this.activity = activity;
    }

    /**
     * Lets the owner store new values, react to a change of the edited parameter and perform a
     * reset.
     */
    public interface ADSRCurrentParamChangeListener {
        void onADSRParamValueChange(ADSRType whichParam, float newValue);

        void onADSRParameterSelected(ADSRType whichParam);

        void onResetADSR();
    }

    /**
     * The listener is called only when the type actually changes.
     */
    public void setCurrentParamType(ADSRType currentParamType) {
        if (this.currentParamType != currentParamType) {
            this.currentParamType = currentParamType;
            if (listener != null) {
                listener.onADSRParameterSelected(this.currentParamType);
            }
        }
    }

    /**
     * Always returns true, so the view consumes every event even when the feature is not
     * purchased.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting")) {
                    RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.advancedsampleediting", activity, "inapp");
                    break;
                }

                isUserInteracting = true;

                // Adding 0.5 before the int cast rounds non-negative coordinates, e.g. 12.6
                // becomes 13.
                originalPoint = new Point((int) ((event.getX() + 0.5f)), (int) ((event.getY() + 0.5f)));
                lastPoint = originalPoint;
                break;
            case MotionEvent.ACTION_UP:
                if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting")) {
                    break;
                }

                // There is no break here, so ACTION_UP falls through into the move handling and
                // the release position is applied as a last delta.
                isUserInteracting = false;
            case MotionEvent.ACTION_MOVE:
                if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting")) {
                    break;
                }
                // Skips moves with no recorded touch-down or with a negative last x; for SUSTAIN a
                // negative last y also skips.
                if (lastPoint == null || originalPoint == null || (currentParamType == ADSRType.SUSTAIN && lastPoint.y < 0) || lastPoint.x < 0)
                    break;

                float paramDelta;

                if (currentParamType == ADSRType.SUSTAIN) {
                    // Screen y grows downward, so dragging up gives a positive delta, e.g. from
                    // y=300 to 250 with 200 px per range gives +0.25.
                    float currentInterval = lastPoint.y - event.getY();
                    paramDelta = currentInterval / nbVerticalPxToMaxParam;
                } else {
                    float currentInterval = event.getX() - lastPoint.x;
                    paramDelta = currentInterval / nbHorizontalPxToMaxParam;
                }

                // Updated before applying, so the next move's delta starts from this point.
                lastPoint = new Point((int) ((event.getX() + 0.5f)), (int) ((event.getY() + 0.5f)));

                if (currentParamType == ADSRType.RELEASE) {
                    //release does not show the release but the remaining part of the sample that we will be playing before the end
                    applyParamDelta(currentParamType, -paramDelta);
                } else if (currentParamType == ADSRType.END && currentGridType == PackController.GRID_LOOP_TYPE) {
                    // The snap test uses the total distance since originalPoint, but only the
                    // latest move's delta is applied. With a threshold of 40 and moves of 15 px,
                    // the third move (45 px in total) applies only its own 15 px delta and resets
                    // the origin.
                    float intervalMove = lastPoint.x - originalPoint.x;
                    if (Math.abs(intervalMove) > intervalSnapEnd) {
                        originalPoint = lastPoint;
                        applyParamDelta(currentParamType, paramDelta);
                    }
                } else if (currentParamType == ADSRType.CUT_START || currentParamType == ADSRType.CUT_END) {
                    applyParamDelta(currentParamType, paramDelta);
                } else {
                    applyParamDelta(currentParamType, paramDelta);
                }

                break;
        }
        return true;
    }

    public void setADSRCurrentParamChangeListener(ADSRCurrentParamChangeListener adsrCurrentParamChangeListener) {
        listener = adsrCurrentParamChangeListener;
    }

    public ADSRType getCurrentParamType() {
        return currentParamType;
    }

    /**
     * Clamps only some parameters: START and CUT_START are floored at 0, END and CUT_END are
     * capped at 1, and SUSTAIN is kept within 0 to 1. ATTACK, DECAY and RELEASE pass through
     * unclamped. For example, sustain 0.95 plus 0.1 reports 1. The result only goes to the
     * listener and is not cached.
     */
    private void applyParamDelta(ADSRType whichParam, float paramDelta) {
        float value = 0f;
        switch (whichParam) {
            case START:
                value = currentStart + paramDelta;
                if (value < 0.0f) {
                    value = 0;
                }
                break;
            case END:
                value = currentEnd + paramDelta;
                if (value > 1.0f) {
                    value = 1;
                }
                break;
            case ATTACK:
                value = currentAttack + paramDelta;
                break;
            case DECAY:
                value = currentDecay + paramDelta;
                break;
            case SUSTAIN:
                value = currentSustain + paramDelta;
                if (value > 1.0f) {
                    value = 1f;
                } else if (value < 0f) {
                    value = 0f;
                }
                break;
            case RELEASE:
                value = currentRelease + paramDelta;
                break;
            case CUT_START:
                value = currentCutStart + paramDelta;
                if (value < 0f) {
                    value = 0f;
                }
                break;
            case CUT_END:
                value = currentCutEnd + paramDelta;
                if (value > 1.0f) {
                    value = 1f;
                }
                break;
        }
        if (listener != null) {
            listener.onADSRParamValueChange(whichParam, value);
        }
    }

    /**
     * Converts normalized values into milliseconds by scaling with the player's duration and
     * rounding with +0.5, then picks a label string. For a drum grid START is labelled as a start;
     * otherwise it is labelled as a position.
     */
    public String convertNormalizedADSRParamToTimeString(ADSRType whichParam, int playerIndex, boolean isDrumGrid, PadWrapperInfo padWrapperInfo, DecimalFormat df) {
        long playerDuration = RLEngine.instance.players.getDurationInMs(playerIndex);
        long value;
        int param = 0;

        switch (whichParam) {
            case START:
                if (isDrumGrid)
                    param = R.string.start_value;
                else
                    param = R.string.pos_value;
                value = (long) (padWrapperInfo.start * playerDuration + 0.5f);
                break;
            case END:
                if (isDrumGrid) {
                    param = R.string.end_value;
                    // On a drum grid END is shown as the time left after the end point, e.g. end
                    // 0.75 on a 4000 ms sample gives 1000 ms.
                    value = (long) ((1.0f - padWrapperInfo.end) * playerDuration + 0.5f);
                } else {
                    param = R.string.length_value;
                    // On other grids END is shown as the length between start and end.
                    value = (long) ((padWrapperInfo.end - padWrapperInfo.start) * playerDuration + 0.5f);
                }
                break;
            case ATTACK:
                param = R.string.attack_value;
                // Attack is measured from the start point, not from the beginning of the sample.
                value = (long) ((padWrapperInfo.attack - padWrapperInfo.start) * playerDuration + 0.5f);
                break;
            case DECAY:
                param = R.string.decay_value;
                final float intervalDecay = padWrapperInfo.cutEnd - padWrapperInfo.cutStart;
                // Decay is a fraction of the cut range, e.g. decay 0.5 with cut points 0.2 and 0.6
                // gives 0.2 of the duration.
                value = (long) ((padWrapperInfo.decay * intervalDecay) * playerDuration + 0.5f);
                break;
            case RELEASE:
                param = R.string.release_value;
                // With end 0.9, release 0.8 and 2000 ms, this gives (0.9 - 0.2) * 2000 = 1400 ms.
                value = (long) ((padWrapperInfo.end - (1.0f - padWrapperInfo.release)) * playerDuration + 0.5f);
                break;
            case CUT_START:
                param = R.string.start_value;
                value = (long) ((padWrapperInfo.cutStart) * playerDuration + 0.5f);
                break;
            case CUT_END:
                param = R.string.end_value;
                value = (long) ((1.0f - padWrapperInfo.cutEnd) * playerDuration + 0.5f);
                break;
            case SUSTAIN:
                // Sustain is a level rather than a time, so it is formatted directly with df.
                return activity.getString(R.string.sustain_value, df.format(padWrapperInfo.sustain));
            default:
                return "";
        }

        String timeValue;
        // Exactly 1000 ms still shows in milliseconds; 1400 ms shows in seconds as 1.4 through df.
        if (value > 1000) {
            float valueInSec = value / 1000.0f;
            timeValue = activity.getString(R.string.value_sec, df.format(valueInSec));
        } else {
            timeValue = activity.getString(R.string.value_ms, String.valueOf(value));
        }

        return activity.getString(param, timeValue);
    }

    /**
     * Must be called after each stored change, or later deltas keep adding to stale values.
     */
    public void setADSRInfo(PadWrapperInfo padInfo) {
        currentAttack = padInfo.attack;
        currentDecay = padInfo.decay;
        currentSustain = padInfo.sustain;
        currentRelease = padInfo.release;
        currentStart = padInfo.start;
        currentEnd = padInfo.end;
        currentCutStart = padInfo.cutStart;
        currentCutEnd = padInfo.cutEnd;
    }

    public void setGridType(int gridType) {
        currentGridType = gridType;
    }

    /**
     * A zero interval makes the float division in onTouch give Infinity or NaN deltas.
     */
    public void setIntervals(float maxHorizontalInterval, float maxVerticalInterval) {
        nbHorizontalPxToMaxParam = maxHorizontalInterval;
        nbVerticalPxToMaxParam = maxVerticalInterval;
    }

    public void setIntervalSnapEnd(float intervalSnapEnd) {
        this.intervalSnapEnd = intervalSnapEnd;
    }

    /**
     * Parameter buttons set the type directly and always notify the listener, even when the type
     * is unchanged, unlike setCurrentParamType. Plus and minus nudge the current parameter by 0.01
     * of the full range without a selection callback. Reset returns without a selection callback,
     * and an unmatched id re-reports the current type.
     */
    @Override
    public void onClick(View v) {
        if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting")) {
            RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.advancedsampleediting", activity, "inapp");
            return;
        }

        switch (v.getId()) {
            case R.id.reset_btn:
                if (listener != null)
                    listener.onResetADSR();
                return;
            case R.id.start_btn:
                currentParamType = ADSRType.START;
                break;
            case R.id.end_btn:
                currentParamType = ADSRType.END;
                break;
            case R.id.attack_btn:
                currentParamType = ADSRType.ATTACK;
                break;
            case R.id.decay_btn:
                currentParamType = ADSRType.DECAY;
                break;
            case R.id.sustain_btn:
                currentParamType = ADSRType.SUSTAIN;
                break;
            case R.id.release_btn:
                currentParamType = ADSRType.RELEASE;
                break;
            case R.id.cut_start_btn:
                currentParamType = ADSRType.CUT_START;
                break;
            case R.id.cut_end_btn:
                currentParamType = ADSRType.CUT_END;
                break;
            case R.id.plus_btn:
                applyParamDelta(currentParamType, 0.01f);
                return;
            case R.id.minus_btn:
                applyParamDelta(currentParamType, -0.01f);
                return;
        }
        if (listener != null)
            listener.onADSRParameterSelected(currentParamType);
    }
}
