package com.evlevan.remixlive.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.evlevan.common.widgets.MvSlider;

public class GainDbSlider extends MvSlider
{

    /**
     * These are (position, dB) breakpoints of a piecewise-linear fader curve. Positions must be
     * ascending, and the loops below rely on exactly four pairs.
     */
    static final double[] POSITION_DB_PAIRS = {
            0.0, -48.0,
            0.4, -12.0,
            0.7, 0.0,
            1.0, 6.0
    };

    public GainDbSlider(Context context) {
        this(context, null);
    }

    public GainDbSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GainDbSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setProgress(double _progress){
        // Callers pass a gain factor, not a slider position. It is converted before reaching
        // MvSlider.
        super.setProgress(getFaderLevelPositionWithValue(_progress));
    }

    /**
     * Method to get the gain (as a factor) matching a particular position on the slider
     * @param position Slider position to transform
     * @return the equivalent gain factor
     */
    public static double getFaderLevelValueWithPosition(double position) {
        // A position of 0 or below gives a gain of 0. Positions above 1.0 match no segment and
        // also return 0.
        float gain = 0;
        if (position > 0.0) {
            for (int i = 0, add = 2; i < 3; i++) {
                if (position <= POSITION_DB_PAIRS[add]) {
                    // This interpolates linearly in dB within the segment. For example, position
                    // 0.55 lies between (0.4, -12) and (0.7, 0), giving -6 dB.
                    double value = POSITION_DB_PAIRS[add - 1] - (POSITION_DB_PAIRS[add - 1] - POSITION_DB_PAIRS[add + 1]) / (POSITION_DB_PAIRS[add] - POSITION_DB_PAIRS[add - 2]) * (position - POSITION_DB_PAIRS[add - 2]);
                    // The gain doubles every 6 dB, so -6 dB gives 0.5.
                    gain = (float) Math.pow(2.0, value / 6.0);
                    break;
                }
                add += 2;
            }
        }
        return gain;
    }

    /**
     *  Method to get the slider position matching a particular gain
     * @param value gain (as a factor) to transform
     * @return the slider position
     */
    public static double getFaderLevelPositionWithValue(double value) {
        // A gain of 0 gives -infinity dB, which maps to position 0, as does any level at or below
        // -48 dB. Levels above +6 dB match no segment and stay at 1.0. A gain of 0.5 gives -6 dB
        // and position 0.55.
        float gainDb = (float) (Math.log(value) / Math.log(2.0) * 6.0);
        double position = gainDb > -48.0 ? 1.0 : 0.0;
        if (gainDb > -48.0) {
            for (int i = 0, add = 2; i < 3; i++) {
                if (gainDb <= POSITION_DB_PAIRS[add + 1]) {
                    position = POSITION_DB_PAIRS[add - 2] + (POSITION_DB_PAIRS[add] - POSITION_DB_PAIRS[add - 2]) / (POSITION_DB_PAIRS[add + 1] - POSITION_DB_PAIRS[add - 1]) * (gainDb - POSITION_DB_PAIRS[add - 1]);
                    break;
                }
                add += 2;
            }
        }
        return position;
    }


}
