// Stand-in for the DJI SDK's WaypointMissionGotoWaypointMode: plain, not DJI's code.
package dji.common.mission.waypoint;

public enum WaypointMissionGotoWaypointMode {
    SAFELY, POINT_TO_POINT
}
