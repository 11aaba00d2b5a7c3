// Stand-in for the DJI SDK's WaypointMissionFlightPathMode: plain, not DJI's code.
package dji.common.mission.waypoint;

public enum WaypointMissionFlightPathMode {
    NORMAL, CURVED
}
