/*
 * Draws one pad of the performance grid as a view group: a coloured layered background, a clock or
 * step indicator, a wrapped title, a quantize label, a sequence pictogram and edit or record
 * overlays, plus a centred progress spinner child. Pad data arrives through onPadChanged, which
 * applies only the keys listed in paramKeys, and through onPadLoading. Player states arrive
 * through playerStateChanged, which resets the waiting, blinking and recording flags, sets them
 * again and registers with BlinkingCentral for the blinking states. Blink callbacks change
 * blinkState; onCreateDrawableState turns it into extra drawable states, which
 * drawableStateChanged pushes into the drawables. onSizeChanged sets every drawable's bounds and
 * rebuilds both text layouts.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.drawable.ClockDrawable;
import com.evlevan.remixlive.drawable.PadEditDrawable;
import com.evlevan.remixlive.drawable.PadLayerDrawable;
import com.evlevan.remixlive.drawable.PadRecDrawable;
import com.evlevan.remixlive.drawable.StepDrawable;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.utils.BlinkingCentral;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.utils.ParamConverterUtils;

import java.util.Set;

public final class RemixlivePadView extends AbstractPadView implements PadController.PadChangedListener, BlinkingCentral.BlinkingClient {
    /**
     * Custom states merged by onCreateDrawableState into the view's drawable state, so drawables
     * can change look while blinking, recording or waiting to stop.
     */
    private final static int[] STATE_BLINK_ON = {R.attr.state_blink_on};
    private final static int[] STATE_RECORDING = {R.attr.state_record};
    private final static int[] STATE_WAIT_OFF = {R.attr.state_wait_off};

    private int activeTextColor;
    private String padTitleString;
    private TextPaint padTitleTextPaint;
    private Layout padTitleLayout;
    private Layout quantizeLayout;
    /**
     * Stays -1 until a quantize value arrives; reworkQuantizeString shows text only for values
     * above zero, so -1 and 0 both give an empty label.
     */
    private float currentQuantize = -1;

    PadLayerDrawable padLayerDrawable;
    Drawable sequenceDrawable;
    ClockDrawable clockDrawable;
    PadEditDrawable padEditDrawable;
    PadRecDrawable padRecDrawable;
    ProgressBar loading;
    StepDrawable stepDrawable;

    boolean focused;
    boolean isOverDrag = false;

    boolean showClock = false;
    boolean isSequence = false;
    /**
     * Read only when the pad is empty, to choose its background colour.
     */
    private int gridType = PackController.GRID_LOOP_TYPE;
    /**
     * Value 0 makes onDraw show the clock drawable; any other value shows the step drawable.
     */
    private int playModeId;
    /**
     * Holds IS_NOT_BLINKING, IS_BLINK_OFF or IS_BLINK_ON; any value of zero or more means the pad
     * is in a blinking phase.
     */
    private int blinkState = -1;
    private boolean isWaitingOff = false;
    private boolean isRecording=false;
    private final static int IS_BLINK_OFF = 0;
    private final static int IS_BLINK_ON = 1;
    private final static int IS_NOT_BLINKING = -1;


    //CONSTRUCTORS
    public RemixlivePadView(Context context) {
        this(context, null);
    }

    public RemixlivePadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemixlivePadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RemixlivePadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

//INIT

    private void init() {
        padTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        padTitleTextPaint.setColor(Color.WHITE);
        final Resources resources = getResources();
        padTitleTextPaint.setTextSize(resources.getDimension(R.dimen.pad_text_size));
        padTitleTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        padLayerDrawable = new PadLayerDrawable(getContext(), 0);
        clockDrawable = new ClockDrawable(getContext(), 4, 128, false);
        stepDrawable = new StepDrawable(getContext());

        // 0x80000000 is black at half alpha (0x80 of 0xFF); the title uses the same colour while
        // playing or during a blink-on phase.
        clockDrawable.setInactiveColor(0x80000000);
        activeTextColor = 0x80000000;
        padEditDrawable = new PadEditDrawable(resources);
        padRecDrawable = new PadRecDrawable(resources);
        sequenceDrawable = ResourcesCompat.getDrawable(resources, R.drawable.picto_sequence, null);

        loading = new ProgressBar(getContext());

        // The spinner is a real child with a fixed square size; onMeasure reads this size back
        // from its layout params.
        addView(loading, resources.getDimensionPixelSize(R.dimen.pad_progress_size),
                resources.getDimensionPixelSize(R.dimen.pad_progress_size));
        // Clears the will-not-draw flag, which view groups set by default, so onDraw is called and
        // the pad content gets painted.
        setWillNotDraw(false);
    }

