/*
 * Draws one drum pad as four stacked children built in init: a colored background with a dark line
 * along its bottom, a white radial highlight that fades in and out, a tinted instrument icon, and
 * a loading spinner. The icon and spinner are centered and sized to half the pad's shorter side.
 * Pad data arrives through onPadChanged and onPadLoading, which set the spinner's visibility and
 * pass the PadWrapperInfo to applyPadInfo. That method caches currentInstrumentID, so the same
 * instrument arriving again is not redrawn. Presses and player on/off events drive the highlight
 * and switch the background between its normal and selected colors.
 */
package com.evlevan.drumlive.widgets;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlevan.beatsnap.R;
import com.evlevan.common.objects.Instrument;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.drumlive.app.DrumliveActivity;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.utils.InstrumentUtils;

import java.util.Set;

public final class DrumlivePadView extends AbstractPadView {

    /**
     * Bound to the main looper so that the delayed hide posted from playerStateChanged runs on the
     * UI thread, where view properties may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PadBackgroundView padBackgroundView;
    private PadHighlightView padHighlightView;
    private ImageView pictoImageView;
    private ProgressBar loadingProgressWheel;
    /**
     * -1 marks an empty pad; it is also the value PadBackgroundView reads in its constructor,
     * because init builds that child before anything else can change this field.
     */
    private int currentInstrumentID = -1;

    public DrumlivePadView(Context context) {
        super(context);
        init();
    }

    /**
     * Child order sets drawing order: background first, then highlight, then icon, then spinner on
     * top. The highlight starts INVISIBLE and only appears through showPressedHint.
     */
    private void init() {
        padBackgroundView = new PadBackgroundView(getContext());
        addView(padBackgroundView);
        padHighlightView = new PadHighlightView(getContext());
        addView(padHighlightView);
        padHighlightView.setVisibility(INVISIBLE);
        pictoImageView = new AppCompatImageView(getContext());
        pictoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(pictoImageView);
        loadingProgressWheel = new ProgressBar(getContext());
        addView(loadingProgressWheel,
                getResources().getDimensionPixelSize(R.dimen.pad_progress_size),
                getResources().getDimensionPixelSize(R.dimen.pad_progress_size));
    }

    @Override
    public void setPressed(boolean pressed) {
        // When pressed, the icon, highlight and background all shift down by one density unit (1
        // dp, e.g. 3 px on a density-3 screen) so the pad looks pushed in. The spinner is not
        // shifted.
        super.setPressed(pressed);

        float translation = 0;
        if (pressed) {
            translation = getResources().getDisplayMetrics().density;
        }

        showPressedHint(pressed);
        pictoImageView.setTranslationY(translation);
        padHighlightView.setTranslationY(translation);
        padBackgroundView.setTranslationY(translation);
    }

