// Stand-in for the DJI SDK's WaypointMissionDownloadEvent: plain, not DJI's code. The app takes it
// as a listener parameter only; the stand-in never downloads a mission.
package dji.common.mission.waypoint;

public class WaypointMissionDownloadEvent {
    private WaypointMissionDownloadEvent() {
    }
}