//GETTER AND SETTER	

    public void setGridType(int type) {
        gridType = type;
        invalidate();
    }

    @Override
    protected void onPadModeChanged(int oldMode, int newMode) {
        invalidate();
    }

    public void setTitle(String text) {
        padTitleString = text;
        checkTitleLayoutIfNeeded();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

//DRAWING
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white border shows only when the pad is focused in mode 0; edit (1) and record (2)
        // modes use their own overlays.
        if (focused && currentMode == 0) {
            padLayerDrawable.setWhiteBorder(true);
        }else {
            padLayerDrawable.setWhiteBorder(false);
        }

        final boolean isInEditMode = currentMode == 1;
        final boolean isInRecMode = currentMode == 2;

        padLayerDrawable.draw(canvas);

        // The clock or step indicator stays hidden in edit mode and while the player is recording.
        final boolean showIndicator = showClock && !isInEditMode && !isRecording;
        if (showIndicator) {
            if (playModeId == 0) {
                clockDrawable.draw(canvas);
            }
            else {
                stepDrawable.draw(canvas);
            }
        }

        // With the indicator shown the title starts at 55% of the height, below it; otherwise it
        // is centred, e.g. height 200 and a 40 px title give an offset of 80.
        canvas.save();
        if (showIndicator)
            canvas.translate(0, getHeight() * 0.55f);
        else if (padTitleLayout != null)
            canvas.translate(0, (getHeight() - padTitleLayout.getHeight()) * 0.5f);
        if (padTitleLayout != null)
            padTitleLayout.draw(canvas);
        canvas.restore();

        // onDraw relies on quantizeLayout having been built in onSizeChanged or
        // reworkQuantizeString before the first draw.
        if (!isInEditMode && !isRecording) {
            canvas.save();
            // Right-aligns the label at 90% of the width and 5% from the top: width 200 and a 30
            // px label start at x = 150.
            canvas.translate(getWidth() * 0.9f - quantizeLayout.getWidth(), getHeight() * 0.05f);
            quantizeLayout.draw(canvas);
            canvas.restore();
            if (isSequence)
                sequenceDrawable.draw(canvas);
        }

        // Edit and record overlays are drawn last, on top of everything, and only on the focused
        // pad.
        if (focused && isInEditMode) {
            padEditDrawable.draw(canvas);
        }else if (focused && isInRecMode) {
            padRecDrawable.draw(canvas);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkTitleLayoutIfNeeded();
        reworkQuantizeString();
        padLayerDrawable.setBounds(0, 0, w, h);
        padEditDrawable.setBounds(0, 0, w, h);
        padRecDrawable.setBounds(0, 0, w, h);
        final int minSize = Math.min(w, h);
        // Worked example for 200x160: the clock is 64 px square (40% of 160, rounded), its top at
        // 16, its left at (200 - 64) >> 1 = 68.
        int sizeClock = (int) (0.4f * minSize + 0.5f);
        int topClock = (int) (0.1f * h + 0.5f);
        clockDrawable.setBounds((w - sizeClock) >> 1, topClock, (w + sizeClock) >> 1, topClock + sizeClock);
        final int stepHeight = getResources().getDimensionPixelSize(R.dimen.step_drawable_height);
        // The step bar takes 60% of the width (120 px, from x 40 to 160) and is centred vertically
        // inside the clock's box, so both indicators share a place.
        int stepWidth = (int) (0.6f * w + 0.5f);
        stepDrawable.setBounds((w - stepWidth) >> 1, topClock + ((sizeClock - stepHeight) >> 1 ), (w + stepWidth) >> 1, topClock + ((sizeClock + stepHeight) >> 1 ));

        // The sequence pictogram is 15% of the smaller side square, placed at 10% of the width and
        // 5% of the height: 24 px at (20, 8) for 200x160.
        int sizeSequencePicto = (int) (0.15f * minSize + 0.5f);
        int topSequence = (int) (0.05f * h + 0.5f);
        int leftSequence = (int) (0.1f * w + 0.5f);
        sequenceDrawable.setBounds(leftSequence, topSequence, leftSequence + sizeSequencePicto, topSequence + sizeSequencePicto);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only these four drawables receive the view's states; the edit and record overlays are
        // not given them.
        padLayerDrawable.setState(getDrawableState());
        clockDrawable.setState(getDrawableState());
        stepDrawable.setState(getDrawableState());
        sequenceDrawable.setState(getDrawableState());
    }

    @Override
    public void setSelected(boolean selected) {
        // The clock cursor follows selection, and deselecting resets the step bar to zero so a
        // stopped pad shows no progress.
        clockDrawable.setShowCursor(selected);
        if (!selected) {
            stepDrawable.setStepProgress(0);
        }
        super.setSelected(selected);
    }

//MAKE DRAWABLE STATE
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Waiting to stop takes priority over blinking and recording; the extra slots asked of
        // super match the states merged, e.g. recording with blinkState 1 reserves 2 and merges
        // record and blink-on.
        final int[] drawableState;
        if (isWaitingOff) {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_WAIT_OFF);
        }else {
            if (blinkState >= 0) {
                if (isRecording) {
                    drawableState = super.onCreateDrawableState(extraSpace + 2);
                    mergeDrawableStates(drawableState, STATE_RECORDING);

                    if (blinkState > 0) {
                        mergeDrawableStates(drawableState, STATE_BLINK_ON);
                    }
                }else {
                    drawableState = super.onCreateDrawableState(extraSpace + 1);
                    if (blinkState > 0)
                        mergeDrawableStates(drawableState, STATE_BLINK_ON);
                }
            } else {
                if (isRecording) {
                    drawableState = super.onCreateDrawableState(extraSpace + 1);
                    mergeDrawableStates(drawableState, STATE_RECORDING);
                }else {
                    drawableState = super.onCreateDrawableState(extraSpace);
                }
            }
        }
        return drawableState;
    }

