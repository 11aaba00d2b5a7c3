/*
 * Turns touch gestures into edits of a rotatable rectangular region. With one pointer, a press
 * near a corner starts a resize that holds the opposite corner fixed, and a press inside starts a
 * drag. With two pointers, a press with either finger inside starts a gesture that rotates and
 * scales the region by the change in the line between the fingers. processTouchEvent first tracks
 * pointer ids by action, then dispatches on pointer count and resets whichever single- or
 * double-touch state is not in use. Geometry is done in a flat projection centred on the region,
 * with points rotated by the bearing so width and height lie along the axes.
 */
package com.valvalia.altizure.maputility.region;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.altizure.util.log.LogUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;

public class RectTouchProcessor implements TouchProcessor<RectangularRegionData> {
    private static final String TAG = RectTouchProcessor.class.getName();

    /**
     * processSinglePointerEvent sets at most one of these two on ACTION_DOWN.
     */
    boolean mIsDragging = false;
    boolean mIsResizing = false;

    /**
     * Offset in degrees from the region centre to the finger, so a drag keeps the grabbed point
     * under it.
     */
    double mDragStartDiffLat;
    double mDragStartDiffLong;
    /**
     * Corner index 0 to 3 while resizing, and -1 otherwise.
     */
    int mResizeCornerIndex = -1;
    /**
     * Captured at the press and not updated while the resize continues.
     */
    GeoCoordinate2D mOppositeCornerPos;     // to calculate the new center and size when resizing

    /**
     * Set only when ACTION_POINTER_DOWN lands with a pointer in the region; the fields below hold
     * the flat pointer positions and the region's bearing and size from that moment.
     */
    boolean mIsDoubleTouch = false;
    EquirectangularPoint mDoubleStartPointer1;
    EquirectangularPoint mDoubleStartPointer2;
    double mDoubleStartBearing;
    double mDoubleStartWidth;
    double mDoubleStartHeight;

    public RectTouchProcessor() {
        resetAllTouchHistory();
    }

    /**
     * Pointer ids go back to -1 only here, so they survive switches between single and double
     * handling within one gesture.
     */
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

    private int mPointerId1 = -1;
    private int mPointerId2 = -1;

    @Override
    public boolean processTouchEvent(@NonNull MotionEvent ev, @NonNull MapModel mapModel, @NonNull RectangularRegionData regionData) {
        boolean done = false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetAllTouchHistory();
                // The first finger's id is kept so the two-finger math can find it by id after
                // pointer indices shift.
                mPointerId1 = ev.getPointerId(ev.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                resetSingleTouchHistory();
                // A second finger with no recorded first one means ACTION_DOWN was not seen, so
                // the gesture is dropped.
                if (mPointerId1 == -1) {
                    // should not happen. but force to reset if any
                    resetAllTouchHistory();
                    return false;
                } else {
                    // Only the first extra finger is tracked; the id of a third finger is not
                    // stored.
                    if (mPointerId2 == -1)
                        mPointerId2 = ev.getPointerId(ev.getActionIndex());
                }
                break;
            // Moves keep the current state; the handlers for each pointer count decide what
            // changes.
            case MotionEvent.ACTION_MOVE:
                break;
            // ACTION_UP, ACTION_POINTER_UP, ACTION_CANCEL and other actions clear all state, but
            // the event still goes through the pointer-count dispatch below.
            default:
                resetAllTouchHistory();
                break;
        }

        switch (ev.getPointerCount()) {
            case 1:
                // single touch
                resetDoubleTouchHistory();
                // Exceptions from projection or region updates are logged and caught, so a failing
                // event leaves done false and touch handling goes on.
                try {
                    done = processSinglePointerEvent(ev, mapModel, regionData);
                } catch (Exception e) {
                    LogUtil.LOGD(TAG, e.toString());
                    e.printStackTrace();
                }
                break;
            case 2:
                // double touch
                resetSingleTouchHistory();
                try {
                    done = processDoublePointerEvent(ev, mapModel, regionData);
                } catch (Exception e) {
                    LogUtil.LOGD(TAG, e.toString());
                    e.printStackTrace();
                }
                break;
            default:
                // Three or more pointers end any edit in progress and report the event as handled.
                if (mIsResizing || mIsDragging || mIsDoubleTouch) {
                    resetAllTouchHistory();
                    done = true;
                }
                break;
        }

        return done;
    }

