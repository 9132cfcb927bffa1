/*
 * Shows a compact grid preview of a drum sequence pad, with one row per instrument family and one
 * column per beat, or per quarter beat when expanded. It adds a moving playback cursor, a border
 * colored by state, and a removal layer that is revealed by dragging upward. Pad and engine
 * callbacks copy the player's timed events into the events map, and updateEventsCell folds them
 * into the hasEvents slot grid. The events view paints cells from that grid, while the cursor view
 * queries the raw events to highlight the cell under the cursor. The inner views share borderPath
 * and the playing, waiting, record and dim flags held by the outer view, and during an expand or
 * shrink, snapshots of the old and new grid are cross-faded while the width animates.
 */
package com.evlevan.drumlive.widgets;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.objects.Instrument;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.utils.InstrumentUtils;

import java.util.List;
import java.util.Set;

/**
 * Measures and lays out two layers of the same size, centered vertically: the remove layer
 * underneath and the background layer on top, which hosts the grid, cursor, border and number
 * label.
 */
public final class DrumliveSequenceMiniView extends ViewGroup implements PadController.PadChangedListener {
    /**
     * Beat count of the loaded sequence. It stays at 16 until onPadChanged sees a positive beats
     * value, and it sets how many columns the grid and cursor use: beats in compact mode, beats
     * times four when expanded.
     */
    private int numBeats = 16;

    /**
     * Vertical inset in dp, converted with the display density, that onMeasure,
     * reCalculateBorderPath and heightRequiredInDp leave above and below the inner layers.
     */
    private static final int INNER_VERTICAL_PADDING = 8;
    private SequenceBackgroundView sequenceBackgroundView;
    private SequenceEventsView sequenceEventsView;
    private SequenceCursorView sequenceCursorView;
    private SequenceBorderView sequenceBorderView;
    private SequenceRemoveView sequenceRemoveView;
    private TextView sequenceNumIndicator;
    /**
     * Target widths in pixels for the snapshot drawn by captureCurrentState. Both stay 0 until
     * setLayoutResizeableWidthes is called.
     */
    private int expandedWidth;
    private int compactWidth;
    private boolean expanded = false;

    /**
     * Rounded outline shared by the background, remove and border views. It is rebuilt both by
     * reCalculateBorderPath and by SequenceBorderView.onSizeChanged, so whichever ran last decides
     * its size.
     */
    private final Path borderPath = new Path();
    /**
     * Size of the view, when the borderPath was last re-calculated
     */
    private int currentBorderWidth = 0;
    private int currentBorderHeight = 0;

    /**
     * Posts the delayed fade of the sequence number. Its queue is emptied before each new post, so
     * at most one fade is pending.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppCompatImageView sequenceRemoveImageView;
    /**
     * True between the starting and finishing calls of prepareOrCompleteExpansionAnimation; while
     * it is set, the cursor view skips its cell highlight.
     */
    public boolean isAnimatingExpansion;

    /**
     * If in record mode, the border should be drawn different (red).
     */
    private boolean inRecordMode;
    /**
     * Whether the corresponding player is currently playing.
     */
    private boolean isPlaying;

    /**
     * Wether this player is currently waiting (lauch quantize) for playback to start.
     */
    private boolean isWaitingOn;

    /**
     * Defines the style desired for this padview.
     */
    public static enum BorderStyle {
        NONE, LEFT, RIGHT, BOTH
    }

    /**
     * Defines the current border style of this padview.
     */
    private BorderStyle borderStyle = BorderStyle.NONE;
    /**
     * Set through setDimmed. The border view darkens its fill with it only when the view is not
     * selected, not playing, not waiting and not in record mode.
     */
    private boolean shouldDim;

    /**
     * Only stores the style; the corners change the next time borderPath is rebuilt after a size
     * change.
     */
    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public DrumliveSequenceMiniView(Context context) {
        this(context, null);
    }

