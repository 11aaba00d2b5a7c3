/*
 * Builds keys that name one parameter of the "RemoteController" component. Each string constant is
 * a parameter name. create fixes aircraft index 0, KeyHelper.get combines component, index and
 * name into a DJISDKCacheKey, and the private constructor wraps it for use with KeyManager.
 * Nothing here tells value parameters from actions, so the caller decides whether a key goes to
 * getValue, setValue, addListener or performAction.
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
 * Suppresses warnings for the many constants that callers may never reference.
 */
@SuppressWarnings("unused")
public class RemoteControllerKey extends DJIKey {

    /*************************Param Definition****************************/

    public static final String SHUTTER_BUTTON = "ShutterButton";
    public static final String REQUEST_GIMBAL_CONTROL = "RequestGimbalControl";
    public static final String LEFT_STICK_VALUE = "LeftStickValue";
    public static final String CUSTOM_BUTTON_TAGS = "CustomButtonTags";
    /**
     * Declaration order has no effect; CUSTOM_BUTTON_1 is declared further down and also appears
     * in the lint list.
     */
    public static final String CUSTOM_BUTTON_2 = "CustomButton2";
    public static final String START_PAIRING = "StartPairing";
    public static final String MASTER_SEARCHING_STATE = "MasterSearchingState";
    public static final String TRANSFORMATION_SWITCH = "TransformationSwitch";
    public static final String AIRCRAFT_MAPPING_STYLE = "AircraftMappingStyle";
    /**
     * This is the same string as HandheldControllerKey.SERIAL_NUMBER, but KeyHelper.get receives a
     * different component name for it.
     */
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String LEFT_WHEEL = "LeftWheel";
    public static final String IS_MASTER_SLAVE_MODE_V2_SUPPORTED = "IsMasterSlaveModeV2Supported";
    public static final String GO_HOME_BUTTON = "GoHomeButton";
    public static final String CHARGE_MOBILE_MODE = "ChargeMobileMode";
    public static final String SET_MASTER_AUTH_CODE = "SetMasterAuthCode";
    public static final String RECORD_BUTTON = "RecordButton";
    public static final String AIRCRAFT_CUSTOM_MAPPING = "AircraftCustomMapping";
    public static final String CUSTOM_BUTTON_1 = "CustomButton1";
    public static final String STOP_PAIRING = "StopPairing";
    public static final String CONNECTED_MASTER_CREDENTIALS = "ConnectedMasterCredentials";
    public static final String CHARGE_REMAINING = "ChargeRemaining";
    public static final String FOCUS_CONTROLLER_IS_WORKING = "FocusControllerIsWorking";
    public static final String MODE = "Mode";
    public static final String GIMBAL_CONTROL_SPEED_COEFFICIENT = "GimbalControlSpeedCoefficient";
    public static final String FOCUS_CONTROLLER_CONTROL_TYPE = "FocusControllerControlType";
    public static final String IS_FOCUS_CONTROLLER_SUPPORTED = "IsFocusControllerSupported";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String IS_MASTER_SLAVE_MODE_SUPPORTED = "IsMasterSlaveModeSupported";
    public static final String GIMBAL_MAPPING_STYLE = "GimbalMappingStyle";
    public static final String MASTER_SLAVE_STATE = "MasterSlaveState";
    /**
     * NAME and DISPLAY_NAME are distinct strings and so produce distinct keys.
     */
    public static final String NAME = "Name";
    public static final String RIGHT_WHEEL = "RightWheel";
    public static final String PLAYBACK_BUTTON = "PlaybackButton";
    public static final String FLIGHT_MODE_SWITCH_POSITION = "FlightModeSwitchPosition";
    public static final String FOCUS_CONTROLLER_DIRECTION = "FocusControllerDirection";
    public static final String GPS_DATA = "GPSData";
    public static final String START_SEARCH_MASTER = "StartSearchMaster";
    public static final String SLAVE_LIST = "SlaveList";
    public static final String RESPONSE_TO_REQUEST_FOR_GIMBAL_CONTROL = "ResponseToRequestForGimbalControl";
    public static final String STOP_MASTER_SEARCHING = "StopMasterSearching";
    public static final String MASTER_LIST = "MasterList";
    public static final String GET_MASTER_AUTH_CODE = "GetMasterAuthCode";
    public static final String CUSTOM_GIMBAL_MAPPING = "CustomGimbalMapping";
    public static final String AVAILABLE_MASTERS = "AvailableMasters";
    /**
     * This holds only a parameter name; the value itself travels through KeyManager, not through
     * this class.
     */
    public static final String PASSWORD = "Password";
    public static final String RIGHT_STICK_VALUE = "RightStickValue";
    public static final String LEFT_WHEEL_GIMBAL_CONTROL_AXIS = "LeftWheelGimbalControlAxis";
    public static final String PAUSE_BUTTON = "PauseButton";
    public static final String PAIRING_STATE = "PairingState";
    public static final String FIVE_D_BUTTON = "FiveDButton";
    /**
     * Unlike most names here, these two begin with a lowercase letter. The string goes to
     * KeyHelper.get exactly as written, so changing its case changes the key that is built.
     */
    public static final String CONNECT_TO_MASTER_WITH_ID = "connectToMasterWithID";
    public static final String CONNECT_TO_MASTER = "connectToMaster";

