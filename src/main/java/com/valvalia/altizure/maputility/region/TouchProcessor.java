/*
 * Common entry point through which each touch event, with the map model for projecting screen
 * points, reaches the editor for one region type.
 */
package com.valvalia.altizure.maputility.region;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.maputility.geometry.RegionData;

public interface TouchProcessor<T extends RegionData> {
    boolean processTouchEvent(@NonNull MotionEvent ev, @NonNull MapModel mapModel, @NonNull T regionData);
}
