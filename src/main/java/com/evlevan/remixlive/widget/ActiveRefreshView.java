package com.evlevan.remixlive.widget;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.remixlive.nativeInterface.RLEngine;

/**
 * ActiveRefreshView
 *
 * view registered to the engine while it runs so that it can be refreshed on demand
 */

public final class ActiveRefreshView extends View implements RLEngine.Listener {

    /**
     * Only ViewGroup containers get a refresh view. Any other view is ignored without error.
     */
    public static void createAndAttachRefreshView(@NonNull View container){
        if(container instanceof ViewGroup) {
            ActiveRefreshView refreshView = new ActiveRefreshView(container.getContext());
            ((ViewGroup) container).addView(refreshView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Instantiates a new active refresh view.
     *
     * @param context the context
     */
    public ActiveRefreshView(final Context context) {
        super(context);
    }

    /**
     * Instantiates a new active refresh view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ActiveRefreshView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new active refresh view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public ActiveRefreshView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The engine listener is held only while the view is attached. On detach it is removed
        // before the view tears down.
        RLEngine.addListener(this);
    }

    /**
     * These overrides report no click listeners, no focusable content and no pointer capture, so
     * the view stays inert.
     */
    @Override
    public boolean hasOnClickListeners() {
        return false;
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    @Override
    public boolean hasPointerCapture() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        RLEngine.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void engineDidStart() {
        // While the engine runs, the view sits in the engine's activeRefreshViews so refreshView
        // can be called on it.
        RLEngine.instance.activeRefreshViews.add(this);
    }

    @Override
    public void engineWillStop() {
        RLEngine.instance.activeRefreshViews.remove(this);
    }

    public void refreshView() {
        // invalidate() is valid only on the main thread. Other threads must use postInvalidate().
        if(Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
}
