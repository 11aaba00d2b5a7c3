// Stand-in for the DJI SDK's IMU SensorState: plain, not DJI's code.
package dji.common.flightcontroller.imu;

public enum SensorState {
    NORMAL_BIAS, IN_MOTION, UNKNOWN
}
