// Stand-in for the DJI SDK's FlightOrientationMode: plain, not DJI's code.
package dji.common.flightcontroller;

public enum FlightOrientationMode {
    AIRCRAFT_HEADING, COURSE_LOCK, HOME_LOCK
}
