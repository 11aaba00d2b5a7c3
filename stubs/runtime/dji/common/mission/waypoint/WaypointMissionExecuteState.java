// Stand-in for the DJI SDK's WaypointMissionExecuteState: plain, not DJI's code.
package dji.common.mission.waypoint;

public enum WaypointMissionExecuteState {
    INITIALIZING, MOVING, CURVE_MODE_MOVING
}
