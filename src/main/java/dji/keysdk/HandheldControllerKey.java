/*
 * Builds keys that name one parameter of the "HandheldController" component. The public create
 * fixes aircraft index 0. KeyHelper.get turns the component, index and parameter name into a
 * DJISDKCacheKey, and the private constructor wraps that cache key so KeyManager can later unwrap
 * it for reads, writes and listeners. Because the constructor is private, every instance comes
 * from create.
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

@SuppressWarnings("unused")
public class HandheldControllerKey extends DJIKey {


    /*************************Param Definition***********************************/

    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String TRIGGER_BUTTON = "TriggerButton";
    public static final String HANDHELD_NAME = "HandheldName";
    public static final String LED_COMMAND = "LEDCommand";
    public static final String STICK = "Stick";
    public static final String STICK_VERTICAL_DIRECTION = "StickVerticalDirection";
    public static final String IS_TRIGGER_BEING_PRESSED = "IsTriggerBeingPressed";
    public static final String RECORD_AND_SHUTTER_BUTTONS = "RecordAndShutterButtons";
    public static final String STICK_GIMBAL_CONTROL_ENABLED = "StickGimbalControlEnabled";
    public static final String POWER_MODE = "PowerMode";
    public static final String STICK_HORIZONTAL_DIRECTION = "StickHorizontalDirection";


    /************************** Keys ******************************************/

    public static final String COMPONENT_KEY = "HandheldController";

    /**
     * Lint flags a String passed where this annotation is declared if it is not one of these
     * constants. Nothing checks this at run time, and CLASS retention keeps the annotation out of
     * reflection.
     */
    @StringDef({SERIAL_NUMBER, TRIGGER_BUTTON, HANDHELD_NAME, LED_COMMAND, STICK, STICK_VERTICAL_DIRECTION, IS_TRIGGER_BEING_PRESSED, RECORD_AND_SHUTTER_BUTTONS, STICK_GIMBAL_CONTROL_ENABLED, POWER_MODE, STICK_HORIZONTAL_DIRECTION})
    @Retention(RetentionPolicy.CLASS)
    @interface HandheldControllerParamKey {
    }

    /**
     * For example, create(TRIGGER_BUTTON) ends in KeyHelper.get("HandheldController", 0,
     * "TriggerButton").
     */
    public static HandheldControllerKey create(@NonNull @HandheldControllerParamKey String paramKey) {
        return create(paramKey, 0);
    }

    /**
     * The 0 to 10 range is only a lint hint; the index is passed on unchecked.
     */
    private static HandheldControllerKey create(
            @NonNull @HandheldControllerParamKey String paramKey,
            @IntRange(from = 0, to = 10) int aircraftIndex) {
        return createWithCacheKey(KeyHelper.get(COMPONENT_KEY, aircraftIndex, paramKey));
    }

    /**
     * CheckResult makes lint warn when a caller discards the returned key.
     */
    @CheckResult
    private static HandheldControllerKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new HandheldControllerKey(cacheKey);
    }

    private HandheldControllerKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }

}
