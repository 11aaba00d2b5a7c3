/*
 * Names flight controller parameters as string constants and turns one of them into a
 * FlightControllerKey that wraps a DJISDKCacheKey. A caller passes a constant to create, which
 * fixes the index at 0 and asks KeyHelper.get for a cache key under the "FlightController"
 * component. createFlightAssistantKey instead asks KeyHelper.getIntelligentFlightAssistantKey,
 * which takes only the parameter string. Both paths end in createWithCacheKey, the only caller of
 * the private constructor. The two StringDef annotations are checked only by lint, so at runtime
 * any string, listed or not, reaches KeyHelper unchanged.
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
 * The private constructor means instances come only from the static factories below. Each instance
 * holds just the cache key it was built from, which is handed to DJIKey.
 */
public class FlightControllerKey extends DJIKey {


    /**
     * This is a lint-only contract for the param of create. With CLASS retention the annotation
     * stays in the class file but cannot be read by reflection at runtime. Android lint warns when
     * a string not named in this list is passed where FlightControllerParamKey is expected.
     * Nothing enforces it when the app runs, so a raw literal or an unlisted constant still
     * compiles and still produces a key.
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({TAKE_OFF,
            CANCEL_TAKE_OFF,
            AIRCRAFT_LOCATION_LATITUDE,
            AIRCRAFT_LOCATION_LONGITUDE,
            HOME_LOCATION_LATITUDE,
            HOME_LOCATION_LONGITUDE,
            IS_SIMULATOR_ACTIVE,
            START_GO_HOME,
            CANCEL_GO_HOME,
            IS_HOME_LOCATION_SET,
            ALTITUDE,
            HOME_LOCATION_USING_CURRENT_AIRCRAFT_LOCATION,
            LOCK_COURSE_USING_CURRENT_HEADING,
            GO_HOME_HEIGHT_IN_METERS,
            FLY_TIME_IN_SECONDS,
            HAS_REACHED_MAX_FLIGHT_HEIGHT,
            HAS_REACHED_MAX_FLIGHT_RADIUS,
            IS_VIRTUAL_STICK_CONTROL_MODE_AVAILABLE,
            CONTROL_MODE,
            ORIENTATION_MODE,
            ATTITUDE_ROLL,
            ATTITUDE_PITCH,
            ATTITUDE_YAW,
            VELOCITY_X,
            VELOCITY_Y,
            VELOCITY_Z,
            IS_LANDING,
            START_LANDING,
            CANCEL_LANDING,
            IMU_STATE,
            START_IMU_CALIBRATION,
            START_IMU_CALIBRATION_WITH_ID,
            IS_IMU_PREHEATING,
            IMU_STATE_CALIBRATION_PROGRESS,
            IMU_STATE_GYROSCOPE_STATE,
            IMU_STATE_ACCELEROMETER_STATE,
            IMU_COUNT,
            ARE_MOTOR_ON,
            AIRCRAFT_NAME,
            FLIGHT_MODE,
            FLIGHT_MODE_STRING,
            GPS_SIGNAL_LEVEL,
            QUICK_SPIN_ENABLED,
            IS_ULTRASONIC_BEING_USED,
            ULTRASONIC_HEIGHT_IN_METERS,
            ULTRASONIC_ERROR,
            LEDS_ENABLED,
            PRECISION_MODE_ENABLED,
            MAX_FLIGHT_HEIGHT,
            MAX_FLIGHT_RADIUS,
            POSITIONING_SOLUTION,
            RTK_IS_HEADING_VALID,
            RTK_AIR_LATITUDE,
            RTK_AIR_LONGITUDE,
            RTK_AIR_ALTITUDE,
            RTK_DIRECT_ANGLE,
            RTK_GROUND_LATITUDE,
            RTK_GROUND_LONGITUDE,
            RTK_GROUND_ALTITUDE,
            IS_VISION_POSITIONING_SENSOR_BEING_USED,
            VISION_ASSISTED_POSITIONING_ENABLED,
            COMPASS_HEADING,
            COMPASS_HAS_ERROR,
            COMPASS_IS_CALIBRATING,
            COMPASS_START_CALIBRATION,
            COMPASS_STOP_CALIBRATION,
            MAX_RADIUS_AIRCRAFT_CAN_FLY_AND_GO_HOME,
            MAX_FLIGHT_RADIUS_ENABLED,
            REMAINING_FLIGHT_TIME,
            IS_GOING_HOME,
            TIME_NEEDED_TO_GO_HOME,
            TIME_NEEDED_TO_LAND_FROM_CURRENT_HEIGHT,
            DEPLOY_LANDING_GEAR,
            RETRACT_LANDING_GEAR,
            IS_LANDING_GEAR_MOVABLE,
            LANDING_GEAR_AUTOMATIC_MOVEMENT_ENABLED,
            SIMULATOR_STATE,
            COMPASS_CALIBRATION_STATUS,
            COLLISION_AVOIDANCE_ENABLED,
            UPWARDS_AVOIDANCE_ENABLED,
            IS_ON_BOARD_SDK_AVAILABLE,
            SEND_DATA_TO_ON_BOARD_SDK_DEVICE,
            FLY_ZONE_LIMITATION_ENABLED,
            TURN_ON_MOTORS,
            TURN_OFF_MOTORS,
            CONNECTION_FAIL_SAFE_BEHAVIOR,
            LANDING_GEAR_MODE,
            LANDING_GEAR_STATUS,
            IMU_STATE_CALIBRATION_PROGRESS,
            RTK_AIR_ALTITUDE,
            HOME_POINT_ALTITUDE,
            RTK_GROUND_LATITUDE,
            RTK_GROUND_LONGITUDE,
            RTK_GROUND_ALTITUDE,
            RTK_ERROR,
            RTK_ENABLED,
            RTK_GROUND_GPS_COUNT,
            RTK_SATELLITE_GPS_COUNT,
            RTK_GROUND_GLONASS_COUNT,
            RTK_SATELLITE_GLONASS_COUNT,
            RTK_GROUND_BEIDOU_COUNT,
            RTK_SATELLITE_BEIDOU_COUNT,
            RTK_MAIN_GPS_COUNT,
            RTK_MAIN_GLONASS_COUNT,
            RTK_MAIN_BEIDOU_COUNT,
            RTK_GROUND_GPS_COUNT_IS_ON,
            RTK_SATELLITE_GPS_COUNT_IS_ON,
            RTK_GROUND_GLONASS_COUNT_IS_ON,
            RTK_SATELLITE_GLONASS_COUNT_IS_ON,
            RTK_GROUND_BEIDOU_COUNT_IS_ON,
            RTK_SATELLITE_BEIDOU_COUNT_IS_ON,
            RTK_MAIN_GPS_COUNT_IS_ON,
            RTK_MAIN_GLONASS_COUNT_IS_ON,
            RTK_MAIN_BEIDOU_COUNT_IS_ON,
            PRECISION_LANDING_ENABLED,
            IS_PERFORMING_PRECISION_LANDING,
            SEND_VIRTUAL_STICK_FLIGHT_CONTROL_DATA,
            VIRTUAL_STICK_CONTROL_MODE_ENABLED,
            ACTIVE_OBSTACLE_AVOIDANCE_ENABLED,
            RTK_IS_HEADING_VALID,
            IS_AVOIDING_ACTIVE_OBSTACLE_COLLISION,
            IS_FAIL_SAFE,
            ACTIVE_TRACK_MODE,
            ACTIVE_TRACK_CIRCULAR_SPEED,
            ACTIVE_TRACK_GESTURE_MODE_ENABLED,
            SET_ACTIVE_TRACK_CAMERA,
            IS_BRAKING,
            ACTIVE_TRACK_GPS_ASSISTANT_ENABLED,
            COMPASS_HAS_ERROR,
            ADVANCED_GESTURE_CONTROL_ENABLED,
            ATTITUDE_YAW,
            CONFIRM_LANDING,
            LANDING_PROTECTION_ENABLED,
            LANDING_PROTECTION_STATE,
            COMPASS_HEADING,
            COMPASS_IS_CALIBRATING,
            ENTER_TRANSPORT_MODE,
            EXIT_TRANSPORT_MODE})
    @interface FlightControllerParamKey {
    }

    /**
     * The string value of each constant, not its Java name, is the param that KeyHelper.get
     * receives. For example, create(TAKE_OFF) ends in KeyHelper.get("FlightController", 0,
     * "TakeOff").
     */
    public static final String TAKE_OFF = "TakeOff";
    public static final String CANCEL_TAKE_OFF = "CancelTakeOff";
    public static final String AIRCRAFT_LOCATION_LATITUDE = "AircraftLocationLatitude";
    public static final String AIRCRAFT_LOCATION_LONGITUDE = "AircraftLocationLongitude";
    public static final String HOME_LOCATION_LATITUDE = "HomeLocationLatitude";
    public static final String HOME_LOCATION_LONGITUDE = "HomeLocationLongitude";
    /**
     * Name and value differ here and in several constants below: ORIENTATION_MODE is "IocMode",
     * POSITIONING_SOLUTION is "RTKStatus" and UPWARDS_AVOIDANCE_ENABLED is "RoofAvoidance".
     * Renaming a constant leaves its keys as they are, but editing a value changes which cache key
     * is built.
     */
    public static final String IS_SIMULATOR_ACTIVE = "IsSimulatorStarted";
    public static final String START_GO_HOME = "GoHome";
    public static final String CANCEL_GO_HOME = "CancelGoHome";
    public static final String IS_HOME_LOCATION_SET = "IsHomeLocationSet";
    public static final String ALTITUDE = "Altitude";
    public static final String HOME_LOCATION_USING_CURRENT_AIRCRAFT_LOCATION = "HomeLocationUsingCurrentAircraftLocation";
    public static final String LOCK_COURSE_USING_CURRENT_HEADING = "LockCourseUsingCurrentDirection";
    public static final String GO_HOME_HEIGHT_IN_METERS = "GoHomeAltitude";
    public static final String FLY_TIME_IN_SECONDS = "FlyTime";
    public static final String HAS_REACHED_MAX_FLIGHT_HEIGHT = "HasReachedMaxFlightHeight";
    public static final String HAS_REACHED_MAX_FLIGHT_RADIUS = "HasReachedMaxFlightRadius";
    /**
     * Values are passed on with their exact casing and do not share one style. This one starts in
     * lowercase, as do CONFIRM_LANDING and SET_ACTIVE_TRACK_CAMERA, so copy them character for
     * character when writing literals.
     */
    public static final String IS_VIRTUAL_STICK_CONTROL_MODE_AVAILABLE = "isVirtualStickControlModeAvailable";
    public static final String CONTROL_MODE = "ControlMode";
    public static final String ORIENTATION_MODE ="IocMode";
    public static final String ATTITUDE_ROLL ="AttitudeRoll";
    public static final String ATTITUDE_PITCH ="AttitudePitch";
    public static final String ATTITUDE_YAW ="AttitudeYaw";
    public static final String VELOCITY_X ="VelocityX";
    public static final String VELOCITY_Y ="VelocityY";
    public static final String VELOCITY_Z ="VelocityZ";
    public static final String IS_LANDING = "IsAutoLanding";
    public static final String START_LANDING = "AutoLanding";
    public static final String CANCEL_LANDING = "CancelAutoLanding";
    public static final String CONFIRM_LANDING = "confirmLanding";
    public static final String IMU_STATE = "IMUState";
    public static final String START_IMU_CALIBRATION = "StartIMUCalibration";
    public static final String START_IMU_CALIBRATION_WITH_ID = "StartIMUCalibrationWithID";
    public static final String IS_IMU_PREHEATING = "IsIMUPreheating";
    /**
     * SUBCOMPONENT_IMU_KEY is not in FlightControllerParamKey, so lint reports it if it is passed
     * to create, though the call builds a key the same way at runtime.
     */
    public static final String SUBCOMPONENT_IMU_KEY = "Imu";
    public static final String IMU_STATE_CALIBRATION_PROGRESS = "IMUStateCalibrationProgress";
    public static final String IMU_STATE_GYROSCOPE_STATE = "IMUStateGyroscopeState";
    public static final String IMU_STATE_ACCELEROMETER_STATE = "IMUStateAcceleratorState";
    public static final String IMU_COUNT = "ImuCount";
    public static final String ARE_MOTOR_ON = "AreMotorsOn";
    public static final String AIRCRAFT_NAME = "AircraftName";
    public static final String FLIGHT_MODE = "FlightMode";
    public static final String FLIGHT_MODE_STRING = "FlightModeString";
    public static final String GPS_SIGNAL_LEVEL = "GPSSignalLevel";
    public static final String QUICK_SPIN_ENABLED = "QuickSpin";
    public static final String IS_ULTRASONIC_BEING_USED = "IsUltrasonicBeingUsed";
    public static final String ULTRASONIC_HEIGHT_IN_METERS = "UltrasonicHeightInMeters";
    public static final String ULTRASONIC_ERROR = "UltrasonicError";
    public static final String LEDS_ENABLED = "LEDsEnabled";
    public static final String PRECISION_MODE_ENABLED = "PrecisionModeEnabled";
    public static final String MAX_FLIGHT_HEIGHT = "MaxFlightHeight";
    public static final String MAX_FLIGHT_RADIUS = "MaxFlightRadius";
    public static final String POSITIONING_SOLUTION = "RTKStatus";
    public static final String RTK_IS_HEADING_VALID = "RTKDirectEnabled";
    public static final String RTK_AIR_LATITUDE = "RTKAirLatitude";
    public static final String RTK_AIR_LONGITUDE = "RTKAirLongitude";
    public static final String RTK_AIR_ALTITUDE = "RTKAirAltitude";
    public static final String RTK_DIRECT_ANGLE = "RTKDirectAngle";
    public static final String RTK_GROUND_LATITUDE = "RTKGroundLatitude";
    public static final String RTK_GROUND_LONGITUDE = "RTKGroundLongitude";
    public static final String RTK_GROUND_ALTITUDE = "RTKGroundAltitude";
    public static final String IS_VISION_POSITIONING_SENSOR_BEING_USED = "IsVisionPositioningSensorBeingUsed";
    public static final String VISION_ASSISTED_POSITIONING_ENABLED = "VisionPositioningEnabled";
    public static final String COMPASS_HEADING = "CompassHeading";
    public static final String COMPASS_HAS_ERROR = "CompassHasError";
    public static final String COMPASS_IS_CALIBRATING = "CompassIsCalibrating";
    public static final String COMPASS_START_CALIBRATION = "CompassStartCalibration";
    public static final String COMPASS_STOP_CALIBRATION = "CompassStopCalibration";
    public static final String MAX_RADIUS_AIRCRAFT_CAN_FLY_AND_GO_HOME = "MaxRadiusAircraftCanFlyAndGoHome";
    public static final String MAX_FLIGHT_RADIUS_ENABLED = "MaxFlightRadiusEnabled";
    public static final String REMAINING_FLIGHT_TIME = "RemainingFlightTime";
    public static final String IS_GOING_HOME = "IsGoingHome";
    public static final String TIME_NEEDED_TO_GO_HOME = "TimeNeededToGoHome";
    public static final String TIME_NEEDED_TO_LAND_FROM_CURRENT_HEIGHT = "TimeNeededToLandFromCurrentHeight";
    public static final String DEPLOY_LANDING_GEAR = "DeployLandingGear";
    public static final String RETRACT_LANDING_GEAR = "RetractLandingGear";
    public static final String IS_LANDING_GEAR_MOVABLE = "IsLandingGearMovable";
    public static final String LANDING_GEAR_AUTOMATIC_MOVEMENT_ENABLED = "LandingGearAutomaticMovementEnabled";
    public static final String SIMULATOR_STATE = "SimulatorState";
    public static final String COMPASS_CALIBRATION_STATUS = "CompassCalibrationStatus";
    public static final String COLLISION_AVOIDANCE_ENABLED = "CollisionAvoidanceEnabled";
    public static final String UPWARDS_AVOIDANCE_ENABLED = "RoofAvoidance";
    public static final String IS_ON_BOARD_SDK_AVAILABLE = "IsOnBoardSDKAvailable";
    public static final String SEND_DATA_TO_ON_BOARD_SDK_DEVICE = "SendDataToOnboardSDKDevice";
    public static final String FLY_ZONE_LIMITATION_ENABLED = "GeoFeatureInSimulatorEnabled";
    public static final String TURN_ON_MOTORS = "TurnOnMotors";
    public static final String TURN_OFF_MOTORS = "TurnOffMotors";
    public static final String CONNECTION_FAIL_SAFE_BEHAVIOR = "FlightFailSafeOperation";
    public static final String LANDING_GEAR_MODE = "LandingGearMode";
    public static final String LANDING_GEAR_STATUS = "LandingGearStatus";

