// Stand-in for the DJI SDK's Aircraft: plain, lets the app run without an aircraft; not DJI's code.
// A test or the start makes one with the public constructor (it is then the aircraft on the USB
// link, which mission control and the video feed serve) and hands it to the app through the SDK
// callback the app implements: DJISDKManagerWrapper.getInstance().onProductConnect(aircraft).
package dji.sdk.products;

import dji.common.product.Model;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.remotecontroller.RemoteController;

import java.util.Collections;

public class Aircraft extends BaseProduct {
    private static final int BATTERY_CELLS = 4;
    private static Aircraft onUsbLink;

    private final FlightController flightController;

    /**
     * Stand-in only: a powered aircraft on the ground at (latitude, longitude), with one battery,
     * a camera named cameraDisplayName (one of Camera's DisplayName constants) and satelliteCount
     * GPS satellites (fewer than 6: no fix, so no home point).
     */
    public Aircraft(Model model, String cameraDisplayName, int satelliteCount, double latitude, double longitude) {
        super(model, new Camera(cameraDisplayName), new Gimbal(),
                Collections.singletonList(new Battery(0, BATTERY_CELLS)));
        flightController = new FlightController(satelliteCount, latitude, longitude);
        components.add(0, flightController);
        onUsbLink = this;
    }

    /** Stand-in only: the aircraft last powered on, or null. */
    public static Aircraft onUsbLink() {
        return onUsbLink;
    }

    public FlightController getFlightController() {
        return flightController;
    }

    /** The stand-in has no remote controller component. */
    public RemoteController getRemoteController() {
        return null;
    }
}
