/*
 * Builds typed keys for battery parameters. A caller passes one of the string constants below,
 * optionally with an index, and the factory asks KeyHelper for a DJISDKCacheKey under the
 * "Battery" component, then wraps it in a new BatteryKey. Unlike AirLinkKey, the indexed overload
 * here is public, so callers can choose an index other than 0. The class is not final, but its
 * private constructor keeps construction inside the class.
 */
package dji.keysdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BatteryKey extends DJIKey {

    /**
     * Tags factory parameters that are expected to be one of the constants below. CLASS retention
     * means the tag is not visible at run time and enforces nothing.
     */
    @Retention(value = RetentionPolicy.CLASS)
    @interface BatteryParamKey {}

    /**
     * Parameter names. Their string values are what KeyHelper receives; for example,
     * CHARGE_REMAINING_IN_PERCENT becomes "ChargeRemainingInPercent". Note the mixed casing, such
     * as "isSmartBattery", which must match exactly.
     */
    public static final String AGGREGATION_STATE = "AggregationState";
    public static final String CELL_VOLTAGES = "CellVoltages";
    public static final String CELL_VOLTAGE_LEVEL = "CellVoltageLevel";
    public static final String CHARGE_REMAINING = "ChargeRemaining";
    public static final String CHARGE_REMAINING_IN_PERCENT = "ChargeRemainingInPercent";
    public static final String CONNECTION_STATE = "ConnectionState";
    public static final String CURRENT = "Current";
    public static final String FIRMWARE_VERSION = "FirmwareVersion";
    public static final String FULL_CHARGE_CAPACITY = "FullChargeCapacity";
    public static final String HIGHEST_TEMPERATURE = "HighestTemperature";
    public static final String HISTORICAL_WARNING_RECORDS = "HistoricalWarningRecords";
    public static final String IS_ANY_BATTERY_DISCONNECTED = "IsAnyBatteryDisconnected";
    public static final String IS_BEING_CHARGED = "IsBeingCharged";
    public static final String IS_BIG_BATTERY = "IsBigBattery";
    public static final String IS_CELL_DAMAGED = "IsCellDamaged";
    public static final String IS_FIRMWARE_DIFFERENCE_DETECTED = "IsFirmwareDifferenceDetected";
    public static final String IS_IN_SINGLE_BATTERY_MODE = "isInSingleBatteryMode";
    public static final String IS_LOW_CELL_VOLTAGE_DETECTED = "IsLowCellVoltageDetected";
    public static final String IS_SMART_BATTERY = "isSmartBattery";
    public static final String IS_VOLTAGE_DIFFERENCE_DETECTED = "IsVoltageDifferenceDetected";
    public static final String LATEST_WARNING_RECORD = "LatestWarningRecord";
    public static final String LEVEL_1_CELL_VOLTAGE_BEHAVIOR = "Level1CellVoltageBehavior";
    public static final String LEVEL_1_CELL_VOLTAGE_THRESHOLD = "Level1CellVoltageThreshold";
    public static final String LEVEL_2_CELL_VOLTAGE_BEHAVIOR = "Level2CellVoltageBehavior";
    public static final String LEVEL_2_CELL_VOLTAGE_THRESHOLD = "Level2CellVoltageThreshold";
    public static final String LIFETIME_REMAINING = "LifetimeRemaining";
    public static final String NUMBER_OF_CELLS = "NumberOfCells";
    public static final String NUMBER_OF_CONNECTED_BATTERIES = "NumberOfConnectedBatteries";
    public static final String NUMBER_OF_DISCHARGES = "NumberOfDischarges";
    public static final String OVERVIEWS = "Overviews";
    public static final String PAIRING_STATE = "PairingState";
    public static final String PAIR_BATTERIES = "PairBatteries";
    public static final String SELF_DISCHARGE_IN_DAYS = "SelfDischargeInDays";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String TEMPERATURE = "Temperature";
    public static final String VOLTAGE = "Voltage";

    /**
     * Private so that keys come only from the factories.
     */
    private BatteryKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }

    /**
     * Shorthand for index 0. For example, create(VOLTAGE) takes the same path as create(VOLTAGE,
     * 0), reaching KeyHelper.get("Battery", 0, "Voltage").
     */
    public static BatteryKey create(@BatteryParamKey @NonNull String paramKey) {
        return create(paramKey, 0);
    }

    /**
     * The index goes to KeyHelper together with the "Battery" component name. IntRange marks 0 to
     * 10 for lint only, so an out-of-range index is passed on unchecked.
     */
    public static BatteryKey create(@BatteryParamKey @NonNull String paramKey, @IntRange(from = 0, to = 10) int index) {
        return createWithCacheKey(KeyHelper.get("Battery", index, paramKey));
    }

    /**
     * The only constructor call. CheckResult lets lint warn when a caller drops the returned key.
     */
    @CheckResult
    private static BatteryKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new BatteryKey(cacheKey);
    }
}
