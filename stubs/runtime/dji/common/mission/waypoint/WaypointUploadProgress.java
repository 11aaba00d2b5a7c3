// Stand-in for the DJI SDK's WaypointUploadProgress: plain value, not DJI's code.
package dji.common.mission.waypoint;

public class WaypointUploadProgress {
    public int uploadedWaypointIndex;
    public int totalWaypointCount;

    public WaypointUploadProgress() {
    }
}
