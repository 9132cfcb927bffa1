/*
 * Paints a loop timeline. Each beat gets an alternately shaded column, and each player key in the
 * sparse array gets a row. A row shows that player's events as rounded bars in the pad's active
 * color. A red vertical playhead sits at the padProgress fraction of the width. setSequenceEvents
 * supplies the data and beat count and requests a redraw. The two progress handlers update
 * padProgress and redraw only when it changes.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.utils.ColorUtils;

import java.util.List;

/**
 * MIDISequenceView displays the current state of the MIDI sequence.
 */
public final class MIDISequenceView extends View {

    /**
     * Beats per loop; sets the grid column count and the time scale. onDraw divides by it, so it
     * must be positive whenever events are present.
     */
    private int numBeats;
    /**
     * Shared by all drawing: init sets STROKE and the stroke width for the playhead. onDraw
     * switches to FILL for the grid and bars, then back to STROKE before the line.
     */
    private Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int maxLineWidth;

    /**
     * Key is the player index, value is its events; rows follow SparseArray index order, which is
     * ascending key order.
     */
    private SparseArray<List<TimedSequenceEvent>> sequenceEvents;

    /**
     * Reused for every bar so onDraw allocates no rectangles.
     */
    RectF roundedRect = new RectF();


    public MIDISequenceView(Context context) {
        this(context, null);
    }

    public MIDISequenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MIDISequenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MIDISequenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        eventPaint.setStyle(Paint.Style.STROKE);
        eventPaint.setStrokeWidth(getResources().getDimension(R.dimen.midi_event_stroke));
    }

    /**
     * Playhead as a fraction of the width; 0.5 on a 400 px view puts the line at x = 200.
     */
    float padProgress = 0f;

    /**
     * Stores the caller's array itself, so changes made to it later appear on the next redraw.
     */
    public void setSequenceEvents(SparseArray<List<TimedSequenceEvent>> sequenceEvents, int numBeats) {
        this.sequenceEvents = sequenceEvents;
        this.numBeats = numBeats;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no rows, nothing is drawn, not even the grid or the playhead.
        if (sequenceEvents == null || sequenceEvents.size() == 0) { return; }
        int numVertical = sequenceEvents.size();
        // Integer division; with height 100 and 3 rows each row is 33 px and the last pixel stays
        // empty.
        int rowHeight = getHeight() / sequenceEvents.size();

        eventPaint.setStyle(Paint.Style.FILL);
        // Maps event milliseconds to x with 500 ms per beat. Width 800 and 4 beats give 0.4, so
        // 1000 ms lands at x = 400, the start of the third beat.
        float widthScalar = getWidth() / (numBeats * 500f);
        eventPaint.setColor(0xFF222222);// draw beat grid

        // Integer column width, so leftover pixels on the right stay unshaded.
        int beatWidth = getWidth() / numBeats;

        for (int i = 0; i < numBeats; i++) {
            if (i % 2 == 0) {
                eventPaint.setColor(0xFF222222);
            } else {
                eventPaint.setColor(0xFF2A2A2A);
            }
            canvas.drawRect(i * beatWidth, 0f, (i + 1) * beatWidth, getHeight(), eventPaint);
        }


        for (int i = 0; i < numVertical; i++) {
            int playerIdx = sequenceEvents.keyAt(i);
            // Row color comes from the pad's mix column when wrapper info exists, otherwise from
            // the player's own column index.
            PadController padController = PackController.instance.getPadControllerForPlayerIndex(playerIdx);
            PadWrapperInfo padWrapperInfo = padController.getPadWrapperInfo();
            int colorID;
            if (padWrapperInfo == null) {
                colorID = ColorUtils.getColorIDForCol(RLPlayer.colIndex(playerIdx));
            } else {
                colorID = ColorUtils.getColorIDForCol(padWrapperInfo.mixColIndex);
            }
            int color = ColorUtils.getPadActiveColor(colorID);

            eventPaint.setColor(color);
            float yOffset = rowHeight * i;
            List<TimedSequenceEvent> sequenceEvents = this.sequenceEvents.valueAt(i);

            for (TimedSequenceEvent timedSequenceEvent : sequenceEvents) {
                // A completed event that ends before it starts has wrapped past the loop end, so
                // it is split into two bars. Width 800, 4 beats, start 1800 and end 200 give bars
                // 720–800 and 0–80.
                if (timedSequenceEvent.isCompleted() && timedSequenceEvent.getStartTimeMs() > timedSequenceEvent.getEndTimeMs()) {//wrapping around the other end
                    roundedRect.set(timedSequenceEvent.getStartTimeMs() * widthScalar, yOffset, getWidth(), yOffset + rowHeight);
                    canvas.drawRoundRect(roundedRect, roundedRect.height() * .05f, roundedRect.height() * .05f, eventPaint);

                    roundedRect.set(0f, yOffset, timedSequenceEvent.getEndTimeMs() * widthScalar, yOffset + rowHeight);
                    canvas.drawRoundRect(roundedRect, roundedRect.height() * .05f, roundedRect.height() * .05f, eventPaint);

                } else if (timedSequenceEvent.isCompleted()) {
                    roundedRect.set(timedSequenceEvent.getStartTimeMs() * widthScalar, yOffset, timedSequenceEvent.getEndTimeMs() * widthScalar,
                            yOffset + rowHeight);
                    canvas.drawRoundRect(roundedRect, roundedRect.height() * .05f, roundedRect.height() * .05f, eventPaint);
                } else {
                    // An unfinished event with a known start runs to the right edge. One with only
                    // a known end runs from the left edge. With neither, nothing is drawn.
                    if (timedSequenceEvent.getStartTimeMs() >= 0) {
                        roundedRect.set(timedSequenceEvent.getStartTimeMs() * widthScalar, yOffset, getWidth(), yOffset + rowHeight);
                        canvas.drawRoundRect(roundedRect, roundedRect.height() * .05f, roundedRect.height() * .05f, eventPaint);
                    } else if (timedSequenceEvent.getEndTimeMs() >= 0) {
                        roundedRect.set(0, yOffset, timedSequenceEvent.getEndTimeMs() * widthScalar, yOffset + rowHeight);
                        canvas.drawRoundRect(roundedRect, roundedRect.height() * .05f, roundedRect.height() * .05f, eventPaint);
                    }
                }
            }
        }

        // Drawn last so it sits over the bars; STROKE makes the width set in init apply.
        eventPaint.setColor(Color.RED);
        eventPaint.setStyle(Paint.Style.STROKE);
        float progressPos = getWidth() * padProgress;
        canvas.drawLine(progressPos, 0, progressPos, getHeight(), eventPaint);


    }


    /**
     * Converts a step count into a loop fraction. With 4 beats and NUM_STEPS_PER_BEAT steps per
     * beat, step 2·NUM_STEPS_PER_BEAT gives 0.5. Returns early on zero beats, where the division
     * would give an infinite or NaN position.
     */
    private void onProgressStepChanged(int progress) {
        if (numBeats == 0) {
            return;
        }

        float normalized = progress / (float) (numBeats * RLEngine.NUM_STEPS_PER_BEAT);
        if (padProgress != normalized) {
            padProgress = normalized;
            invalidate();
        }
    }

    /**
     * Takes the fraction directly, narrowed to float; redraws only when it changes.
     */
    private void onProgressPercentChanged(double progress) {
        float normalized = (float) progress;

        if (padProgress != normalized) {
            padProgress = normalized;
            invalidate();
        }
    }


}
