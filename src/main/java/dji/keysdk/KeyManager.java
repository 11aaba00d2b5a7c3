/*
 * Connects the keysdk's DJIKey and callback types to the shared DJISDKCache singleton. Each method
 * unwraps the key to its DJISDKCacheKey, wraps the caller's callback or listener in the cache's
 * own callback type, and forwards the request. A null key, and for some methods a null callback or
 * value, makes the method return without doing anything. Listener wrappers are kept in
 * keyToListenerMap, keyed by the caller's KeyListener, so removeListener can find the wrapper to
 * stop. getInstance returns null while DJISDKManager does not allow SDK access.
 */
package dji.keysdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.keysdk.callback.ActionCallback;
import dji.keysdk.callback.GetCallback;
import dji.keysdk.callback.KeyListener;
import dji.keysdk.callback.SetCallback;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIActionCallback;
import dji.sdksharedlib.listener.DJIGetCallback;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.listener.DJISetCallback;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyManager {

    private KeyManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call that passes the access
     * check, and class initialisation makes this thread-safe without locking.
     */
    private static class LazyHolder {
        private static final KeyManager INSTANCE = new KeyManager();
    }

    //Key: listener;   Value: paramAccessListener
    private final Map<KeyListener, DJIParamAccessListener> keyToListenerMap = new ConcurrentHashMap<>();


    public static KeyManager getInstance() {
        // Callers must null-check the result, because a refused check returns null instead of
        // throwing.
        if (!DJISDKManager.shouldAllowAccessToSDK()) {
            return null;
        } else {
            return LazyHolder.INSTANCE;
        }
    }

    public void addListener(@NonNull final DJIKey key, @NonNull final KeyListener listener) {
        if (listener != null && key != null) {
            // A new wrapper is built on every call but is thrown away if this listener already has
            // one.
            DJIParamAccessListener paramAccessListener = new DJIParamAccessListener() {
                @Override
                public void onValueChange(final DJISDKCacheKey cacheKey, final DJISDKCacheParamValue oldValue, final DJISDKCacheParamValue newValue) {
                    // Updates without data are dropped, so the listener never receives a null new
                    // value; a missing old value is passed on as null.
                    if (newValue == null || newValue.getData() == null) {
                        return;
                    }
                    if (oldValue == null || oldValue.getData() == null) {
                        listener.onValueChange(null, newValue.getData());
                    } else {
                        listener.onValueChange(oldValue.getData(), newValue.getData());
                    }
                }
            };
            DJIParamAccessListener existingListener = keyToListenerMap.get(listener);
            // Reusing the stored wrapper keeps one wrapper per KeyListener. Adding the same
            // listener for two keys registers that one wrapper twice, and removeListener hands
            // that single wrapper to stopListening.
            if (existingListener != null) {
                paramAccessListener = existingListener;
            } else {
                keyToListenerMap.put(listener, paramAccessListener);
            }
            DJISDKCache.getInstance().startListeningForUpdates(key.getCacheKey(), paramAccessListener, false);
        }
    }

    @Nullable
    public Object getValue(@NonNull DJIKey key) {
        if (key == null) {
            return null;
        }
        // Returns what the cache currently holds for the key through getAvailableValue. The result
        // is null when the key or the cached entry is missing, and no callback is involved.
        DJISDKCacheParamValue cacheParamValue = DJISDKCache.getInstance().getAvailableValue(key.getCacheKey());
        if (cacheParamValue == null) {
            return null;
        }
        return cacheParamValue.getData();
    }

    /**
     * With a null key or callback this returns without ever calling back.
     */
    public void getValue(@NonNull final DJIKey key, @NonNull final GetCallback callback) {
        if (key == null || callback == null) {
            return;
        }
        DJIGetCallback djiGetCallback = new DJIGetCallback() {
            @Override
            public void onFails(final DJIError error) {
                // A null error is replaced with COMMON_EXECUTION_FAILED so onFailure never
                // receives null; performAction and setValue make the same substitution.
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onFailure(DJIError.COMMON_EXECUTION_FAILED);
                }
            }

            @Override
            public void onSuccess(final DJISDKCacheParamValue paramValue) {
                // A success that carries no data is reported as a failure, so onSuccess never
                // receives null.
                if (paramValue == null || paramValue.getData() == null) {
                    callback.onFailure(DJIError.COMMON_EXECUTION_FAILED);
                } else {
                    callback.onSuccess(paramValue.getData());
                }
            }
        };

        DJISDKCache.getInstance().getValue(key.getCacheKey(), djiGetCallback);
    }

    /**
     * callback may be null; args are forwarded unchanged to the cache's performAction.
     */
    public void performAction(@NonNull final DJIKey key, @Nullable final ActionCallback callback, Object... args) {
        if (key == null) {
            return;
        }
        DJIActionCallback djiActionCallback = new DJIActionCallback() {
            @Override
            public void onFails(final DJIError error) {
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(error);
                    } else {
                        callback.onFailure(DJIError.COMMON_EXECUTION_FAILED);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        DJISDKCache.getInstance().performAction(key.getCacheKey(), djiActionCallback, args);
    }

    public void removeListener(@NonNull final KeyListener listener) {
        if (listener != null) {
            // Removing a listener that was never added finds no wrapper and does nothing.
            DJIParamAccessListener paramAccessListener = keyToListenerMap.remove(listener);
            if (paramAccessListener != null) {
                DJISDKCache.getInstance().stopListening(paramAccessListener);
            }
        }
    }


    public void setValue(@NonNull final DJIKey key, @NonNull Object value, @Nullable final SetCallback callback) {
        // A null value or key returns early, and the callback, if given, is not called.
        if (value == null || key == null) {
            return;
        }
        DJISetCallback djiSetCallback = new DJISetCallback() {
            @Override
            public void onFails(final DJIError error) {
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(error);
                    } else {
                        callback.onFailure(DJIError.COMMON_EXECUTION_FAILED);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };

        DJISDKCache.getInstance().setValue(key.getCacheKey(), value, djiSetCallback);
    }
}
