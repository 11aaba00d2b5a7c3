/*
 * Forms the base for a handheld controller component. The constructor registers the object on the
 * default EventBus and stores the shared SDK cache for subclasses. Pushed power status events
 * arrive on a background thread, are converted to a PowerMode and passed to the registered
 * callback. The firmware version is read by a version request sent to one device type. Destroy
 * unregisters from the bus, and it must be called for pushes to stop reaching this object.
 */
package dji.sdk.handheldcontroller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIBatteryError;
import dji.common.handheld.HardwareState;
import dji.common.handheld.LEDCommand;
import dji.common.handheld.PowerMode;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.config.P3.DeviceType;
import dji.midware.data.model.P3.DataCommonGetVersion;
import dji.midware.data.model.P3.DataOsdGetPushPowerStatus;
import dji.sdk.base.BaseComponent;
import dji.sdksharedlib.DJISDKCache;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public abstract class HandheldController extends BaseComponent {
    protected static final String COMPONENT = "HandheldController";
    /**
     * Subclasses use this as the index in cache keys for the single handheld controller.
     */
    protected static final int COMPONENT_INDEX = 0;
    protected HardwareState.Callback hardwareStateCallback = null;
    protected dji.common.handheld.PowerMode.Callback powerModeCallback;
    protected DJISDKCache cache = null;

    public HandheldController() {
        // The isRegistered guard keeps registration to a single entry, even if construction runs
        // again on the same bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.cache = DJISDKCache.getInstance();
    }

    /**
     * Until this runs, the default bus keeps a reference to this object and keeps delivering power
     * events to it.
     */
    public void Destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void getFirmwareVersion(@NonNull final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // The version request targets DeviceType.DM368_G, and on success the result is read back
        // from the same request object.
        final DataCommonGetVersion dcgv = new DataCommonGetVersion();
        dcgv.setDeviceType(DeviceType.DM368_G);
        dcgv.start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                SDKCallbackDispatcher.dispatch(callback, dcgv.getFirmVer("."));
            }

            @Override
            public void onFailure(Ccode errcode) {
                // Only the failure path checks for a null callback; the success path hands it to
                // the dispatcher unchecked.
                if (callback != null) {
                    SDKCallbackDispatcher.dispatch(callback, DJIBatteryError.getDJIError(errcode));
                }
            }
        });
    }

    // Forwards pushed power status updates to the registered power mode callback.
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataOsdGetPushPowerStatus status) {
        // Events that arrive before a callback is set are dropped. The next push, or
        // setPowerModeCallback, supplies the current state.
        if (this.powerModeCallback == null) {
            return;
        }
        // The power-off flag takes precedence: when it is set, OFF is reported whatever status
        // code the event holds, and otherwise the code is mapped through PowerMode.find.
        if (!status.getIsPowerOff()) {
            this.powerModeCallback.onUpdate(PowerMode.find(status.getPowerStatus()));
        } else {
            this.powerModeCallback.onUpdate(PowerMode.OFF);
        }
    }

    public void setHardwareStateCallback(@Nullable HardwareState.Callback hardwareStateCallback) {
        this.hardwareStateCallback = hardwareStateCallback;
    }

    /**
     * A null argument is ignored and the previous callback stays in place.
     */
    public void setPowerModeCallback(@NonNull dji.common.handheld.PowerMode.Callback powerModeCallback) {
        if (powerModeCallback != null) {
            this.powerModeCallback = powerModeCallback;
            // Replays the last pushed status held by getInstance, so a new callback gets the
            // current power mode at once. This replay runs on the caller's thread, not on the
            // background thread.
            onEvent3BackgroundThread(DataOsdGetPushPowerStatus.getInstance());
        }
    }

    public abstract void setPowerMode(@NonNull PowerMode value, @Nullable CommonCallbacks.CompletionCallback callback);

    public abstract void setStickGimbalControlEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback callback);

    public abstract void getStickGimbalControlEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void controlLEDWithCommand(@NonNull LEDCommand command, @Nullable CommonCallbacks.CompletionCallback completionCallback);
}
