/*
 * Grid layout that takes over touch handling so a finger sliding across its cells moves the press
 * from one child to the next. onInterceptTouchEvent claims down, move and up, so onTouchEvent
 * receives them. It hit-tests the children, forwards each event to the child under the finger and
 * remembers that child in currentChildSelected.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.widgets.LinearGridLayout;

public final class BeatRepeatLayout extends LinearGridLayout
{
    /**
     * The child that last received an event; it is used to release the previous cell when the
     * finger moves on.
     */
    private View currentChildSelected = null;

    public BeatRepeatLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BeatRepeatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BeatRepeatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeatRepeatLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // Starts as true, so a disabled layout also intercepts and its children get no touches.
        boolean returnValue = true;
        if (isEnabled()){
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    returnValue = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                default:
                    returnValue = false;
                    break;
            }
        }
        return returnValue;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(isEnabled()){
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                // getHitRect is in this layout's coordinates, the same space as the event's x and
                // y.
                Rect viewRect = new Rect();
                child.getHitRect(viewRect);
                if(viewRect.contains(x,y)) {
                    // When a move enters a new child, the old child gets a synthetic UP. The
                    // action is then rewritten to DOWN, so the new child sees the start of a press
                    // when the event is dispatched below.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && child != currentChildSelected) {
                        if (currentChildSelected != null) {
                            event.setAction(MotionEvent.ACTION_UP);
                            currentChildSelected.dispatchTouchEvent(event);
                            event.setAction(MotionEvent.ACTION_DOWN);
                        }
                    }
                    currentChildSelected = child;
                    child.dispatchTouchEvent(event);
                    return true;
                }
            }

            // An UP outside every child still goes to the last selected child, so that cell is
            // released.
            if (event.getAction() == MotionEvent.ACTION_UP)
                if(currentChildSelected != null)
                    currentChildSelected.dispatchTouchEvent(event);
            return true;
        } else {
            return true;
        }
    }
}
