/*
 * Keeps, for one camera component index, the latest allowed value lists for eight camera settings
 * (ISO, exposure compensation, exposure mode, shutter speed, camera mode, video resolution with
 * frame rate, aperture and SSD video resolution) and tells registered listeners when one changes.
 * The cache calls onValueChange for any of the eight watched keys, which picks the matching inner
 * holder; that holder queries CameraParamRangeManager again, keeps the new array only if it
 * differs element by element, and posts one callback per listener through SDKCallbackDispatcher.
 * The listener list is shared by all eight holders, and destroy detaches from the cache.
 */
package dji.sdk.camera;

import dji.common.camera.CameraParamRangeManager;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.util.DJICameraEnumMappingUtil;
import dji.internal.dispatch.SDKCallbackDispatcher;
import dji.sdksharedlib.extension.CacheHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each inner holder class follows the same pattern: query on construction, compare with
 * Arrays.deepEquals, store, then notify.
 */
public class Capabilities implements DJIParamAccessListener {

    private DJICameraEnumMappingUtil mappingUtil = new DJICameraEnumMappingUtil();
    /**
     * Read by every holder's updateValue on each refresh, so it selects which camera's ranges are
     * queried.
     */
    private int cameraComponentIndex;

    private CameraISORange cameraISORange;
    private CameraExposureCompensationRange cameraExposureCompensationRange;
    private CameraExposureModeRange cameraExposureModeRange;
    private CameraShutterSpeedRange cameraShutterSpeedRange;
    private CameraModeRange cameraModeRange;
    private CameraVideoResolutionAndFrameRateRange cameraVideoResolutionAndFrameRateRange;
    private CameraApertureRange cameraApertureRange;
    private CameraSSDVideoResolutionRange cameraSSDVideoResolutionRange;


    /**
     * Only later refreshes use the new index; the cache listener stays registered under the index
     * given to the constructor.
     */
    public void setCameraComponentIndex(int index) {
        cameraComponentIndex = index;
    }

    /**
     * Field initializers, including the empty listener list, run before this body, so the initial
     * updateValue in each holder constructor finds no listeners and posts nothing.
     */
    public Capabilities(int cameraComponentIndex) {
        this.cameraComponentIndex = cameraComponentIndex;

        // Each holder's constructor queries its range at once, so the getters return values from
        // the first call on, or null if the manager has none.
        cameraISORange = new CameraISORange();
        cameraExposureCompensationRange = new CameraExposureCompensationRange();
        cameraExposureModeRange = new CameraExposureModeRange();
        cameraShutterSpeedRange = new CameraShutterSpeedRange();
        cameraModeRange = new CameraModeRange();
        cameraVideoResolutionAndFrameRateRange = new CameraVideoResolutionAndFrameRateRange();
        cameraApertureRange = new CameraApertureRange();
        cameraSSDVideoResolutionRange = new CameraSSDVideoResolutionRange();

        String[] keys = new String[]{"ISORange", "ExposureCompensationRange", "ExposureModeRange", "ShutterSpeedRange",
                "CameraModeRange", "VideoResolutionFrameRateRange", "ApertureRange", "SSDVideoResolutionRange"};
        // Registered after all eight holders exist, since onValueChange dereferences them; the key
        // strings must match those compared in onValueChange.
        CacheHelper.addListener(this, cameraComponentIndex, keys);
    }

    /**
     * Only detaches from the cache; registered parameter listeners stay in the list until removed.
     */
    public void destroy() {
        CacheHelper.removeListener(this);
    }

    /**
     * Get the range of values for ISO.
     *
     * @return the range of values for ISO.
     */
    public SettingsDefinitions.ISO[] ISORange() {
        // Returns the array reference last stored by updateValue; a later change replaces the
        // field, so callers see it only by calling again.
        return cameraISORange.rangeList;
    }

    /**
     * Same pattern as ISORange: the last array stored by the exposure compensation holder,
     * possibly null.
     */
    public SettingsDefinitions.ExposureCompensation[] exposureCompensationRange() {
        return cameraExposureCompensationRange.rangeList;
    }

    public SettingsDefinitions.ExposureMode[] exposureModeRange() {
        return cameraExposureModeRange.rangeList;
    }

    public SettingsDefinitions.CameraMode[] modeRange() {
        return cameraModeRange.rangeList;
    }

    public SettingsDefinitions.ShutterSpeed[] shutterSpeedRange() {
        return cameraShutterSpeedRange.rangeList;
    }

