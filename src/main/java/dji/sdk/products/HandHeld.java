/*
 * Represents a handheld product. It reads and writes the product name as the "HandheldName"
 * parameter of component "HandheldController" at index 0, using the DJISDKCache singleton. Both
 * getName and setName build the same cache key, so the two must stay in step. Cache results and
 * errors reach the caller through SDKCallbackDispatcher.
 */
package dji.sdk.products;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.sdk.base.BaseProduct;
import dji.sdk.handheldcontroller.HandheldController;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIGetCallback;
import dji.sdksharedlib.listener.DJISetCallback;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

public class HandHeld extends BaseProduct {
    /**
     * These static fields are not final, so any change to them moves both the get and the set to a
     * different cache key.
     */
    private static String COMPONENT = "HandheldController";
    private static int COMPONENT_INDEX = 0;

    private DJISDKCache cache = DJISDKCache.getInstance();

    public HandheldController getHandHeldController() {
        return (HandheldController) componentMap.get(ComponentKey.HAND_HELD_CONTROLLER);
    }

    @Override
    public void getName(@NonNull final CommonCallbacks.CompletionCallbackWith<String> callback) {
        DJISDKCacheKey key = new DJISDKCacheKey
                .Builder()
                .component(COMPONENT)
                .index(COMPONENT_INDEX)
                .paramKey("HandheldName")
                .build();
        cache.getValue(key, new DJIGetCallback() {

            @Override
            public void onSuccess(DJISDKCacheParamValue value) {
                // The cached data is cast to String, so any other type throws ClassCastException
                // inside the callback.
                SDKCallbackDispatcher.dispatch(callback, (String) value.getData());
            }

            @Override
            public void onFails(DJIError error) {
                SDKCallbackDispatcher.dispatch(callback, error);
            }
        });
    }

    @Override
    public void setName(@NonNull String name, @Nullable final CommonCallbacks.CompletionCallback callback) {
        DJISDKCacheKey key = new DJISDKCacheKey
                .Builder()
                .component(COMPONENT)
                .index(COMPONENT_INDEX)
                .paramKey("HandheldName")
                .build();
        // Success is dispatched with a null error. A cache failure passes its DJIError through
        // unchanged.
        cache.setValue(key, name, new DJISetCallback() {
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
}
