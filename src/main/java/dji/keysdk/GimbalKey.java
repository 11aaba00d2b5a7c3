/*
 * Names gimbal parameters as string constants and turns one into a GimbalKey wrapping a
 * DJISDKCacheKey that KeyHelper.get builds under the "Gimbal" component. create(param) fills in
 * index 0, while create(param, index) lets the caller choose the index. Both funnel into
 * createWithCacheKey, the only caller of the private constructor. GimbalParamKey is checked by
 * lint alone, so any string reaches KeyHelper at runtime.
 */
package dji.keysdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The constructor is private, so instances are obtained only from the static create methods.
 */
public class GimbalKey extends DJIKey {

    /**
     * Every constant declared below appears in this list. With CLASS retention the annotation is a
     * lint check on the param of create and has no effect when the app runs.
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({ATTITUDE_IN_DEGREES,
            FINE_TUNE_ROLL_IN_DEGREES,
            ROLL_FINE_TUNE_IN_DEGREES,
            CONTROLLER_MODE,
            YAW_ANGLE_WITH_AIRCRAFT_IN_DEGREE,
            MODE,
            START_BALANCE_TEST,
            IS_TESTING_BALANCE,
            IS_ROLL_AT_STOP,
            IS_PITCH_AT_STOP,
            IS_YAW_AT_STOP,
            IS_ATTITUDE_RESET,
            IS_MOTOR_OVER_LOADED,
            ROLL_TEST_RESULT,
            PITCH_TEST_RESULT,
            BALANCE_STATE,
            CHARGE_REMAINING_IN_PERCENT,
            MOVEMENT_SETTINGS_PROFILE,
            MOTOR_ENABLED,
            IS_MOBILE_DEVICE_MOUNTED,
            IS_CALIBRATING,
            IS_CALIBRATION_SUCCESSFUL,
            CALIBRATION_PROGRESS,
            RESET_GIMBAL,
            START_CALIBRATION,
            RESTORE_FACTORY_SETTINGS,
            CAPABILITIES,
            TOGGLE_SELFIE,
            PITCH_DOWN_ENDPOINT,
            PITCH_UP_ENDPOINT,
            YAW_LEFT_ENDPOINT,
            YAW_RIGHT_ENDPOINT,
            PITCH_MOTOR_CONTROL_STRENGTH,
            PITCH_MOTOR_CONTROL_STIFFNESS,
            PITCH_MOTOR_CONTROL_GYRO_FILTERING_FACTOR,
            PITCH_MOTOR_CONTROL_PRE_CONTROL,
            ROLL_MOTOR_CONTROL_STRENGTH,
            ROLL_MOTOR_CONTROL_STIFFNESS,
            ROLL_MOTOR_CONTROL_GYRO_FILTERING_FACTOR,
            ROLL_MOTOR_CONTROL_PRE_CONTROL,
            YAW_MOTOR_CONTROL_STRENGTH,
            YAW_MOTOR_CONTROL_STIFFNESS,
            YAW_MOTOR_CONTROL_GYRO_FILTERING_FACTOR,
            YAW_MOTOR_CONTROL_PRE_CONTROL,
            PITCH_INVERTED_CONTROL_ENABLED,
            YAW_INVERTED_CONTROL_ENABLED,
            PITCH_RANGE_EXTENSION_ENABLED,
            PITCH_SMOOTH_TRACK_ACCELERATION,
            PITCH_SMOOTH_TRACK_ENABLED,
            PITCH_SMOOTH_TRACK_SPEED,
            PITCH_SMOOTH_TRACK_DEADBAND,
            YAW_SMOOTH_TRACK_ACCELERATION,
            YAW_SMOOTH_TRACK_ENABLED,
            YAW_SMOOTH_TRACK_SPEED,
            YAW_SMOOTH_TRACK_DEADBAND,
            PITCH_CONTROLLER_SMOOTHING_FACTOR,
            PITCH_CONTROLLER_SPEED_COEFFICIENT,
            PITCH_CONTROLLER_DEADBAND,
            YAW_CONTROLLER_SMOOTHING_FACTOR,
            YAW_CONTROLLER_SPEED_COEFFICIENT,
            YAW_CONTROLLER_DEADBAND,
            ROTATE,
            APPLY_MOTOR_CONTROL_PRESET,
            IS_PITCH_AT_STOP,
            BALANCE_STATE,
            IS_MOTOR_OVER_LOADED,
            IS_TESTING_BALANCE,
            PITCH_TEST_RESULT,
            ROLL_TEST_RESULT,
            PITCH_RANGE_EXTENSION_ENABLED})

    @interface GimbalParamKey {
    }

    /**
     * The string value is what KeyHelper.get receives as param. For example, ROTATE passes
     * "Rotate" and ATTITUDE_IN_DEGREES passes "AttitudeInDegrees".
     */
    public static final String ATTITUDE_IN_DEGREES = "AttitudeInDegrees";
    /**
     * FINE_TUNE_ROLL_IN_DEGREES and ROLL_FINE_TUNE_IN_DEGREES hold different strings, so they
     * yield different cache keys and are not interchangeable.
     */
    public static final String FINE_TUNE_ROLL_IN_DEGREES = "FineTuneRollInDegrees";
    public static final String ROLL_FINE_TUNE_IN_DEGREES = "RollFineTuneInDegrees";
    public static final String CONTROLLER_MODE ="ControllerMode";
    public static final String YAW_ANGLE_WITH_AIRCRAFT_IN_DEGREE = "YawAngleWithAircraftInDegree";
    public static final String MODE = "Mode";
    public static final String START_BALANCE_TEST = "StartBalanceTest";
    public static final String IS_TESTING_BALANCE = "IsTestingBalance";
    public static final String IS_ROLL_AT_STOP = "IsRollAtStop";
    public static final String IS_PITCH_AT_STOP = "IsPitchAtStop";
    public static final String IS_YAW_AT_STOP = "IsYawAtStop";
    public static final String IS_ATTITUDE_RESET = "IsAttitudeReset";
    public static final String IS_MOTOR_OVER_LOADED = "IsMotorOverloaded";
    public static final String ROLL_TEST_RESULT = "RollTestResult";
    public static final String PITCH_TEST_RESULT = "PitchTestResult";
    public static final String BALANCE_STATE = "BalanceState";
    public static final String CHARGE_REMAINING_IN_PERCENT ="ChargeRemainingInPercent";
    public static final String MOVEMENT_SETTINGS_PROFILE ="MovementSettingsProfile";
    public static final String MOTOR_ENABLED ="MotorEnabled";
    /**
     * This value starts in lowercase, unlike its neighbours. Values are passed on with their exact
     * casing, so literals written elsewhere must match character for character.
     */
    public static final String IS_MOBILE_DEVICE_MOUNTED ="isMobileDeviceMounted";
    public static final String IS_CALIBRATING ="IsCalibrating";
    public static final String IS_CALIBRATION_SUCCESSFUL ="IsCalibrationSuccessful";
    public static final String CALIBRATION_PROGRESS ="CalibrationProgress";
    public static final String RESET_GIMBAL = "ResetGimbal";
    public static final String START_CALIBRATION ="StartCalibration";
    public static final String RESTORE_FACTORY_SETTINGS ="RestoreFactorySettings";
    public static final String CAPABILITIES = "Capabilities";
    public static final String TOGGLE_SELFIE = "ToggleSelfie";
    public static final String PITCH_DOWN_ENDPOINT = "PitchDownEndpoint";
    public static final String PITCH_UP_ENDPOINT = "PitchUpEndpoint";
    public static final String YAW_LEFT_ENDPOINT = "YawLeftEndpoint";
    public static final String YAW_RIGHT_ENDPOINT = "YawRightEndpoint";
    /**
     * The pitch, roll and yaw motor control groups follow one pattern: strength, stiffness, gyro
     * filtering factor and pre-control. Each is a distinct param, so one axis can be addressed
     * without touching another.
     */
    public static final String PITCH_MOTOR_CONTROL_STRENGTH = "PitchMotorControlStrength";
    public static final String PITCH_MOTOR_CONTROL_STIFFNESS = "PitchMotorControlStiffness";
    public static final String PITCH_MOTOR_CONTROL_GYRO_FILTERING_FACTOR = "PitchMotorControlGyroFilteringFactor";
    public static final String PITCH_MOTOR_CONTROL_PRE_CONTROL = "PitchMotorControlPreControl";
    public static final String ROLL_MOTOR_CONTROL_STRENGTH = "RollMotorControlStrength";
    public static final String ROLL_MOTOR_CONTROL_STIFFNESS = "RollMotorControlStiffness";
    public static final String ROLL_MOTOR_CONTROL_GYRO_FILTERING_FACTOR = "RollMotorControlGyroFilteringFactor";
    public static final String ROLL_MOTOR_CONTROL_PRE_CONTROL = "RollMotorControlPreControl";
    public static final String YAW_MOTOR_CONTROL_STRENGTH = "YawMotorControlStrength";
    public static final String YAW_MOTOR_CONTROL_STIFFNESS = "YawMotorControlStiffness";
    public static final String YAW_MOTOR_CONTROL_GYRO_FILTERING_FACTOR = "YawMotorControlGyroFilteringFactor";
    public static final String YAW_MOTOR_CONTROL_PRE_CONTROL = "YawMotorControlPreControl";
    public static final String PITCH_INVERTED_CONTROL_ENABLED = "PitchInvertedControlEnabled";
    public static final String YAW_INVERTED_CONTROL_ENABLED = "YawInvertedControlEnabled";
    public static final String PITCH_RANGE_EXTENSION_ENABLED ="PitchRangeExtensionEnabled";
    public static final String PITCH_SMOOTH_TRACK_ACCELERATION ="PitchSmoothTrackAcceleration";
    public static final String PITCH_SMOOTH_TRACK_ENABLED ="PitchSmoothTrackEnabled";
    public static final String PITCH_SMOOTH_TRACK_SPEED ="PitchSmoothTrackSpeed";
    public static final String PITCH_SMOOTH_TRACK_DEADBAND ="PitchSmoothTrackDeadband";
    public static final String YAW_SMOOTH_TRACK_ACCELERATION ="YawSmoothTrackAcceleration";
    public static final String YAW_SMOOTH_TRACK_ENABLED ="YawSmoothTrackEnabled";
    public static final String YAW_SMOOTH_TRACK_SPEED ="YawSmoothTrackSpeed";
    public static final String YAW_SMOOTH_TRACK_DEADBAND ="YawSmoothTrackDeadband";
    public static final String PITCH_CONTROLLER_SMOOTHING_FACTOR ="PitchControllerSmoothingFactor";
    public static final String PITCH_CONTROLLER_SPEED_COEFFICIENT ="PitchControllerSpeedCoefficient";
    public static final String PITCH_CONTROLLER_DEADBAND ="PitchControllerDeadband";
    public static final String YAW_CONTROLLER_SMOOTHING_FACTOR ="YawControllerSmoothingFactor";
    public static final String YAW_CONTROLLER_SPEED_COEFFICIENT ="YawControllerSpeedCoefficient";
    public static final String YAW_CONTROLLER_DEADBAND ="YawControllerDeadband";
    public static final String ROTATE = "Rotate";
    public static final String APPLY_MOTOR_CONTROL_PRESET = "ApplyMotorControlPreset";

    /**
     * Private, so createWithCacheKey is the only way to make a GimbalKey. The cache key is passed
     * to DJIKey as given.
     */
    private GimbalKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }

    /**
     * This is shorthand for index 0: create(PITCH_UP_ENDPOINT) yields the same call as
     * create(PITCH_UP_ENDPOINT, 0).
     */
    public static GimbalKey create(@NonNull @GimbalParamKey String param) {
        return create(param, 0);
    }

    public static GimbalKey create(@NonNull @GimbalParamKey String param,
                                              @IntRange(from = 0, to = 10) int index) {

        // The component name here is "Gimbal", where FlightControllerKey uses "FlightController".
        // Index and param pass through exactly as the caller gave them.
        return createWithCacheKey(KeyHelper.get("Gimbal", index, param));
    }


    @CheckResult
    private static GimbalKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new GimbalKey(cacheKey);

    }
}
