/*
 * Arranges a fixed set of edit controls in stacked rows: a play-mode label, a row of play-mode
 * buttons, a quantize or link/shock row, and then replay-quantize or gain controls. One of three
 * modes decides which children show and where they go. onFinishInflate looks up each child by id
 * and files them into per-mode lists, and changeLayoutType toggles those lists' visibility and
 * requests a new layout. onMeasure sizes the children from fractions of the given width and height
 * and turns the leftover height into spaceBetweenLines, which onLayout and onDraw then read, so
 * measuring must happen before either. onDraw adds two separator lines placed from the children's
 * final bounds.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlevan.common.widgets.MvSlider;
import com.evlevan.remixlive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The casts to MarginLayoutParams in measure and layout rely on generateLayoutParams below giving
 * children inflated from XML that type.
 */
public final class BasicEditLayout extends ViewGroup {
    /**
     * Mode values accepted by changeLayoutType; onLayout only tests for FD_LAYOUT and
     * SEQUENCE_LAYOUT, so any other stored value is placed exactly like LOOP_LAYOUT.
     */
    public static final int LOOP_LAYOUT = 0;
    public static final int SEQUENCE_LAYOUT = 1;
    public static final int FD_LAYOUT = 2;
    /**
     * Per-mode visibility groups filled in onFinishInflate. A view may sit in more than one list:
     * the gain controls are in the loop and FD lists, and the quantize controls and loopBtn are in
     * the loop and sequence lists. oneShotBtn, gateBtn and playModeLabel are in none, so
     * changeLayoutType never touches them.
     */
    List<View> loopSpecificViews;
    List<View> sequenceSpecificViews;
    List<View> fdSpecificViews;
    private TextView playModeLabel;
    private Button loopBtn;
    private Button oneShotBtn;
    private Button gateBtn;
    private Button retriggerBtn;
    private TextView quantizeLabel;
    private Button quantizeBtn;
    private Button linkGroupBtn;
    private View linkLauncherBtn;
    private Button shockGroupBtn;
    private TextView linkGroupLabel;
    private TextView linkLauncherLabel;
    private TextView shockGroupLabel;
    private Button replayQuantizeBtn;
    private TextView replayQuantizeLabel;
    private TextView gainLabel;
    private TextView gainValueTextView;
    private TextView negInfLabel;
    private MvSlider gainSlider;
    private TextView posDBLabel;
    /**
     * Horizontal inset in pixels applied to both ends of each separator line drawn in onDraw.
     */
    private int separatorEditMargin;
    /**
     * Starts as FD_LAYOUT without applying any visibility, so a first changeLayoutType(FD_LAYOUT)
     * returns early and the visibilities from the inflated XML stay in effect.
     */
    private int currentLayoutType = FD_LAYOUT;
    private Paint linePaint;
    /**
     * Default margin in pixels, subtracted twice from the height budget in onMeasure.
     */
    private int spaceUsed;
    /**
     * Vertical gap computed in onMeasure from leftover height; onLayout uses it as row spacing and
     * onDraw uses it to centre the separators inside that gap.
     */
    private int spaceBetweenLines;

    public BasicEditLayout(Context context) {
        this(context, null);
    }

