// Stand-in for the DJI SDK's IMU CalibrationState: plain, not DJI's code.
package dji.common.flightcontroller.imu;

public enum CalibrationState {
    NONE, CALIBRATING, SUCCESSFUL, FAILED
}
