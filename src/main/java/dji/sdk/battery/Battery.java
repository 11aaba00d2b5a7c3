package dji.sdk.battery;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.common.battery.LowVoltageBehavior;
import dji.common.battery.PairingState;
import dji.common.battery.WarningRecord;
import dji.common.util.CommonCallbacks;
import dji.midware.component.DJIComponentManager;
import dji.sdk.base.BaseComponent;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.CacheHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

/**
 * The attributes and actions of the battery connected, installed or
 * integrated in the DJI product.
 */

public abstract class Battery extends BaseComponent {
    private static final String TAG = "DJIBattery";
    @Nullable
    protected static AggregationState.Callback aggregationStateCallback = null;
    @Nullable
    protected static BatteryAggregation batteryAggregation = null;

    protected int numberOfCells = -1;

    protected BatteryState.Callback stateCallback;

    protected BatteryState.Builder stateBuilder = new BatteryState.Builder();

    /**
     * Sets the callback for the aggregation state of the batteries used for flight. Passing null
     * stops the aggregation updates.
     *
     * @param aggregationStateCallback The aggregation state callback.
     */
    public static void setAggregationStateCallback(@Nullable AggregationState.Callback aggregationStateCallback) {
        Battery.aggregationStateCallback = aggregationStateCallback;
        if (batteryAggregation != null) {
            if (aggregationStateCallback != null) {
                batteryAggregation.startListening();
            } else {
                batteryAggregation.stopListening();
            }
        }
    }

    /**
     * Destroy battery, stop listening from aggregation state.
     */
    @Override
    protected void destroy() {
        if (batteryAggregation != null) {
            batteryAggregation.destroy();
        }
    }

    /**
     * Get the index identifier number of the battery.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get the number of cells inside one battery.
     *
     * @see #setNumberOfCells(int, CommonCallbacks.CompletionCallback)
     */
    public int getNumberOfCells() {
        return numberOfCells;
    }

