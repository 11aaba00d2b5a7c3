// Stand-in for the DJI SDK's gimbal Rotation and its Builder: plain value, not DJI's code. An axis
// left unset keeps NO_ROTATION and is not moved.
package dji.common.gimbal;

public class Rotation {
    public static final float NO_ROTATION = Float.MAX_VALUE;

    private final RotationMode mode;
    private final float pitch, roll, yaw;

    private Rotation(Builder b) {
        mode = b.mode;
        pitch = b.pitch;
        roll = b.roll;
        yaw = b.yaw;
    }

    public RotationMode getMode() { return mode; }

    public float getPitch() { return pitch; }

    public float getRoll() { return roll; }

    public float getYaw() { return yaw; }

    public static final class Builder {
        private RotationMode mode = RotationMode.ABSOLUTE_ANGLE;
        private float pitch = NO_ROTATION, roll = NO_ROTATION, yaw = NO_ROTATION;

        public Builder() {
        }

        public Builder mode(RotationMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder pitch(float pitch) {
            this.pitch = pitch;
            return this;
        }

        public Rotation build() {
            return new Rotation(this);
        }
    }
}
