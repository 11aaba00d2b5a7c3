/*
 * Caches camera settings keyed by an enum, filling the cache from pushed camera messages and
 * passing reads and writes on to a camera object. Values arrive on background event-bus handlers,
 * which map raw push fields to settings enums and store them with pushValue. A camera component
 * change rebuilds the camera object, and when no camera is present it also clears the cache.
 * Writes are checked against each key's value class, then sent by reflection to the camera's
 * "set<Key>" method, whose completion callback updates the cache on success. Reads and writes fail
 * with a disconnected error when no camera component is reported.
 */
package dji.internal.cache.component;

import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.cache.ComponentCache;
import dji.internal.cache.SdkCacheProduct;
import dji.internal.cache.callback.CacheCallbacks;
import dji.internal.camera.InternalCamera;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.model.P3.DataCameraGetPushShotInfo;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public class Camera extends ComponentCache<Camera.Key> {
    /**
     * Camera object that the reflective getters and setters call. It is null until the first
     * component-type event runs initCamera, and while it is null every reflective call returns
     * false.
     */
    private dji.sdk.camera.Camera camera = null;

    public static Camera getInstance() {
        return (Camera) SdkCacheProduct.getInstance().getComponent(SdkCacheProduct.Key.Camera);
    }

    /**
     * Every constant here uses the no-argument constructor. Each one therefore keeps push, getter
     * and setter support at true and takes its value class from its own name.
     */
    public enum Key {
        Mode,
        ShootPhotoMode,
        VideoResolutionAndFrameRate,
        VideoFileFormat,
        VideoStandard,
        PhotoRatio,
        PhotoQuality,
        PhotoFileFormat,
        PhotoBurstCount,
        PhotoIntervalParam,
        ExposureMode,
        ISO,
        ShutterSpeed,
        WhiteBalance,
        MeteringMode,
        ExposureCompensation,
        AntiFlicker,
        Sharpness,
        Contrast,
        Saturation,
        Hue,
        SpotMeteringArea,
        DigitalFilter,
        AELock,
        AEBParam,
        QuickViewEnabled,
        QuickViewParam,
        AudioRecordEnabled,
        VideoSlowMotionEnabled,
        PhotoTimeLapseIntervalDurationAndFileFormat,
        Aperture,
        LensInformation,
        LensFocusMode,
        LensFocusTarget,
        LensFocusRingValueUpperBound,
        LensFocusAssistantEnabled,
        LensFocusRingValue,
        CameraFileIndexMode,
        CameraDeletePhotoOperation,
        CameraVideoPlaybackOperation,
        CameraPlaybackMode,
        CameraMediaFileType,
        CameraMediaFileDeleteStatus,
        ;

        private boolean supportPush = true;
        private boolean supportGetter = true;
        private boolean supportSetter = true;
        /**
         * Class that a written value must match exactly in requestSet. When it stays null, no
         * non-null value can match, so every write for that key fails with COMMON_PARAM_ILLEGAL.
         */
        private Class valueClass;

        Key(Class valueClass) {
            this.valueClass = valueClass;
        }

        Key(Class valueClass, boolean supportPush, boolean supportGetter, boolean supportSetter) {
            this.supportPush = supportPush;
            this.supportGetter = supportGetter;
            this.supportSetter = supportSetter;
            this.valueClass = valueClass;
        }

        /**
         * Resolves the value class from the constant's name, for example ISO gives
         * "dji.common.camera.SettingsDefinitions$ISO", and Mode falls back to
         * "dji.common.camera.SettingsDefinitions$CameraMode". If neither class can be loaded, the
         * stack trace is printed and valueClass stays null.
         */
        Key() {
            String base = SettingsDefinitions.class.getName() + "$";
            try {
                this.valueClass = Class.forName(base + this.toString());
            } catch (Exception e) {
                try {
                    this.valueClass = Class.forName(base + "Camera" + this.toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        public boolean isPushSupported() {
            return this.supportPush;
        }
    }

    // Calls the camera's "get<Key>" method by reflection
    private boolean invokeGetter(final Key key, final CacheCallbacks.GetCallback<Key> callback) {
        boolean invokeSuccess = true;
        // A null camera or key returns false without calling anything. The method name comes from
        // the constant's name, so ISO looks up getISO.
        if (camera != null && key != null) {
            try {
                // getMethod needs a public method whose only parameter is of type GetCallback2.
                // Lookup or invocation failures are caught, printed and reported as false.
                camera.getClass().getMethod("get" + key, GetCallback2.class).invoke(camera, new
                        GetCallback2(callback));
            } catch (Exception e) {
                invokeSuccess = false;
                e.printStackTrace();
            }
        } else {
            invokeSuccess = false;
        }
        return invokeSuccess;
    }

    // Calls the camera's "set<Key>" method by reflection
    private boolean invokeSetter(final Key key, final Object value, final CacheCallbacks.SetCallback<Key> callback) {
        boolean invokeSuccess = true;
        if (camera != null && value != null){
            try {
                // The lookup uses the value's runtime class as the first parameter type, so an ISO
                // value searches for setISO(ISO, CompletionCallback). If the method's parameter is
                // declared as a supertype, it is not found and the call returns false.
                camera.getClass().getMethod("set" + key, value.getClass(), CommonCallbacks.CompletionCallback.class)
                        .invoke(camera, value, new SetCallback2(callback, key, value));
            } catch (Exception e) {
                invokeSuccess = false;
                e.printStackTrace();
            }
        } else {
            invokeSuccess = false;
        }
        return invokeSuccess;
    }

    /**
     * Adapts the camera's completion result to the cache's set callback, keeping the key and value
     * so the cache can record what was written.
     */
    private class SetCallback2 implements CommonCallbacks.CompletionCallback {

        private CacheCallbacks.SetCallback<Key> callback;
        private Key key;
        private Object value;

        public SetCallback2(CacheCallbacks.SetCallback<Key> callback, Key key, Object value) {
            this.callback = callback;
            this.key = key;
            this.value = value;
        }

        @Override
        public void onResult(DJIError error) {
            // With a null callback nothing happens, so the cached value is not updated either. On
            // success the caller is notified before updateSetValue stores the value.
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess();
                    Camera.this.updateSetValue(key, value);
                } else {
                    callback.onFailure(error);
                }
            }
        }
    }

    /**
     * Passes a get completion straight to the cache callback. It carries no value and stores
     * nothing in the cache.
     */
    private static class GetCallback2 implements CommonCallbacks.CompletionCallback {

        private CacheCallbacks.GetCallback<Key> callback;

        public GetCallback2(CacheCallbacks.GetCallback<Key> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(DJIError error) {
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(error);
                }
            }
        }
    }

    /**
     * Replaces the camera object with a new InternalCamera on every call.
     */
    private void initCamera() {
        DJIComponentManager.getInstance().getCameraComponentType(0);
        camera = new InternalCamera();
    }

    @Override
    public void requestGet(final Key key, final CacheCallbacks.GetCallback<Key> callback) {
        // Camera index 0 is checked. A None type means no camera is connected, so the callback
        // gets COMMON_DISCONNECTED and the superclass is not reached.
        if (DJIComponentManager.getInstance().getCameraComponentType(0) ==
                DJIComponentManager.CameraComponentType.None) {
            callback.onFailure(DJIError.COMMON_DISCONNECTED);
        } else {
            // Every key reports push support, so the callback is signalled at once and the value
            // comes from the push-fed cache. The superclass request then runs with the same
            // callback.
            if (key.isPushSupported()) {
                callback.onSuccess();
            } else {
                if (!invokeGetter(key, callback)) {

                }
            }
            super.requestGet(key, callback);
        }
    }

    @Override
    public void requestSet(final Key key, final Object value, final CacheCallbacks.SetCallback<Key> callback) {
        if (DJIComponentManager.getInstance().getCameraComponentType(0) ==
                DJIComponentManager.CameraComponentType.None) {
            callback.onFailure(DJIError.COMMON_DISCONNECTED);
        } else {
            // The class check is exact, so an instance of a subclass of the expected class is
            // rejected with COMMON_PARAM_ILLEGAL.
            if (value == null || value.getClass() != key.valueClass) {
                callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            } else {
                // A false return covers a missing camera or a failed reflective lookup or call,
                // and it maps to COMMON_UNKNOWN. A true return means the set was sent, and its
                // result arrives through SetCallback2.
                if (!invokeSetter(key, value, callback)) {
                    callback.onFailure(DJIError.COMMON_UNKNOWN);
                }
            }
        }
    }

    /**
     * Runs on a background thread for each camera component-type event. The camera object is
     * rebuilt for every type, including None, but cached values are dropped only on None.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIComponentManager.CameraComponentType type) {
        initCamera();
        if (type == DJIComponentManager.CameraComponentType.None) {
            this.clearCache();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataCameraGetPushShotParams pushShotParams) {
        // Each raw field goes through its enum's find to become a settings value. Sharpness and
        // Contrast are cached as plain Integer values instead of enums.
        this.pushValue(Key.ISO, SettingsDefinitions.ISO.find(pushShotParams.getISO()));
        this.pushValue(Key.WhiteBalance, SettingsDefinitions.WhiteBalancePreset.find(pushShotParams.getWhiteBalance()));
        this.pushValue(Key.MeteringMode, SettingsDefinitions.MeteringMode.find(pushShotParams.getMetering()));
        this.pushValue(Key.PhotoFileFormat, SettingsDefinitions.PhotoFileFormat.find(pushShotParams.getImageFormat()));
        this.pushValue(Key.ExposureCompensation, SettingsDefinitions.ExposureCompensation.find(pushShotParams.getExposureCompensation()));
        this.pushValue(Key.AntiFlicker, SettingsDefinitions.AntiFlickerFrequency.find(pushShotParams.getAntiFlicker()));
        this.pushValue(Key.Sharpness, Integer.valueOf(pushShotParams.getSharpe()));
        this.pushValue(Key.Contrast, Integer.valueOf(pushShotParams.getContrast()));
        this.pushValue(Key.DigitalFilter, SettingsDefinitions.DigitalFilter.find(pushShotParams.getDigitalFilter()));
        this.pushValue(Key.VideoFileFormat, SettingsDefinitions.VideoFileFormat.find(pushShotParams.getVideoStoreFormat()));
        this.pushValue(Key.VideoStandard, SettingsDefinitions.VideoStandard.find(pushShotParams.getVideoStandard()));
        // Exposure mode arrives as an object, so its numeric value is taken before the lookup.
        this.pushValue(Key.ExposureMode, SettingsDefinitions.ExposureMode.find(pushShotParams.getExposureMode().getValue()));
        this.pushValue(Key.Aperture, SettingsDefinitions.Aperture.find(pushShotParams.getRealApertureSize()));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataCameraGetPushShotInfo pushShotInfo) {
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataCameraGetPushStateInfo pushStateInfo) {
        // Camera mode is the only value taken from the state push, and its raw value is mapped
        // through CameraMode.find.
        this.pushValue(Key.Mode, SettingsDefinitions.CameraMode.find(pushStateInfo.getMode().value()));
    }
}