    public static final String PRECISION_LANDING_ENABLED = "PreciseLandingEnabled";
    public static final String IS_PERFORMING_PRECISION_LANDING = "PreciseLandingState";
    public static final String RTK_ERROR = "RTKError";
    public static final String RTK_ENABLED = "RTKEnabled";
    /**
     * Ground, satellite and, further down, main variants each come as a count string and a
     * matching IsOn string. Every one is a distinct param, so a key built from one never refers to
     * another.
     */
    public static final String RTK_GROUND_GPS_COUNT = "RTKGroundGPSCount";
    public static final String RTK_SATELLITE_GPS_COUNT = "RTKSatelliteGPSCount";
    public static final String RTK_GROUND_GLONASS_COUNT = "RTKGroundGlonassCount";
    public static final String RTK_SATELLITE_GLONASS_COUNT = "RTKSatelliteGlonassCount";
    public static final String RTK_GROUND_BEIDOU_COUNT = "RTKGroundBeidoutCount";
    public static final String RTK_SATELLITE_BEIDOU_COUNT = "RTKSatelliteBeidouCount";
    public static final String RTK_GROUND_GPS_COUNT_IS_ON = "RTKGroundGPSCountIsOn";
    public static final String RTK_SATELLITE_GPS_COUNT_IS_ON = "RTKSatelliteGPSCountIsOn";
    public static final String RTK_GROUND_GLONASS_COUNT_IS_ON = "RTKGroundGlonassCountIsOn";
    public static final String RTK_SATELLITE_GLONASS_COUNT_IS_ON = "RTKSatelliteGlonassCountIsOn";
    public static final String RTK_GROUND_BEIDOU_COUNT_IS_ON = "RTKGroundBeidoutCountIsOn";
    public static final String RTK_SATELLITE_BEIDOU_COUNT_IS_ON = "RTKSatelliteBeidouCountIsOn";

