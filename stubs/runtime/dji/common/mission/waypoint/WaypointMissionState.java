// Stand-in for the DJI SDK's WaypointMissionState: plain, not DJI's code. The states the stand-in
// mission operator moves through (compared by identity, as the app does).
package dji.common.mission.waypoint;

public final class WaypointMissionState {
    public static final WaypointMissionState DISCONNECTED = new WaypointMissionState("DISCONNECTED");
    public static final WaypointMissionState READY_TO_UPLOAD = new WaypointMissionState("READY_TO_UPLOAD");
    public static final WaypointMissionState UPLOADING = new WaypointMissionState("UPLOADING");
    public static final WaypointMissionState READY_TO_EXECUTE = new WaypointMissionState("READY_TO_EXECUTE");
    public static final WaypointMissionState EXECUTING = new WaypointMissionState("EXECUTING");

    private final String name;

    private WaypointMissionState(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
