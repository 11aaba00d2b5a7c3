/*
 * Turns the aircraft's heading by a set angle with virtual-stick commands, driven by
 * flight-controller OSD pushes that arrive over the EventBus. run enables virtual stick mode and
 * then starts the action. The first push records the starting yaw and backs up the control modes.
 * Each later push either sends another yaw command or, once the target holds, disables virtual
 * stick, restores the modes and finishes five seconds later. The turn has two phases: a relative
 * phase that spins at rotateSpeed while adding up the yaw travelled, then an absolute phase that
 * commands the final heading until it settles within STOP_OFFSET.
 */
package dji.sdk.mission.timeline.actions;

import dji.common.error.DJIError;
import dji.common.error.DJIMissionError;
import dji.common.error.DJISDKError;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.util.CommonCallbacks;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.error.AircraftYawActionError;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.functions.Action1;
import dji.thirdparty.rx.schedulers.Schedulers;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AircraftYawAction extends MissionAction {

    /**
     * Share of rotateSpeed by which the speed phase hands over early to angle mode, and also the
     * tolerance for that handover; with a speed of 20 the handover comes 10 degrees short of the
     * target.
     */
    private static final float THRESHOLD_SWITCH_FROM_SPEED_TO_ANGLE = 0.5F;
    /**
     * Largest circular gap to the target at which two readings in a row count as settled.
     */
    private static final float STOP_OFFSET = 0.1F;

    private int stopCounter;
    /**
     * Handle to this action that the SDK callbacks and the event handler go through; it is set on
     * each start.
     */
    private WeakReference<AircraftYawAction> target;
    /**
     * Holds the requested signed turn during the relative phase; checkYawAngle overwrites it with
     * an absolute heading in -180..180 at handover, which is why userAngle keeps the constructor
     * value.
     */
    private float angle;
    private float userAngle;
    private float rotateSpeed;
    private FlightController flightController;
    /**
     * True while spinning at a speed, false once checkYawAngle switches to angle mode.
     */
    private boolean isRelative = true;
    /**
     * Makes the first OSD push after a start record the baseline instead of issuing a command.
     */
    private boolean checkOnce;
    /**
     * Set once the target holds; each later push then goes to stopRotate.
     */
    private boolean isStop = false;
    private float lastRotateAngle;
    /**
     * Starts at 180 so the running total lives on the same +180 scale as realAngle and the
     * threshold.
     */
    private float totalRotateAngle;
    private float initialAngle;

    /**
     * Control modes saved on the first push and put back by stopRotate.
     */
    private RollPitchControlMode oldRollPitchControlMode;
    private YawControlMode oldYawControlMode;
    private VerticalControlMode oldVerticalControlMode;

    /**
     * Initializer for AircraftYawAction.
     * @param angle Angle to rotate by, relative to the aircraft's yaw angle when the action starts.
     * @param rotateSpeed Speed of the rotation action.
     */
    public AircraftYawAction(float angle, float rotateSpeed) {
        this.angle = angle;
        this.userAngle = angle;
        this.rotateSpeed = rotateSpeed;
    }

    @Override
    public void run() {
        startExecution();
    }

    @Override
    public void stop() {
        finishRun(null);
    }

    @Override
    protected void startListen() {
        // The guard keeps a repeated start from registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void stopListen() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    @Override
    public DJIError checkValidity() {
        // While the action is in the relative phase only the speed is checked; otherwise only the
        // angle range is checked.
        if (isRelative) {
            if (rotateSpeed < 0 || rotateSpeed > 100) {
                return AircraftYawActionError.INVALID_ROTATION_SPEED;
            }
        } else {
            if (angle > 180 || angle < -180) {
                return AircraftYawActionError.INVALID_ANGLE_VALUE;
            }
        }
        return null;
    }

    private void startExecution() {
        // Resets the phase and angle so a rerun starts again from the constructor values.
        restoreFlagVariables();
        flightController = getFlightController();
        if (flightController == null) {
            MissionControl.getInstance().onStartWithError(this, DJISDKError.DEVICE_NOT_FOUND);
        } else {
            target = new WeakReference<>(this);
            // startRun is only called after virtual stick mode is confirmed; a failure is reported
            // as a start error.
            flightController.setVirtualStickModeEnabled(true, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        if (target.get() != null) {
                            target.get().startRun();
                        }
                    } else {
                        MissionControl.getInstance().onStartWithError(target.get(), djiError);
                    }
                }
            });
        }
    }

    private void rotate() {
        // Roll, pitch and throttle stay at zero so only yaw changes.
        FlightControlData data = new FlightControlData(0f, 0f, 0f, 0f);
        flightController.setRollPitchControlMode(RollPitchControlMode.VELOCITY);
        flightController.setVerticalControlMode(VerticalControlMode.VELOCITY);
        if (isRelative) {
            flightController.setYawControlMode(YawControlMode.ANGULAR_VELOCITY);
            // In the relative phase the sign of the requested turn sets the direction of a
            // constant yaw rate.
            if (angle >= 0) {
                data.setYaw(rotateSpeed);
            } else {
                data.setYaw(-1 * rotateSpeed);
            }
        } else {
            flightController.setYawControlMode(YawControlMode.ANGLE);
            data.setYaw(angle);
        }


        // Only failures are handled here; on success the next OSD push decides what to send.
        flightController.sendVirtualStickFlightControlData(data, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError != null) {
                    if (target.get() != null) {
                        target.get().finishRun(djiError);
                    }
                }
            }
        });
    }

    private FlightController getFlightController() {
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        if (product != null && product instanceof Aircraft) {
            return ((Aircraft) product).getFlightController();
        }
        return null;
    }

    /**
     * Returns true only once angle mode has settled; the speed phase itself never returns true, it
     * only flips isRelative.
     */
    private boolean checkYawAngle(float currentAngle) {
        currentAngle += 180.f;
        float realAngle = angle + 180.f;

        if (isRelative) {
            boolean isReach = false;

            // A turn no larger than one speed step skips spinning and goes straight to angle mode.
            if (Math.abs(angle) <= rotateSpeed) {
                isReach = true;
            } else {
                float threshold;
                int direction = 1;
                float delta = currentAngle - lastRotateAngle;

                // Compensate the step when the yaw wraps around 0/360
                if (angle >= 0) {
                    threshold = (float) (realAngle - rotateSpeed * THRESHOLD_SWITCH_FROM_SPEED_TO_ANGLE);
                    // Example for a positive turn: last 350, current 10 gives delta -340, and
                    // adding 360 yields the true 20-degree step.
                    if (!(currentAngle >= 90 || lastRotateAngle < 270)) {
                        delta += 360.f;
                    }
                } else {
                    threshold = (float)(realAngle + rotateSpeed * THRESHOLD_SWITCH_FROM_SPEED_TO_ANGLE);
                    direction = -1;
                    if (!(currentAngle < 270 || lastRotateAngle > 90)) {
                        delta -= 360.f;
                    }
                }

                totalRotateAngle += delta;

                // Example: angle 90 with speed 20 gives realAngle 270 and threshold 260, so the
                // total starting at 180 hands over after about 80 degrees travelled.
                if (Math.abs(totalRotateAngle - threshold) < THRESHOLD_SWITCH_FROM_SPEED_TO_ANGLE
                        || totalRotateAngle * direction >= (threshold * direction)) {
                    isReach = true;
                }
            }
            if (isReach) {
                isRelative = false;
                // Example: a starting yaw of 170 gives initialAngle 350; a turn of 30 makes 380,
                // wrapped to 20, so angle becomes -160.
                float newAngle = initialAngle;
                newAngle += angle;

                while (newAngle < 0) {
                    newAngle += 360.f;
                }

                while (newAngle >= 360.f) {
                    newAngle -= 360.f;
                }

                angle = newAngle - 180.f;
            }
            lastRotateAngle = currentAngle;
        } else {
            // Circular distance: current 359 and target 1 give 358, reduced to 2.
            float abs = Math.abs(currentAngle - realAngle);
            abs = Math.min(abs, 360.f - abs);
            float lastAbs = Math.abs(lastRotateAngle - realAngle);
            lastAbs = Math.min(lastAbs, 360.f - lastAbs);
            // Needs an exact match, or the current and previous readings both within STOP_OFFSET,
            // so one passing reading does not stop the turn.
            if (abs == 0 || (abs <= STOP_OFFSET && lastAbs <= STOP_OFFSET)) {
                return true;
            } else {
                lastRotateAngle = currentAngle;
            }
        }
        return false;
    }

    private void stopRotate() {
        // The compareAndSet lets only one disable request go out, although pushes keep arriving
        // while isStop is set.
        if (canSendCommand.compareAndSet(true, false)) {
            flightController.setVirtualStickModeEnabled(false, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        restoreControlMode();
                        // The finish is delayed five seconds after the modes are restored; a
                        // failed disable goes through retryCommand instead.
                        Observable.just(true).delay(5, TimeUnit.SECONDS, Schedulers.computation()).subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                finishRun(null);
                            }
                        });
                    } else {
                        retryCommand(djiError);
                    }
                }
            });
        }
    }

    private void restoreControlMode() {
        getFlightController().setRollPitchControlMode(oldRollPitchControlMode);
        getFlightController().setYawControlMode(oldYawControlMode);
        getFlightController().setVerticalControlMode(oldVerticalControlMode);
    }

    private void backupControlMode() {
        oldRollPitchControlMode = getFlightController().getRollPitchControlMode();
        oldYawControlMode = getFlightController().getYawControlMode();
        oldVerticalControlMode = getFlightController().getVerticalControlMode();
    }

    private void restoreFlagVariables() {
        checkOnce = true;
        isStop = false;
        isRelative = true;
        angle = userAngle;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataOsdGetPushCommon mDJIFlightControllerCurrentState) {
        if (target.get() != null) {
            target.get().onReceivedOSDData(mDJIFlightControllerCurrentState);
        }
    }

    protected void onReceivedOSDData(DataOsdGetPushCommon mDJIFlightControllerCurrentState) {
        if (isRunning()) {
            // Any groundOrSky value other than 2 ends the action with AIRCRAFT_NOT_IN_THE_AIR.
            if (mDJIFlightControllerCurrentState.groundOrSky() != 2) {
                finishRun(DJIMissionError.AIRCRAFT_NOT_IN_THE_AIR);
            } else {
                if (isStop) {
                    stopRotate();
                } else {
                    // The raw yaw is scaled by 0.1; checkYawAngle and the baseline below shift it
                    // by 180 into a 0..360 scale.
                    float rotation = mDJIFlightControllerCurrentState.getYaw() * 0.1f;
                    if (checkOnce) {
                        checkOnce = false;
                        initialAngle = rotation + 180.f;
                        lastRotateAngle = rotation + 180.f;
                        totalRotateAngle = 180.f;
                        backupControlMode();
                    } else {
                        if (checkYawAngle(rotation)) {
                            stopCounter = 0;
                            isStop = true;
                        } else {
                            rotate();
                        }
                    }
                }
            }
        }
    }
}
