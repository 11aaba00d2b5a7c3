// Stand-in for the DJI SDK's Waypoint: plain value, not DJI's code. Only the fields the app sets.
package dji.common.mission.waypoint;

import dji.common.model.LocationCoordinate2D;

public class Waypoint {
    public LocationCoordinate2D coordinate;
    /** Metres above the take-off point. */
    public float altitude;
    /** Degrees, -180..180; used with USING_WAYPOINT_HEADING. */
    public int heading;
    public float cornerRadiusInMeters = 0.2f;

    public Waypoint(double latitude, double longitude, float altitude) {
        this.coordinate = new LocationCoordinate2D(latitude, longitude);
        this.altitude = altitude;
    }
}
