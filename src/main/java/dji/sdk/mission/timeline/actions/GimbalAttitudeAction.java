/*
 * Turns the gimbal to a target attitude as a mission action and decides when it has arrived, needs
 * a resend, or has timed out. willRun or checkValidity looks up the gimbal and its per-axis
 * capabilities. run starts the action and sends one absolute-angle rotation; a check one second
 * later calls retryCommand if the attitude has not moved. Key listeners on the gimbal mode and
 * attitude feed each change into onGimbalAttitudeUpdated. That method first forces YAW_FOLLOW when
 * yaw is adjustable, then compares each enabled axis with the target and ends the action on
 * success or after the timeout. An axis set to DISABLE is left out of every comparison.
 */
package dji.sdk.mission.timeline.actions;

import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.common.gimbal.Attitude;
import dji.common.gimbal.CapabilityKey;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.util.CommonCallbacks;
import dji.common.util.DJIParamCapability;
import dji.common.util.DJIParamMinMaxCapability;
import dji.keysdk.GimbalKey;
import dji.keysdk.KeyManager;
import dji.keysdk.callback.KeyListener;
import dji.sdk.base.BaseProduct;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.error.GimbalAttitudeActionError;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.functions.Action1;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class GimbalAttitudeAction extends MissionAction {

    /**
     * Axis value meaning "ignore this axis" in every comparison and range check; it is still
     * passed as is into the Rotation.
     */
    public static final float DISABLE = Float.MAX_VALUE;

    private Attitude targetAttitude;

    private Gimbal gimbal;

    /**
     * Time the latest rotation command was sent; the timeout is measured from it.
     */
    private long lastDate;
    private KeyListener listener;
    private KeyListener attitudeListener;
    /**
     * Capability flags filled by willRun; they stay false if no gimbal was found there.
     */
    private boolean isPitchAvailable;
    private boolean isRollAvailable;
    private boolean isYawAvailable;
    /**
     * Tolerance used by checkAndRetry, both for reaching the target and for deciding whether the
     * gimbal moved at all.
     */
    private static final float ATTITUDE_DEVIATION = 0.2f;
    /**
     * Per-axis tolerance used by the listener path.
     */
    private static final float GIMBAL_ROTATE_THRESHOLD = 0.5f;
    /**
     * Timeout counted after completionTime has already passed.
     */
    private static final float GIMBAL_ROTATE_TIMEOUT = 5;//seconds
    private static final float DEFAULT_COMPLETION_TIME = 1f;
    private double completionTime;
    /**
     * Cleared by checkAndRetry when the gimbal did not move, so the next attitude update sends the
     * rotation again.
     */
    private boolean isGimbalRotateStarted;
    /**
     * Counts down on each YAW_FOLLOW attempt.
     */
    private int retryTime = 3;
    /**
     * Set before each setMode request so updates arriving while it is pending do not send more;
     * the callback clears it on error so the next update retries.
     */
    private boolean isYawFollowModeSetSucceeded;

    /**
     * Initializer for GimbalAttitudeAction
     * @param attitude The gimbal's target attitude.
     */
    public GimbalAttitudeAction(Attitude attitude) {
        this.targetAttitude = attitude;
        this.completionTime = DEFAULT_COMPLETION_TIME;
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
        // Both listeners do the same thing: any change to mode or attitude re-reads both cached
        // values together.
        listener = new KeyListener() {
            @Override
            public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                getCacheKeyValue();
            }
        };
        attitudeListener = new KeyListener() {
            @Override
            public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                getCacheKeyValue();
            }
        };
        KeyManager.getInstance().addListener(GimbalKey.create("Mode"), listener);
        KeyManager.getInstance().addListener(GimbalKey.create("AttitudeInDegrees"), attitudeListener);
    }

    @Override
    protected void stopListen() {
        // Only listener is tested because startListen assigns both listeners together.
        if (listener != null) {
            KeyManager.getInstance().removeListener(listener);
            KeyManager.getInstance().removeListener(attitudeListener);
        }
    }

    @Override
    public void willRun() {
        gimbal = getGimbal();
        if (gimbal != null) {
            isYawAvailable = ((DJIParamCapability) gimbal.getCapabilities().get(CapabilityKey.ADJUST_YAW)).isSupported();
            isRollAvailable = ((DJIParamCapability) gimbal.getCapabilities().get(CapabilityKey.ADJUST_ROLL)).isSupported();
            isPitchAvailable = ((DJIParamCapability) gimbal.getCapabilities().get(CapabilityKey.ADJUST_PITCH)).isSupported();
        }
    }

    @Override
    protected void getCacheKeyValue() {
        // Either cached value may be null; a null attitude sends onGimbalAttitudeUpdated into its
        // restart branch.
        Object attitude = KeyManager.getInstance().getValue(GimbalKey.create("AttitudeInDegrees"));
        GimbalMode gimbalMode = (GimbalMode) KeyManager.getInstance().getValue(GimbalKey.create("Mode"));
        onGimbalAttitudeUpdated(new GimbalState.Builder().mode(gimbalMode).attitudeInDegrees((Attitude) attitude).build());

    }

    @Override
    public boolean isPausable() {
        return false;
    }

    private void setGimbalWorkMode() {
        // Example: starting from 3, the fourth call leaves -1 and ends the action with
        // COMMON_TIMEOUT.
        retryTime--;
        if (retryTime < 0) {
            finishRun(DJISDKError.COMMON_TIMEOUT);
        } else {
            isYawFollowModeSetSucceeded = true;
            gimbal.setMode(GimbalMode.YAW_FOLLOW, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        isYawFollowModeSetSucceeded = false;
                    }
                }
            });
        }
    }

    private void onGimbalAttitudeUpdated(GimbalState gimbalState) {
        if (!isRunning()) return;
        // The mode gate applies only when yaw is adjustable; otherwise the attitude is checked
        // whatever the mode.
        if (isYawAvailable && gimbalState.getMode() != GimbalMode.YAW_FOLLOW) {
            if (isYawFollowModeSetSucceeded == false) {
                setGimbalWorkMode();
            }
        } else {
            // If no rotation is in progress or the attitude is unknown, the rotation is sent
            // again, which also restarts the timer.
            if (isGimbalRotateStarted && gimbalState.getAttitudeInDegrees() != null) {
                float currentPitch = gimbalState.getAttitudeInDegrees().getPitch();
                float currentYaw = gimbalState.getAttitudeInDegrees().getYaw();
                float currentRoll = gimbalState.getAttitudeInDegrees().getRoll();

                boolean pitchResult;
                // An unsupported or DISABLE axis counts as reached.
                if (isPitchAvailable && targetAttitude.getPitch() != DISABLE) {
                    pitchResult = Math.abs(currentPitch - targetAttitude.getPitch()) <= GIMBAL_ROTATE_THRESHOLD;
                } else {
                    pitchResult = true;
                }

                boolean yawResult;
                if (isYawAvailable && targetAttitude.getYaw() != DISABLE) {
                    yawResult = Math.abs(currentYaw - targetAttitude.getYaw()) <= GIMBAL_ROTATE_THRESHOLD;
                } else {
                    yawResult = true;
                }

                boolean rollResult;
                if (isRollAvailable && targetAttitude.getRoll() != DISABLE) {
                    rollResult = Math.abs(currentRoll - targetAttitude.getRoll()) <= GIMBAL_ROTATE_THRESHOLD;
                } else {
                    rollResult = true;
                }

                if (pitchResult && yawResult && rollResult) {
                    finishRun(null);
                } else {
                    long now = System.currentTimeMillis();
                    // Example: with completionTime 1 the timeout fires once 6000 ms have passed
                    // since the last command (6000 - 1000 = 5000).
                    float timeCost =  (float) (Math.abs(now - lastDate) - completionTime * 1000);
                    if (timeCost >= GIMBAL_ROTATE_TIMEOUT * 1000) {
                        // On timeout, a reached pitch with a missed yaw still ends without error;
                        // any other miss ends with COMMON_TIMEOUT.
                        if (pitchResult && !yawResult) {
                            finishRun(null);
                        } else {
                            finishRun(DJISDKError.COMMON_TIMEOUT);
                        }
                    }
                }

            } else {
                startRotateGimbal();
            }
        }

    }

    private void startExecution() {
        // gimbal must already be set by willRun or checkValidity; startRun comes before the
        // rotation is sent.
        if (gimbal != null) {
            startRun();
            startRotateGimbal();
        } else {
            MissionControl.getInstance().onStartWithError(this, DJISDKError.DEVICE_NOT_FOUND);
        }
    }

    private Gimbal getGimbal() {
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        if (product != null) {
            return product.getGimbal();
        }
        return null;
    }

    private void startRotateGimbal() {
        isGimbalRotateStarted = true;
        lastDate = System.currentTimeMillis();
        if (gimbal != null) {
            // completionTime is passed as the rotation time, in the same unit the timeout
            // multiplies by 1000.
            Rotation rotation = new Rotation.Builder().mode(RotationMode.ABSOLUTE_ANGLE).pitch(targetAttitude.getPitch()).
                    roll(targetAttitude.getRoll()).yaw(targetAttitude.getYaw()).time(completionTime).build();
            gimbal.rotate(rotation, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        finishRun(djiError);
                    } else {
                        // A successful callback only means the command was accepted; checkAndRetry
                        // then checks that the gimbal really moves.
                        checkAndRetry();
                    }
                }
            });
        }
    }

    private void checkAndRetry() {
        // Snapshot of the attitude before the check; if none is cached, no check is scheduled.
        Object value = KeyManager.getInstance().getValue(GimbalKey.create("AttitudeInDegrees"));
        if (value != null) {
            final Attitude startAttitude = (Attitude) value;
            // One second later it compares the new attitude with the target and with the snapshot.
            Observable.just(true).delay(1, TimeUnit.SECONDS, Schedulers.computation()).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (isRunning()) {
                            Object obj = KeyManager.getInstance().getValue(GimbalKey.create("AttitudeInDegrees"));
                            Attitude attitude = (Attitude) obj;
                            //already reach target attitude
                            if (equalsInDeviation(attitude, targetAttitude, ATTITUDE_DEVIATION)) {
                                finishRun(null);
                            } else {
                                //check if the value changes
                                if (startAttitude.equals(attitude) ||
                                        equalsInDeviation(startAttitude, attitude, ATTITUDE_DEVIATION)) {
                                    isGimbalRotateStarted = false;
                                    retryCommand(DJIError.COMMON_EXECUTION_FAILED);
                                }
                            }
                        }
                    }
                });
        }
    }

    public boolean equalsInDeviation(Attitude in, Attitude target, float deviation) {
        // Returns false on null; axes where either side is DISABLE are skipped, so two all-DISABLE
        // attitudes count as equal.
        if (in == null || target == null) return false;
        if (in.getPitch() != DISABLE && target.getPitch() != DISABLE) {
            if (Math.abs(in.getPitch() - target.getPitch()) > deviation) {
                return false;
            }
        }
        if (in.getRoll() != DISABLE && target.getRoll() != DISABLE) {
            if (Math.abs(in.getRoll() - target.getRoll()) > deviation) {
                return false;
            }
        }
        if (in.getYaw() != DISABLE && target.getYaw() != DISABLE) {
            if (Math.abs(in.getYaw() - target.getYaw()) > deviation) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DJIError checkValidity() {
        // Also assigns gimbal, so a passing validity check prepares startExecution.
        gimbal = getGimbal();
        if (gimbal != null && gimbal.getCapabilities() != null) {
            float min, max;
            // Yaw and pitch limits are read even when that axis is DISABLE; roll limits are read
            // only when roll is set.
            min = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_YAW)).getMin().floatValue();
            max = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_YAW)).getMax().floatValue();
            if (targetAttitude.getYaw() != DISABLE) {
                if (targetAttitude.getYaw() > max || targetAttitude.getYaw() < min) {
                    return GimbalAttitudeActionError.YAW_OUTSIDE_MAX_CAPABILITIES;
                }
            }
            min = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_PITCH)).getMin().floatValue();
            max = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_PITCH)).getMax().floatValue();
            if (targetAttitude.getPitch() != DISABLE) {
                if (targetAttitude.getPitch() < min || targetAttitude.getPitch() > max) {
                    return GimbalAttitudeActionError.PITCH_OUTSIDE_MAX_CAPABILITIES;
                }
            }
            if (targetAttitude.getRoll() != DISABLE) {
                min = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_ROLL)).getMin().floatValue();
                max = ((DJIParamMinMaxCapability)gimbal.getCapabilities().get(CapabilityKey.ADJUST_ROLL)).getMax().floatValue();
                if (targetAttitude.getRoll() < min || targetAttitude.getRoll() > max) {
                    return GimbalAttitudeActionError.ROLL_OUTSIDE_MAX_CAPABILITIES;
                }
            }
            // A completion time of zero passes; only negative values are rejected.
            if (completionTime < 0) {
                return GimbalAttitudeActionError.COMPLETION_TIME_INVALID;
            }

        } else {
            // A missing gimbal or capability map is reported as DEVICE_NOT_FOUND.
            return DJISDKError.DEVICE_NOT_FOUND;
        }


        return null;
    }

    /**
     * Changes both the rotation time sent to the gimbal and the point at which the timeout starts
     * counting.
     */
    public void setCompletionTime(double completionTime) {
        this.completionTime = completionTime;
    }

    public double getCompletionTime() {
        return completionTime;
    }

    public Attitude getTargetAttitude() {
        return targetAttitude;
    }
}