    /**
     * Showing uses a 200 ms fade-in, but onAnimationStart immediately forces VISIBLE and alpha 1,
     * so the highlight appears at full strength at once. Hiding fades to 0 over 700 ms and only
     * switches to INVISIBLE in onAnimationEnd. Each call installs a fresh listener on the view's
     * single property animator, replacing the listener of any run still in progress.
     */
    private void showPressedHint(boolean shouldBeShown) {
        padHighlightView.clearAnimation();
        if (shouldBeShown) {
            padHighlightView.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            padHighlightView.setVisibility(VISIBLE);
                            padHighlightView.setAlpha(1);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        } else {
            // The longer fade-out is what leaves a visible glow after a short tap or after the 250
            // ms flash from playerStateChanged.
            padHighlightView.animate()
                    .alpha(0)
                    .setDuration(700)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            padHighlightView.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    @Override
    protected void onPadModeChanged(int oldMode, int newMode) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming spec modes are ignored: the pad always takes exactly the sizes it is
        // offered, and the background and highlight fill that whole area.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        padBackgroundView.measure(widthSpec, heightSpec);
        padHighlightView.measure(widthSpec, heightSpec);

        // The icon and spinner get a square half the shorter side; for a 200 x 300 pad, picSize is
        // 200 and both are measured at 100 x 100.
        int picSize = Math.min(widthSize, heightSize);
        int picWidthSpec = MeasureSpec.makeMeasureSpec(picSize / 2, MeasureSpec.EXACTLY);
        pictoImageView.measure(picWidthSpec, picWidthSpec);
        loadingProgressWheel.measure(picWidthSpec, picWidthSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        padBackgroundView.layout(0, 0, padBackgroundView.getMeasuredWidth(), padBackgroundView.getMeasuredHeight());
        padHighlightView.layout(0, 0, padHighlightView.getMeasuredWidth(), padHighlightView.getMeasuredHeight());
        // Centers the child on both axes; with a 200-wide pad and a 100-wide icon, left = (200 -
        // 100) / 2 = 50 and right = (200 + 100) / 2 = 150.
        pictoImageView.layout((getWidth() - pictoImageView.getMeasuredWidth()) / 2, (getHeight() - pictoImageView.getMeasuredHeight()) / 2,
                (getWidth() + pictoImageView.getMeasuredWidth()) / 2, (getHeight() + pictoImageView.getMeasuredHeight()) / 2);
        loadingProgressWheel.layout((getWidth() - loadingProgressWheel.getMeasuredWidth()) / 2, (getHeight() - loadingProgressWheel.getMeasuredHeight()) / 2,
                (getWidth() + loadingProgressWheel.getMeasuredWidth()) / 2, (getHeight() + loadingProgressWheel.getMeasuredHeight()) / 2);
    }

    @Override
    public void onPadChanged(PadWrapperInfo padInfo, @NonNull Set<Integer> padFlags) {
        // A finished change always hides the spinner, and onPadLoading always shows it, even when
        // applyPadInfo then skips redrawing because the instrument id is unchanged.
        loadingProgressWheel.setVisibility(GONE);
        applyPadInfo(padInfo);
    }

    @Override
    public void onPadLoading(PadController padController) {
        loadingProgressWheel.setVisibility(VISIBLE);
        applyPadInfo(padController.getPadWrapperInfo());
    }

    /**
     * A null info clears the pad. Otherwise work happens only when the instrument id differs from
     * the cached one, so repeated loading and changed calls for the same instrument cost nothing.
     * When the id has an Instrument with a non-negative icon resource, the icon is tinted and the
     * spinner takes the instrument's selected-variant color. Otherwise the icon is cleared and the
     * spinner uses the accent color.
     */
    private void applyPadInfo(PadWrapperInfo padInfo) {
        if (padInfo == null) {
            drawEmptyPad();
        } else
            //ignore draw request if not needed
            if (currentInstrumentID != padInfo.instrumentId) {
                currentInstrumentID = padInfo.instrumentId;
                padBackgroundView.setColorInstrumentID(padInfo.instrumentId);
                Instrument drumInstrument = InstrumentUtils.getInstrumentFromInstrumentId(padInfo.instrumentId);
                if (drumInstrument != null && drumInstrument.iconRes >= 0) {
                    // The old drawable is unregistered from DrumliveActivity's blur updates before
                    // being replaced, and the new wrapped drawable is registered afterwards, so
                    // each drawable registered here is later paired with a removal.
                    DrumliveActivity.removeBlurForceUpdateDrawableIfNeeded(pictoImageView.getDrawable());
                    pictoImageView.setImageResource(drumInstrument.iconRes);
                    Drawable drawable = pictoImageView.getDrawable();
                    // mutate() gives this drawable its own state; without it, tinting could also
                    // change other drawables loaded from the same icon resource, which share state
                    // by default.
                    Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());

                    // The tint starts from the unselected pad color for this instrument, then
                    // applies ColorUtils.brightFactor with 0.5 and ColorUtils.saturatedColor with
                    // 1.1.
                    int padPictoColor = ColorUtils.getPadColorFromInstrumentId(padInfo.instrumentId, false);
                    int colorHighlightColor = ColorUtils.brightFactor(padPictoColor, 0.5f);
                    int colorSaturationColor = ColorUtils.saturatedColor(colorHighlightColor, 1.1f);
                    DrawableCompat.setTint(wrapDrawable, colorSaturationColor);

                    DrumliveActivity.addBlurForceUpdateDrawableIfNeeded(wrapDrawable);
                    pictoImageView.setImageDrawable(wrapDrawable);
                    if (Utils.hasLollipop()) {
                        // A ColorStateList whose only state set is empty matches every state, so
                        // the spinner uses this one color whether or not it is pressed or
                        // selected. The call exists only from Lollipop on, hence the version
                        // check.
                        loadingProgressWheel.setIndeterminateTintList(new ColorStateList(
                                new int[][]{
                                        new int[0]
                                },
                                new int[]{
                                        ColorUtils.getPadColorFromInstrumentId(padInfo.instrumentId, true)
                                }));
                    }
                } else {
                    DrumliveActivity.removeBlurForceUpdateDrawableIfNeeded(pictoImageView.getDrawable());
                    pictoImageView.setImageDrawable(null);
                    if (Utils.hasLollipop()) {
                        loadingProgressWheel.setIndeterminateTintList(new ColorStateList(
                                new int[][]{
                                        new int[0]
                                },
                                new int[]{
                                        ResourcesCompat.getColor(getResources(), R.color.drumlive_color_accent, null)
                                }));
                    }
                }
            }
    }

    /**
     * Resets the cache to -1 so the next non-null info always redraws. It also clears the selected
     * color, removes the icon after unregistering it from blur updates, and gives the spinner the
     * accent color.
     */
    private void drawEmptyPad() {
        Integer colNbr = (Integer) getTag(R.id.colum_tag);
        ColorUtils.getColorIDForCol(colNbr);
        currentInstrumentID = -1;
        padBackgroundView.setSelected(false);
        padBackgroundView.setColorInstrumentID(currentInstrumentID);
        DrumliveActivity.removeBlurForceUpdateDrawableIfNeeded(pictoImageView.getDrawable());
        pictoImageView.setImageDrawable(null);
        if (Utils.hasLollipop()) {
            loadingProgressWheel.setIndeterminateTintList(new ColorStateList(
                    new int[][]{
                            new int[0]
                    },
                    new int[]{
                            ResourcesCompat.getColor(getResources(), R.color.drumlive_color_accent, null)
                    }));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the current icon before detaching, and onAttachedToWindow registers it
        // again, so a detached pad is not kept in DrumliveActivity's blur updates.
        DrumliveActivity.removeBlurForceUpdateDrawableIfNeeded(pictoImageView.getDrawable());
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DrumliveActivity.addBlurForceUpdateDrawableIfNeeded(pictoImageView.getDrawable());
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * PLAYER_ON flashes the highlight for 250 ms unless a touch press is already showing it, then
     * switches the background and icon to their selected state. PLAYER_OFF only clears the
     * selected state. Any other value changes nothing here, but the blur view is still asked to
     * update afterwards.
     */
    public void playerStateChanged(int newPlayerState) {
        switch (newPlayerState) {
            case RLPlayer.PLAYER_ON:
                if (!isPressed()) {
                    showPressedHint(true);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPressedHint(false);

                        }
                    }, 250);
                }
                padBackgroundView.setSelected(true);
                pictoImageView.setSelected(true);
                break;


            case RLPlayer.PLAYER_OFF:
                padBackgroundView.setSelected(false);
                pictoImageView.setSelected(false);
                break;
        }
        DrumliveActivity.updateBlurViewIfNeeded();
    }

