/*
 * Implements the handheld controller by reading and writing keys in the shared SDK cache. Setters
 * write a value, getters read and unwrap a DJISDKCacheParamValue, and the LED command is performed
 * as a cache action. Every result reaches the user through SDKCallbackDispatcher, and success is
 * dispatched with a null error. Connection state comes from a static flag in ConnectivityUtil.
 */
package dji.sdk.handheldcontroller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.handheld.LEDCommand;
import dji.common.handheld.PowerMode;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.util.ConnectivityUtil;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.extension.SDKCacheExtensions;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIActionCallback;
import dji.sdksharedlib.listener.DJIGetCallback;
import dji.sdksharedlib.listener.DJISetCallback;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

public class OSMOHandheldController extends HandheldController {
    @Override
    public boolean isConnected() {
        // Reads a shared static flag, so the result describes the handheld connection as a whole
        // rather than this particular instance.
        return ConnectivityUtil.isHandHeldConnected;
    }

    @Override
    public void setPowerMode(@NonNull PowerMode mode, @Nullable final CommonCallbacks.CompletionCallback callback) {
        // The key is built by hand from the component name "HandheldController", index 0 and the
        // param "PowerMode", while the other setters get their keys from KeyHelper.
        this.cache.setValue(new DJISDKCacheKey.Builder().component("HandheldController").index(0).param("PowerMode").build(), mode, new DJISetCallback() {
            @Override
            public void onSuccess() {
                // Dispatching null as the error signals success to the CompletionCallback.
                SDKCallbackDispatcher.dispatch(callback, null);
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        });
    }

    @Override
    public void getSerialNumber(@NonNull final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // A null cache value and a failed read both become PARAMETERS_GET_FAILED, so the
        // underlying cache error never reaches the caller.
        this.cache.getValue(new DJISDKCacheKey.Builder().component(COMPONENT).index(0).param("SerialNumber").build(), new DJIGetCallback() {
            @Override
            public void onSuccess(DJISDKCacheParamValue value) {
                if (value == null) {
                    SDKCallbackDispatcher.dispatch(callback, DJICameraError.PARAMETERS_GET_FAILED);
                } else {
                    SDKCallbackDispatcher.dispatch(callback, (String) value.getData());
                }
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, DJICameraError.PARAMETERS_GET_FAILED);
            }
        });
    }

    @Override
    public void getStickGimbalControlEnabled(@NonNull final CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        // Looks up the value by param name alone through SDKCacheExtensions, instead of building a
        // full key.
        SDKCacheExtensions.getValue("StickGimbalControlEnabled", new DJIGetCallback() {
            @Override
            public void onSuccess(DJISDKCacheParamValue value) {
                // A missing value or missing data becomes COMMON_UNDEFINED, so the callback never
                // receives a null Boolean. A cache failure, by contrast, is passed on unchanged.
                if (value == null || value.getData() == null) {
                    SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_UNDEFINED);
                } else {
                    SDKCallbackDispatcher.dispatch(callback, (Boolean) value.getData());
                }
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        });
    }

    @Override
    public void setStickGimbalControlEnabled(boolean enabled, @Nullable final CommonCallbacks.CompletionCallback callback) {
        DJISDKCacheKey key = KeyHelper.getHandheldControllerKey("StickGimbalControlEnabled");
        // The boolean is stored under the StickGimbalControlEnabled key that the getter above
        // reads.
        DJISDKCache.getInstance().setValue(key, enabled, new DJISetCallback() {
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

    @Override
    public void controlLEDWithCommand(@NonNull LEDCommand command, @Nullable final CommonCallbacks.CompletionCallback callback) {
        // The LEDCommand is passed as the action argument after the callback, and the action's
        // outcome is forwarded as a null or non-null error.
        DJISDKCache.getInstance().performAction(KeyHelper.getHandheldControllerKey("LEDCommand"), new DJIActionCallback() {
            @Override
            public void onSuccess() {
                SDKCallbackDispatcher.dispatch(callback, null);
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        }, command);
    }
}
