/*
 * A FrameLayout that lets an outside OnTouchListener see every touch event before its children do,
 * and swallow the event by returning true.
 */
package com.valvalia.altizure.maputility;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class InterceptedMapLayout extends FrameLayout {

    // Allow touch event to be intercepted and overridden by external call
    private WeakReference<OnTouchListener> mInterceptTouchListener;

    public InterceptedMapLayout(Context context) {
        this(context, null);
    }

    public InterceptedMapLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain to this one with null attributes and a zero default style.
     */
    public InterceptedMapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener itself or it may be
     * collected and stop intercepting.
     */
    public void setInterceptTouchListener(OnTouchListener listener) {
        mInterceptTouchListener = new WeakReference<>(listener);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {

        OnTouchListener listener = mInterceptTouchListener != null ? mInterceptTouchListener.get() : null;
        // If no listener is set, it has been collected, or it returns false, the event goes
        // through normal dispatch to the children.
        if (listener != null && listener.onTouch(this, ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
