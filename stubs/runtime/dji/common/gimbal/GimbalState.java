// Stand-in for the DJI SDK's GimbalState: plain snapshot, not DJI's code.
package dji.common.gimbal;

/**
 * The mode is fixed at YAW_FOLLOW, and calibration and the roll and yaw stops are constant here.
 * Pitch-at-stop is checked against the given pitch stops, unlike the state DJI's gimbal reports.
 */
public class GimbalState {
    private final Attitude attitude;
    private final boolean attitudeReset;
    private final float minPitch, maxPitch;

    /** minPitch and maxPitch are the pitch stops of the gimbal. */
    public GimbalState(Attitude attitude, boolean attitudeReset, float minPitch, float maxPitch) {
        this.attitude = attitude;
        this.attitudeReset = attitudeReset;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
    }

    public Attitude getAttitudeInDegrees() { return attitude; }

    public float getRollFineTuneInDegrees() { return 0f; }

    public GimbalMode getMode() { return GimbalMode.YAW_FOLLOW; }

    public boolean isAttitudeReset() { return attitudeReset; }

    public boolean isCalibrating() { return false; }

    public boolean isCalibrationSuccessful() { return false; }

    public boolean isPitchAtStop() { return attitude.getPitch() <= minPitch || attitude.getPitch() >= maxPitch; }

    public boolean isRollAtStop() { return false; }

    public boolean isYawAtStop() { return false; }

    public interface Callback {
        void onUpdate(GimbalState state);
    }
}
