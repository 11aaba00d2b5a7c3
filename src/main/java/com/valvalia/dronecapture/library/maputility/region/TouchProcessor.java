/*
 * Contract for turning a map touch event into changes to a region's data.
 */
package com.valvalia.dronecapture.library.maputility.region;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.valvalia.dronecapture.library.maputility.MapWrapper;
import com.valvalia.maputility.geometry.RegionData;

public interface TouchProcessor<T extends RegionData> {
    /**
     * RectTouchProcessor returns true when it handled the event.
     */
    boolean processTouchEvent(@NonNull MotionEvent ev, @NonNull MapWrapper mapWrapper, @NonNull T data);
}
