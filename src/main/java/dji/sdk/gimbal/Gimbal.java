/*
 * Defines the abstract base for a gimbal component. Most tuning, motion, mode, reset and
 * calibration operations are abstract, so each concrete gimbal supplies them. The extra features
 * (motor control, inversion, endpoints, controller mode, selfie, balance test, factory reset) have
 * concrete defaults that only report COMMON_UNSUPPORTED to the callback. Three CompletionTester
 * key holders, for reset, mode change and auto calibration, are keyed by a name plus the component
 * index. setComponentIndex rebuilds those holders and points any tester that already exists at
 * them, so testers created before the index is assigned still follow it.
 */
package dji.sdk.gimbal;

import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIGimbalError;
import dji.common.gimbal.Attitude;
import dji.common.gimbal.Axis;
import dji.common.gimbal.CapabilityKey;
import dji.common.gimbal.EndpointDirection;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.MotorControlPreset;
import dji.common.gimbal.MovementSettings;
import dji.common.gimbal.MovementSettingsProfile;
import dji.common.gimbal.Rotation;
import dji.common.handheldcontroller.ControllerMode;
import dji.common.util.CommonCallbacks;
import dji.common.util.DJIParamCapability;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.util.CompletionTester;
import dji.sdk.base.BaseComponent;

import java.util.Map;

public abstract class Gimbal extends BaseComponent {
    private static final String TAG = "Gimbal";
    protected Attitude attitude;
    /**
     * Until setComponentIndex runs, this key uses index 0, like the other two holders below.
     */
    protected CompletionTester.KeyHolder gimbalResetHolder = new CompletionTester.KeyHolder("RESET_GIMBAL", 0);
    /**
     * Nothing here creates this tester, so it may stay null; setComponentIndex checks for that
     * before rebinding it.
     */
    protected CompletionTester gimbalResetCompletionTester;
    protected CompletionTester.KeyHolder gimbalChangeModeHolder = new CompletionTester.KeyHolder("CHANGE_GIMBAL_MODE", 0);
    protected CompletionTester gimbalChangeModeCompletionTester;
    protected CompletionTester.KeyHolder gimbalCalibHolder = new CompletionTester.KeyHolder("GIMBAL_AUTO_CALIBRATION", 0);
    protected CompletionTester gimbalCalibrationCompletionTester;

    /**
     * Receives the remaining charge as a percentage from 0 to 100, but only from a subclass that
     * overrides setBatteryChargeRemainingCallback.
     */
    public interface BatteryChargeRemainingCallback {
        void onUpdate(@IntRange(from = 0, to = 100) int i);
    }