    /**
     * This is an inner class, so it reads the outer currentInstrumentID both in its constructor
     * and in setSelected.
     */
    private final class PadBackgroundView extends View {
        final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect padRect = new Rect();

        public PadBackgroundView(Context context) {
            super(context);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(Color.BLACK);
            // 76 of 255 makes the black line roughly 30 percent opaque.
            outlinePaint.setAlpha(76);
            backgroundPaint.setColor(ColorUtils.getPadColorFromInstrumentId(currentInstrumentID, false));
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Zero sizes are skipped. The stroke is 4 percent of the longer side, so a 200 x 300
            // pad gets a 12 px line.
            if (w > 0 && h > 0) {
                padRect.set(0, 0, w, h);
                outlinePaint.setStrokeWidth(Math.max(w, h) * 0.04f);
                invalidate();
            }
        }

        @Override
        public void setSelected(boolean selected) {
            // Recolors only on an actual change, using the selected or unselected color for the
            // outer currentInstrumentID.
            if (selected != isSelected()) {
                super.setSelected(selected);
                backgroundPaint.setColor(ColorUtils.getPadColorFromInstrumentId(currentInstrumentID, selected));
                invalidate();
            }
        }

        /**
         * The parameter shadows the outer field of the same name. The color is always the
         * unselected variant, matching the callers, which reset selection or pass a fresh
         * instrument.
         */
        private void setColorInstrumentID(int currentInstrumentID) {
            backgroundPaint.setColor(ColorUtils.getPadColorFromInstrumentId(currentInstrumentID, false));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(padRect, backgroundPaint);

            // The line is drawn half a stroke above the bottom edge so the whole stroke stays
            // inside the view; with a 12 px stroke on a 300-high pad, it is centered at y = 294
            // and covers 288 to 300.
            canvas.drawLine(0, padRect.bottom - outlinePaint.getStrokeWidth() / 2f, padRect.right, padRect.bottom
                    - outlinePaint.getStrokeWidth() / 2f, outlinePaint);
        }
    }