//TEXT
    private void checkTitleLayoutIfNeeded() {
        if (getWidth() == 0)
            return;
        if (padTitleString == null)
            padTitleString = "";
        Layout test = new StaticLayout(padTitleString, 0, padTitleString.length(), padTitleTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true, TextUtils.TruncateAt.MIDDLE, getWidth() - getPaddingLeft() - getPaddingRight());

        // Titles longer than two lines are shortened using the second line's length: if it spans
        // characters 10 to 20, middleChar is 5, giving the first 5 characters, "..." and the last
        // 4.
        if (test.getLineCount() > 2) {
            int indexStart = test.getLineStart(1);
            int indexEnd = test.getLineEnd(1);
            final int middleChar = (indexEnd - indexStart) / 2;
            final String padTruncatedString;
            if (middleChar > 0) {
                padTruncatedString = padTitleString.substring(0, middleChar) + "..." + padTitleString.substring(padTitleString.length() - (middleChar - 1));
            }
            else {
                padTruncatedString = padTitleString.substring(0, indexStart) + "...";
            }
            test = new StaticLayout(padTruncatedString, 0, padTruncatedString.length(), padTitleTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true, TextUtils.TruncateAt.MIDDLE, getWidth() - getPaddingLeft() - getPaddingRight());
        }
        padTitleLayout = test;
    }

    /**
     * Single-line text reuses the previous BoringLayout via replaceOrMake and takes the text's own
     * width, so onDraw can right-align it; other text gets a StaticLayout at view width.
     */
    private Layout checkTextLayoutIfNeeded(Layout layoutToCheck, String currentString) {
        if (currentString == null)
            currentString = "";
        // Shares the title paint, so the quantize label follows the title's size and its colour
        // changes.
        final BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(currentString, padTitleTextPaint);
        final Layout layout;
        if (boringMetrics != null) {
            if (layoutToCheck != null && layoutToCheck instanceof BoringLayout) {
                layout = ((BoringLayout) layoutToCheck).replaceOrMake(currentString, padTitleTextPaint, boringMetrics.width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, boringMetrics, true, TextUtils.TruncateAt.MIDDLE, getWidth());
            }else {
                layout = BoringLayout.make(currentString, padTitleTextPaint, boringMetrics.width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, boringMetrics, true, TextUtils.TruncateAt.MIDDLE, getWidth());
            }
        }else {
            layout = new StaticLayout(currentString, 0, currentString.length(), padTitleTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true, TextUtils.TruncateAt.MIDDLE, getWidth());
        }
        return layout;
    }

    //PAD CHANGES AND LOADING
    @Override
    public void onPadChanged(PadWrapperInfo padInfo, @NonNull Set<Integer> paramKeys) {
        loading.setVisibility(GONE);
        // A pad counts as filled only when it has a non-empty file path; otherwise it is drawn as
        // empty in its column colour.
        if (padInfo != null && !TextUtils.isEmpty(padInfo.filePath)) {
            // name
            if (paramKeys.contains(PadWrapperInfo.NAME_PARAM)) {
                if (!TextUtils.isEmpty(padInfo.name)) {
                    // Only the first space becomes a line break, so "Deep Bass Loop" shows as
                    // "Deep" over "Bass Loop".
                    padTitleString = padInfo.name.replaceFirst(" ", "\n");
                }
                else {
                    padTitleString = "";
                }
            }
            // media type
            if (paramKeys.contains(PadWrapperInfo.SAMPLE_TYPE_PARAM)) {
                isSequence = padInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence;
            }
            // beats
            if (paramKeys.contains(PadWrapperInfo.BEATS_PARAM)) {
				clockDrawable.setNumBeatsAndMaxStep(padInfo.beats);
            }
            // quantize
            if (paramKeys.contains(PadWrapperInfo.QUANTIZE_PARAM)) {
                currentQuantize = padInfo.quantize;
                reworkQuantizeString();
            }
            // play mode
            if (paramKeys.contains(PadWrapperInfo.PLAY_MODE_PARAM)) {
				playModeId = padInfo.playModeId;
                stepDrawable.setMode(playModeId);
            }
            // color
            if (paramKeys.contains(PadWrapperInfo.MIX_COL_INDEX_PARAM)) {
                int colorId;
                if (isSequence) {
                    colorId = ColorUtils.SEQUENCE_COLOR_ID;
                }
                else {
                    // Non-sequence pads take their track's colour, falling back to the column
                    // colour when the track has no info or a negative colour id.
                    TrackController trackController = PackController.instance.getTrackControllerAt(padInfo.mixColIndex);
                    colorId = trackController.getTrackInfo() != null ? trackController.getTrackInfo().colorId : -1;
                    if (colorId < 0) {
                        colorId = ColorUtils.getColorIDForCol(padInfo.mixColIndex);
                    }
                }
                padLayerDrawable.setCurrentColorID(colorId);
                final int activeColor = ColorUtils.getPadActiveColor(colorId);
                clockDrawable.setWaitOffColor(activeColor);
                stepDrawable.setWaitOffColor(activeColor);
                // The indeterminate tint setter needs API 21, so older devices keep the spinner's
                // default colour.
                if (Utils.hasLollipop()) {
                    loading.setIndeterminateTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{activeColor}));
                }
            }
            showClock = true;
        }else {
            padTitleString = "";
            showClock = false;
            setSelected(false);
            isSequence = false;
            // The view must carry an Integer under R.id.colum_tag; unboxing a missing tag throws
            // here.
            final int colNo = (Integer) getTag(R.id.colum_tag);
            int colorId;
            if (padInfo != null) {
                colorId = ColorUtils.getColorIDForCol(padInfo.mixColIndex);
            } else if (gridType == PackController.GRID_LOOP_TYPE) {
                colorId = ColorUtils.getColorIDForCol(colNo);
            }
            else {
                final int numCols = getResources().getInteger(R.integer.numCols);
                colorId = ColorUtils.getColorIDForCol(colNo < numCols / 2 ? 0 : numCols - 1);
            }
            padLayerDrawable.setCurrentColorID(colorId);
            final int activeColor = ColorUtils.getPadActiveColor(colorId);
            clockDrawable.setWaitOffColor(activeColor);
            stepDrawable.setWaitOffColor(activeColor);
            if (Utils.hasLollipop()) {
                loading.setIndeterminateTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{activeColor}));
            }
        }
        // The title layout is rebuilt only when the name key is present, even though the empty
        // branch clears padTitleString.
        if (paramKeys.contains(PadWrapperInfo.NAME_PARAM)) {
            checkTitleLayoutIfNeeded();
        }
        invalidate();
    }

    @Override
    public void onPadLoading(PadController padController) {
        loading.setVisibility(VISIBLE);
        padTitleString = "";
        showClock = false;
        setSelected(false);
        checkTitleLayoutIfNeeded();
        invalidate();
    }
