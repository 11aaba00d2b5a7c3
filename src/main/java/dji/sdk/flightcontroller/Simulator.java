/*
 * Lazily created singleton that turns simulator flight-status pushes from the default EventBus
 * into SimulatorState objects for the one registered callback. It also forwards start, stop and
 * geo-feature requests to DJISDKCache under FlightController index 0 keys. The constructor
 * registers the instance on the EventBus. destroy unregisters it without clearing the singleton
 * field, so later getInstance calls return the same unregistered object.
 */
package dji.sdk.flightcontroller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.flightcontroller.simulator.SimulatorState;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.internal.dispatch.SDKCallbackDispatcher;
import dji.internal.SerialNumberProvider;
import dji.internal.util.Util;
import dji.midware.data.model.P3.DataSimulatorGetPushFlightStatusParams;
import dji.midware.util.ByteUtil;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public class Simulator {
    /**
     * Firmware at or above this version sends location in a form used as-is. Other firmware,
     * including an unknown version, gets a radian-to-degree conversion.
     */
    private static final String INTERNAL_FIRMWARE_VERSION = "03.01";
    private static Simulator instance;
    /**
     * Written by setStateCallback and read on the dispatcher thread, which copies it to a local
     * before use.
     */
    private SimulatorState.Callback callback;

    private Simulator() {
        EventBus.getDefault().register(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one EventBus
     * registration.
     */
    static synchronized Simulator getInstance() {
        if (instance == null) {
            instance = new Simulator();
        }
        return instance;
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(final DataSimulatorGetPushFlightStatusParams params) {
        if (this.callback != null) {
            SDKCallbackDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // Re-reads the field into a local, because setStateCallback(null) may run
                    // between posting and running. The local keeps the null check and the onUpdate
                    // call consistent.
                    final SimulatorState.Callback stateCallback = Simulator.this.callback;
                    if (stateCallback != null) {
                        if (SerialNumberProvider.getInstance().getVersion() != null && SerialNumberProvider.getInstance().getVersion().compareTo(Simulator.INTERNAL_FIRMWARE_VERSION) >= 0) {
                            // Floats 0, 1 and 2 are roll, pitch and yaw, converted from radians to
                            // degrees with pitch negated. For example, raw 0.5 becomes about 28.65
                            // degrees, and a raw pitch of 0.1 becomes about -5.73. Floats 3 to 5
                            // pass through as positions, and 6 and 7 build the location unchanged.
                            SimulatorState.Builder builder = new SimulatorState.Builder().areMotorsOn(params.hasMotorTurnedOn()).isFlying(params.isInTheAir()).pitch(-(float) (Simulator.this.get(params, 1) * 180.0F / 3.141592653589793)).roll((float) (Simulator.this.get(params, 0) * 180.0F / 3.141592653589793)).yaw((float) (Simulator.this.get(params, 2) * 180.0F / 3.141592653589793)).positionX(Simulator.this.get(params, 3)).positionY(Simulator.this.get(params, 4)).positionZ(Simulator.this.get(params, 5)).location(new LocationCoordinate2D((double) Simulator.this.get(params, 6), (double) Simulator.this.get(params, 7)));
                            stateCallback.onUpdate(builder.build());
                        } else {
                            // Older or unknown firmware: location is converted from radians
                            SimulatorState.Builder builder = new SimulatorState.Builder().areMotorsOn(params.hasMotorTurnedOn()).isFlying(params.isInTheAir()).pitch(-(float) (Simulator.this.get(params, 1) * 180.0F / 3.141592653589793)).roll((float) (Simulator.this.get(params, 0) * 180.0F / 3.141592653589793)).yaw((float) (Simulator.this.get(params, 2) * 180.0F / 3.141592653589793)).positionX(Simulator.this.get(params, 3)).positionY(Simulator.this.get(params, 4)).positionZ(Simulator.this.get(params, 5)).location(new LocationCoordinate2D(Simulator.this.get(params, 6) * 180.0 / 3.141592653589793, Simulator.this.get(params, 7) * 180.0 / 3.141592653589793));
                            stateCallback.onUpdate(builder.build());
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads float number index from the payload, skipping a 2-byte prefix and taking 4 bytes per
     * field. Index 7 reads bytes 30 to 33, so the payload needs at least 34 bytes.
     */
    private float get(DataSimulatorGetPushFlightStatusParams params, int index) {
        return ByteUtil.bytesToFloat(ByteUtil.subBytes(params.getResult(), (index * 4) + 2, 4));
    }

    /**
     * Casts the cached data under IsSimulatorStarted to Boolean and unboxes it, so a null value
     * there throws rather than returning false.
     */
    public boolean isSimulatorActive() {
        DJISDKCacheKey key = new DJISDKCacheKey.Builder().component("FlightController").index(0).paramKey("IsSimulatorStarted").build();
        return (Boolean) DJISDKCache.getInstance().getAvailableValue(key).getData();
    }

    public void setStateCallback(@Nullable SimulatorState.Callback callback) {
        this.callback = callback;
    }

    /**
     * initializationData is passed as the argument of the StartSimulator action.
     */
    public void start(@NonNull InitializationData initializationData, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCacheKey key = new DJISDKCacheKey.Builder().component("FlightController").index(0).paramKey("StartSimulator").build();
        DJISDKCache.getInstance().performAction(key, Util.getDefaultActionCallback(completionCallback), initializationData);
    }

    public void stop(@Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCacheKey key = new DJISDKCacheKey.Builder().component("FlightController").index(0).paramKey("StopSimulator").build();
        DJISDKCache.getInstance().performAction(key, Util.getDefaultActionCallback(completionCallback));
    }

    /**
     * Reads and writes share the GeoFeatureInSimulatorEnabled key, so a value set here is the one
     * this getter reads.
     */
    public void getFlyZoneLimitationEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        DJISDKCacheKey key = new DJISDKCacheKey.Builder().component("FlightController").index(0).paramKey("GeoFeatureInSimulatorEnabled").build();
        DJISDKCache.getInstance().getValue(key, Util.getDefaultGetCallback(callback));
    }

    public void setFlyZoneLimitationEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback callback) {
        DJISDKCacheKey key = new DJISDKCacheKey.Builder().component("FlightController").index(0).paramKey("GeoFeatureInSimulatorEnabled").build();
        DJISDKCache.getInstance().setValue(key, enabled, Util.getDefaultSetCallback(callback));
    }
}
