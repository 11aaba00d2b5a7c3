// Stand-in for the DJI SDK's MissionControl: plain, not DJI's code. One per process, as in the SDK.
package dji.sdk.mission;

import dji.sdk.mission.waypoint.WaypointMissionOperator;

public class MissionControl {
    private static final MissionControl INSTANCE = new MissionControl();

    private final WaypointMissionOperator waypointMissionOperator = new WaypointMissionOperator();

    private MissionControl() {
    }

    public static MissionControl getInstance() {
        return INSTANCE;
    }

    public WaypointMissionOperator getWaypointMissionOperator() {
        return waypointMissionOperator;
    }
}
