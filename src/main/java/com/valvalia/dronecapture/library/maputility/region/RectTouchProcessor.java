package com.valvalia.dronecapture.library.maputility.region;

import android.graphics.Point;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.valvalia.dronecapture.library.maputility.MapWrapper;
import com.valvalia.dronecapture.library.util.log.LogUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;

/**
 * Processes gestures on the map (GUI) of a layer containing a RectangularRegionData
 * and executes the appropriate change. This includes dragging the position, resizing by one corner,
 * and rotating the rectangle once two fingers are used.
 */
public class RectTouchProcessor implements TouchProcessor<RectangularRegionData> {
    private static final String TAG = RectTouchProcessor.class.getName();
    /**
     * Gesture state persists across events and is cleared on every ACTION_DOWN, lift or cancel.
     */
    boolean mIsDragging = false;
    boolean mIsResizing = false;
    int mResizeCornerIndex = -1;
    boolean mIsDoubleTouch = false;
    double mDragStartDiffLat;
    double mDragStartDiffLong;
    GeoCoordinate2D mOppositeCornerPos;   // The position of the corner diagonal to the actively moving corner, which remains static
    EquirectangularPoint mDoubleStartPointer1;
    EquirectangularPoint mDoubleStartPointer2;
    double mDoubleStartBearing;
    double mDoubleStartWidth;
    double mDoubleStartHeight;
    private int mPointerId1 = -1;
    private int mPointerId2 = -1;

    public RectTouchProcessor() {
        resetAllTouchHistory();
    }

    private void resetAllTouchHistory() {
        resetSingleTouchHistory();
        resetDoubleTouchHistory();
        mPointerId1 = -1;
        mPointerId2 = -1;
    }

    private void resetSingleTouchHistory() {
        mIsDragging = false;
        mIsResizing = false;
        mResizeCornerIndex = -1;
    }

    private void resetDoubleTouchHistory() {
        mIsDoubleTouch = false;

    }