    public ResolutionAndFrameRate[] videoResolutionAndFrameRateRange() {
        return cameraVideoResolutionAndFrameRateRange.rangeList;
    }

    public SettingsDefinitions.Aperture[] apertureRange() {
        return cameraApertureRange.rangeList;
    }

    public SettingsDefinitions.VideoResolution[] SSDVideoResolutionRange() {
        return cameraSSDVideoResolutionRange.rangeList;
    }

    /**
     * The cache value itself is not read; it only triggers a fresh query of the matching range
     * through CameraParamRangeManager.
     */
    @Override
    public void onValueChange(DJISDKCacheKey djiParam, DJISDKCacheParamValue oldDjiParamValue, DJISDKCacheParamValue newDjiParamValue) {
        // A removed or empty cache value is ignored, so the previous range list stays in place.
        if (newDjiParamValue == null || newDjiParamValue.getData() == null) {
            return;
        }
        // Keys not among the eight watched ones fall through all branches and do nothing.
        if ("ISORange".equals(djiParam.getParamKey())) {
            cameraISORange.updateValue();
        } else if ("ExposureCompensationRange".equals(djiParam.getParamKey())) {
            cameraExposureCompensationRange.updateValue();
        } else if ("ExposureModeRange".equals(djiParam.getParamKey())) {
            cameraExposureModeRange.updateValue();
        } else if ("ShutterSpeedRange".equals(djiParam.getParamKey())) {
            cameraShutterSpeedRange.updateValue();
        } else if ("CameraModeRange".equals(djiParam.getParamKey())) {
            cameraModeRange.updateValue();
        } else if ("VideoResolutionFrameRateRange".equals(djiParam.getParamKey())) {
            cameraVideoResolutionAndFrameRateRange.updateValue();
        } else if ("ApertureRange".equals(djiParam.getParamKey())) {
            cameraApertureRange.updateValue();
        } else if ("SSDVideoResolutionRange".equals(djiParam.getParamKey())) {
            cameraSSDVideoResolutionRange.updateValue();
        }
    }

    /**
     * Holds the ISO range; the other seven holders repeat this structure with their own element
     * type and callback.
     */
    private class CameraISORange {
        public SettingsDefinitions.ISO[] rangeList;

        public CameraISORange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.ISO[] iso =
                    CameraParamRangeManager.getISORange(cameraComponentIndex);
            // deepEquals treats two nulls as equal and null versus an array as different, so the
            // first non-null result always notifies, while an equal array with a new identity does
            // not.
            if (!Arrays.deepEquals(iso, rangeList)) {
                rangeList = iso;
                notifyUpdate();
            }
        }

