// Stand-in for the DJI SDK's gimbal RotationMode: plain, not DJI's code.
package dji.common.gimbal;

public enum RotationMode {
    RELATIVE_ANGLE, ABSOLUTE_ANGLE
}
