// Stand-in for the DJI SDK's WaypointExecutionProgress: plain value, not DJI's code.
package dji.common.mission.waypoint;

public class WaypointExecutionProgress {
    public int targetWaypointIndex;
    public boolean isWaypointReached;
    public WaypointMissionExecuteState executeState;
    public int totalWaypointCount;

    public WaypointExecutionProgress() {
    }
}
