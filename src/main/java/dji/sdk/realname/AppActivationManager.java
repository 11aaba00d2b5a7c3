/*
 * Acts as a singleton front for the real-name system. It forwards calls to four singleton
 * managers: AppActivationStateManager, UidManager, AircraftBindingManager and CountryCodeManager.
 * init starts them in a fixed order and destroy stops them in exactly the reverse order. Listener
 * registration and state queries go straight to the matching manager. The real-name-system flag is
 * enabled and read through DJISDKCache using the flight-controller key "RealNameSystemEnabled".
 * Cache outcomes are returned through SDKCallbackDispatcher.
 */
package dji.sdk.realname;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.realname.AircraftBindingState;
import dji.common.realname.AppActivationState;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.sdk.realname.aircraftbinding.AircraftBindingManager;
import dji.sdk.realname.aircraftbinding.CountryCodeManager;
import dji.sdk.realname.uid.AppActivationStateManager;
import dji.sdk.realname.uid.UidManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.listener.DJIActionCallback;
import dji.sdksharedlib.listener.DJIGetCallback;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

public class AppActivationManager {

    /**
     * The constructor is private, so the only instance is the one held by SingletonHolder.
     */
    private AppActivationManager() {
    }

    public static AppActivationManager getInstance() {
        // The instance is created by JVM class initialization the first time getInstance touches
        // SingletonHolder.
        return SingletonHolder.instance;
    }

    public void addAircraftBindingStateListener(@NonNull AircraftBindingState.AircraftBindingStateListener listener) {
        AircraftBindingManager.getInstance().addListener(listener);
    }

    public void addAppActivationStateListener(@NonNull AppActivationState.AppActivationStateListener listener) {
        AppActivationStateManager.getInstance().addListener(listener);
    }

    public void deleteBindingInfo() {
        AircraftBindingManager.getInstance().deleteBindingInfo();
    }

    /**
     * Shutdown runs country code, binding, UID, then activation state, which is the mirror of
     * init's order.
     */
    public void destroy() {
        CountryCodeManager.getInstance().destroy();
        AircraftBindingManager.getInstance().destroy();
        UidManager.getInstance().destroy();
        AppActivationStateManager.getInstance().destroy();
    }

    public void enableRealNameSystem(@Nullable final CommonCallbacks.CompletionCallback callback) {
        // Enabling is performed as a cache action on the key, not as a value write, and it takes
        // no argument. The same key is read by getRealNameSystemEnabled.
        DJISDKCache.getInstance()
                .performAction(KeyHelper.getFlightControllerKey("RealNameSystemEnabled"), new DJIActionCallback() {
            @Override
            public void onSuccess() {
                SDKCallbackDispatcher.dispatch(callback, null);
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        });
    }

    @NonNull
    public AircraftBindingState getAircraftBindingState() {
        return AircraftBindingManager.getInstance().getState();
    }

    @NonNull
    public AppActivationState getAppActivationState() {
        return AppActivationStateManager.getInstance().getState();
    }

    public void getRealNameSystemEnabled(@NonNull final CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        DJISDKCache.getInstance()
                .getValue(KeyHelper.getFlightControllerKey("RealNameSystemEnabled"), new DJIGetCallback() {
            @Override
            public void onSuccess(DJISDKCacheParamValue value) {
                // When the cache returns no value or null data, a failure is dispatched.
                if (value != null && value.getData() != null) {
                    // The data is cast to Boolean, so a value of any other type throws
                    // ClassCastException here.
                    SDKCallbackDispatcher.dispatch(callback, (Boolean) value.getData());
                } else {
                    SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_UNKNOWN);
                }
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        });
    }

    /**
     * Startup order is activation state, UID, aircraft binding, then country code. destroy undoes
     * it in reverse, so reorder both together.
     */
    public void init() {
        AppActivationStateManager.getInstance().init();
        UidManager.getInstance().init();
        AircraftBindingManager.getInstance().init();
        CountryCodeManager.getInstance().init();
    }

    public void removeAircraftBindingStateListener(@NonNull AircraftBindingState.AircraftBindingStateListener listener) {
        AircraftBindingManager.getInstance().removeListener(listener);
    }

    public void removeAppActivationStateListener(@NonNull AppActivationState.AppActivationStateListener listener) {
        AppActivationStateManager.getInstance().removeListener(listener);
    }

    /**
     * The flag is pushed to both CountryCodeManager and AircraftBindingManager so that the two
     * hold the same setting.
     */
    public void setCountryCodeEnabled(boolean enable) {
        CountryCodeManager.getInstance().setEnabled(enable);
        AircraftBindingManager.getInstance().setCountryCodeEnabled(enable);
    }

    private static class SingletonHolder {
        private static AppActivationManager instance = new AppActivationManager();
    }
}
