// Stand-in for the DJI SDK's FlightControllerState: plain snapshot, not DJI's code. The stand-in
// flight controller makes one on each update; the read-outs that follow from others (GPS level,
// ultrasonic height, height limit) are derived here.
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

/**
 * Holds one flight-controller snapshot. The GPS level, ultrasonic and vision use, and the height
 * limit are computed here from satellite count and altitude, and the orientation mode and several
 * flags are constant, unlike the DJI SDK, which reports each from the aircraft.
 */
public class FlightControllerState {
    private static final float MAX_FLIGHT_HEIGHT = 500f;
    private static final float ULTRASONIC_RANGE = 5f;

    private final boolean motorsOn, flying, goingHome, homeSet;
    private final GoHomeExecutionState goHomeExecutionState;
    private final LocationCoordinate2D homeLocation;
    private final LocationCoordinate3D aircraftLocation;
    private final Attitude attitude;
    private final float velocityX, velocityY, velocityZ;
    private final int satelliteCount, flightTimeInSeconds, goHomeHeight;
    private final String flightModeString;
    private final GoHomeAssessment goHomeAssessment;

    public FlightControllerState(boolean motorsOn, boolean flying, boolean goingHome,
                                 GoHomeExecutionState goHomeExecutionState, boolean homeSet,
                                 LocationCoordinate2D homeLocation, LocationCoordinate3D aircraftLocation,
                                 Attitude attitude, float velocityX, float velocityY, float velocityZ,
                                 int satelliteCount, int flightTimeInSeconds, int goHomeHeight,
                                 String flightModeString, GoHomeAssessment goHomeAssessment) {
        this.motorsOn = motorsOn;
        this.flying = flying;
        this.goingHome = goingHome;
        this.goHomeExecutionState = goHomeExecutionState;
        this.homeSet = homeSet;
        this.homeLocation = homeLocation;
        this.aircraftLocation = aircraftLocation;
        this.attitude = attitude;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.satelliteCount = satelliteCount;
        this.flightTimeInSeconds = flightTimeInSeconds;
        this.goHomeHeight = goHomeHeight;
        this.flightModeString = flightModeString;
        this.goHomeAssessment = goHomeAssessment;
    }

    public boolean areMotorsOn() { return motorsOn; }

    public boolean isFlying() { return flying; }

    public boolean isGoingHome() { return goingHome; }

    public GoHomeExecutionState getGoHomeExecutionState() { return goHomeExecutionState; }

    public boolean isHomeLocationSet() { return homeSet; }

    public LocationCoordinate2D getHomeLocation() { return homeLocation; }

    public LocationCoordinate3D getAircraftLocation() { return aircraftLocation; }

    public Attitude getAttitude() { return attitude; }

    /** North, east and down speeds in m/s. */
    public float getVelocityX() { return velocityX; }

    public float getVelocityY() { return velocityY; }

    public float getVelocityZ() { return velocityZ; }

    public int getSatelliteCount() { return satelliteCount; }

    public int getFlightTimeInSeconds() { return flightTimeInSeconds; }

    public int getGoHomeHeight() { return goHomeHeight; }

    public String getFlightModeString() { return flightModeString; }

    public GoHomeAssessment getGoHomeAssessment() { return goHomeAssessment; }

    public int getAircraftHeadDirection() { return (int) Math.round(attitude.yaw); }

    /**
     * Each level takes three satellites: 7 satellites gives 7 / 3 = 2, so LEVEL_2; 15 or more is
     * capped at LEVEL_5; 0 gives NONE.
     */
    public GPSSignalLevel getGPSSignalLevel() {
        return satelliteCount == 0 ? GPSSignalLevel.NONE
                : GPSSignalLevel.values()[Math.min(satelliteCount / 3, GPSSignalLevel.LEVEL_5.ordinal())];
    }

    public FlightOrientationMode getOrientationMode() { return FlightOrientationMode.AIRCRAFT_HEADING; }

    public boolean isUltrasonicBeingUsed() { return flying && aircraftLocation.getAltitude() < ULTRASONIC_RANGE; }

    public float getUltrasonicHeightInMeters() { return isUltrasonicBeingUsed() ? aircraftLocation.getAltitude() : 0f; }

    public boolean doesUltrasonicHaveError() { return false; }

    public boolean isVisionPositioningSensorBeingUsed() { return isUltrasonicBeingUsed(); }

    public boolean hasReachedMaxFlightHeight() { return aircraftLocation.getAltitude() >= MAX_FLIGHT_HEIGHT; }

    public boolean hasReachedMaxFlightRadius() { return false; }

    public boolean isFailsafeEnabled() { return false; }

    public boolean isIMUPreheating() { return false; }

    public boolean isMultipleModeOpen() { return false; }

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }
}