    public BasicEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The lists and paint are created here because onFinishInflate, which fills the lists, runs
     * only after construction.
     */
    public BasicEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        loopSpecificViews = new ArrayList<>();
        fdSpecificViews = new ArrayList<>();
        sequenceSpecificViews = new ArrayList<>();
        init();
    }

    /**
     * Same setup as the three-argument constructor, for the variant that also takes a default
     * style resource.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BasicEditLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        loopSpecificViews = new ArrayList<>();
        fdSpecificViews = new ArrayList<>();
        sequenceSpecificViews = new ArrayList<>();
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default; clearing this flag is what lets the separator lines
        // in onDraw appear.
        setWillNotDraw(false);

        linePaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.separatorColor, null));
        // A stroke width equal to the density gives a line one dp thick, e.g. 2 px at density 2.0.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        separatorEditMargin = getResources().getDimensionPixelSize(R.dimen.separator_edit_margin);

        spaceUsed = getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
    }

    /**
     * Runs once the children from XML exist. Every id looked up below must be present among them,
     * or findViewById returns null and later measure and layout calls fail. linkLauncherBtn is
     * kept as a plain View, so it need not be a Button.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        playModeLabel = ((TextView) findViewById(R.id.label_playmode));

        loopBtn = ((Button) findViewById(R.id.loop_btn));
        oneShotBtn = ((Button) findViewById(R.id.one_shot_btn));
        gateBtn = ((Button) findViewById(R.id.gate_btn));
        retriggerBtn = ((Button) findViewById(R.id.retrigger_btn));

        quantizeLabel = ((TextView) findViewById(R.id.quantize_label));
        quantizeBtn = ((Button) findViewById(R.id.quantize_btn));

        linkGroupBtn = ((Button) findViewById(R.id.link_group_btn));
        linkLauncherBtn = findViewById(R.id.link_launch_btn);
        shockGroupBtn = ((Button) findViewById(R.id.shock_group_btn));

        linkGroupLabel = ((TextView) findViewById(R.id.link_group_label));
        linkLauncherLabel = ((TextView) findViewById(R.id.link_launch_label));
        shockGroupLabel = ((TextView) findViewById(R.id.shock_group_label));

        replayQuantizeBtn = ((Button) findViewById(R.id.replay_quantize_btn));
        replayQuantizeLabel = ((TextView) findViewById(R.id.replay_quantize_label));

        gainLabel = ((TextView) findViewById(R.id.gain_label));
        gainValueTextView = ((TextView) findViewById(R.id.gain_value));
        negInfLabel = ((TextView) findViewById(R.id.neg_inf_label));
        gainSlider = ((MvSlider) findViewById(R.id.gain_slider));
        posDBLabel = ((TextView) findViewById(R.id.pos_db_label));

        // The loop group is the gain controls, the quantize controls and loopBtn.
        loopSpecificViews.add(negInfLabel);
        loopSpecificViews.add(posDBLabel);
        loopSpecificViews.add(gainSlider);
        loopSpecificViews.add(gainLabel);
        loopSpecificViews.add(gainValueTextView);
        loopSpecificViews.add(quantizeBtn);
        loopSpecificViews.add(quantizeLabel);
        loopSpecificViews.add(loopBtn);

        // The FD group is the link/shock labels and buttons, the gain controls and retriggerBtn,
        // with no loopBtn and no quantize controls.
        fdSpecificViews.add(linkLauncherLabel);
        fdSpecificViews.add(linkGroupLabel);
        fdSpecificViews.add(shockGroupLabel);
        fdSpecificViews.add(linkLauncherBtn);
        fdSpecificViews.add(linkGroupBtn);
        fdSpecificViews.add(shockGroupBtn);
        fdSpecificViews.add(negInfLabel);
        fdSpecificViews.add(posDBLabel);
        fdSpecificViews.add(gainSlider);
        fdSpecificViews.add(gainLabel);
        fdSpecificViews.add(gainValueTextView);
        fdSpecificViews.add(retriggerBtn);

        // The sequence group is the replay-quantize and quantize controls plus loopBtn, with no
        // gain controls.
        sequenceSpecificViews.add(replayQuantizeBtn);
        sequenceSpecificViews.add(replayQuantizeLabel);
        sequenceSpecificViews.add(quantizeBtn);
        sequenceSpecificViews.add(quantizeLabel);
        sequenceSpecificViews.add(loopBtn);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the mode, applies the group
     * visibilities and requests a layout, since onLayout places children by the stored mode. An
     * unrecognised value is stored and laid out, but no case matches, so all visibilities stay as
     * they were.
     */
    public void changeLayoutType(int newLayoutType) {
        if (newLayoutType != currentLayoutType) {
            currentLayoutType = newLayoutType;
            // hide the other layouts' views first, then show the current layout's views
            List<Pair<List<View>, Integer>> visibilityList = new ArrayList<>();
            switch (currentLayoutType) {
                case LOOP_LAYOUT:
                    visibilityList.add(new Pair<>(fdSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(sequenceSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(loopSpecificViews, VISIBLE));
                    break;
                case FD_LAYOUT:
                    visibilityList.add(new Pair<>(loopSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(sequenceSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(fdSpecificViews, VISIBLE));
                    break;
                case SEQUENCE_LAYOUT:
                    visibilityList.add(new Pair<>(loopSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(fdSpecificViews, INVISIBLE));
                    visibilityList.add(new Pair<>(sequenceSpecificViews, VISIBLE));
                    break;
            }
            // The order matters because the lists share views. For example, switching to
            // LOOP_LAYOUT hides gainSlider through the FD list and then shows it again through the
            // loop list, so it ends VISIBLE.
            for (Pair<List<View>, Integer> p : visibilityList) {
                List<View> views = p.first;
                int visibility = p.second;
                for (View v : views) {
                    v.setVisibility(visibility);
                }
            }
            // Switching between VISIBLE and INVISIBLE does not itself trigger a layout pass, and
            // onLayout must run again to place the new mode's rows.
            requestLayout();
        }
    }

    /**
     * Measures every child whatever its visibility or the mode, and always reports the full spec
     * width and height regardless of spec mode. It subtracts the paddings, twice spaceUsed, the
     * label, the play-mode row, the link/shock row, the gain label and the slider from the height;
     * whatever is left becomes spaceBetweenLines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //     <--------------->
        //-------------------------^
        //|    Label PlayMode    |
        //|---------------------------
        //|   Loop   oneshot  gate  retrigger
        //|- - - - - - - - - - - - - - -
        //| QUANtize Label    Btn QUA
        //|- - - - - - - - - - - - - - -
        //| link goup Label   link launcher Label  shock grp label
        //| link group btn     link launcher btn   shock grp btn
        //|- - - - - - - - - - - - - - -
        //|replay quantize label
        //|replay quantize btn
        //----------------------------------
        //| - - - - - - - - - - - - - - - -
        //---------------------------------
        //| gain label      gain value
        //|     -inf       =======O          +12.0db
        //-----------------------------------
        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        //prepare variable that will be updated along the way.
        int heightAvailable = totalHeight - getPaddingBottom() - getPaddingTop() - 2 * spaceUsed;
        MarginLayoutParams mlp = (MarginLayoutParams) playModeLabel.getLayoutParams();
        // PlayModeLabel
        playModeLabel.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));
        // The label spans the full width exactly; its height plus its vertical margins comes off
        // the budget.
        heightAvailable -= playModeLabel.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;

        // Play Mode Buttons
        int heightForPlayModeButtons = (int) (totalHeight * 0.14f + 0.5f);
        // The play-mode row is 14% of the total height (1000 px gives 140), raised to
        // standard_btn_size when smaller. Each button cell is a third of the width, but totalWidth
        // / 3 is integer division before the float add, so both 1000 and 1001 give 333.
        int widthByThreeElements = (int) (totalWidth / 3 + 0.5f);
        // minimum height for the play mode buttons
        int standardBtnSize = getResources().getDimensionPixelSize(R.dimen.standard_btn_size);
        if (heightForPlayModeButtons < standardBtnSize) {
            heightForPlayModeButtons = standardBtnSize;
        }

        // All four buttons are measured to the same cell even though only three are placed per
        // mode; onLayout computes column offsets as multiples of these equal widths.
        loopBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightForPlayModeButtons, MeasureSpec.EXACTLY));
        oneShotBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightForPlayModeButtons, MeasureSpec.EXACTLY));
        gateBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightForPlayModeButtons, MeasureSpec.EXACTLY));
        retriggerBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightForPlayModeButtons, MeasureSpec.EXACTLY));

        // measure drawables
        measurePlayModeDrawable(loopBtn, heightForPlayModeButtons);
        measurePlayModeDrawable(oneShotBtn, heightForPlayModeButtons);
        measurePlayModeDrawable(gateBtn, heightForPlayModeButtons);
        measurePlayModeDrawable(retriggerBtn, heightForPlayModeButtons);

        heightAvailable -= heightForPlayModeButtons;


        //let's measure those quantize controls
        measureQuantizeSection(totalWidth);

        // then the rest.
        int linkShockLabelHeight = measureLinkShockSection(widthByThreeElements);

        // Only the link/shock button row is charged, because onLayout draws those labels over the
        // lower part of the buttons rather than on a row of their own.
        heightAvailable -= linkShockLabelHeight;

        // Replay Quantize Controls (only visible in Sequence Mode)
        replayQuantizeLabel.measure(MeasureSpec.makeMeasureSpec(quantizeLabel.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(quantizeLabel.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // Both replay views copy the measured sizes of their quantize counterparts, which is why
        // measureQuantizeSection has to run before these calls.
        replayQuantizeBtn.measure(MeasureSpec.makeMeasureSpec(quantizeBtn.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(quantizeBtn.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Measure Gain Section
        MarginLayoutParams mlp1 = (MarginLayoutParams) gainLabel.getLayoutParams();
        // The gain label takes half of the width left after its margins, e.g. 1000 with 16 px on
        // each side gives 484.
        gainLabel.measure(MeasureSpec.makeMeasureSpec((totalWidth - mlp1.leftMargin - mlp1.rightMargin) / 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));
        heightAvailable -= gainLabel.getMeasuredHeight() + mlp1.bottomMargin + mlp1.topMargin;

        MarginLayoutParams mlp2 = (MarginLayoutParams) gainValueTextView.getLayoutParams();
        int gainWidth = mlp2.width;
        // If the XML width plus margins would pass half the width, the value view gets exactly
        // half and its margins are set to zero inside its layout params. That change persists into
        // later passes and into onLayout.
        if (gainWidth + mlp2.leftMargin + mlp2.rightMargin > totalWidth / 2) {
            gainWidth = totalWidth / 2;
            mlp2.leftMargin = 0;
            mlp2.rightMargin = 0;
        }
        gainValueTextView.measure(MeasureSpec.makeMeasureSpec(gainWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));

        MarginLayoutParams mlp3 = (MarginLayoutParams) negInfLabel.getLayoutParams();
        // The end labels wrap their text width but use their XML height exactly.
        negInfLabel.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mlp3.height, MeasureSpec.EXACTLY));

        // The slider gets whatever width the two end labels and all margins leave. With a 1000 px
        // width, a -inf label of 80 with 10 px margins, a +dB label of 120 with 10 px margins and
        // slider margins of 20 each, 1000 - 100 - 140 - 40 leaves 720.
        int availableWidthForSlider = totalWidth - negInfLabel.getMeasuredWidth() - mlp3.leftMargin - mlp3.rightMargin;
        if (availableWidthForSlider < 0) {
            availableWidthForSlider = 0;
        }

        MarginLayoutParams mlp4 = (MarginLayoutParams) posDBLabel.getLayoutParams();
        posDBLabel.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mlp4.height, MeasureSpec.EXACTLY));

        availableWidthForSlider -= posDBLabel.getMeasuredWidth() + mlp4.leftMargin + mlp4.rightMargin;

        MarginLayoutParams mlp5 = (MarginLayoutParams) gainSlider.getLayoutParams();
        availableWidthForSlider = Math.max(0, availableWidthForSlider - mlp5.leftMargin - mlp5.rightMargin);
        gainSlider.measure(MeasureSpec.makeMeasureSpec(availableWidthForSlider, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp5.height, MeasureSpec.EXACTLY));

        heightAvailable -= gainSlider.getMeasuredHeight() + mlp5.bottomMargin + mlp5.topMargin;

        // Worked case with zero margins and padding: totalHeight 800, spaceUsed 16, label 40,
        // buttons 112, link row 96, gain label 30 and slider 48 leave 800 - 32 - 40 - 112 - 96 -
        // 30 - 48 = 442, which gives 110 per gap after integer division by four.
        if (heightAvailable < 0) {
            // not enough height for the content: no spacing between lines
            spaceBetweenLines = 0;
        } else {
            spaceBetweenLines = heightAvailable / 4;
        }

        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Gives children inflated from XML MarginLayoutParams, so the margin casts throughout measure
     * and layout hold for them.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    //Place the views.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {


        //    <--------------->
        //-------------------------------^
        //|    Label PlayMode    |
        //|---------------------------
        //|   Loop   oneshot  gate
        //|- - - - - - - - - - - - - - -
        //| QUANtize Label    Btn QUA
        //|- - - - - - - - - - - - - - -
        //| link goup Label   link launcher Label  shock grp label
        //| link group btn     link launcher btn   shock grp btn
        //|- - - - - - - - - - - - - - -
        //|replay quantize label
        //|replay quantize btn
        //----------------------------------
        //| - - - - - - - - - - - - - - - -
        //---------------------------------
        //| gain label      gain value
        //|     -inf       =======O          +12.0db
        //-----------------------------------

        // prepare variable that will be updated throughout the method.
        MarginLayoutParams mlp = (MarginLayoutParams) playModeLabel.getLayoutParams();
        // Places rows top-down from the sizes set in onMeasure, advancing positionY by each row's
        // height, its margins and spaceBetweenLines. Only child margins and spacing set the
        // positions; the parent's padding is not added.
        int width = getWidth();
        int height = getHeight();
        int positionY;
        int middleX;

        //playModeLabel
        int playModeLabelWidth = playModeLabel.getMeasuredWidth();
        int left, top;
        // Centres the label against getWidth(); because it was measured at the full spec width, a
        // 1000 px label in a 1000 px view spans 0 to 1000.
        left = (playModeLabelWidth - width) / 2;
        top = mlp.topMargin + spaceBetweenLines;
        playModeLabel.layout(left, top, (playModeLabelWidth + width) / 2, top +
                playModeLabel.getMeasuredHeight());

        // Play Mode Buttons
        // the buttons shown depend on the layout type
        positionY = spaceBetweenLines + mlp.topMargin + playModeLabel.getMeasuredHeight() + mlp.bottomMargin;

        // FD mode puts oneShotBtn in column 0 and retriggerBtn in column 1, and the other modes
        // put loopBtn and oneShotBtn there. A button not placed in this pass keeps its previous
        // bounds, but once changeLayoutType has applied the mode, its group keeps it hidden.
        if (currentLayoutType == FD_LAYOUT) {
            // in FD layout, first button is one shot
            oneShotBtn.layout(0, positionY, oneShotBtn.getMeasuredWidth(), oneShotBtn.getMeasuredHeight() + positionY);
            retriggerBtn.layout(retriggerBtn.getMeasuredWidth(), positionY,
                    2 * retriggerBtn.getMeasuredWidth(), positionY + retriggerBtn.getMeasuredHeight());
        } else {
            // loop layout and sequence layout
            loopBtn.layout(0, positionY, loopBtn.getMeasuredWidth(), loopBtn.getMeasuredHeight() + positionY);
            oneShotBtn.layout(oneShotBtn.getMeasuredWidth(), positionY, 2 * oneShotBtn.getMeasuredWidth(),
                    positionY + oneShotBtn.getMeasuredHeight());
        }
        // gate is always the third button
        gateBtn.layout(2 * gateBtn.getMeasuredWidth(), positionY, 3 * gateBtn.getMeasuredWidth(),
                positionY + gateBtn.getMeasuredHeight());

        // ----------- Separator as we enter the quantize section.----------------

        positionY += gateBtn.getMeasuredHeight() + spaceBetweenLines;
        // The next row starts one spacing below the buttons, and onDraw centres the first
        // separator in that gap.
        if (currentLayoutType == FD_LAYOUT) {
            linkLauncherBtn.layout(0, positionY, linkLauncherBtn.getMeasuredWidth(), positionY + linkLauncherBtn.getMeasuredHeight());
            linkGroupBtn.layout(linkGroupBtn.getMeasuredWidth(), positionY, 2 * linkGroupBtn.getMeasuredWidth(),
                    positionY + linkGroupBtn.getMeasuredHeight());
            MarginLayoutParams mlp1 = (MarginLayoutParams) shockGroupBtn.getLayoutParams();
            shockGroupBtn.layout(2 * shockGroupBtn.getMeasuredWidth(), positionY, 3 * shockGroupBtn.getMeasuredWidth(),
                    positionY + shockGroupBtn.getMeasuredHeight());
            // Advances past the button row using shockGroupBtn's margins; the gain section that
            // follows in FD mode starts from this value.
            positionY += linkLauncherBtn.getMeasuredHeight() + mlp1.topMargin + mlp1.bottomMargin + spaceBetweenLines;
            // we have the triplet at the same level
            int positionYForLabels = linkLauncherBtn.getBottom() - linkLauncherLabel.getMeasuredHeight();

            //adjusting the y position again, the height of the labels is different from the buttons.
            MarginLayoutParams mlp2 = (MarginLayoutParams) linkLauncherLabel.getLayoutParams();
            // All three labels are bottom-aligned to linkLauncherBtn's new bottom, read with
            // getBottom() after its layout call above, and then lifted by each label's own bottom
            // margin. With the button ending at 400, a 30 px label and an 8 px margin, the label
            // spans 362 to 392.
            linkLauncherLabel.layout(0, positionYForLabels - mlp2.bottomMargin,
                    linkLauncherLabel.getMeasuredWidth(), positionYForLabels + linkLauncherLabel.getMeasuredHeight() - mlp2.bottomMargin);
            MarginLayoutParams mlp3 = (MarginLayoutParams) linkGroupLabel.getLayoutParams();

            linkGroupLabel.layout(linkGroupLabel.getMeasuredWidth(), positionYForLabels - mlp3.bottomMargin,
                    2 * linkGroupLabel.getMeasuredWidth(), positionYForLabels + linkGroupLabel.getMeasuredHeight() - mlp3.bottomMargin);
            MarginLayoutParams mlp4 = (MarginLayoutParams) shockGroupLabel.getLayoutParams();
            shockGroupLabel.layout(2 * shockGroupLabel.getMeasuredWidth(), positionYForLabels - mlp4.bottomMargin,
                    3 * shockGroupLabel.getMeasuredWidth(), positionYForLabels + shockGroupLabel.getMeasuredHeight() - mlp4.bottomMargin);
        } else {
            //"QUANTIZE" LABEL
            MarginLayoutParams mlp1 = (MarginLayoutParams) quantizeLabel.getLayoutParams();
            // The label sits at its own left and top margins within the row.
            quantizeLabel.layout(mlp1.leftMargin, positionY + mlp1.topMargin,
                    mlp1.leftMargin + quantizeLabel.getMeasuredWidth(), positionY + mlp1.topMargin + quantizeLabel.getMeasuredHeight());

            //"QUANTIZE" BUTTON
            MarginLayoutParams mlp2 = (MarginLayoutParams) quantizeBtn.getLayoutParams();
            // The button starts at the horizontal middle plus its left margin, which is zero when
            // measureQuantizeSection clamped it.
            middleX = width / 2;
            int rightX = mlp2.leftMargin + middleX;
            quantizeBtn.layout(rightX, positionY + mlp2.topMargin,
                    rightX + quantizeBtn.getMeasuredWidth(), positionY + mlp2.topMargin + quantizeBtn.getMeasuredHeight());
            // In loop and sequence modes only this line advances positionY past the quantize row,
            // so the next section starts below the quantize button.
            positionY += mlp2.topMargin + quantizeBtn.getMeasuredHeight() + mlp2.bottomMargin + spaceBetweenLines;
        }
        // replay quantize controls in sequence layout, gain section otherwise
        if (currentLayoutType == SEQUENCE_LAYOUT) {
            MarginLayoutParams mlp1 = (MarginLayoutParams) replayQuantizeLabel.getLayoutParams();
            replayQuantizeLabel.layout(mlp1.leftMargin, positionY + mlp1.topMargin,
                    mlp1.leftMargin + replayQuantizeLabel.getMeasuredWidth(), positionY + mlp1.topMargin + replayQuantizeLabel.getMeasuredHeight());
            // Reuses quantizeBtn's margins, so the replay button lines up in the same column as
            // the quantize button above it.
            MarginLayoutParams mlp2 = (MarginLayoutParams) quantizeBtn.getLayoutParams();
            middleX = width / 2;
            replayQuantizeBtn.layout(mlp2.leftMargin + middleX, positionY + mlp2.topMargin,
                    mlp2.leftMargin + middleX + replayQuantizeBtn.getMeasuredWidth(), positionY + mlp2.topMargin +
                            replayQuantizeBtn.getMeasuredHeight());
        } else {
            // Loop mode, FD mode and any unrecognised mode all end with the gain section.
            MarginLayoutParams mlp1 = (MarginLayoutParams) gainLabel.getLayoutParams();
            gainLabel.layout(mlp1.leftMargin, positionY + mlp1.topMargin,
                    mlp1.leftMargin + gainLabel.getMeasuredWidth(), positionY + mlp1.topMargin + gainLabel.getMeasuredHeight());
            middleX = width / 2;
            // The value text starts at the middle plus its own left margin, but takes its vertical
            // offset from gainLabel's top margin so both sit on one line.
            int valueLeftMargin = ((MarginLayoutParams) gainValueTextView.getLayoutParams()).leftMargin;
            gainValueTextView.layout(middleX + valueLeftMargin, positionY + mlp1.topMargin,
                    valueLeftMargin + middleX + gainValueTextView.getMeasuredWidth(), positionY + mlp1.topMargin + gainValueTextView.getMeasuredHeight());

            // The following line is spaced by the value view's height, not the label's.
            positionY += mlp1.topMargin + gainValueTextView.getMeasuredHeight() + mlp1.bottomMargin;
            MarginLayoutParams mlp2 = (MarginLayoutParams) negInfLabel.getLayoutParams();
            negInfLabel.layout(mlp2.leftMargin, positionY + mlp2.topMargin, mlp2.leftMargin + negInfLabel.getMeasuredWidth(),
                    positionY + mlp2.topMargin + negInfLabel.getMeasuredHeight());

            // offsetX accumulates each view's width and both of its margins, so the slider and the
            // +dB label follow the -inf label left to right. With a -inf label 80 wide and 10 px
            // margins, the slider starts at 100 plus its own left margin.
            int offsetX = mlp2.leftMargin + mlp2.rightMargin + negInfLabel.getMeasuredWidth();
            MarginLayoutParams mlp3 = (MarginLayoutParams) gainSlider.getLayoutParams();
            gainSlider.layout(offsetX + mlp3.leftMargin, positionY + mlp3.topMargin,
                    offsetX + mlp3.leftMargin + gainSlider.getMeasuredWidth(), positionY + mlp3.topMargin + gainSlider.getMeasuredHeight());

            offsetX += mlp3.leftMargin + gainSlider.getMeasuredWidth() + mlp3.rightMargin;
            MarginLayoutParams mlp4 = (MarginLayoutParams) posDBLabel.getLayoutParams();

            posDBLabel.layout(offsetX + mlp4.leftMargin, positionY + mlp4.topMargin,
                    offsetX + mlp4.leftMargin + posDBLabel.getMeasuredWidth(), positionY + mlp4.topMargin + posDBLabel.getMeasuredHeight());
        }
    }

    /**
     * Scales the button's top compound drawable to half the button height while keeping its aspect
     * ratio: an intrinsic 64x48 drawable in a 112 px button gets ratio 56/48 and bounds 74x56. It
     * expects a top drawable to be set, and reinstalling it with setCompoundDrawables clears any
     * left, right or bottom drawable.
     */
    private void measurePlayModeDrawable(Button playModeBtn, int heightForPlayModeButtons) {

        Drawable playModeDrawable = playModeBtn.getCompoundDrawables()[1];

        float ratio = (heightForPlayModeButtons * 0.5f) / playModeDrawable.getIntrinsicHeight();

        playModeDrawable.setBounds(0, 0, (int) (playModeDrawable.getIntrinsicWidth() * ratio),
                (int) (playModeDrawable.getIntrinsicHeight() * ratio));
        playModeBtn.setCompoundDrawables(null, playModeDrawable, null, null);
    }

    /**
     * The label gets half the width minus its margins at its XML height exactly. The button gets
     * its XML width unless that plus its margins exceeds half the width: with 600 total, 280 + 16
     * + 16 = 312 > 300, so it gets 300 and its margins are zeroed in place, where onLayout later
     * sees them. Returns the button height plus its vertical margins.
     */
    private int measureQuantizeSection(int totalWidth) {
        MarginLayoutParams mlp = (MarginLayoutParams) quantizeLabel.getLayoutParams();
        quantizeLabel.measure(MeasureSpec.makeMeasureSpec((totalWidth - mlp.leftMargin - mlp.rightMargin) / 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        MarginLayoutParams mlp1 = (MarginLayoutParams) quantizeBtn.getLayoutParams();
        int quantizeWidth = mlp1.width;
        if (quantizeWidth + mlp1.leftMargin + mlp1.rightMargin > totalWidth / 2) {
            quantizeWidth = totalWidth / 2;
            mlp1.leftMargin = 0;
            mlp1.rightMargin = 0;
        }
        quantizeBtn.measure(MeasureSpec.makeMeasureSpec(quantizeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp1.height, MeasureSpec.EXACTLY));

        return quantizeBtn.getMeasuredHeight() + mlp1.bottomMargin + mlp1.topMargin;
    }

    /**
     * Each of the six views gets one column width minus its own margins. Labels may come out
     * shorter than their XML height (AT_MOST), while buttons take that height exactly. The
     * returned height, shockGroupBtn's plus its vertical margins, stands for the whole row.
     */
    private int measureLinkShockSection(int widthByThreeElements) {
        MarginLayoutParams mlp = (MarginLayoutParams) linkLauncherLabel.getLayoutParams();
        linkLauncherLabel.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp.leftMargin - mlp.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.AT_MOST));

        MarginLayoutParams mlp1 = (MarginLayoutParams) linkGroupLabel.getLayoutParams();
        linkGroupLabel.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp1.leftMargin - mlp1.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp1.height, MeasureSpec.AT_MOST));

        MarginLayoutParams mlp2 = (MarginLayoutParams) shockGroupLabel.getLayoutParams();
        shockGroupLabel.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp2.leftMargin - mlp2.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp2.height, MeasureSpec.AT_MOST));

        MarginLayoutParams mlp3 = (MarginLayoutParams) linkLauncherBtn.getLayoutParams();
        linkLauncherBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp3.leftMargin - mlp3.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp3.height, MeasureSpec.EXACTLY));

        MarginLayoutParams mlp4 = (MarginLayoutParams) linkGroupBtn.getLayoutParams();
        linkGroupBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp4.leftMargin - mlp4.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp4.height, MeasureSpec.EXACTLY));

        MarginLayoutParams mlp5 = (MarginLayoutParams) shockGroupBtn.getLayoutParams();
        shockGroupBtn.measure(MeasureSpec.makeMeasureSpec(widthByThreeElements - mlp5.leftMargin - mlp5.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp5.height, MeasureSpec.EXACTLY));

        return shockGroupBtn.getMeasuredHeight() + mlp5.bottomMargin + mlp5.topMargin;
    }

    //Draw the separator lines.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float lineY;
        // The first separator sits halfway down the gap below the play-mode row; spaceBetweenLines
        // / 2 is integer division, so 110 gives 55.
        lineY = gateBtn.getBottom() + spaceBetweenLines / 2;
        canvas.drawLine(separatorEditMargin, lineY, getWidth() - separatorEditMargin, lineY, linePaint);

        MarginLayoutParams mlp = (MarginLayoutParams) shockGroupBtn.getLayoutParams();
        // The second separator goes under the lower of two candidates: quantizeLabel, laid out in
        // loop and sequence modes, or the shock button plus its bottom margin, laid out in FD
        // mode. Views not laid out in the current mode keep bounds from an earlier pass (zero if
        // never laid out) and still count in this max.
        int layoutBottom = Math.max(quantizeLabel.getBottom(), shockGroupBtn.getBottom() + mlp.bottomMargin);
        lineY = layoutBottom + spaceBetweenLines / 2;
        canvas.drawLine(separatorEditMargin, lineY, getWidth() - separatorEditMargin, lineY, linePaint);
    }
}
