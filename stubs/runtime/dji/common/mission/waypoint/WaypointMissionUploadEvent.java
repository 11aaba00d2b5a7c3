// Stand-in for the DJI SDK's WaypointMissionUploadEvent: plain value, not DJI's code.
package dji.common.mission.waypoint;

import dji.common.error.DJIError;

/**
 * Holds one upload update's previous and current mission state, progress and error, fixed at
 * construction.
 */
public final class WaypointMissionUploadEvent {
    private final WaypointMissionState previousState, currentState;
    private final WaypointUploadProgress progress;
    private final DJIError error;

    public WaypointMissionUploadEvent(WaypointMissionState previousState, WaypointMissionState currentState,
                                      WaypointUploadProgress progress, DJIError error) {
        this.previousState = previousState;
        this.currentState = currentState;
        this.progress = progress;
        this.error = error;
    }

    public WaypointMissionState getPreviousState() { return previousState; }

    public WaypointMissionState getCurrentState() { return currentState; }

    public WaypointUploadProgress getProgress() { return progress; }

    public DJIError getError() { return error; }
}