    /**
     * Static nested class, so it shares no state with the pad. Its image is a bitmap of a radial
     * gradient that is rebuilt only when the size changes.
     */
    private static final class PadHighlightView extends AppCompatImageView {
        private Bitmap lightLayer;
        final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect bounds = new Rect();

        public PadHighlightView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                computeGradientLayerIfNeeded();
            }
        }

        void computeGradientLayerIfNeeded() {

            // A bitmap that already matches the current size is reused as is. Any other bitmap is
            // recycled before a new one is allocated at the view's size.
            if (lightLayer != null && lightLayer.getHeight() == getHeight() && lightLayer.getWidth() == getWidth()) {
                setImageBitmap(lightLayer);
                return;
            }
            if (lightLayer != null) {
                lightLayer.recycle();
            }
            bounds.set(0, 0, getWidth(), getHeight());
            lightLayer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas lightLayerCanvas = new Canvas(lightLayer);

            final int lighterColorAlpha = 230;
            int lightColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(Color.WHITE, lighterColorAlpha);
            final int darkColor = ColorUtils.getColorWithAlpha(Color.WHITE, 3);

            final int width = getWidth();
            final int height = getHeight();

            if (width <= 0 || height <= 0) {
                return;
            }

            // Centered on the view with a radius equal to the full width. The light color is solid
            // up to 10 percent of the radius (20 px for a 200-wide view) and then blends toward
            // the faint end color at the radius. CLAMP keeps the end color beyond that distance.
            RadialGradient lightGradient = new RadialGradient(
                    width >> 1, height >> 1, width, //center x , y, radius
                    new int[] {
                            lightColor,
                            darkColor,
                    },
                    new float[] { 0.1f, 1f },
                    Shader.TileMode.CLAMP);
            lightPaint.setDither(true);
            lightPaint.setShader(lightGradient);
            lightLayerCanvas.drawRect(bounds, lightPaint);
            setImageBitmap(lightLayer);
        }
    }
}