    public static final String RTK_MAIN_GPS_COUNT = "RTKMainGPSCount";
    public static final String RTK_MAIN_GLONASS_COUNT = "RTKMainGlonassCount";
    public static final String RTK_MAIN_BEIDOU_COUNT = "RTKMainBeidouCount";

    public static final String RTK_MAIN_GPS_COUNT_IS_ON = "RTKMainGPSCountIsOn";
    public static final String RTK_MAIN_GLONASS_COUNT_IS_ON = "RTKMainGlonassCountIsOn";
    public static final String RTK_MAIN_BEIDOU_COUNT_IS_ON = "RTKMainBeidouCountIsOn";

    public static final String SEND_VIRTUAL_STICK_FLIGHT_CONTROL_DATA ="SendVirtualStickFlightControlData";

    public static final String VIRTUAL_STICK_CONTROL_MODE_ENABLED = "VirtualStickControlModeEnabled";
 
    public static final String ACTIVE_OBSTACLE_AVOIDANCE_ENABLED = "ActiveAvoidanceEnabled";

    public static final String IS_AVOIDING_ACTIVE_OBSTACLE_COLLISION = "IsAvoidingActiveObstacleCollision";

    public static final String IS_FAIL_SAFE = "IsFailSafe";

    public static final String ACTIVE_TRACK_MODE = "ActiveTrackMode";

