// Stand-in for the DJI SDK's FlyZoneManager: plain, not DJI's code. The app names the type only.
package dji.sdk.flightcontroller;

public class FlyZoneManager {
    private FlyZoneManager() {
    }
}