    /**
     * Set the number of cells inside one battery, between 3 and 12.
     *
     * @see #getNumberOfCells()
     */
    public abstract void setNumberOfCells(@IntRange(from = 3, to = 12) int value,
                                          @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Update the battery state. You can use this method to listen to the current state of the
     * battery, such as power remaining, the voltage or battery temperature, for example.
     *
     * @param stateCallback callback to trigger when there are changes to the battery state.
     */
    public void setStateCallback(@Nullable BatteryState.Callback stateCallback) {
        int fullChargeCapacity = CacheHelper.toInt(CacheHelper.getValue("FullChargeCapacity"));
        int chargeRemaining = CacheHelper.toInt(CacheHelper.getValue("ChargeRemaining"));
        int voltage = CacheHelper.toInt(CacheHelper.getValue("Voltage"));
        int current = CacheHelper.toInt(CacheHelper.getValue("Current"));
        int lifetimeRemaining = CacheHelper.toInt(CacheHelper.getValue("LifetimeRemaining"));
        boolean isBigBattery = CacheHelper.toBoolean(CacheHelper.getValue(""));
        int chargeRemainingInPercent = CacheHelper.toInt(CacheHelper.getValue("ChargeRemainingInPercent"));
        float temperature = CacheHelper.toFloat(CacheHelper.getValue("Temperature"));
        int numberOfDischarges = CacheHelper.toInt(CacheHelper.getValue("NumberOfDischarges"));

        stateBuilder.fullChargeCapacity(fullChargeCapacity)
                .chargeRemaining(chargeRemaining)
                .voltage(voltage)
                .current(current)
                .lifetimeRemaining(lifetimeRemaining)
                .chargeRemainingInPercent(chargeRemainingInPercent)
                .temperature(temperature)
                .numberOfDischarges(numberOfDischarges)
                .isBigBattery(isBigBattery);

        this.stateCallback = stateCallback;
        if (stateCallback != null && stateBuilder != null) {
            stateCallback.onUpdate(stateBuilder.build());
        }
    }

    /**
     * Get the self discharge time value set in Days.
     *
     * @see #setSelfDischargeInDays(int, CommonCallbacks.CompletionCallback)
     */
    public abstract void getSelfDischargeInDays(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> callback);

    /**
     * Set the self discharge time value in Days, between 1 and 10 days.
     *
     * @see #getSelfDischargeInDays(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void setSelfDischargeInDays(@IntRange(from = 1, to = 10) int value,
                                                @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Get the Level 1 cell voltage warning threshold in millivolts(mV).
     *
     * @see #setLevel1CellVoltageThreshold(int, CommonCallbacks.CompletionCallback)
     */
    public abstract void getLevel1CellVoltageThreshold(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> callback);

    /**
     * Set the Level 1 cell voltage warning threshold in millivolts(mV), between 3600 mV to 4000 mV.
     *
     * @see #getLevel1CellVoltageThreshold(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void setLevel1CellVoltageThreshold(@IntRange(from = 3600, to = 4000) int value,
                                                       @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Get the Level 1 cell voltage warning behavior.
     *
     * @see #setLevel1CellVoltageBehavior(LowVoltageBehavior, CommonCallbacks.CompletionCallback)
     */
    public abstract void getLevel1CellVoltageBehavior(@NonNull CommonCallbacks.CompletionCallbackWith<LowVoltageBehavior> callback);

    /**
     * Set the Level 1 cell voltage warning behavior.
     *
     * @see #getLevel1CellVoltageBehavior(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void setLevel1CellVoltageBehavior(@NonNull LowVoltageBehavior value,
                                                      @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Get the Level 2 cell voltage warning threshold in millivolts(mV).
     *
     * @see #setLevel2CellVoltageThreshold(int, CommonCallbacks.CompletionCallback)
     */
    public abstract void getLevel2CellVoltageThreshold(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> callback);

    /**
     * Set the Level 2 cell voltage warning threshold in millivolts(mV), between 3500mV to 3800mV.
     *
     * @see #getLevel2CellVoltageThreshold(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void setLevel2CellVoltageThreshold(@IntRange(from = 3500, to = 3800) int value,
                                                       @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Get the Level 2 cell voltage warning behavior.
     *
     * @see #setLevel2CellVoltageBehavior(LowVoltageBehavior, CommonCallbacks.CompletionCallback)
     */
    public abstract void getLevel2CellVoltageBehavior(@NonNull CommonCallbacks.CompletionCallbackWith<LowVoltageBehavior> callback);

    /**
     * Set the Level 2 cell voltage warning behavior.
     *
     * @see #getLevel2CellVoltageBehavior(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void setLevel2CellVoltageBehavior(@NonNull LowVoltageBehavior value,
                                                      @Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Get the voltages of all cells.
     */
    public abstract void getCellVoltages(@NonNull CommonCallbacks.CompletionCallbackWith<Integer[]> callback);

    /**
     * Get the warning records of the battery.
     */
    public abstract void getWarningRecords(@NonNull CommonCallbacks.CompletionCallbackWith<WarningRecord[]> callback);

    /**
     * Get the latest warning record of the battery.
     */
    public abstract void getLatestWarningRecord(@NonNull CommonCallbacks.CompletionCallbackWith<WarningRecord> callback);

    /**
     * Get the pairing state of the batteries.
     *
     * @see #pairBatteries(CommonCallbacks.CompletionCallback)
     */
    public abstract void getPairingState(@NonNull CommonCallbacks.CompletionCallbackWith<PairingState> callback);

    /**
     * Pair the batteries.
     *
     * @see #getPairingState(CommonCallbacks.CompletionCallbackWith)
     */
    public abstract void pairBatteries(@Nullable CommonCallbacks.CompletionCallback callback);

    /**
     * Does nothing here; the callback is never invoked.
     */
    @Override
    public void getFirmwareVersion(@NonNull CommonCallbacks.CompletionCallbackWith<String> callback) {

    }

    /**
     * Does nothing here; the callback is never invoked.
     */
    @Override
    public void getSerialNumber(@NonNull CommonCallbacks.CompletionCallbackWith<String> callback) {

    }

    /**
     * Test if the battery is connected, judged by whether any product platform is detected.
     *
     * @return true if a product platform is detected. Otherwise false.
     * @see #isSmartBattery()
     */
    @Override
    public boolean isConnected() {
        return DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.None;
    }

    /**
     * Determines whether the battery is a smart battery.
     *
     * @return the result whether it is a smart battery or not.
     */
    public boolean isSmartBattery() {
        DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(new DJISDKCacheKey
                .Builder()
                .component("Battery")
                .index(index)
                .paramKey("isSmartBattery")
                .build());
        return value != null
                ? (boolean) value.getData()
                : false;
    }
}