    public static final String ACTIVE_TRACK_CIRCULAR_SPEED = "ActiveTrackCircularSpeed";

    /**
     * ACTIVE_TRACK_GESTURE_MODE_ENABLED and ADVANCED_GESTURE_CONTROL_ENABLED hold the same string.
     * create therefore receives identical input for both and builds its key from the same param.
     */
    public static final String ACTIVE_TRACK_GESTURE_MODE_ENABLED = "AdvancedGestureControlEnabled";

    public static final String SET_ACTIVE_TRACK_CAMERA = "setActiveTrackCamera";

    public static final String IS_BRAKING = "IsBraking";

    public static final String ACTIVE_TRACK_GPS_ASSISTANT_ENABLED = "ActiveTrackGPSAssistantEnabled";

    public static final String ADVANCED_GESTURE_CONTROL_ENABLED = "AdvancedGestureControlEnabled";

    public static final String ENTER_TRANSPORT_MODE = "EnterTransportMode";
    public static final String EXIT_TRANSPORT_MODE = "ExitTransportMode";

    public static final String LANDING_PROTECTION_ENABLED = "LandingProtectionEnabled";
    public static final String LANDING_PROTECTION_STATE = "LandingProtectionState";

    /**
     * Of the constants from here through VISION_SYSTEM_WARNING, only HOME_POINT_ALTITUDE is listed
     * in FlightControllerParamKey. Lint flags the rest when they are passed to create, even though
     * create treats them like any other string at runtime.
     */
    public static final String AIRCRAFT_SHOULD_GO_HOME = "AircraftShouldGoHome";
    public static final String BATTERY_PERCENTAGE_NEEDED_TO_GO_HOME = "BatteryPercentageNeededToGoHome";
    public static final String BATTERY_THRESHOLD_BEHAVIOR = "RemainingBattery";
    public static final String CONTROL_GIMBAL_BEHAVIOR = "control_gimbal_behavior";
    public static final String CURRENT_LAND_IMMEDIATELY_BATTERY = "CurrentLandImmediatelyBattery";
    public static final String DETECTION_SECTORS = "DetectionSectors";
    public static final String ENABLE_1860 = "Enable1860";
    public static final String GO_HOME_BATTERY_THRESHOLD = "GoHomeBatteryThreshold";
    public static final String GO_HOME_STATUS = "GoHomeStatus";
    public static final String HOME_LOCATION = "HomeLocation";
    public static final String HOME_POINT_ALTITUDE = "HomePointAltitude";
    public static final String IS_ASCENT_LIMITED_BY_OBSTACLE = "IsAscentLimitedByObstacle";
    public static final String IS_FLYING = "IsFlying";
    public static final String IS_LANDING_CONFIRMATION_NEEDED = "isLandingConfirmationNeeded";
    public static final String LAND_IMMEDIATELY_BATTERY_THRESHOLD = "LandImmediatelyBatteryThreshold";
    public static final String MULTI_MODE_OPEN = "MultiModeOpen";
    public static final String SATELLITE_COUNT = "SatelliteCount";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String START_SIMULATOR = "StartSimulator";
    public static final String STOP_SIMULATOR = "StopSimulator";
    public static final String TERRAIN_FOLLOW_MODE_ENABLED = "TerrainFollowModeEnabled";
    public static final String VISION_SYSTEM_WARNING = "VisionSystemWarning";