    public DrumliveSequenceMiniView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styleable attributes in init before recycling the TypedArray, which must not be
     * used after recycle.
     */
    public DrumliveSequenceMiniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrumliveSequenceMiniView, defStyleAttr, 0);
        init(a);
        a.recycle();
    }

    @SuppressWarnings("MagicNumber")
    private void init(TypedArray a) {

        // The attribute value indexes the enum directly: 0 NONE, 1 LEFT, 2 RIGHT, 3 BOTH. A
        // missing attribute gives 0, and any value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        borderStyle = BorderStyle.values()[a.getInt(R.styleable.DrumliveSequenceMiniView_borderStyle, 0)];

        sequenceBackgroundView = new SequenceBackgroundView(getContext());
        // The remove layer is inserted at index 0 further down, so it draws beneath this
        // background layer, which covers it until dragged up.
        addView(sequenceBackgroundView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        sequenceEventsView = new SequenceEventsView(getContext());
        // Inside the background frame, later children draw on top: events grid, then cursor, then
        // border, then the number label.
        sequenceBackgroundView.addView(sequenceEventsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        sequenceCursorView = new SequenceCursorView(getContext());
        sequenceBackgroundView.addView(sequenceCursorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        sequenceBorderView = new SequenceBorderView(getContext());
        sequenceBackgroundView.addView(sequenceBorderView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        sequenceNumIndicator = new TextView(getContext());
        sequenceBackgroundView.addView(sequenceNumIndicator, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sequenceNumIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.evlevan.beatsnap.R.dimen.beatsnap_sequence_num_size));
        sequenceNumIndicator.setTextColor(Color.WHITE);
        // Shadow radius and both shadow offsets are one dp each, expressed in pixels.
        sequenceNumIndicator.setShadowLayer(getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().density, Color.BLACK);
        // The cast holds because the FrameLayout parent generated these params in addView.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sequenceNumIndicator.getLayoutParams();
        // Pins the label to the vertical center of the end edge, 4dp in from it; at density 2 the
        // margin is (int)(8 + 0.5) = 8px.
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        //noinspection ResourceType
        lp.setMarginEnd((int) (4 * getResources().getDisplayMetrics().density + 0.5f));
        sequenceNumIndicator.setLayoutParams(lp);
        // Stays hidden until a shrink animation shows it.
        sequenceNumIndicator.setVisibility(INVISIBLE);

        sequenceRemoveImageView = new AppCompatImageView(getContext());
        Drawable sequenceClear = ResourcesCompat.getDrawable(getResources(), com.evlevan.beatsnap.R.drawable.vector_sequence_clear, null);
        // When the vector loads, it is mutated before tinting so the tint stays on this copy. The
        // tint list picks the record border color in the selected state and the darker inactive
        // color otherwise, so selecting the image during a drag recolors it.
        if (sequenceClear != null) {
            Drawable sequenceClearCompat = DrawableCompat.wrap(sequenceClear.mutate());
            DrawableCompat.setTintList(sequenceClearCompat, new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.recordPatternBorder, null), ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.inactiveDarkerColor, null)}));
            sequenceRemoveImageView.setImageDrawable(sequenceClearCompat);
        } else {
            // Fallback shows the image without the state-dependent tint.
            sequenceRemoveImageView.setImageResource(com.evlevan.beatsnap.R.drawable.vector_sequence_clear);
        }
        sequenceRemoveImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        sequenceRemoveView = new SequenceRemoveView(getContext());
        sequenceRemoveView.addView(sequenceRemoveImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(sequenceRemoveView, 0);

        // CHANGING animates size changes of the background layer's children, and its duration also
        // times the snapshot fades; appearing and disappearing changes stay unanimated.
        sequenceBackgroundView.setLayoutTransition(new LayoutTransition());
        sequenceBackgroundView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        sequenceBackgroundView.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        sequenceBackgroundView.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given sizes whatever the spec mode, and gives both layers the full width and
        // the height minus the padding; for example, height 100px at density 2 gives 100 - 32 =
        // 68px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // the inner layers leave a vertical padding above and below them
        int padHeight = (int) (height - 2 * INNER_VERTICAL_PADDING * getResources().getDisplayMetrics().density + 0.5f);

        sequenceBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(padHeight, MeasureSpec.EXACTLY));
        sequenceRemoveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(padHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both layers get the same vertically centered rectangle so the background fully hides the
        // remove layer; with height 100 and a 68px layer, both span 16 to 84.
        sequenceBackgroundView.layout(0, (getHeight() - sequenceBackgroundView.getMeasuredHeight()) / 2, sequenceBackgroundView.getMeasuredWidth(), (getHeight() + sequenceBackgroundView.getMeasuredHeight()) / 2);
        sequenceRemoveView.layout(0, (getHeight() - sequenceRemoveView.getMeasuredHeight()) / 2, sequenceRemoveView.getMeasuredWidth(), (getHeight() + sequenceRemoveView.getMeasuredHeight()) / 2);
    }

    @Override
    public void onPadChanged(PadWrapperInfo padInfo, @NonNull Set<Integer> set) {
        // Reacts only when the pad holds a sequence sample and the change set includes the
        // waveform parameter; other changes leave the grid untouched.
        if (padInfo != null && padInfo.sampleId >= 0 && padInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence && set.contains(PadWrapperInfo.WAVEFORM_PARAM)) { // pad is now loaded with a sequence
            // The column and row tags must hold Integer values, since unboxing a missing tag
            // throws NullPointerException. The player index is built with a first argument of 0.
            int colum = (int) getTag(com.evlevan.beatsnap.R.id.colum_tag);
            int row = (int) getTag(com.evlevan.beatsnap.R.id.row_tag);
            int currentPlayerIndex = RLPlayer.playerIndex(0, colum, row);

            SparseArray<List<TimedSequenceEvent>> events = RLEngine.instance.getTimedEvents(currentPlayerIndex);
            // A non-positive beats value keeps the previous count.
            if (padInfo.beats > 0) { // in case
                numBeats = padInfo.beats;
            }

            // Works on a clone of the engine's map, then rebuilds hasEvents before redrawing the
            // events layer.
            this.events = events.clone();
            updateEventsCell();
            sequenceEventsView.invalidate();
        }
    }

    /**
     * Loading needs no visual change; the grid updates once onPadChanged reports the loaded
     * sequence.
     */
    @Override
    public void onPadLoading(PadController padController) {
        // we do nothing
    }

    /**
     * Converts an engine step to the 0..1 cursor position as step divided by beats times steps per
     * beat; for example, with 16 beats and 4 steps per beat, step 32 gives 32 / 64 = 0.5.
     */
    public void onDurationProgressStep(int currentProgressStep) {

        float normalizedProgressPercent = (float) currentProgressStep / (numBeats * RLEngine.numStepsPerBeat());
        sequenceCursorView.setCursorPosition(normalizedProgressPercent);
    }

    /**
     * Takes a fraction that is already normalized to 0..1.
     */
    public void onDurationProgressPercent(double progress) {
        sequenceCursorView.setCursorPosition((float) progress);
    }

    public void onPlayerStateChanged(int playerState) {
        // Cleared first so that only the PLAYER_WAITON case leaves it set.
        isWaitingOn = false; // since play/pause/stop will all revert to disabling this property
        // States not listed below only clear the waiting flag, without changing anything else or
        // redrawing.
        switch (playerState) {
            case RLPlayer.PLAYER_ON:
            case RLPlayer.PLAYER_RECORD_ON:
                isPlaying = true;
                sequenceBorderView.invalidate();
                sequenceEventsView.invalidate();
                sequenceCursorView.setVisibility(VISIBLE);
                break;
            // Waiting does not change isPlaying; only the border redraws, in the dimmer green.
            case RLPlayer.PLAYER_WAITON:
                isWaitingOn = true;
                sequenceBorderView.invalidate();
                break;
            case RLPlayer.PLAYER_FREE:
            case RLPlayer.PLAYER_OFF:
                isPlaying = false;
                sequenceBorderView.invalidate();
                sequenceEventsView.invalidate();
                sequenceCursorView.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Goes through the border view, which stores the shared inRecordMode flag and redraws itself
     * only on change. The events layer is redrawn because event cells turn grey in record mode
     * when this view is not selected.
     */
    public void setRecordMode(boolean isInRecordMode) {
        sequenceBorderView.setRecordMode(isInRecordMode);
        sequenceEventsView.invalidate();
    }

    /**
     * Redraws the border only when the flag actually changes.
     */
    public void setDimmed(boolean isDimmed) {
        if (isDimmed != shouldDim) {
            shouldDim = isDimmed;
            sequenceBorderView.invalidate();
        }
    }

    /**
     * Reloads this pad's events from the engine after the sequence changed; the argument is not
     * read. The same tag preconditions as in onPadChanged apply.
     */
    @SuppressWarnings("unchecked")
    public void onSequenceUpdated(int startedRecord) {
        int colum = (int) getTag(com.evlevan.beatsnap.R.id.colum_tag);
        int row = (int) getTag(com.evlevan.beatsnap.R.id.row_tag);
        int currentPlayerIndex = RLPlayer.playerIndex(0, colum, row);

        events = RLEngine.instance.getTimedEvents(currentPlayerIndex).clone();
        updateEventsCell();
        sequenceEventsView.invalidate();
    }

    /**
     * Maps each player index to that player's timed events, as cloned from the engine, and is null
     * until the first load. The hasEvents grid below is numBeats times four time slots by family
     * rows, and a cell is true where at least one event starts in that slot.
     */
    SparseArray<List<TimedSequenceEvent>> events;
    /**
     * [column][row]
     */
    boolean[][] hasEvents;

    /**
     * Reusable in/out holder for getEventDistance, so the cursor view queries every row through
     * one instance while drawing.
     */
    private static class DistanceInfo {
        /**
         * The time at the current position of the cursor. This value is used as an input time query.
         */
        private float inCurrentPositionTime;
        /**
         * The normalized distance to the event relative to the position of the cursor.
         * 0: means it is at the exact same time.
         * 1: means the event is as far in the past as the width of the time interval represented by a single cell.
         */
        private float outDistanceNormalized;
    }

    /**
     * Rebuilds hasEvents from events: each player's pad instrument family picks the row, and each
     * event start time picks a slot inPixelSize ticks wide. With 16 beats there are 64 slots of
     * ticksPerBeat * 16 / 64, a quarter beat each, so an event at 2.5 beats lands in slot 10.
     * Below 8 beats the slot widens; 4 beats gives 16 slots of half a beat, and the modulo folds
     * later times back to the start.
     */
    @SuppressWarnings("unchecked")
    private void updateEventsCell() {
        final int numMaxBeats = numBeats;
        final int numTimeSlots = numMaxBeats * 4;

        // Uses one row per family except the NONE value, which getRowFromFamilyInstrument skips by
        // subtracting one.
        final int numInstrumentFamilies = Instrument.Family.values().length - 1;// ignore none

        // initialize structure
        if (events != null) {
            // When events is null the previous grid is kept; otherwise a fresh all-false grid
            // replaces it.
            hasEvents = new boolean[numTimeSlots][numInstrumentFamilies];

            final double numSequenceTicksPerBeat = RLEngine.numSequenceTicksPerBeat();

            final int numPlayersWithEvents = events.size();
            for (int i = 0; i < numPlayersWithEvents; i++) {
                int playerIndex = events.keyAt(i);

                // Negative keys in the engine map are ignored and never mapped to a row.
                if (playerIndex < 0) {
                    continue;
                }

                List<TimedSequenceEvent> eventsForPlayer = events.valueAt(i);

                // Pads without info, or with an unknown instrument, contribute nothing to the
                // grid.
                PadWrapperInfo padInfo = PackController.instance.getPadControllerForPlayerIndex(playerIndex).getPadWrapperInfo();

                if (padInfo == null) {
                    continue;
                }

                Instrument instrument = InstrumentUtils.getInstrumentFromInstrumentId(padInfo.instrumentId);

                if (instrument == null) {
                    continue;
                }

                int instrumentFamily = instrument.family.ordinal();
                final int row = getRowFromFamilyInstrument(instrumentFamily);

                final double inPixelSize = Math.max(8, numMaxBeats) * numSequenceTicksPerBeat / numTimeSlots;

                // next: iterate over all the events of this player.
                for (TimedSequenceEvent eventForPlayer : eventsForPlayer) {
                    // Truncates the start time to a slot index, then wraps it by the slot count so
                    // the index always fits the array.
                    final int col = ((int) (eventForPlayer.getStartTimeMs() / inPixelSize)) % numTimeSlots;
                    hasEvents[col][row] = true;
                }
            }
        }
    }

    /**
     * Returns the {@link com.evlevan.common.objects.Instrument.Family} ordinal for this row + 1. This is to skip the
     * default NONE value of the family.
     */
    private int getFamilyInstrumentFromRow(int row) {
        return row + 1;
    }

    /**
     * Returns the visible row in the minimized sequence representation for the given instrument family ordinal.
     */
    private int getRowFromFamilyInstrument(int instrumentFamilyOrdinal) {
        return instrumentFamilyOrdinal - 1;
    }

    /**
     * Searches the players of the row's family for the first event starting inside the cell window
     * [col*size, (col+1)*size). Size is a quarter of the ticks per beat at full zoom and a whole
     * beat otherwise. On a hit it returns true, and if the cursor time is not before the window
     * start, it stores the distance in cells. Example, compact col 3: window [3, 4) beats, cursor
     * at 3.5 and event at 3.25 beats give 0.25.
     */
    private boolean getEventDistance(int row, int col, boolean fullZoom, @NonNull DistanceInfo outDistanceInfo) {
        // Null events means there are no players to search, so the result is false.
        final int numPlayersWithEvents = events != null ? events.size() : 0;

        final double numSequenceTicksPerBeat = RLEngine.numSequenceTicksPerBeat();
        final double pixelSize = fullZoom ? numSequenceTicksPerBeat / 4 : numSequenceTicksPerBeat;

        // Rows map to family ordinals by adding one, the inverse of the mapping used to fill
        // hasEvents.
        Instrument.Family matchedFamily = Instrument.Family.values()[getFamilyInstrumentFromRow(row)];

        final float minTime;
        final float maxTime;
        minTime = (float) (col * pixelSize);
        maxTime = (float) ((col + 1) * pixelSize);

        for (int i = 0; i < numPlayersWithEvents; i++) {
            int playerIndex = events.keyAt(i);
            List<TimedSequenceEvent> eventsForPlayer = events.valueAt(i);

            PadWrapperInfo padInfo = PackController.instance.getPadControllerForPlayerIndex(playerIndex).getPadWrapperInfo();

            if (padInfo == null) {
                continue;
            }

            Instrument instrument = InstrumentUtils.getInstrumentFromInstrumentId(padInfo.instrumentId);

            if (instrument == null) {
                continue;
            }

            Instrument.Family currentFamily = instrument.family;
            if (currentFamily == matchedFamily) {
                // iterate over all the events of that player, until we reach an event in the current cell.
                for (TimedSequenceEvent currentEvent : eventsForPlayer) {
                    if (currentEvent.getStartTimeMs() >= minTime && currentEvent.getStartTimeMs() < maxTime) {
                        // check the distance...
                        if (outDistanceInfo.inCurrentPositionTime >= minTime) {
                            // If the cursor time is before the window, outDistanceNormalized keeps
                            // whatever value the previous query left in it.
                            final float distance = (outDistanceInfo.inCurrentPositionTime - currentEvent.getStartTimeMs());
                            outDistanceInfo.outDistanceNormalized = distance / (float) pixelSize;
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads the precomputed slot grid. At full zoom a column is one slot; in compact mode a column
     * is one beat, so it is true if any of its four slots is set (column 2 checks slots 8 to 11).
     * A null grid yields false.
     */
    private boolean hasEventForCell(int row, int col, boolean fullZoom) {
        if (hasEvents != null) {
            if (!fullZoom) {
                // flatThemUp
                final int startCol = col * 4;
                for (int i = 0; i < 4; i++) {
                    if (hasEvents[startCol + i][row]) {
                        return true;
                    }
                }
            } else {
                return hasEvents[col][row];
            }
        }
        return false;
    }

    /**
     * Moves the layer by a given amount on the y axis
     */
    public void moveLayer(float itemTouchHelperDY) {
        // Downward drags are ignored, so the layer can only be pulled up.
        if (itemTouchHelperDY > 0) { // we only move to the top for now
            return;
        }
        sequenceBackgroundView.setTranslationY(itemTouchHelperDY);
        // From an upward drag of 72% of the view height, the remove layer and its icon become
        // selected and switch to their selected colors; at height 100 that means a drag of -72 or
        // more.
        if (itemTouchHelperDY <= (-0.72f * getHeight())) {
            // above threshold
            sequenceRemoveView.setSelected(true);
            sequenceRemoveImageView.setSelected(true);
        } else {
            sequenceRemoveView.setSelected(false);
            sequenceRemoveImageView.setSelected(false);
            // Below the threshold, the icon scales with drag distance relative to half the height,
            // clamped to 0.5..1, and the same factor blends the outline from dark background
            // toward the highlight. Height 100 and drag -40 give 40 / 50 = 0.8; drag -10 gives
            // 0.2, which is raised to 0.5.
            float max = getHeight() / 2;
            float scale = Math.abs(itemTouchHelperDY) / max;
            scale = Math.max(0.5f, scale);
            scale = Math.min(1f, scale);
            sequenceRemoveImageView.setScaleX(scale);
            sequenceRemoveImageView.setScaleY(scale);
            //blend the removeview border color
            int darkBackgroundColor = ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.dark_background, null);
            int highlightColor = ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.recordPatternBorder, null);
            sequenceRemoveView.setBorderColor(ColorUtils.blendARGB(darkBackgroundColor, highlightColor, scale));
        }
    }

    /**
     * Reflects the last moveLayer call: it is true only after the drag crossed the selection
     * threshold.
     */
    public boolean isRemoveLayerActivated() {
        return sequenceRemoveView.isSelected();
    }

    /**
     * Returns the background layer to its resting offset and the icon to full scale, either with
     * ease-in-out animation or at once. The remove layer's selection and border color are left as
     * they are.
     */
    public void resetLayerPositions(boolean animated) {
        // clearing any running animation
        sequenceBackgroundView.clearAnimation();
        if (animated) {
            // animate back
            ViewPropertyAnimator animSeqItem = sequenceBackgroundView.animate();
            animSeqItem.translationY(0);
            animSeqItem.setInterpolator(new AccelerateDecelerateInterpolator());
            animSeqItem.start();

            ViewPropertyAnimator animSeqItemRemove = sequenceRemoveImageView.animate();
            animSeqItemRemove.scaleX(1f);
            animSeqItemRemove.scaleY(1f);
            animSeqItemRemove.setInterpolator(new AccelerateDecelerateInterpolator());
            animSeqItemRemove.start();
        } else {
            // shift all backgrounds back to 0
            sequenceBackgroundView.setTranslationY(0f);
            sequenceRemoveImageView.setScaleX(1f);
            sequenceRemoveImageView.setScaleY(1f);
        }
    }

    /**
     * Call with true before the width change starts and with false when it ends; repeated calls
     * with the same value do nothing. On start, snapshots are taken, the old one fades out over
     * half the CHANGING duration, and the new one fades in over the same span, starting 100 ms
     * before the first ends. On end, the snapshots are freed and the live grid is drawn again.
     */
    public void prepareOrCompleteExpansionAnimation(boolean runningAnimation) {
        if (runningAnimation != isAnimatingExpansion) {
            isAnimatingExpansion = runningAnimation;
            if (isAnimatingExpansion) {
                sequenceEventsView.captureCurrentState();
                // Alphas are reset first so each run starts with the old snapshot opaque and the
                // new one invisible.
                sequenceEventsView.currentBitmapPaint.setAlpha(255);
                sequenceEventsView.futureBitmapPaint.setAlpha(0);
                // let's fade it!
                final ObjectAnimator finishAnim = ObjectAnimator.ofInt(sequenceEventsView.currentBitmapPaint, "alpha", 0);
                finishAnim.setDuration(sequenceBackgroundView.getLayoutTransition().getDuration(LayoutTransition.CHANGING) / 2);
                final ObjectAnimator futureFadeInAnim = ObjectAnimator.ofInt(sequenceEventsView.futureBitmapPaint, "alpha", 255);
                futureFadeInAnim.setDuration(sequenceBackgroundView.getLayoutTransition().getDuration(LayoutTransition.CHANGING) / 2);
                // For example, a 300 ms CHANGING duration gives two 150 ms fades, with the second
                // starting at 50 ms.
                futureFadeInAnim.setStartDelay(finishAnim.getDuration() - 100);
                finishAnim.start();
                futureFadeInAnim.start();
                // When expanded is false, the sequence number is shown fully opaque, then after
                // 1000 ms it fades over 700 ms and is hidden at the end. Earlier pending posts are
                // removed, so repeated calls restart the one-second wait.
                if (!expanded) { // we are shrinking!
                    sequenceNumIndicator.setAlpha(1);
                    sequenceNumIndicator.setVisibility(VISIBLE);
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sequenceNumIndicator.animate().alpha(0).setDuration(700).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    sequenceNumIndicator.setVisibility(INVISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                    }, 1000);

                }
            } else {
                sequenceEventsView.releaseCurrentState();
                // Restoring the alphas leaves the paints ready for the next run.
                sequenceEventsView.currentBitmapPaint.setAlpha(255);
                sequenceEventsView.futureBitmapPaint.setAlpha(0);
            }
        }
    }

    /**
     * Switches the live column count between beats and quarter beats for both the grid and the
     * cursor.
     */
    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
        sequenceEventsView.invalidate();
        sequenceCursorView.invalidate();
    }

    /**
     * Must be given positive widths before any expansion starts, because captureCurrentState
     * creates a bitmap one of these widths wide, and Bitmap.createBitmap rejects a zero width.
     */
    public void setLayoutResizeableWidthes(int expandedWidth, int compactWidth) {
        this.expandedWidth = expandedWidth;
        this.compactWidth = compactWidth;
    }

    public void setNumSequence(int numSequence) {
        sequenceNumIndicator.setText(String.valueOf(numSequence));
    }

    /**
     * Rebuilds borderPath from the outer size minus the vertical padding, inset by half the border
     * dimension so the stroke stays inside, with 6dp corners on the sides chosen by borderStyle.
     * It runs only when both width and height differ from the last stored size, and then redraws
     * the three views that draw the path.
     */
    public void reCalculateBorderPath() {
        int height = (int) (getHeight() - (2 * INNER_VERTICAL_PADDING) * getResources().getDisplayMetrics().density + 0.5f);
        int width = getWidth();
        if (height != currentBorderHeight && width != currentBorderWidth) {
            currentBorderHeight = height;
            currentBorderWidth = width;
            borderPath.reset();
            float radiusTopLeft = 0, radiusTopRight = 0, radiusBottomRight = 0, radiusBottomLeft = 0;
            int strokeWidth = getResources().getDimensionPixelSize(com.evlevan.beatsnap.R.dimen.beatsnap_sequence_border_size) / 2;
            float radius = 6 * getResources().getDisplayMetrics().density;
            switch (borderStyle) {
                case LEFT:
                    radiusBottomLeft = radiusTopLeft = radius;
                    break;
                case RIGHT:
                    radiusBottomRight = radiusTopRight = radius;
                    break;
                case BOTH:
                    radiusBottomLeft = radiusBottomRight = radiusTopLeft = radiusTopRight = radius;
                    break;
            }
            // Radii come as x,y pairs clockwise from the top left: top left, top right, bottom
            // right, bottom left. NONE leaves every corner square.
            borderPath.addRoundRect(new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth), new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, radiusBottomRight, radiusBottomRight, radiusBottomLeft, radiusBottomLeft}, Path.Direction.CW);
            sequenceBackgroundView.invalidate();
            sequenceRemoveView.invalidate();
            sequenceBorderView.invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped so an empty path never replaces a valid one.
        if (w > 0 && h > 0) {
            reCalculateBorderPath();
        }
    }

    /**
     * Propagates selection to the background and border layers only when it changes; the remove
     * layer's selection is driven by moveLayer instead.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected != isSelected()) {
            super.setSelected(selected);
            sequenceBackgroundView.setSelected(selected);
            sequenceBorderView.setSelected(selected);
        }
    }

    /**
     * Paints the event grid, either live from hasEvents or, during an expansion, as two scaled
     * snapshots cross-faded by the alpha of their paints.
     */
    private final class SequenceEventsView extends View {
        private Bitmap currentStateBitmap;
        private Bitmap futureStateBitmap;
        final Paint currentBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint futureBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF drawRect = new RectF();
        /**
         * 0 -> default, using current settings
         * 1 -> current settings, everything is compact
         * 2 -> current settings, view is expanded.
         */
        private int drawState = 0;


        public SequenceEventsView(Context context) {
            super(context);
            // Stroke width is one dp, while cells are drawn with the default fill style.
            eventPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
            futureBitmapPaint.setAlpha(0);
            currentBitmapPaint.setAlpha(255);
        }

        /**
         * Draws the grid as it is now into a bitmap at the current size. It then sets drawState
         * temporarily so a second draw lays the grid out for the opposite of the current expanded
         * flag at that target width, and resets drawState to 0. The snapshots are assigned only
         * after both draws.
         */
        public void captureCurrentState() {
            final Bitmap cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.setDensity(Bitmap.DENSITY_NONE);
            draw(cacheCanvas);


            final boolean willBeExpanded = !expanded;
            drawState = willBeExpanded ? 2 : 1;
            final Bitmap futureBitmap = Bitmap.createBitmap(willBeExpanded ? expandedWidth : compactWidth, getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas futureBitmapCanvas = new Canvas(futureBitmap);
            draw(futureBitmapCanvas);
            drawState = 0;


            currentStateBitmap = cacheBitmap;
            futureStateBitmap = futureBitmap;

        }

        /**
         * Recycles and clears both snapshots, which sends onDraw back to the live path; a snapshot
         * that is already null is skipped.
         */
        public void releaseCurrentState() {
            if (currentStateBitmap != null) {
                currentStateBitmap.recycle();
                currentStateBitmap = null;
            }
            if (futureStateBitmap != null) {
                futureStateBitmap.recycle();
                futureStateBitmap = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn for a zero beat count, which also keeps the cell width division off
            // zero columns.
            if (numBeats > 0) {
                if (currentStateBitmap != null) { // we can draw a snapshot and not bother about anything else.
                    canvas.save();
                    // Each snapshot is stretched horizontally to the current width, so it follows
                    // the animated layout width while the alphas cross-fade.
                    canvas.scale(((float) getWidth()) / currentStateBitmap.getWidth(), 1);
                    canvas.drawBitmap(currentStateBitmap, 0, 0, currentBitmapPaint);
                    canvas.restore();
                    canvas.save();
                    float scaleX = ((float) getWidth()) / futureStateBitmap.getWidth();
                    canvas.scale(scaleX, 1);
                    canvas.drawBitmap(futureStateBitmap, 0, 0, futureBitmapPaint);
                    canvas.restore();
                } else {
                    // Live path: drawState overrides the width, column count and zoom only while
                    // captureCurrentState renders a snapshot.
                    int width = getWidth();
                    int numColumns = expanded ? numBeats * 4 : numBeats;
                    boolean fullZoom = expanded;
                    if (drawState == 1) {
                        width = DrumliveSequenceMiniView.this.compactWidth;
                        numColumns = numBeats;
                        fullZoom = false;
                    } else if (drawState == 2) {
                        width = DrumliveSequenceMiniView.this.expandedWidth;
                        numColumns = numBeats * 4;
                        fullZoom = true;
                    }
                    final float padding = 2 * getResources().getDisplayMetrics().density;
                    final float cellSpacing = getResources().getDisplayMetrics().density;
                    // Cells share the width left after padding on both sides and one spacing
                    // between neighbors: width 200 at density 2 with 16 columns gives (200 - 8 -
                    // 15*2) / 16 = 10.125px. Row heights split across the family rows the same
                    // way.
                    final float cellWidth = (width - 2 * padding - (numColumns - 1) * cellSpacing) / (numColumns);
                    final float cellHeight = (getHeight() - 2 * padding - (Instrument.Family.values().length - 2) * cellSpacing) / (Instrument.Family.values().length - 1);


                    // Cell offsets below are relative to the padded origin.
                    canvas.translate(padding, padding);
                    float currentOffsetX = 0;
                    int freeEventsColor = ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.beatsnap_dark_grey, null);
                    for (int col = 0; col < numColumns; col++) {
                        float currentOffsetY = 0;
                        for (int row = 0; row < Instrument.Family.values().length - 1; row++) {
                            //Draw sequence mini grid structure background here...
                            // so, for each family, we check if there are any events in this column, and display them according to whether we are in flatThemUp mode.
                            if (hasEventForCell(row, col, fullZoom)) {
                                // In record mode, an unselected view draws its events grey;
                                // otherwise each row takes its family's pad color.
                                if (!DrumliveSequenceMiniView.this.isSelected() && inRecordMode) {
                                    eventPaint.setColor(freeEventsColor);
                                } else {
                                    int padColor = com.evlevan.remixlive.utils.ColorUtils.getPadColorForInstrumentFamily(getFamilyInstrumentFromRow(row), false);
                                    eventPaint.setColor(padColor);
                                }
                            } else {
                                eventPaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.beatsnap_empty_event, null));
                            }
                            drawRect.set(currentOffsetX, currentOffsetY, currentOffsetX + cellWidth, currentOffsetY + cellHeight);
                            canvas.drawRect(drawRect, eventPaint);
                            // At full zoom, the gap after each quarter-beat cell, except the last
                            // of every four, is filled in the empty color at alpha 204, so a
                            // beat's four slots read as one block with gaps only between beats.
                            // The next setColor resets the alpha.
                            if (fullZoom && (col + 1) % 4 != 0) {
                                eventPaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.beatsnap_empty_event, null));
                                eventPaint.setAlpha(204);
                                drawRect.set(currentOffsetX + cellWidth, currentOffsetY, currentOffsetX + cellWidth + cellSpacing, currentOffsetY + cellHeight);
                                canvas.drawRect(drawRect, eventPaint);
                            }
                            currentOffsetY += cellHeight + cellSpacing;
                        }
                        currentOffsetX += cellWidth + cellSpacing;
                    }
                }
            }
        }
    }

    /**
     * Draws the played portion as a faint fill with a line at its right edge, and highlights the
     * cells of the current column that hold events, more brightly the closer an event is to the
     * cursor.
     */
    private final class SequenceCursorView extends View {
        private float normalizedPosition;
        private RectF bounds = new RectF();
        private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF highlightEventRect = new RectF();
        private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private DistanceInfo distanceInfo = new DistanceInfo();
        private final float radiusHighlightRect;

        public SequenceCursorView(Context context) {
            super(context);

            cursorPaint.setColor(Color.WHITE);
            cursorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            highlightPaint.setColor(Color.WHITE);
            highlightPaint.setStyle(Paint.Style.FILL);
            radiusHighlightRect = getResources().getDisplayMetrics().density;
        }

        /**
         * The filled rectangle runs from the padding to the padding plus the fraction of the inner
         * width: width 200, padding 4 and fraction 0.5 end at 4 + 0.5*192 = 100.
         */
        void setCursorPosition(float currentProgressPercent) {
            normalizedPosition = currentProgressPercent;
            float padding = 2 * getResources().getDisplayMetrics().density;
            bounds.set(padding, padding, padding + normalizedPosition * (getWidth() - 2 * padding), getHeight() - padding);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                // Recomputes the bounds for the new size so the cursor keeps its fraction of the
                // width.
                if (bounds.width() != w || bounds.height() != h) {
                    float padding = 2 * getResources().getDisplayMetrics().density;
                    bounds.set(padding, padding, padding + normalizedPosition * (w - 2 * padding), h - padding);
                    invalidate();
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            cursorPaint.setAlpha(25);
            cursorPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, cursorPaint);
            cursorPaint.setAlpha(255);
            cursorPaint.setStyle(Paint.Style.STROKE);
            // The line sits half a stroke to the right of the fill's edge, so it touches the fill
            // without covering it.
            canvas.drawLine(bounds.right + cursorPaint.getStrokeWidth() / 2, bounds.top, bounds.right + cursorPaint.getStrokeWidth() / 2, bounds.bottom, cursorPaint);
            canvas.restore();
            // this is a good place to compute the active events for this time slot
            if (!isAnimatingExpansion) {
                final int numCells = expanded ? numBeats * 4 : numBeats;
                final float padding = 2 * getResources().getDisplayMetrics().density;
                final float cellSpacing = getResources().getDisplayMetrics().density;
                final float cellWidth = (getWidth() - 2 * padding - (numCells - 1) * cellSpacing) / (numCells);
                final float cellHeight = (getHeight() - 2 * padding - (Instrument.Family.values().length - 2) * cellSpacing) / (Instrument.Family.values().length - 1);
                // Rounds the fraction to the nearest column: 0.5 with 16 columns gives
                // (int)(0.5*15 + 0.5) = 8.
                final int col = (int) (normalizedPosition * (numCells - 1) + 0.5f);
                canvas.save();
                canvas.translate(padding, padding);
                float currentOffsetX = col * (cellWidth + cellSpacing);
                float currentOffsetY = 0;
                for (int row = 0; row < Instrument.Family.values().length - 1; row++) {
                    // Cursor time in ticks spans numBeats minus one beats, so 0.5 of 16 beats is
                    // 7.5 beats.
                    distanceInfo.inCurrentPositionTime = (float) (normalizedPosition * (numBeats - 1) * RLEngine.numSequenceTicksPerBeat());
                    if (getEventDistance(row, col, expanded, distanceInfo)) {
                        // se we know the distance and stuff; the closer it is, the highlight effect is
                        if (distanceInfo.outDistanceNormalized >= 0) {
                            // Alpha falls linearly with distance: 0.25 gives (int)(0.75*255 + 0.5)
                            // = 191. A negative distance keeps the previous alpha.
                            int paintAlpha = (int) ((1 - distanceInfo.outDistanceNormalized) * 255 + 0.5f);
                            highlightPaint.setAlpha(paintAlpha);
                        }
                        highlightEventRect.set(currentOffsetX, currentOffsetY, currentOffsetX + cellWidth, currentOffsetY + cellHeight);
                        canvas.drawRoundRect(highlightEventRect, radiusHighlightRect, radiusHighlightRect, highlightPaint);
                    }
                    currentOffsetY += cellHeight + cellSpacing;
                }
                canvas.restore();
            }
        }
    }

    /**
     * Layer uncovered by dragging the background up: it fills borderPath with the inactive or
     * selected color, then strokes it with the borderColor that moveLayer sets.
     */
    private final class SequenceRemoveView extends FrameLayout {
        private final Paint borderOutlinePaint;
        private int inactiveBackgroundColor;
        private int selectedBackgroundColor;
        private int borderColor;

        public SequenceRemoveView(Context context) {
            super(context);
            borderOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderOutlinePaint.setStrokeWidth(getResources().getDimensionPixelSize(com.evlevan.beatsnap.R.dimen.beatsnap_sequence_border_size));
            inactiveBackgroundColor = ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.dark_background, null);
            selectedBackgroundColor = ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.beatsnap_record_layer_active, null);
            borderColor = inactiveBackgroundColor;
            // FrameLayout skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
        }

        public void setBorderColor(int color) {
            borderColor = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isSelected()) {
                borderOutlinePaint.setColor(selectedBackgroundColor);
            } else {
                borderOutlinePaint.setColor(inactiveBackgroundColor);
            }
            borderOutlinePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(borderPath, borderOutlinePaint);
            borderOutlinePaint.setStyle(Paint.Style.STROKE);
            borderOutlinePaint.setColor(borderColor);
            canvas.drawPath(borderPath, borderOutlinePaint);
        }

        /**
         * These setters write the outer shared flags and redraw this layer only on change.
         */
        public void setRecordMode(boolean isInRecordMode) {
            if (isInRecordMode != inRecordMode) {
                inRecordMode = isInRecordMode;
                invalidate();
            }
        }

        public void setPlaying(boolean isInPlay) {
            if (isPlaying != isInPlay) {
                isPlaying = isInPlay;
                invalidate();
            }
        }
    }

    /**
     * Fills borderPath with the dark background color behind the grid, cursor and border children.
     */
    private final class SequenceBackgroundView extends FrameLayout {
        final Paint backgroundPaint;

        public SequenceBackgroundView(Context context) {
            super(context);
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.dark_background, null));

            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(borderPath, backgroundPaint);
        }
    }

    /**
     * Strokes borderPath in a color chosen by state, in this priority: selected record mode red
     * with a faint red fill, then playing green, then waiting half-bright green, then selected
     * white, and otherwise dark with an optional black dimming fill.
     */
    private final class SequenceBorderView extends View {
        private final Paint borderOutlinePaint;

        public SequenceBorderView(Context context) {
            super(context);
            borderOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderOutlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            borderOutlinePaint.setStyle(Paint.Style.STROKE);
            borderOutlinePaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.dark_background, null)); // default color
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                // Rebuilds the shared path from this view's own size, inset by half its 2dp
                // stroke, replacing whatever path reCalculateBorderPath last made for the outer
                // view.
                borderPath.reset();
                float radiusTopLeft = 0, radiusTopRight = 0, radiusBottomRight = 0, radiusBottomLeft = 0;
                float strokeWidth = borderOutlinePaint.getStrokeWidth() / 2;
                float radius = 6 * getResources().getDisplayMetrics().density;
                switch (borderStyle) {
                    case LEFT:
                        radiusBottomLeft = radiusTopLeft = radius;
                        break;
                    case RIGHT:
                        radiusBottomRight = radiusTopRight = radius;
                        break;
                    case BOTH:
                        radiusBottomLeft = radiusBottomRight = radiusTopLeft = radiusTopRight = radius;
                        break;
                }
                borderPath.addRoundRect(new RectF(strokeWidth, strokeWidth, w - strokeWidth, h - strokeWidth), new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, radiusBottomRight, radiusBottomRight, radiusBottomLeft, radiusBottomLeft}, Path.Direction.CW);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (inRecordMode && isSelected()) {
                borderOutlinePaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.beatsnap_red, null));
                // The alpha-48 fill tints the whole shape; restoring the alpha and stroke style
                // makes the final stroke opaque red.
                borderOutlinePaint.setAlpha(48);
                borderOutlinePaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(borderPath, borderOutlinePaint);
                borderOutlinePaint.setAlpha(255);
                borderOutlinePaint.setStyle(Paint.Style.STROKE);
            } else if (isPlaying) {
                borderOutlinePaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.drumlive_play_green, null));
            } else if (isWaitingOn) {
                // Uses the same green scaled by brightFactor with 0.5.
                borderOutlinePaint.setColor(com.evlevan.remixlive.utils.ColorUtils.brightFactor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.drumlive_play_green, null), 0.5f));
            } else {
                if (isSelected()) {
                    borderOutlinePaint.setColor(Color.WHITE);
                } else {
                    // we dim for non-select state
                    if (shouldDim && !inRecordMode) {
                        // Dimming draws a black fill at alpha 100 over the layers beneath, and
                        // only outside record mode.
                        borderOutlinePaint.setStyle(Paint.Style.FILL);
                        borderOutlinePaint.setARGB(100, 0, 0, 0);
                        canvas.drawPath(borderPath, borderOutlinePaint);
                        borderOutlinePaint.setAlpha(255);
                        borderOutlinePaint.setStyle(Paint.Style.STROKE);
                    }
                    borderOutlinePaint.setColor(ResourcesCompat.getColor(getResources(), com.evlevan.beatsnap.R.color.dark_background, null));
                }
            }
            canvas.drawPath(borderPath, borderOutlinePaint);
        }

        /**
         * Updates selection only on change; the same guard makes the call back into this view
         * return at once.
         */
        @Override
        public void setSelected(boolean selected) {
            if (selected != isSelected()) {
                super.setSelected(selected);
                sequenceBackgroundView.setSelected(selected);
                sequenceBorderView.setSelected(selected);
            }
        }

        /**
         * Writes the same shared flags as the remove layer's setters; the outer setRecordMode goes
         * through this one.
         */
        public void setRecordMode(boolean isInRecordMode) {
            if (isInRecordMode != inRecordMode) {
                inRecordMode = isInRecordMode;
                invalidate();
            }
        }

        public void setPlaying(boolean isInPlay) {
            if (isPlaying != isInPlay) {
                isPlaying = isInPlay;
                invalidate();
            }
        }
    }

    /**
     * Returns the required height in dp that should be given to the drawer, taking into account the number of
     * families present.
     */
    public static int heightRequiredInDp() {
        // The sum in dp is 4dp per family row, plus 4dp more, plus 1dp between rows, plus the
        // padding on both sides; with 6 rows that is 24 + 4 + 5 + 16 = 49dp.
        int familiesCount = Instrument.Family.values().length - 1;
        int innerCellSpacing = 4;
        int heightPer1DpPass = innerCellSpacing * familiesCount + innerCellSpacing + (familiesCount - 1) * 1;
        return heightPer1DpPass + 2 * INNER_VERTICAL_PADDING;
    }
}
