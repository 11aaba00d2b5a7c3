// Stand-in for the DJI SDK's WaypointMissionHeadingMode: plain, not DJI's code.
package dji.common.mission.waypoint;

public enum WaypointMissionHeadingMode {
    AUTO, USING_INITIAL_DIRECTION, CONTROL_BY_REMOTE_CONTROLLER, USING_WAYPOINT_HEADING
}