    /*********************Key**********************************/

    @StringDef({SHUTTER_BUTTON, REQUEST_GIMBAL_CONTROL, LEFT_STICK_VALUE, CUSTOM_BUTTON_TAGS, CUSTOM_BUTTON_2, START_PAIRING, MASTER_SEARCHING_STATE, TRANSFORMATION_SWITCH, AIRCRAFT_MAPPING_STYLE, SERIAL_NUMBER, LEFT_WHEEL, IS_MASTER_SLAVE_MODE_V2_SUPPORTED, GO_HOME_BUTTON, CHARGE_MOBILE_MODE, SET_MASTER_AUTH_CODE, RECORD_BUTTON, AIRCRAFT_CUSTOM_MAPPING, STOP_PAIRING, CONNECTED_MASTER_CREDENTIALS, CHARGE_REMAINING, FOCUS_CONTROLLER_IS_WORKING, MODE, GIMBAL_CONTROL_SPEED_COEFFICIENT, FOCUS_CONTROLLER_CONTROL_TYPE, IS_FOCUS_CONTROLLER_SUPPORTED, DISPLAY_NAME, IS_MASTER_SLAVE_MODE_SUPPORTED, GIMBAL_MAPPING_STYLE, MASTER_SLAVE_STATE, NAME, RIGHT_WHEEL, PLAYBACK_BUTTON, FLIGHT_MODE_SWITCH_POSITION, FOCUS_CONTROLLER_DIRECTION, GPS_DATA, START_SEARCH_MASTER, SLAVE_LIST, RESPONSE_TO_REQUEST_FOR_GIMBAL_CONTROL, STOP_MASTER_SEARCHING, MASTER_LIST, GET_MASTER_AUTH_CODE, CUSTOM_GIMBAL_MAPPING, AVAILABLE_MASTERS, PASSWORD, RIGHT_STICK_VALUE, CUSTOM_BUTTON_1, LEFT_WHEEL_GIMBAL_CONTROL_AXIS, PAUSE_BUTTON, PAIRING_STATE, FIVE_D_BUTTON, CONNECT_TO_MASTER_WITH_ID, CONNECT_TO_MASTER})
    @Retention(RetentionPolicy.CLASS)
    @interface RemoteControllerParamKey {
    }

    /**
     * For example, create(CHARGE_REMAINING) ends in KeyHelper.get("RemoteController", 0,
     * "ChargeRemaining"). Lint accepts only names listed in RemoteControllerParamKey, which
     * includes every constant declared above.
     */
    public static RemoteControllerKey create(@NonNull @RemoteControllerParamKey String paramKey) {
        return create(paramKey, 0);
    }

    /**
     * The 0 to 10 range is a lint hint only; the index reaches KeyHelper.get unchecked.
     */
    private static RemoteControllerKey create(
            @NonNull @RemoteControllerParamKey String paramKey,
            @IntRange(from = 0, to = 10) int aircraftIndex) {
        // The component name is written inline here, not held in a COMPONENT_KEY constant as in
        // the other key classes, so a rename has to be made on this line.
        return createWithCacheKey(KeyHelper.get("RemoteController", aircraftIndex, paramKey));
    }

    /**
     * CheckResult makes lint warn when the returned key is discarded.
     */
    @CheckResult
    private static RemoteControllerKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new RemoteControllerKey(cacheKey);
    }

    /**
     * The constructor is private, so create is the only way to get an instance.
     */
    private RemoteControllerKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }
}
