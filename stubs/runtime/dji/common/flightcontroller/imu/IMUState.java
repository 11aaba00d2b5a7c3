// Stand-in for the DJI SDK's IMUState: plain value, not DJI's code. The stand-in aircraft has one
// IMU, so there are no sub-IMU states.
package dji.common.flightcontroller.imu;

public class IMUState {
    private final SensorState sensorState;
    private final boolean connected;

    public IMUState(SensorState sensorState, boolean connected) {
        this.sensorState = sensorState;
        this.connected = connected;
    }

    public SensorState getAccelerometerState() {
        return sensorState;
    }

    public SensorState getGyroscopeState() {
        return sensorState;
    }

    public int getCalibrationProgress() {
        return 0;
    }

    public CalibrationState getCalibrationState() {
        return CalibrationState.NONE;
    }

    public IMUState[] getSubIMUState() {
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface Callback {
        void onUpdate(IMUState state);
    }
}