    /**
     * These three are the strings listed in IntelligentFlightAssistantParamKey, so lint expects
     * them at createFlightAssistantKey. Passing them to create raises a lint warning, and the key
     * would then be built under the "FlightController" component instead of by the assistant
     * builder.
     */
    public static final String IS_FLIGHT_ASSISTANT_SUPPORTED = "IntelligentFlightAssistantSupported";
    public static final String INTELLIGENT_FLIGHT_ASSISTANT_GHAVOID_ENABLED = "VisionGHAVoidEnabled";
    public static final String INTELLIGENT_FLIGHT_ASSISTANT_IS_USERAVOID_ENABLE = "IsUserAvoidEnable";

    /**
     * Private, so every FlightControllerKey is made through createWithCacheKey. The cache key goes
     * to DJIKey as given.
     */
    private FlightControllerKey(@NonNull DJISDKCacheKey key) {
        super(key);
    }

    public static FlightControllerKey create(@NonNull @FlightControllerParamKey String param) {
        return create(param, 0);
    }

    private static FlightControllerKey create(@NonNull @FlightControllerParamKey String param,
                                              @IntRange(from = 0, to = 10) int index) {

        // The component name is the literal "FlightController". Changing it changes every key this
        // class builds through create.
        return createWithCacheKey(KeyHelper.get("FlightController", index, param));
    }