//	BOOLEANS FOR OVERDRAG AND FOCUS

    public void setFocused(boolean focused) {
        this.focused = focused;
        invalidate();
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    public void setOverDrag(boolean overDrag) {
        this.isOverDrag = overDrag;
        invalidate();
    }

//CLOCK AND STEPDRAWABLE	
    public void playerStepChanged(int progress) {
        if (isSelected()) {
            clockDrawable.setStep(progress);
            invalidate();
        }
    }

    public void playerProgressChanged(double progress) {
        if (isSelected()) {
            stepDrawable.setStepProgress(progress);
            invalidate();
        }
    }

//GETTERS
    public int getPlayModeId() {
        return playModeId;
    }

    public boolean isWaitingOff() {
        return isWaitingOff;
    }

//STATECHANGED
    public void playerStateChanged(int state) {
        // Every call starts from a neutral state (not waiting, not blinking, not recording,
        // unregistered from blinking), so each case sets only what it needs.
        isWaitingOff = false;
        blinkState = IS_NOT_BLINKING;
        BlinkingCentral.blinkingCentral.unRegisterClient(this);
        isRecording = false;

        switch (state) {
            // A freed player clears the title, indicator, sequence flag and quantize label;
            // quantize 0 gives an empty label.
            case RLPlayer.PLAYER_FREE:
                padTitleString = "";
                showClock = false;
                isSequence = false;
                currentQuantize = 0.0f;
                reworkQuantizeString();
                setSelected(false);
                checkTitleLayoutIfNeeded();
                invalidate();
                break;
            case RLPlayer.PLAYER_OFF:
                setSelected(false);
                clockDrawable.setStep(0);
                padTitleTextPaint.setColor(Color.WHITE);
                break;
            // waiting for off
            case RLPlayer.PLAYER_WAITOFF:
                // While waiting to stop, the title takes the pad's active colour and the wait-off
                // drawable state.
                isWaitingOff = true;
                padTitleTextPaint.setColor(ColorUtils.getPadActiveColor(padLayerDrawable.getCurrentColorID()));
                refreshDrawableState();
                invalidate();
                break;
            case RLPlayer.PLAYER_ON:
                setSelected(true);
                // a recording that ends playing leaves the pad selected: its record state goes all the same
                refreshDrawableState();
                padTitleTextPaint.setColor(activeTextColor);
                break;
            case RLPlayer.PLAYER_WAITON:
                // Shows the first blink-on phase at once, then registers so BlinkingCentral keeps
                // calling doBlink.
                doBlink(true);
                BlinkingCentral.blinkingCentral.registerClient(this);
                break;
            // recording, waiting to start
            case RLPlayer.PLAYER_RECORD_WAITON:
                isRecording = true;
                doBlink(true);
                BlinkingCentral.blinkingCentral.registerClient(this);
                break;
            // recording
            case RLPlayer.PLAYER_RECORD_ON:
                // While recording, the title is replaced by "REC"; the record drawable state comes
                // from isRecording on the next state refresh.
                padTitleString = "REC";
                checkTitleLayoutIfNeeded();
                isRecording = true;
                setSelected(true);
                break;
        }
    }

//DETACH, MEASURE AND LAYOUT PAD
    @Override
    protected void onDetachedFromWindow() {
        // Unregisters first, so BlinkingCentral stops calling a view that has left the window.
        BlinkingCentral.blinkingCentral.unRegisterClient(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewGroup.LayoutParams lp = loading.getLayoutParams();
        // The spinner is measured exactly at its fixed child size before the pad measures itself.
        loading.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the spinner: a 200x160 pad and a 40 px spinner give bounds (80, 60, 120, 100).
        loading.layout((getWidth() - loading.getMeasuredWidth()) / 2, (getHeight() - loading.getMeasuredHeight()) / 2,
                (getWidth() + loading.getMeasuredWidth()) / 2, (getHeight() + loading.getMeasuredHeight()) / 2);
    }

    @Override
    public void doBlink(boolean isSetActive) {
        // The on phase shows the active text colour and the blink-on state; the off phase shows
        // white text and no blink-on state.
        blinkState = isSetActive ? IS_BLINK_ON : IS_BLINK_OFF;
        padTitleTextPaint.setColor(isSetActive ? activeTextColor : Color.WHITE);
        refreshDrawableState();
        invalidate();
    }

    @Override
    public void finishTransition() {
        blinkState = IS_NOT_BLINKING;
        refreshDrawableState();
        // This callback may come from another thread, so it redraws with postInvalidate there and
        // invalidate on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    private void reworkQuantizeString() {
        String quantizeValue = "";
        if (currentQuantize > 0)
            quantizeValue = ParamConverterUtils.getRepresentableStringFromFloat(currentQuantize);
        // Passes the current layout so a single-line label can reuse it instead of building a new
        // one.
        this.quantizeLayout = checkTextLayoutIfNeeded(quantizeLayout, quantizeValue);
    }
}
