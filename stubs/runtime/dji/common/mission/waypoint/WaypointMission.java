// Stand-in for the DJI SDK's WaypointMission and its Builder: plain value, not DJI's code. The
// limits checked are the SDK's published ones (2..99 waypoints, speeds up to 15 m/s).
package dji.common.mission.waypoint;

import dji.common.error.DJIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WaypointMission {
    public static final float MAX_FLIGHT_SPEED = 15f;
    public static final float MIN_FLIGHT_SPEED = 2f;
    public static final int MAX_WAYPOINT_COUNT = 99;
    public static final int MIN_WAYPOINT_COUNT = 2;

    private final float maxFlightSpeed, autoFlightSpeed;
    private final WaypointMissionHeadingMode headingMode;
    private final WaypointMissionFlightPathMode flightPathMode;
    private final WaypointMissionGotoWaypointMode gotoFirstWaypointMode;
    private final boolean exitMissionOnRCSignalLost;
    private final List<Waypoint> waypoints;

    private WaypointMission(Builder b) {
        maxFlightSpeed = b.maxFlightSpeed;
        autoFlightSpeed = b.autoFlightSpeed;
        headingMode = b.headingMode;
        flightPathMode = b.flightPathMode;
        gotoFirstWaypointMode = b.gotoFirstWaypointMode;
        exitMissionOnRCSignalLost = b.exitMissionOnRCSignalLost;
        waypoints = Collections.unmodifiableList(new ArrayList<>(b.waypoints));
    }

    public float getMaxFlightSpeed() { return maxFlightSpeed; }

    public float getAutoFlightSpeed() { return autoFlightSpeed; }

    public WaypointMissionHeadingMode getHeadingMode() { return headingMode; }

    public WaypointMissionFlightPathMode getFlightPathMode() { return flightPathMode; }

    public WaypointMissionGotoWaypointMode getGotoFirstWaypointMode() { return gotoFirstWaypointMode; }

    public boolean isExitMissionOnRCSignalLostEnabled() { return exitMissionOnRCSignalLost; }

    public List<Waypoint> getWaypointList() { return waypoints; }

    public int getWaypointCount() { return waypoints.size(); }

    /** Null when the mission can be flown. */
    public DJIError checkParameters() {
        // The SDK's checkParameters also rejects waypoint altitudes and distances between
        // waypoints outside its limits; this stub checks only the waypoint count, the two speeds,
        // each heading and each corner radius.
        if (waypoints.size() < MIN_WAYPOINT_COUNT || waypoints.size() > MAX_WAYPOINT_COUNT) {
            return DJIError.COMMON_PARAM_INVALID;
        }
        if (maxFlightSpeed < MIN_FLIGHT_SPEED || maxFlightSpeed > MAX_FLIGHT_SPEED
                || Math.abs(autoFlightSpeed) > maxFlightSpeed) {
            return DJIError.COMMON_PARAM_ILLEGAL;
        }
        for (Waypoint w : waypoints) {
            if (w.heading < -180 || w.heading > 180 || w.cornerRadiusInMeters < 0.2f || w.cornerRadiusInMeters > 1000f) {
                return DJIError.COMMON_PARAM_ILLEGAL;
            }
        }
        return null;
    }

    public static class Builder {
        private float maxFlightSpeed, autoFlightSpeed;
        private WaypointMissionHeadingMode headingMode = WaypointMissionHeadingMode.AUTO;
        private WaypointMissionFlightPathMode flightPathMode = WaypointMissionFlightPathMode.NORMAL;
        private WaypointMissionGotoWaypointMode gotoFirstWaypointMode = WaypointMissionGotoWaypointMode.SAFELY;
        private boolean exitMissionOnRCSignalLost;
        private final List<Waypoint> waypoints = new ArrayList<>();

        public Builder() {
        }

        public Builder maxFlightSpeed(float speed) {
            maxFlightSpeed = speed;
            return this;
        }

        public Builder autoFlightSpeed(float speed) {
            autoFlightSpeed = speed;
            return this;
        }

        public Builder headingMode(WaypointMissionHeadingMode mode) {
            headingMode = mode;
            return this;
        }

        public Builder flightPathMode(WaypointMissionFlightPathMode mode) {
            flightPathMode = mode;
            return this;
        }

        public Builder gotoFirstWaypointMode(WaypointMissionGotoWaypointMode mode) {
            gotoFirstWaypointMode = mode;
            return this;
        }

        public Builder setExitMissionOnRCSignalLostEnabled(boolean enabled) {
            exitMissionOnRCSignalLost = enabled;
            return this;
        }

        public Builder addWaypoint(Waypoint waypoint) {
            waypoints.add(waypoint);
            return this;
        }

        public WaypointMission build() {
            return new WaypointMission(this);
        }
    }
}
