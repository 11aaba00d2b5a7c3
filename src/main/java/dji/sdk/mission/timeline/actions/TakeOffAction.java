/*
 * Drives an aircraft take-off as one timeline mission step. willRun looks up the flight
 * controller, and run asks it to take off, passing control to startRun on success or when the
 * aircraft is already in the air. startListen registers this object for OSD push events and
 * records the start time. Each event then checks whether take-off has completed or timed out. stop
 * cancels the take-off and ends the action, and stopListen unregisters from the event bus.
 */
package dji.sdk.mission.timeline.actions;

import dji.common.error.DJIError;
import dji.common.error.DJIFlightControllerError;
import dji.common.error.DJISDKError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightMode;
import dji.common.util.CommonCallbacks;
import dji.keysdk.callback.KeyListener;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public class TakeOffAction extends MissionAction {

    private FlightController flightController;
    /**
     * In seconds. It is compared against elapsed milliseconds divided by 1000, using integer
     * division.
     */
    private final long TAKE_OFF_TIME_OUT = 30;
    private long startTime;

    private KeyListener listener;
    private KeyListener modeListener;


    public TakeOffAction(){
    }

    @Override
    public void run() {
        if (flightController != null) {
            flightController.startTakeoff(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    // ALREADY_IN_THE_AIR is treated as success, so an aircraft that is already
                    // airborne goes straight to listening instead of failing.
                    if(error != null && error != DJIFlightControllerError.ALREADY_IN_THE_AIR){
                        MissionControl.getInstance().onStartWithError(TakeOffAction.this, error);
                    }else{
                        startRun();
                    }
                }
            });
        } else {
            MissionControl.getInstance().onStartWithError(TakeOffAction.this, DJISDKError.DEVICE_NOT_FOUND);
        }
    }

    @Override
    protected void startListen() {
        // The guard keeps a repeated start from registering the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Set here so the time-out counts from when listening begins, not from when the take-off
        // command was sent.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        if (flightController != null) {
            flightController.cancelTakeoff(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    // A successful cancel ends the action normally, with no error.
                    if(error == null){
                        finishRun(null);
                    }else{
                        MissionControl.getInstance().onStopWithError(TakeOffAction.this, error);
                    }
                }
            });
        } else {
            MissionControl.getInstance().onStopWithError(TakeOffAction.this, DJISDKError.DEVICE_NOT_FOUND);
        }
    }

    @Override
    protected void stopListen() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void willRun() {
        // Without a connected Aircraft there is no flight controller, and run() reports DEVICE_NOT_FOUND.
        Object product = DJISDKManager.getInstance().getProduct();
        flightController = product instanceof Aircraft ? ((Aircraft)product).getFlightController() : null;
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    @Override
    public DJIError checkValidity() {
        // No preconditions are checked, so the action is always reported as valid.
        return null;
    }

    // Finishes once the aircraft is airborne above 1 m after take-off, or when the time-out (in seconds) has passed.
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(final DataOsdGetPushCommon aircraftState){
        if(flightController != null){
            FlightControllerState fcState = flightController.getState();
            // Both modes are excluded so the action does not finish while the take-off sequence is
            // still running, even above 1 m.
            if(fcState.getFlightMode() != FlightMode.AUTO_TAKEOFF && fcState.getFlightMode() != FlightMode.MOTORS_JUST_STARTED && fcState.isFlying() && fcState.getAircraftLocation().getAltitude() > 1){
                finishRun(null);
            }else if((System.currentTimeMillis() - startTime)/1000 > TAKE_OFF_TIME_OUT){
                // After the time-out, any flying aircraft counts as success; only a grounded one
                // reports COMMON_TIMEOUT.
                if(fcState.isFlying()){
                    finishRun(null);
                }else{
                    finishRun(DJISDKError.COMMON_TIMEOUT);
                }
            }
        }
    }



}