    /**
     * Returns true when the event started or applied a drag or a resize, telling the caller that
     * the region took the touch.
     */
    public boolean processSinglePointerEvent(MotionEvent ev, @NonNull MapModel mMapModel, @NonNull RectangularRegionData regionData) {
        boolean done = false;
        float evX = ev.getX();
        float evY = ev.getY();
        GeoCoordinate2D evLatLng = mMapModel.projectScreenLocation(new Point((int) evX, (int) evY));
        if (evLatLng == null)
            return done;

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < 4; i++) {
                GeoCoordinate2D center = regionData.getVertexAt(i);
                double dist = Distance.between(evLatLng, center);
                // The grab distance around each corner is a fifth of the shorter side, so a 100 by
                // 50 region accepts touches within 10 of a vertex. Corners are tested before the
                // interior, so a press near a corner inside the region resizes rather than drags.
                if (dist < 0.2 * Math.min(regionData.getWidth(), regionData.getHeight())) {
                    mIsResizing = true;
                    mResizeCornerIndex = i;
                    // The vertex two places on, normalised by toValidIndex, is recorded as the
                    // fixed corner for the rest of the resize.
                    mOppositeCornerPos = regionData.getVertexAt(regionData.toValidIndex(mResizeCornerIndex + 2));
                    return true;
                }
            }
            if (regionData.contains(evLatLng)) {
                mIsDragging = true;
                mDragStartDiffLat = evLatLng.getLatitude() - regionData.getLatitude();
                mDragStartDiffLong = evLatLng.getLongitude() - regionData.getLongitude();
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mIsDragging) {
                // The new centre is the finger position minus the offset from the press.
                regionData.setPosition(evLatLng.getLatitude() - mDragStartDiffLat, evLatLng.getLongitude() - mDragStartDiffLong);

                // update the new difference vector
                mDragStartDiffLat = evLatLng.getLatitude() - regionData.getLatitude();
                mDragStartDiffLong = evLatLng.getLongitude() - regionData.getLongitude();

                done = true;
            } else if (mIsResizing) {
                // A corner index outside 0 to 3 cancels the resize.
                if (mResizeCornerIndex < 0 || mResizeCornerIndex > 3) {
                    resetSingleTouchHistory();
                    done = true;
                } else {
                    // do resizing, keeping the opposite corner fixed

                    EquirectangularProjection flatProjection = new EquirectangularProjection(regionData.getPosition());
                    EquirectangularPoint opposite = flatProjection.fromGeo(mOppositeCornerPos);
                    opposite = opposite.rotate(regionData.getBearingRad());
                    EquirectangularPoint curPointer = flatProjection.fromGeo(evLatLng);
                    curPointer = curPointer.rotate(regionData.getBearingRad());

                    GeoCoordinate2D oldResizingCornerLoc = regionData.getVertexAt(regionData.toValidIndex(mResizeCornerIndex));
                    EquirectangularPoint oldResizingCorner = flatProjection.fromGeo(oldResizingCornerLoc);
                    oldResizingCorner = oldResizingCorner.rotate(regionData.getBearingRad());

                    // For example, the fixed corner at (-50,-25) and the finger at (30,40) in
                    // rotated coordinates give width 80 and height 65.
                    double desiredWidth = Math.abs(curPointer.x - opposite.x);
                    double desiredHeight = Math.abs(curPointer.y - opposite.y);
                    // When a width is rejected, the corner keeps its previous x, so that axis
                    // stays as it was while the other can still change.
                    if (!regionData.isWidthProper((float) desiredWidth)) {
                        // make no change if the width is improper
                        curPointer.x = oldResizingCorner.x;
                        desiredWidth = Math.abs(curPointer.x - opposite.x);
                    }
                    if (!regionData.isHeightProper((float) desiredHeight)) {
                        // make no change if the height is improper
                        curPointer.y = oldResizingCorner.y;
                        desiredHeight = Math.abs(curPointer.y - opposite.y);
                    }
                    // The new centre is the midpoint of the fixed corner and the moving one:
                    // (-50,-25) and (30,40) give (-10,7.5). It is then rotated back by the bearing
                    // and mapped to geographic coordinates.
                    EquirectangularPoint newCenterPoint = EquirectangularPoint.add(opposite, curPointer).scale(0.5);
                    newCenterPoint = newCenterPoint.rotate(-regionData.getBearingRad());
                    GeoCoordinate2D newCenterLoc = flatProjection.fromMap(newCenterPoint);
                    regionData.setPosition(newCenterLoc);
                    regionData.setDimensions((float) desiredWidth, (float) desiredHeight);

                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * Starts a rotate-and-scale gesture on ACTION_POINTER_DOWN and applies it on later moves;
     * returns true when either step ran.
     */
    public boolean processDoublePointerEvent(MotionEvent ev, @NonNull MapModel mMapModel, @NonNull RectangularRegionData regionData) {
        boolean done = false;
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mIsDoubleTouch)) {
            // Pointers are looked up by their recorded ids, because indices can change between
            // events.
            int index1 = ev.findPointerIndex(mPointerId1);
            int index2 = ev.findPointerIndex(mPointerId2);
            float x1 = ev.getX(index1);
            float y1 = ev.getY(index1);
            float x2 = ev.getX(index2);
            float y2 = ev.getY(index2);
            GeoCoordinate2D pointerPos1 = mMapModel.projectScreenLocation(new Point((int) x1, (int) y1));
            GeoCoordinate2D pointerPos2 = mMapModel.projectScreenLocation(new Point((int) x2, (int) y2));
            if (pointerPos1 == null || pointerPos2 == null)
                return done;

            if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // The gesture starts if at least one finger is inside the region.
                if (!regionData.contains(pointerPos1) && !regionData.contains(pointerPos2))
                    // neither pointer is in the region
                    return done;

                mIsDoubleTouch = true;

                // Start positions use a projection around the region centre at the press. Later
                // moves project around the current centre, which stays the same because this
                // gesture never moves the region.
                EquirectangularProjection flatProjection = new EquirectangularProjection(regionData.getPosition());
                mDoubleStartPointer1 = flatProjection.fromGeo(pointerPos1);
                mDoubleStartPointer2 = flatProjection.fromGeo(pointerPos2);
                mDoubleStartBearing = regionData.getBearingDeg();
                mDoubleStartWidth = regionData.getWidth();
                mDoubleStartHeight = regionData.getHeight();
                done = true;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mIsDoubleTouch) {
                // calculate the new bearing and size from those pointers

                EquirectangularProjection flatProjection = new EquirectangularProjection(regionData.getPosition());
                EquirectangularPoint curPos1 = flatProjection.fromGeo(pointerPos1);
                EquirectangularPoint curPos2 = flatProjection.fromGeo(pointerPos2);

                EquirectangularPoint startLen = EquirectangularPoint.sub(mDoubleStartPointer2, mDoubleStartPointer1);
                EquirectangularPoint curLen = EquirectangularPoint.sub(curPos2, curPos1);

                double startAngle = Math.atan2(startLen.y, startLen.x);
                double curAngle = Math.atan2(curLen.y, curLen.x);
                // The rotation is the change in direction of the finger-to-finger vector. For
                // example, a turn from 0 to 0.5 rad gives about 28.6 degrees, which is subtracted
                // from the start bearing.
                double desiredBearingRad = curAngle - startAngle;
                double desiredBearingDeg = desiredBearingRad * 180 / Math.PI;

                // The bearing is always set from the start values, so errors do not build up
                // across moves.
                regionData.setBearingDeg((float) (mDoubleStartBearing - desiredBearingDeg));        // minus, because the bearing is clock-wise

                // The scale is the current finger distance over the initial one. A start of 100
                // and a current 150 give 1.5, turning a 40 by 20 region into 60 by 30. If either
                // side would be improper, the size stays unchanged while the rotation still
                // applies.
                double scale = curLen.length() / startLen.length();
                float scaledWidth = (float) (mDoubleStartWidth * scale);
                float scaledHeight = (float) (mDoubleStartHeight * scale);
                if (regionData.isWidthProper(scaledWidth) && regionData.isHeightProper(scaledHeight))
                    regionData.setDimensions(scaledWidth, scaledHeight);

                done = true;
            }
        }

        return done;
    }
}
