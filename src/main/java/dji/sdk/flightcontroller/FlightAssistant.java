/*
 * Turns vision and flight-controller push messages, delivered by EventBus on background threads,
 * into updates for four caller-registered callbacks, and reads or writes flight-assistant settings
 * through the SDK cache. The constructor registers the instance with the default EventBus and
 * destroy unregisters it, so handlers run only between those calls. The handlers share one mutable
 * controlState and report it only when a pushed field differs from what it holds. Each handler
 * copies its callback into a local before testing it, so the null check and the dispatched call
 * use the same reference even if a setter runs in between. Every callback runs through
 * SDKCallbackDispatcher, not on the EventBus thread.
 */
package dji.sdk.flightcontroller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.flightcontroller.ObstacleDetectionSectorWarning;
import dji.common.flightcontroller.VisionControlState;
import dji.common.flightcontroller.VisionDetectionState;
import dji.common.flightcontroller.VisionLandingProtectionState;
import dji.common.flightcontroller.flightassistant.FaceAwareState;
import dji.common.flightcontroller.flightassistant.PalmControlState;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.util.Util;
import dji.midware.data.model.P3.DataEyeGetPushAvoidanceParam;
import dji.midware.data.model.P3.DataEyeGetPushException;
import dji.midware.data.model.P3.DataEyeGetPushFaceDetectionTakeOffState;
import dji.midware.data.model.P3.DataEyeGetPushFlatCheck;
import dji.midware.data.model.P3.DataEyeGetPushFrontAvoidance;
import dji.midware.data.model.P3.DataEyeGetPushPalmControlState;
import dji.midware.data.model.P3.DataFlycGetPushAvoidParam;
import dji.sdk.flightcontroller.assistant.VisionDetectionStateHelper;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.CacheHelper;
import dji.sdksharedlib.extension.KeyHelper;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public class FlightAssistant {
    private FaceAwareState.Callback faceDetectionCallback;
    private PalmControlState.Callback palmControlStateCallback;
    private VisionControlState.Callback visionControlStateCallback;
    private VisionDetectionState.Callback visionDetectionCallback;
    /**
     * Set to true by the first push of each avoidance kind and never reset here.
     */
    private boolean isAvoidanceParamInitialized = false;
    private boolean isFrontAvoidanceInitialized = false;
    /**
     * The single state object that all control-state handlers update in place. Callbacks receive
     * this same instance, not a copy.
     */
    private VisionControlState controlState = new VisionControlState(null, false, false, false, false);
    private VisionDetectionStateHelper helper;

    /**
     * The isRegistered check means the instance is never registered twice. The caller must call
     * destroy to stop receiving pushes.
     */
    public FlightAssistant() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.helper = new VisionDetectionStateHelper();
    }

    /**
     * Checks are ordered: negatives first, then the upper cutoff, then ascending thresholds. For
     * example, -1 gives UNKNOWN, 7000 gives INVALID, 150 gives LEVEL_4, 250 gives LEVEL_3, 350
     * gives LEVEL_2 and 401 gives LEVEL_1.
     */
    private ObstacleDetectionSectorWarning getSectorWarningLevel(int i) {
        return i < 0 ? ObstacleDetectionSectorWarning.UNKNOWN : i >= 7000 ? ObstacleDetectionSectorWarning.INVALID : i <= 200 ? ObstacleDetectionSectorWarning.LEVEL_4 : i <= 300 ? ObstacleDetectionSectorWarning.LEVEL_3 : i <= 400 ? ObstacleDetectionSectorWarning.LEVEL_2 : ObstacleDetectionSectorWarning.LEVEL_1;
    }

    /**
     * Only unregisters from EventBus; the stored callbacks are left in place.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reads the cached value asynchronously; Util's default getter callback adapts the result to
     * the caller's callback.
     */
    public void getActiveObstacleAvoidanceEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("ActiveAvoidanceEnabled"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    public void getAdvancedGestureControlEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("HandGestureEnabled"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    /**
     * Unlike the other getters, reads the cache synchronously. A missing value yields
     * COMMON_UNKNOWN, and a null callback is skipped despite the NonNull annotation.
     */
    public void getCollisionAvoidanceEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        Boolean bool = (Boolean) CacheHelper.getValue(KeyHelper.getIntelligentFlightAssistantKey("CollisionAvoidanceEnabled"));
        if (completionCallbackWith != null) {
            if (bool != null) {
                completionCallbackWith.onSuccess(bool);
            } else {
                completionCallbackWith.onFailure(DJIError.COMMON_UNKNOWN);
            }
        }
    }

    public void getLandingProtectionEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("LandingProtectionEnabled"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    public void getPrecisionLandingEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("PreciseLandingEnabled"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    public void getUpwardsAvoidanceEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("RoofAvoidance"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    public void getVisionAssistedPositioningEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        DJISDKCache.getInstance().getValue(KeyHelper.getIntelligentFlightAssistantKey("VisionPositioningEnabled"), Util.getDefaultGetCallback(completionCallbackWith));
    }

    /**
     * Both avoidance pushes rebuild the detection state from the two message singletons, not from
     * the event argument, so either push refreshes the whole picture. Braking is reported only
     * when the payload is non-empty and differs from the stored value.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushAvoidanceParam dataEyeGetPushAvoidanceParam) {
        this.isAvoidanceParamInitialized = true;
        if (this.visionDetectionCallback != null) {
            this.helper.updateVisionDetectionState(DataEyeGetPushAvoidanceParam.getInstance(), DataEyeGetPushFrontAvoidance.getInstance(), this.visionDetectionCallback);
        }
        final VisionControlState.Callback controlStateCallback = this.visionControlStateCallback;
        if (dataEyeGetPushAvoidanceParam.getRecDataLen() != 0 && this.controlState.isBraking() != dataEyeGetPushAvoidanceParam.isBraking() && controlStateCallback != null) {
            this.controlState.setBraking(dataEyeGetPushAvoidanceParam.isBraking());
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    controlStateCallback.onUpdate(FlightAssistant.this.controlState);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushException dataEyeGetPushException) {
        // Precision-landing changes are reported only when the payload is non-empty, a callback is
        // set and the flag differs from controlState.
        final VisionControlState.Callback controlStateCallback = this.visionControlStateCallback;
        if (dataEyeGetPushException.getRecDataLen() != 0 && controlStateCallback != null && this.controlState.isPerformingPrecisionLanding() != dataEyeGetPushException.isInPreciseLanding()) {
            this.controlState.setPerformingPrecisionLanding(dataEyeGetPushException.isInPreciseLanding());
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    controlStateCallback.onUpdate(FlightAssistant.this.controlState);
                }
            });
        }
    }

    /**
     * No change check or payload-length check here: every face push is dispatched while a callback
     * is set.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(final DataEyeGetPushFaceDetectionTakeOffState dataEyeGetPushFaceDetectionTakeOffState) {
        final FaceAwareState.Callback faceCallback = this.faceDetectionCallback;
        if (faceCallback != null) {
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    faceCallback.onUpdate(FaceAwareState.find(dataEyeGetPushFaceDetectionTakeOffState.getDetectionTakeOffState()));
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushFlatCheck dataEyeGetPushFlatCheck) {
        // Maps the raw flat status to a landing protection state and reports only when it differs.
        // The initial null state means the first non-empty push is always reported.
        final VisionControlState.Callback controlStateCallback = this.visionControlStateCallback;
        if (dataEyeGetPushFlatCheck.getRecDataLen() != 0 && controlStateCallback != null) {
            VisionLandingProtectionState protectionState = VisionLandingProtectionState.find(dataEyeGetPushFlatCheck.getFlatStatus().value());
            if (this.controlState.landingProtectionState() != protectionState) {
                this.controlState.setLandingProtectionState(protectionState);
                SDKCallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        controlStateCallback.onUpdate(FlightAssistant.this.controlState);
                    }
                });
            }
        }
    }

    /**
     * Only updates detection state; front-avoidance pushes never touch controlState.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushFrontAvoidance dataEyeGetPushFrontAvoidance) {
        this.isFrontAvoidanceInitialized = true;
        if (this.visionDetectionCallback != null) {
            this.helper.updateVisionDetectionState(DataEyeGetPushAvoidanceParam.getInstance(), DataEyeGetPushFrontAvoidance.getInstance(), this.visionDetectionCallback);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushPalmControlState dataEyeGetPushPalmControlState) {
        // Detection state 0 forces 5 and detection state 1 forces 6. Otherwise the controlling
        // state passes through. For example, detection 1 with controlling 2 reports find(6). The
        // palm callback gets no change check.
        int palmControllingState = dataEyeGetPushPalmControlState.getPalmControllingState();
        // Palm detection states override the controlling state
        if (dataEyeGetPushPalmControlState.getPalmDetectionState() == 0) {
            palmControllingState = 5;
        }
        if (dataEyeGetPushPalmControlState.getPalmDetectionState() == 1) {
            palmControllingState = 6;
        }
        final PalmControlState.Callback palmCallback = this.palmControlStateCallback;
        if (palmCallback != null) {
            final int reportedState = palmControllingState;
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    palmCallback.onUpdate(PalmControlState.find(reportedState));
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushAvoidParam dataFlycGetPushAvoidParam) {
        // Reported when either flag changed. For example, if the ascent flag flips and the
        // collision flag does not, the else branch sets changed to ascentChanged, which is true.
        // If neither flips, changed ends up false and nothing is dispatched. When the collision
        // flag flips, changed stays true.
        boolean changed = true;
        final VisionControlState.Callback controlStateCallback = this.visionControlStateCallback;
        if (controlStateCallback != null) {
            boolean ascentChanged = false;
            if (this.controlState.isAscentLimitedByObstacle() != dataFlycGetPushAvoidParam.roofLimitWorkFlag()) {
                this.controlState.setAscentLimitedByObstacle(dataFlycGetPushAvoidParam.roofLimitWorkFlag());
                ascentChanged = true;
            }
            if (this.controlState.isAvoidingActiveObstacleCollision() != dataFlycGetPushAvoidParam.isAvoidOvershotAct()) {
                this.controlState.setAvoidingActiveObstacleCollision(dataFlycGetPushAvoidParam.isAvoidOvershotAct());
            } else {
                changed = ascentChanged;
            }
            if (changed) {
                SDKCallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        controlStateCallback.onUpdate(FlightAssistant.this.controlState);
                    }
                });
            }
        }
    }

    /**
     * Setters write through the cache. The completion callback may be null, and Util's default
     * setter callback adapts it.
     */
    public void setActiveObstacleAvoidanceEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("ActiveAvoidanceEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    public void setAdvancedGestureControlEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("HandGestureEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    public void setCollisionAvoidanceEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("CollisionAvoidanceEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    /**
     * Replacing or clearing a callback takes effect at the next push. Passing null stops those
     * updates.
     */
    public void setFaceAwareStateCallback(FaceAwareState.Callback callback) {
        this.faceDetectionCallback = callback;
    }

    public void setLandingProtectionEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("LandingProtectionEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    public void setPalmControlStateCallback(PalmControlState.Callback callback) {
        this.palmControlStateCallback = callback;
    }

    public void setPrecisionLandingEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("PreciseLandingEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    /**
     * Takes a boxed Boolean and passes it to the cache unchanged, unlike the other setters, which
     * box a primitive.
     */
    public void setUpwardsAvoidanceEnabled(Boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("RoofAvoidance"), enabled, Util.getDefaultSetCallback(completionCallback));
    }

    public void setVisionAssistedPositioningEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        DJISDKCache.getInstance().setValue(KeyHelper.getIntelligentFlightAssistantKey("VisionPositioningEnabled"), Boolean.valueOf(enabled), Util.getDefaultSetCallback(completionCallback));
    }

    /**
     * Only the braking, precision-landing, flat-check and flight-controller avoid pushes feed this
     * callback, and each fires only on a change to controlState.
     */
    public void setVisionControlStateUpdatedcallback(VisionControlState.Callback callback) {
        this.visionControlStateCallback = callback;
    }

    /**
     * Fired on every avoidance-param or front-avoidance push while set.
     */
    public void setVisionDetectionStateUpdatedCallback(VisionDetectionState.Callback callback) {
        this.visionDetectionCallback = callback;
    }
}
