// Stand-in for the DJI SDK's GimbalMode: plain, not DJI's code.
package dji.common.gimbal;

public enum GimbalMode {
    FREE, FPV, YAW_FOLLOW
}
