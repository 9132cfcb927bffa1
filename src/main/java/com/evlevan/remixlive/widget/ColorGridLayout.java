/*
 * Grid layout holding colour choice views. In the layout editor preview it fills itself with
 * sixteen coloured swatches, and at runtime this class adds no children of its own. While disabled
 * it intercepts every touch so its children receive none.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.LinearGridLayout;
import com.evlevan.remixlive.R;

/**
 * ColorGridLayout
 *
 * Layout used to manage the colors
 */

public final class ColorGridLayout extends LinearGridLayout
{
    public ColorGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // isInEditMode() is true only inside the layout editor, so the preview swatches are never
        // added in the running app.
        if(this.isInEditMode()){
            manageEditMode();
        }
    }

    public ColorGridLayout(Context context) {
        this(context, null);
    }

    public ColorGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(this.isInEditMode()){
            manageEditMode();
        }
    }

    public void manageEditMode () {
        int[] colorChooserColors = {
                0xff3286EA,
                0xff3BEAFC,
                0xff6EEC7D,
                0xff00FF68,
                0xff6EB6FF,
                0xffC7DDFF,
                0xffAF91E2,
                0xffDD56FF,
                0xffE8281E,
                0xffFF5454,
                0xffFF89B6,
                0xffFB548D,
                0xffFF7A16,
                0xffFF8A60,
                0xffFFDF6F,
                0xffF1E300
        };
        for(int color : colorChooserColors) {
            View view = new View(getContext());
            // mutate() gives this swatch its own drawable state, so setColor does not recolour
            // other drawables loaded from the same resource.
            final GradientDrawable selectedDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.color_chooser_off, null).mutate();
            selectedDrawable.setColor(color);
            StateListDrawable statesList = new StateListDrawable();
            // Both the selected and the default state use the same drawable, so a selected swatch
            // looks the same in the preview.
            statesList.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            statesList.addState(new int[]{},selectedDrawable);
            view.setBackground(statesList);
            addView(view, new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true whenever the layout is disabled, which intercepts all touches; otherwise
        // the parent class decides.
        return !(isEnabled()) || super.onInterceptTouchEvent(ev);
    }
}
