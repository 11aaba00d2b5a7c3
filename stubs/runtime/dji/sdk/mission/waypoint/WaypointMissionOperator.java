// Stand-in for the DJI SDK's WaypointMissionOperator: plain, lets the app run without an aircraft;
// not DJI's code. It works on the aircraft on the USB link; a newly linked aircraft has nothing
// uploaded (READY_TO_UPLOAD), none linked means DISCONNECTED. A loaded mission is checked, uploaded
// one waypoint per UPLOAD_STEP_MS (UPLOADING -> READY_TO_EXECUTE) and flown by that aircraft's
// flight controller: climb to the first waypoint's height, then waypoint to waypoint at the
// mission's speed. Listeners hear the upload, each flight step and the end of the flight.
package dji.sdk.mission.waypoint;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionExecuteState;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.mission.waypoint.WaypointUploadProgress;
import dji.common.util.CommonCallbacks;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.FlightController.RoutePoint;
import dji.sdk.products.Aircraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WaypointMissionOperator {
    private static final long UPLOAD_STEP_MS = 100;

    private final Set<WaypointMissionOperatorListener> listeners = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WaypointMissionState state = WaypointMissionState.DISCONNECTED;
    private WaypointMission loadedMission;
    private Aircraft aircraft;
    private int targetWaypoint;

    private final FlightController.RouteListener flight = new FlightController.RouteListener() {
        @Override
        public void onProgress(int reachedTag) {
            int last = loadedMission.getWaypointCount() - 1;
            if (reachedTag >= 0) {
                targetWaypoint = Math.min(reachedTag + 1, last);
            }
            WaypointExecutionProgress progress = new WaypointExecutionProgress();
            progress.targetWaypointIndex = targetWaypoint;
            progress.isWaypointReached = reachedTag >= 0;
            progress.totalWaypointCount = last + 1;
            progress.executeState = targetWaypoint == 0 ? WaypointMissionExecuteState.INITIALIZING
                    : loadedMission.getFlightPathMode() == WaypointMissionFlightPathMode.CURVED
                    ? WaypointMissionExecuteState.CURVE_MODE_MOVING : WaypointMissionExecuteState.MOVING;
            for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
                listener.onExecutionUpdate(new WaypointMissionExecutionEvent(state, state, progress, null));
            }
        }

        @Override
        public void onRouteEnded(boolean completed) {
            finish(completed ? null : DJIError.COMMON_EXECUTION_FAILED);
        }
    };

    public WaypointMissionOperator() {
    }

    public void addListener(WaypointMissionOperatorListener listener) {
        listeners.add(listener);
    }

    public WaypointMissionState getCurrentState() {
        followLink();
        return state;
    }

    public WaypointMission getLoadedMission() {
        return loadedMission;
    }

    /** Null when the mission is loaded; a new mission must be uploaded before it is flown. */
    public DJIError loadMission(WaypointMission mission) {
        followLink();
        if (state == WaypointMissionState.UPLOADING || state == WaypointMissionState.EXECUTING) {
            return DJIError.COMMON_SYSTEM_BUSY;
        }
        DJIError error = mission == null ? DJIError.COMMON_PARAM_INVALID : mission.checkParameters();
        if (error == null) {
            loadedMission = mission;
            state = aircraft == null ? state : WaypointMissionState.READY_TO_UPLOAD;
        }
        return error;
    }

    public void uploadMission(CommonCallbacks.CompletionCallback callback) {
        followLink();
        if (aircraft == null) {
            callback.onResult(DJIError.COMMON_DISCONNECTED);
        } else if (loadedMission == null || state != WaypointMissionState.READY_TO_UPLOAD) {
            callback.onResult(DJIError.COMMON_EXECUTION_FAILED);
        } else {
            WaypointMissionState previous = state;
            state = WaypointMissionState.UPLOADING;
            uploadWaypoint(loadedMission, 0, previous, callback);
        }
    }

    private void uploadWaypoint(final WaypointMission mission, final int index, final WaypointMissionState previous,
                                final CommonCallbacks.CompletionCallback callback) {
        // Upload time here is a fixed UPLOAD_STEP_MS per post, not set by the aircraft link as in
        // DJI's SDK: there is one post per waypoint plus a final one, so a 3-waypoint mission
        // reaches READY_TO_EXECUTE on the fourth post, 400 ms after uploadMission, with
        // uploadedWaypointIndex held at 2 on that last post.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WaypointUploadProgress progress = new WaypointUploadProgress();
                progress.totalWaypointCount = mission.getWaypointCount();
                progress.uploadedWaypointIndex = Math.min(index, mission.getWaypointCount() - 1);
                boolean done = index == mission.getWaypointCount();
                if (done) {
                    state = WaypointMissionState.READY_TO_EXECUTE;
                }
                for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
                    listener.onUploadUpdate(new WaypointMissionUploadEvent(previous, state, progress, null));
                }
                if (done) {
                    callback.onResult(null);
                } else {
                    uploadWaypoint(mission, index + 1, WaypointMissionState.UPLOADING, callback);
                }
            }
        }, UPLOAD_STEP_MS);
    }

    public void startMission(CommonCallbacks.CompletionCallback callback) {
        followLink();
        DJIError error = aircraft == null ? DJIError.COMMON_DISCONNECTED
                : state != WaypointMissionState.READY_TO_EXECUTE ? DJIError.COMMON_EXECUTION_FAILED
                : aircraft.getFlightController().followRoute(route(), Math.abs(loadedMission.getAutoFlightSpeed()), flight);
        if (error == null) {
            state = WaypointMissionState.EXECUTING;
            targetWaypoint = 0;
        }
        callback.onResult(error);
        if (error == null) {
            for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
                listener.onExecutionStart();
            }
        }
    }

    public void stopMission(CommonCallbacks.CompletionCallback callback) {
        followLink();
        if (state != WaypointMissionState.EXECUTING) {
            callback.onResult(DJIError.COMMON_EXECUTION_FAILED);
            return;
        }
        aircraft.getFlightController().stopRoute(flight);
        callback.onResult(null);
        finish(DJIError.COMMON_EXECUTION_FAILED);
    }

    private List<RoutePoint> route() {
        List<RoutePoint> route = new ArrayList<>();
        List<Waypoint> waypoints = loadedMission.getWaypointList();
        boolean useHeading = loadedMission.getHeadingMode() == WaypointMissionHeadingMode.USING_WAYPOINT_HEADING;
        if (loadedMission.getGotoFirstWaypointMode() == WaypointMissionGotoWaypointMode.SAFELY) {
            // climb where it is before heading for the first waypoint
            route.add(new RoutePoint(Double.NaN, Double.NaN, waypoints.get(0).altitude, Float.NaN, -1));
        }
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint w = waypoints.get(i);
            route.add(new RoutePoint(w.coordinate.getLatitude(), w.coordinate.getLongitude(), w.altitude,
                    useHeading ? w.heading : Float.NaN, i));
        }
        return route;
    }

    private void followLink() {
        if (aircraft != Aircraft.onUsbLink()) {
            aircraft = Aircraft.onUsbLink();
            state = aircraft == null ? WaypointMissionState.DISCONNECTED : WaypointMissionState.READY_TO_UPLOAD;
        }
    }

    private void finish(DJIError error) {
        state = WaypointMissionState.READY_TO_UPLOAD;
        for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
            listener.onExecutionFinish(error);
        }
    }
}