    /**
     * This is a separate lint contract for createFlightAssistantKey that lists only the three
     * assistant constants. Lint warns if a flight controller constant such as TAKE_OFF is passed
     * there instead.
     */
    @Retention(RetentionPolicy.CLASS)
    @StringDef({IS_FLIGHT_ASSISTANT_SUPPORTED,INTELLIGENT_FLIGHT_ASSISTANT_GHAVOID_ENABLED,INTELLIGENT_FLIGHT_ASSISTANT_IS_USERAVOID_ENABLE})
    @interface IntelligentFlightAssistantParamKey {
    }

    /**
     * Like create, this supplies index 0. The overload below then drops the index, so the result
     * for a given param is the same whatever index is supplied.
     */
    public static FlightControllerKey createFlightAssistantKey(@NonNull @IntelligentFlightAssistantParamKey String param) {
        return createFlightAssistantKey(param, 0);
    }

    // The flight assistant key does not depend on the index.
    private static FlightControllerKey createFlightAssistantKey(@NonNull @IntelligentFlightAssistantParamKey String param,
                                                                @IntRange(from = 0, to = 10) int index) {
        // Unlike create, this path uses KeyHelper.getIntelligentFlightAssistantKey with the param
        // alone, so the "FlightController" component name plays no part in these keys.
        return createWithCacheKey(KeyHelper.getIntelligentFlightAssistantKey(param));
    }

    @CheckResult
    private static FlightControllerKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new FlightControllerKey(cacheKey);
    }
}
