/*
 * Defines the common base for diagnostics handlers and the table of numeric diagnosis codes they
 * use. A subclass builds its current list of DJIDiagnostics in getDiagnostics and calls
 * notifyDiagnosisUpdate so the one listener given at construction can re-read that list. The codes
 * come in blocks of a thousand, and each block shares a name prefix: 1xxx camera, 2xxx gimbal,
 * 3xxx battery, and so on up to 9xxx vision. arraysEqual is a package-level helper for comparing
 * boolean flag arrays.
 */
package dji.internal.diagnostics;

import dji.sdk.base.DJIDiagnostics;

import java.util.List;

public abstract class DiagnosticsBaseHandler {
    /**
     * May be null; notifyDiagnosisUpdate checks for that before calling it.
     */
    protected DiagnosticsListener listener;

    public enum DJIDiagnosisCodes {
        CameraUpgradeError(1001),
        CameraSensorError(1002),
        CameraOverHeat(1003),
        CameraEncryptionError(1004),
        CameraNoSDCard(1005),
        CameraSDCardError(1006),
        CameraSDCardNoSpace(1007),
        CameraSDCardFull(1008),
        CameraSDCardReadOnly(1009),
        CameraSDCardNotFormatted(1010),
        GimbalGyroscopeError(2001),
        GimbalPitchError(2002),
        GimbalRollError(2003),
        GimbalYawError(2004),
        GimbalConnectToFCError(2005),
        BatteryDischargeOverCurrent(3001),
        BatteryDischargeOverHeat(3002),
        BatteryLowTemperature(3003),
        BatteryCellBroken(3004),
        BatteryNeedStudy(3005),
        BatteryIllegal(3006),
        SingleBatteryMode(3007),
        FakeBatteryMode(3008),
        RemoteControllerFPGAError(4001),
        RemoteControllerTransmitterError(4002),
        RemoteControllerBatteryError(4003),
        RemoteControllerGPSError(4004),
        RemoteControllerEncryptionError(4005),
        RemoteControllerNeedCalibration(4006),
        RemoteControllerBatteryLow(4007),
        RemoteControllerIdleTooLong(4008),
        RemoteControllerReset(4009),
        RemoteControllerOverHeat(4010),
        CentralBoardConnectToBatteryError(5001),
        CentralBoardConnectToGPSError(5002),
        CentralBoardConnectToFCError(5003),
        VideoDecoderEncryptionError(6001),
        VideoDecoderConnectToDeserializerError(6002),
        AirEncoderError(7001),
        AirEncoderUpgrade(7002),
        FlightControllerIMUNeedCalibration(8001),
        FlightControllerIMUCalibrationIncomplete(8002),
        FlightControllerIMUDataError(8003),
        FlightControllerIMUError(8004),
        FlightControllerIMUInitFailed(8005),
        FlightControllerBarometerInitFailed(8006),
        FlightControllerBarometerError(8007),
        FlightControllerAccelerometerInitFailed(8008),
        FlightControllerGyroscopeError(8009),
        FlightControllerAttitudeError(8010),
        FlightControllerDataRecordError(8011),
        FlightControllerTakeoffFailed(8012),
        FlightControllerSystemError(8013),
        FlightControllerImuHeating(8014),
        FlightControllerCompassAbnormal(8015),
        FlightControllerCompassNeedRestart(8016),
        FlightControllerMisuseWrongPropellers(8017),
        VisionPropellerGuard(9001),
        VisionSensorError(9002),
        VisionSensorCalibrationError(9003),
        VisionSensorCommunicationError(9004),
        VisionSystemError(9005);
        
        /**
         * The numeric code; each constant's code is distinct, so find can match on it alone.
         */
        private int value;

        private DJIDiagnosisCodes(int value) {
            this.value = value;
        }

        public boolean matches(int value) {
            return this.value == value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals the
         * argument. An unknown code such as 42 matches nothing and falls back to
         * CameraUpgradeError rather than null, so callers cannot tell an unknown code from 1001.
         */
        public static DJIDiagnosisCodes find(int value) {
            DJIDiagnosisCodes ret = CameraUpgradeError;
            for (int index = 0; index < values().length; index++) {
                if (values()[index].matches(value)) {
                    return values()[index];
                }
            }
            return ret;
        }
    }

    public abstract List<DJIDiagnostics> getDiagnostics();

    public DiagnosticsBaseHandler(DiagnosticsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false if either array is null or the lengths differ, so two null arrays compare as
     * unequal. Otherwise it compares element by element: {true,false} against {true,false} gives
     * true, and {true,false} against {true,true} gives false at index 1.
     */
    static boolean arraysEqual(boolean[] arr1, boolean[] arr2) {
        if (arr1 == null || arr2 == null || arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr2.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when no listener was supplied.
     */
    public void notifyDiagnosisUpdate() {
        if (this.listener != null) {
            this.listener.onDiagnosisUpdate();
        }
    }
}