    @Override
    public boolean processTouchEvent(@NonNull MotionEvent ev, @NonNull MapWrapper mapWrapper, @NonNull RectangularRegionData rectRegionData) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetAllTouchHistory();
                mPointerId1 = ev.getPointerId(ev.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always ends any drag or resize in progress.
                resetSingleTouchHistory();
                // A second finger with no recorded first down is not handled; all state is cleared
                // and the event is not consumed.
                if (mPointerId1 == -1) {
                    resetAllTouchHistory();
                    return false;
                }
                if (mPointerId2 == -1) {
                    mPointerId2 = ev.getPointerId(ev.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Lifting either finger or a cancel ends the whole gesture; the remaining finger does
            // not resume a drag until a fresh ACTION_DOWN.
            default:
                resetAllTouchHistory();
                break;
        }

        // Three or more pointers cancel the gesture, consuming the event only if one was active.
        switch (ev.getPointerCount()) {
            case 1:
                resetDoubleTouchHistory();
                // Exceptions are logged and the event reported as not consumed rather than
                // propagated.
                try {
                    return processSinglePointerEvent(ev, mapWrapper, rectRegionData);
                } catch (Exception e) {
                    LogUtil.LOGD(TAG, e.toString());
                    e.printStackTrace();
                    return false;
                }
            case 2:
                resetSingleTouchHistory();
                try {
                    return processDoublePointerEvent(ev, mapWrapper, rectRegionData);
                } catch (Exception e) {
                    LogUtil.LOGD(TAG, e.toString());
                    e.printStackTrace();
                    return false;
                }
            default:
                if (mIsResizing || mIsDragging || mIsDoubleTouch) {
                    resetAllTouchHistory();
                    return true;
                } else {
                    return false;
                }
        }
    }

    public boolean processSinglePointerEvent(MotionEvent ev, @NonNull MapWrapper mapWrapper, @NonNull RectangularRegionData rectRegionData) {

        float x = ev.getX();
        float y = ev.getY();
        GeoCoordinate2D firstPointer = mapWrapper.projectScreenLocation(new Point((int) x, (int) y));
        if (firstPointer == null) {
            return false;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Check if the tap occurred on a corner
            for (int i = 0; i < 4; i++) {
                // Hit radius is 20% of the shorter side: for a 100 × 50 rectangle, a tap within 10
                // of a vertex resizes. Corners are tested before the inside check, and the lowest
                // matching index wins.
                if (Distance.between(firstPointer, rectRegionData.getVertexAt(i)) < Math.min(rectRegionData.getWidth(), rectRegionData.getHeight()) * 0.2) {
                    mIsResizing = true;
                    mResizeCornerIndex = i;

                    mOppositeCornerPos = rectRegionData.getVertexAt(rectRegionData.toValidIndex(mResizeCornerIndex + 2)); // Opposite corner is 180 degrees or index+2

                    return true;
                }
            }

            // Otherwise, perform second check to see if the tap occurred inside the rectangle
            if (!rectRegionData.contains(firstPointer)) {
                return false;
            } else {
                mIsDragging = true;
                // The finger's offset from the center is kept so the rectangle does not jump to
                // centre under the finger.
                mDragStartDiffLat = firstPointer.getLatitude() - rectRegionData.getLatitude();
                mDragStartDiffLong = firstPointer.getLongitude() - rectRegionData.getLongitude();
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mIsDragging) {
                // If dragging, then the position of the rectangle will translate
                rectRegionData.setPosition(firstPointer.getLatitude() - mDragStartDiffLat, firstPointer.getLongitude() - mDragStartDiffLong);
                // Recomputed from the stored position, so any adjustment setPosition makes to the
                // requested value carries into the next move.
                mDragStartDiffLat = firstPointer.getLatitude() - rectRegionData.getLatitude();
                mDragStartDiffLong = firstPointer.getLongitude() - rectRegionData.getLongitude();
                return true;
            } else if (mIsResizing) {
                if (mResizeCornerIndex < 0 || mResizeCornerIndex > 3) {
                    resetSingleTouchHistory();
                    return true;
                }
                // If resizing by a corner, the width and/or height must change (opposite corner and orientation should stay the same)

                // The perspective of the entire rectangle while resizing uses the coordinate of the very center of the rectangle
                // as the center of the EquirectangularProjection
                EquirectangularProjection rectProjection = new EquirectangularProjection(rectRegionData.getPosition());

                // The current angle of the region, to be LEFT ROTATED on both the fixed corner and hand pointer to perform the resize,
                // Then RIGHT ROTATED on the resulting new position to move it back into map orientation
                double angleRad = rectRegionData.getBearingRad();

                // The static corner's coordinates, LEFT ROTATED as mentioned above to prepare for rectangle resizing
                EquirectangularPoint oppositeCornerPointLeftRotated = rectProjection.fromGeo(mOppositeCornerPos).rotate(angleRad);

                // The hand pointer on the resized corner, LEFT ROTATED as mentioned above to prepare for resize
                EquirectangularPoint handPointerLeftRotated = rectProjection.fromGeo(firstPointer).rotate(angleRad);

                // The current position of the corner being resized, LEFT ROTATED, used as fallback when a dimension is out of bounds
                EquirectangularPoint resizedCornerPointLeftRotated = rectProjection.fromGeo(rectRegionData.getVertexAt(rectRegionData.toValidIndex(mResizeCornerIndex))).rotate(angleRad);

                // Constrain the pointer of the corner based on width and height minimum/maximums
                double width = Math.abs(handPointerLeftRotated.x - oppositeCornerPointLeftRotated.x);
                double height = Math.abs(handPointerLeftRotated.y - oppositeCornerPointLeftRotated.y);
                // An out-of-range dimension keeps the current corner's coordinate on that axis, so
                // only the other dimension can still change.
                if (!rectRegionData.isWidthProper((float) width)) {
                    handPointerLeftRotated.x = resizedCornerPointLeftRotated.x;
                    width = Math.abs(handPointerLeftRotated.x - oppositeCornerPointLeftRotated.x);
                }
                if (!rectRegionData.isHeightProper((float) height)) {
                    handPointerLeftRotated.y = resizedCornerPointLeftRotated.y;
                    height = Math.abs(handPointerLeftRotated.y - oppositeCornerPointLeftRotated.y);
                }

                // The new center will be a point directly between the two corners' positions when left rotated
                // Right rotate position on the resulting position of the diagonal fixed corner and hand point
                EquirectangularPoint newPosition = EquirectangularPoint.add(oppositeCornerPointLeftRotated, handPointerLeftRotated).scale(.5).rotate(-angleRad);

                rectRegionData.setPosition(rectProjection.fromMap(newPosition));
                // Absolute values mean dragging past the opposite corner mirrors the rectangle
                // instead of giving negative sizes.
                rectRegionData.setDimensions((float) width, (float) height);

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean processDoublePointerEvent(MotionEvent ev, @NonNull MapWrapper mapWrapper, @NonNull RectangularRegionData rectRegionData) {
        // Proceed only on a second pointer going down or on movement during an active double touch
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                ev.getActionMasked() == MotionEvent.ACTION_MOVE && mIsDoubleTouch) {
        } else {
            return false;
        }

        int firstIndex = ev.findPointerIndex(mPointerId1);
        int secondIndex = ev.findPointerIndex(mPointerId2);
        float firstX = ev.getX(firstIndex);
        float firstY = ev.getY(firstIndex);
        float secondX = ev.getX(secondIndex);
        float secondY = ev.getY(secondIndex);

        GeoCoordinate2D firstPointer = mapWrapper.projectScreenLocation(new Point((int) firstX, (int) firstY));
        GeoCoordinate2D secondPointer = mapWrapper.projectScreenLocation(new Point((int) secondX, (int) secondY));
        if (firstPointer == null || secondPointer == null) {
            return false;
        }

        // The start pointers, bearing and size are snapshotted here; every move scales and rotates
        // from this snapshot, so errors do not accumulate.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // First check whether either pointer is on the rectangle for the double touch to start
            boolean onRect = rectRegionData.contains(firstPointer) || rectRegionData.contains(secondPointer);
            if (onRect) {
                mIsDoubleTouch = true;

                EquirectangularProjection rectProjection = new EquirectangularProjection(rectRegionData.getPosition());

                mDoubleStartPointer1 = rectProjection.fromGeo(firstPointer);
                mDoubleStartPointer2 = rectProjection.fromGeo(secondPointer);

                mDoubleStartBearing = rectRegionData.getBearingDeg();
                mDoubleStartWidth = rectRegionData.getWidth();
                mDoubleStartHeight = rectRegionData.getHeight();

                return true;
            } else {
                return false;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mIsDoubleTouch) {
            EquirectangularProjection rectProjection = new EquirectangularProjection(rectRegionData.getPosition());

            // Calculate the x,y coordinates of the first and second touch inside the map with respect
            // to the rectangle being the center of the coordinate system
            EquirectangularPoint currentFirstTouch = rectProjection.fromGeo(firstPointer);
            EquirectangularPoint currentSecondTouch = rectProjection.fromGeo(secondPointer);

            // Calculate the vector of the start positions of the two pointers
            EquirectangularPoint startVector = EquirectangularPoint.sub(mDoubleStartPointer2, mDoubleStartPointer1);

            // Calculate the vector of the current positions of the two pointers
            EquirectangularPoint currentVector = EquirectangularPoint.sub(currentSecondTouch, currentFirstTouch);

            // Calculate the angle in the XY plane between the start and current pointers
            double startVectorAtan2 = Math.atan2(startVector.y, startVector.x);
            double currentVectorAtan2 = Math.atan2(currentVector.y, currentVector.x);

            // Not normalised: crossing ±π gives a change off by 360°, which maps to the same
            // bearing.
            double angleChange = currentVectorAtan2 - startVectorAtan2;

            // Compass bearing decreases with increasing angle (CCW is positive in atan2)
            rectRegionData.setBearingDeg((float) (mDoubleStartBearing - angleChange * 180 / Math.PI));

            // Calculate the difference in the size of the vectors (longer vector means larger dimensions, so ratio is larger)
            double distanceRatio = currentVector.length() / startVector.length();

            float scaledWidth = (float) (mDoubleStartWidth * distanceRatio);
            float scaledHeight = (float) (mDoubleStartHeight * distanceRatio);
            if (rectRegionData.isWidthProper(scaledWidth) && rectRegionData.isHeightProper(scaledHeight)) {
                rectRegionData.setDimensions(scaledWidth, scaledHeight);
            }

            return true;
        } else {
            return false;
        }
    }
}