    /**
     * The FloatRange of -2 to 2 degrees is a lint hint and is not checked when the method runs, so
     * the implementation must handle or reject values outside it.
     */
    public abstract void fineTunePitchInDegrees(@FloatRange(from = -2.0d, to = 2.0d) float f, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void fineTuneRollInDegrees(@FloatRange(from = -2.0d, to = 2.0d) float f, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * Getters in this class deliver their value asynchronously through the CompletionCallbackWith
     * instead of returning it.
     */
    public abstract void getControllerSmoothingFactor(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void getControllerSpeedCoefficient(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void getMovementSettingsProfile(@NonNull CommonCallbacks.CompletionCallbackWith<MovementSettingsProfile> completionCallbackWith);

    public abstract void getPitchRangeExtensionEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void getSmoothTrackAcceleration(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void getSmoothTrackDeadband(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void getSmoothTrackEnabled(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void getSmoothTrackSpeed(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void reset(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void rotate(@NonNull Rotation rotation, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * The IntRange bounds on these setters (0 to 30 here, 0 to 100 or 0 to 90 on others) are not
     * enforced by this class.
     */
    public abstract void setControllerSmoothingFactor(@NonNull Axis axis, @IntRange(from = 0, to = 30) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setControllerSpeedCoefficient(@NonNull Axis axis, @IntRange(from = 0, to = 100) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setMode(@NonNull GimbalMode gimbalMode, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setMovementSettingsCallback(@Nullable MovementSettings.Callback callback);

    public abstract void setMovementSettingsProfile(@NonNull MovementSettingsProfile movementSettingsProfile, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setPitchRangeExtensionEnabled(boolean z, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setSmoothTrackAcceleration(@NonNull Axis axis, @IntRange(from = 0, to = 30) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setSmoothTrackDeadband(@NonNull Axis axis, @IntRange(from = 0, to = 90) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setSmoothTrackEnabled(@NonNull Axis axis, boolean z, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setSmoothTrackSpeed(@NonNull Axis axis, @IntRange(from = 0, to = 100) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setStateCallback(@Nullable GimbalState.Callback callback);

    public abstract void startCalibration(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * The base body is empty, so a callback registered here never receives an update unless a
     * subclass overrides this method.
     */
    public void setBatteryChargeRemainingCallback(@Nullable BatteryChargeRemainingCallback callback) {
    }

    @Override
    protected void destroy() {
        super.destroy();
    }

    /**
     * The index must be stored before the holders are rebuilt, because each new KeyHolder reads
     * this.index. For example, index 1 gives the keys RESET_GIMBAL/1, GIMBAL_AUTO_CALIBRATION/1
     * and CHANGE_GIMBAL_MODE/1.
     */
    @Override
    public void setComponentIndex(int index) {
        this.index = index;
        // Rebind the completion-tester keys to the new component index.
        this.gimbalResetHolder = new CompletionTester.KeyHolder("RESET_GIMBAL", this.index);
        this.gimbalCalibHolder = new CompletionTester.KeyHolder("GIMBAL_AUTO_CALIBRATION", this.index);
        this.gimbalChangeModeHolder = new CompletionTester.KeyHolder("CHANGE_GIMBAL_MODE", this.index);
        // Each tester is only rebound when it exists. A tester created after this call has to be
        // given the current holder field, or it keeps whatever key it was built with.
        if (this.gimbalResetCompletionTester != null) {
            this.gimbalResetCompletionTester.keyHolder = this.gimbalResetHolder;
        }
        if (this.gimbalCalibrationCompletionTester != null) {
            this.gimbalCalibrationCompletionTester.keyHolder = this.gimbalCalibHolder;
        }
        if (this.gimbalChangeModeCompletionTester != null) {
            this.gimbalChangeModeCompletionTester.keyHolder = this.gimbalChangeModeHolder;
        }
    }

    public int getComponentIndex() {
        // Returns the inherited index field as last set by setComponentIndex.
        return this.index;
    }

    /**
     * The base version returns null rather than an empty map, so callers must check for null
     * before looking up a CapabilityKey.
     */
    public Map<CapabilityKey, DJIParamCapability> getCapabilities() {
        return null;
    }

    /**
     * Ignores its arguments and reports COMMON_UNSUPPORTED through the dispatcher. A subclass has
     * to override this to offer the feature, and the same holds for every other concrete feature
     * method below.
     */
    public void setControllerDeadband(@NonNull Axis axis, @IntRange(from = 0, to = 90) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getControllerDeadband(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The preset is not examined, and no motor setting changes unless a subclass overrides this.
     */
    public void applyMotorControlPreset(@NonNull MotorControlPreset preset, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        SDKCallbackDispatcher.dispatch(completionCallback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The strength, stiffness, pre-control and gyro filtering methods that follow share the same 0
     * to 100 hint and the same unsupported default.
     */
    public void setMotorControlStrength(@NonNull Axis axis, @IntRange(from = 0, to = 100) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getMotorControlStrength(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setMotorControlStiffness(@NonNull Axis axis, @IntRange(from = 0, to = 100) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getMotorControlStiffness(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setMotorControlPreControl(@NonNull Axis axis, @IntRange(from = 0, to = 100) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getMotorControlPreControl(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setMotorControlGyroFilteringFactor(@NonNull Axis axis, @IntRange(from = 0, to = 100) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getMotorControlGyroFilteringFactor(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The getter fails with COMMON_UNSUPPORTED too, so a caller cannot read a motor state that the
     * setter cannot change.
     */
    public void getMotorEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setMotorEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getInvertedControlEnabled(@NonNull Axis axis, @NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setInvertedControlEnabled(@NonNull Axis axis, boolean value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * Both endpoint methods are keyed by EndpointDirection. The setter's hint allows 0 to 179.
     */
    public void getEndpoint(@NonNull EndpointDirection direction, @NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void setEndpoint(@NonNull EndpointDirection direction, @IntRange(from = 0, to = 179) int value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The ControllerMode type comes from the handheld controller package, though here the gimbal
     * only reports that it is unsupported.
     */
    public void setControllerMode(@NonNull ControllerMode value, @Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void getControllerMode(@NonNull CommonCallbacks.CompletionCallbackWith<ControllerMode> completionCallbackWith) {
        SDKCallbackDispatcher.dispatch(completionCallbackWith, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void toggleSelfie(@Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The balance test, selfie toggle and factory reset are one-shot actions that by default
     * complete at once with COMMON_UNSUPPORTED.
     */
    public void startBalanceTest(@Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }

    public void restoreFactorySettings(@Nullable CommonCallbacks.CompletionCallback callback) {
        SDKCallbackDispatcher.dispatch(callback, DJIGimbalError.COMMON_UNSUPPORTED);
    }
}
