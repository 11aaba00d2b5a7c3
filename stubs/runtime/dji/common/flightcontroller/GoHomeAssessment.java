// Stand-in for the DJI SDK's GoHomeAssessment: plain value, not DJI's code. The stand-in flight
// controller fills it from the distance and height to home and the battery charge.
package dji.common.flightcontroller;

public final class GoHomeAssessment {
    private final int remainingFlightTime;
    private final int timeNeededToGoHome;
    private final int timeNeededToLand;
    private final int batteryPercentageNeededToGoHome;
    private final float maxRadiusAircraftCanFlyAndGoHome;

    public GoHomeAssessment(int remainingFlightTime, int timeNeededToGoHome, int timeNeededToLand,
                            int batteryPercentageNeededToGoHome, float maxRadiusAircraftCanFlyAndGoHome) {
        this.remainingFlightTime = remainingFlightTime;
        this.timeNeededToGoHome = timeNeededToGoHome;
        this.timeNeededToLand = timeNeededToLand;
        this.batteryPercentageNeededToGoHome = batteryPercentageNeededToGoHome;
        this.maxRadiusAircraftCanFlyAndGoHome = maxRadiusAircraftCanFlyAndGoHome;
    }

    public int getRemainingFlightTime() {
        return remainingFlightTime;
    }

    public int getTimeNeededToGoHome() {
        return timeNeededToGoHome;
    }

    public int getTimeNeededToLandFromCurrentHeight() {
        return timeNeededToLand;
    }

    public int getBatteryPercentageNeededToGoHome() {
        return batteryPercentageNeededToGoHome;
    }

    public float getMaxRadiusAircraftCanFlyAndGoHome() {
        return maxRadiusAircraftCanFlyAndGoHome;
    }
}
