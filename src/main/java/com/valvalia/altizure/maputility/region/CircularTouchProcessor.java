/*
 * Turns single-finger gestures on a map into edits of a circular region. A press near the rim
 * starts a resize, a press well inside starts a move, and later move events apply the change. Each
 * event is mapped from screen pixels to a geographic coordinate through the map model. Any action
 * other than down or move, or a point that cannot be mapped, clears the gesture state. The method
 * returns false on every path.
 */
package com.valvalia.altizure.maputility.region;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.CircularRegionData;

public class CircularTouchProcessor implements TouchProcessor<CircularRegionData> {
    enum TouchState {
        NONE,
        DRAGGING_EDGE,
        DRAGGING_CENTER
    }

    /**
     * Set only on ACTION_DOWN; ACTION_MOVE changes nothing while the state is NONE.
     */
    TouchState mTouchState = TouchState.NONE;
    /**
     * Offset in degrees from the circle centre to the first touch, used in DRAGGING_CENTER so the
     * grabbed point stays under the finger.
     */
    double mTouchStartDiffLat = 0;
    double mTouchStartDiffLong = 0;

    public CircularTouchProcessor() {
        resetTouchHistory();
    }

    private void resetTouchHistory() {
        mTouchState = CircularTouchProcessor.TouchState.NONE;
        mTouchStartDiffLat = 0;
        mTouchStartDiffLong = 0;
    }

    @Override
    public boolean processTouchEvent(@NonNull MotionEvent ev, @NonNull MapModel mapModel, @NonNull CircularRegionData regionData) {
        float evX = ev.getX();
        float evY = ev.getY();
        GeoCoordinate2D evLatLng = mapModel.projectScreenLocation(new Point((int) evX, (int) evY));
        if (evLatLng == null) {
            resetTouchHistory();
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                resetTouchHistory();
                GeoCoordinate2D rCircleCenterLatLng = regionData.getPosition();
                double distFromCenter = Distance.between(rCircleCenterLatLng, evLatLng);
                double distFromCenterRatio = distFromCenter / regionData.getRadius();
                // Touches farther than 1.15 radii from the centre are ignored and leave the state
                // NONE. For example, radius 100 and distance 120 give a ratio of 1.2, which is
                // rejected.
                if (distFromCenterRatio > 1.15 || distFromCenterRatio < 0)
                    return false;
                mTouchStartDiffLat = evLatLng.getLatitude() - rCircleCenterLatLng.getLatitude();
                mTouchStartDiffLong = evLatLng.getLongitude() - rCircleCenterLatLng.getLongitude();
                // Ratios above 0.85 grab the rim. With radius 100, a touch 90 away resizes the
                // circle, while one 50 away moves it.
                if (distFromCenterRatio > 0.85)
                    mTouchState = TouchState.DRAGGING_EDGE;
                else
                    mTouchState = TouchState.DRAGGING_CENTER;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                switch (mTouchState) {
                    case DRAGGING_EDGE:
                        // The new radius is the distance from the unchanged centre to the finger,
                        // so the rim follows the finger from wherever it was first pressed.
                        regionData.setRadius((float) Distance.between(regionData.getPosition(), evLatLng));
                        break;
                    case DRAGGING_CENTER:
                        // Subtracting the stored offset keeps the centre at the same displacement
                        // from the finger as at the press.
                        regionData.setPosition(new GeoCoordinate2D(evLatLng.getLatitude() - mTouchStartDiffLat, evLatLng.getLongitude() - mTouchStartDiffLong));
                        break;
                }
                break;
            }
            // Covers ACTION_UP, ACTION_CANCEL and pointer changes, ending any gesture.
            default:
                resetTouchHistory();
                break;
        }

        return false;
    }
}
