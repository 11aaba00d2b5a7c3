/*
 * A FrameLayout that lets one registered listener see every touch before its children do, and
 * optionally consume it.
 */
package com.valvalia.dronecapture.library.maputility

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import java.lang.ref.WeakReference

class InterceptedMapLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Held weakly so the listener can still be garbage collected.
     */
    private var mInterceptTouchListener = WeakReference<View.OnTouchListener>(null)

    fun setInterceptTouchListener(listener: View.OnTouchListener) {
        mInterceptTouchListener = WeakReference(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // This short-circuits: if the listener returns true, the event counts as consumed and the
        // children never get it. A missing or garbage-collected listener yields false, and
        // dispatch goes on as normal.
        return (mInterceptTouchListener.get()?.onTouch(this, ev) ?: false) ||
                super.dispatchTouchEvent(ev)
    }
}