        /**
         * No work is posted when the list is empty, which is the case during construction.
         */
        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                // Callbacks run later on the dispatcher, not on the thread that got the cache
                // update.
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            // rangeList is read when the Runnable runs, so if two changes land
                            // before it runs, both posted callbacks deliver the newer array.
                            listener.onCameraISORangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraExposureCompensationRange {
        public SettingsDefinitions.ExposureCompensation[] rangeList;

        public CameraExposureCompensationRange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.ExposureCompensation[] compensation =
                    CameraParamRangeManager.getExposureCompensationRange(cameraComponentIndex);
            if (!Arrays.deepEquals(compensation, rangeList)) {
                rangeList = compensation;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraExposureCompensationRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraExposureModeRange {
        public SettingsDefinitions.ExposureMode[] rangeList;

        public CameraExposureModeRange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.ExposureMode[] mode =
                    CameraParamRangeManager.getExposureModeRange(cameraComponentIndex);

            // Same rule as the ISO holder: only a changed list replaces the stored one and
            // notifies.
            if (!Arrays.deepEquals(mode, rangeList)) {
                rangeList = mode;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraExposureModeRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraShutterSpeedRange {
        public SettingsDefinitions.ShutterSpeed[] rangeList;

        public CameraShutterSpeedRange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.ShutterSpeed[] shutterSpeed =
                    CameraParamRangeManager.getShutterSpeedRange(cameraComponentIndex);

            if (!Arrays.deepEquals(shutterSpeed, rangeList)) {
                rangeList = shutterSpeed;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraShutterSpeedRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraModeRange {
        public SettingsDefinitions.CameraMode[] rangeList;

        public CameraModeRange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.CameraMode[] mode = CameraParamRangeManager.getCameraModeRange(cameraComponentIndex);

            // Compares against the previous camera mode list; a null result after a non-null one
            // counts as a change and notifies with null.
            if (!Arrays.deepEquals(mode, rangeList)) {
                rangeList = mode;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraModeRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraVideoResolutionAndFrameRateRange {
        public ResolutionAndFrameRate[] rangeList;

        public CameraVideoResolutionAndFrameRateRange() {
            updateValue();
        }

        private void updateValue() {
            ResolutionAndFrameRate[] videoResolutionAndFrameRateRange =
                    CameraParamRangeManager.getVideoResolutionAndFrameRateRange(cameraComponentIndex);

            // deepEquals compares ResolutionAndFrameRate elements with their own equals, so
            // notification depends on how that type defines equality.
            if (!Arrays.deepEquals(videoResolutionAndFrameRateRange, rangeList)) {
                rangeList = videoResolutionAndFrameRateRange;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraVideoResolutionAndFrameRateRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    private class CameraApertureRange {
        public SettingsDefinitions.Aperture[] rangeList;

        public CameraApertureRange() {
            updateValue();
        }

        private void updateValue() {
            SettingsDefinitions.Aperture[] aperture = CameraParamRangeManager.getApertureRange(cameraComponentIndex);

            if (!Arrays.deepEquals(aperture, rangeList)) {
                rangeList = aperture;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraApertureRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }

    /**
     * Its change event goes to onCameraSSDRawVideoResolutionRangeChange, the callback name for
     * this range.
     */
    private class CameraSSDVideoResolutionRange {
        public SettingsDefinitions.VideoResolution[] rangeList;

        public CameraSSDVideoResolutionRange() {
            updateValue();
        }

        private void updateValue() {

            SettingsDefinitions.VideoResolution[] ssdVideoResolution =
                    CameraParamRangeManager.getSSDVideoResolutionRange(cameraComponentIndex);

            if (!Arrays.deepEquals(ssdVideoResolution, rangeList)) {
                rangeList = ssdVideoResolution;
                notifyUpdate();
            }
        }

        private void notifyUpdate() {
            if (djiCameraParametersListeners != null && djiCameraParametersListeners.size() > 0) {
                SDKCallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DJICameraParametersListener listener : djiCameraParametersListeners) {
                            listener.onCameraSSDRawVideoResolutionRangeChange(rangeList);
                        }
                    }
                });
            }
        }
    }


    /**
     * Shared by all eight holders; add permits the same listener twice, which then gets each
     * change twice.
     */
    private ArrayList<DJICameraParametersListener> djiCameraParametersListeners = new ArrayList<>();

    public void addDJICameraParametersListener(DJICameraParametersListener listener) {
        djiCameraParametersListeners.add(listener);
    }

    /**
     * Removes the first entry identical to the argument, comparing by reference rather than
     * equals.
     */
    public void removeListener(DJICameraParametersListener listener) {
        for (DJICameraParametersListener djiCameraParametersListener : djiCameraParametersListeners) {
            if (listener == djiCameraParametersListener) {
                djiCameraParametersListeners.remove(djiCameraParametersListener);
                // Leaving the loop right after the removal avoids the
                // ConcurrentModificationException the for-each iterator would throw on its next
                // step.
                break;
            }
        }
    }

    /**
     * Clears every parameter listener but keeps the cache registration; destroy is still needed to
     * detach from the cache.
     */
    public void removeAllListener() {
        djiCameraParametersListeners.clear();
    }

    /**
     * One method per holder; each receives the new array, which may be null.
     */
    public interface DJICameraParametersListener {
        void onCameraISORangeChange(SettingsDefinitions.ISO[] value);

        void onCameraVideoResolutionAndFrameRateRangeChange(ResolutionAndFrameRate[] value);

        void onCameraApertureRangeChange(SettingsDefinitions.Aperture[] value);

        void onCameraSSDRawVideoResolutionRangeChange(SettingsDefinitions.VideoResolution[] value);

        void onCameraExposureCompensationRangeChange(SettingsDefinitions.ExposureCompensation[] value);

        void onCameraExposureModeRangeChange(SettingsDefinitions.ExposureMode[] value);

        void onCameraShutterSpeedRangeChange(SettingsDefinitions.ShutterSpeed[] value);

        void onCameraModeRangeChange(SettingsDefinitions.CameraMode[] value);
    }
}
