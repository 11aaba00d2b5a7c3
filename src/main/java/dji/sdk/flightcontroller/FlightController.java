/*
 * Declares the abstract flight-controller component. Aircraft commands such as takeoff, landing,
 * go-home, IMU calibration, battery thresholds and onboard-device I/O are abstract asynchronous
 * methods that report through completion callbacks, and subclasses implement them. The concrete
 * members fall into three groups. Plain fields hold subcomponents, user callbacks and the
 * virtual-stick control modes, which are stored and read back with no call to the aircraft. The
 * max-height and max-radius settings are read and written through the shared DJISDKCache singleton
 * under string keys. Flight state arrives through the package-private setState, and destroy tears
 * down the flight assistant before the base component.
 */
package dji.sdk.flightcontroller;

import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.ControlGimbalBehavior;
import dji.common.flightcontroller.ControlMode;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightOrientationMode;
import dji.common.flightcontroller.IOStateOnBoard;
import dji.common.flightcontroller.PowerStateOnBoard;
import dji.common.flightcontroller.RCSwitchFlightMode;
import dji.common.flightcontroller.adsb.AirSenseSystemInformation;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.internal.util.Util;
import dji.sdk.base.BaseComponent;
import dji.sdk.flightcontroller.rtk.RTK;
import dji.sdksharedlib.DJISDKCache;

public abstract class FlightController extends BaseComponent {

    private static final String TAG = "DJIFlightController";

    /**
     * Delivers raw byte payloads from the onboard SDK device. Only one listener is held at a time:
     * the one last passed to setOnboardSDKDeviceDataCallback, kept in
     * onboardSDKDeviceDataCallback.
     */
    public interface OnboardSDKDeviceDataCallback {
        void onReceive(byte[] bArr);
    }

    /**
     * ADS-B listener registered through setASBInformationCallback. Passing null replaces any
     * earlier listener.
     */
    protected AirSenseSystemInformation.Callback adsbInfoCallback;
    protected Compass compass;
    /**
     * Set only through setState, so getState returns null until the first state has been stored,
     * despite its NonNull annotation.
     */
    protected FlightControllerState currentState;
    protected FlightAssistant flightAssistant;
    protected IMUState.Callback imuStateCallback;
    protected LandingGear landingGear;
    protected OnboardSDKDeviceDataCallback onboardSDKDeviceDataCallback;
    protected RTK rtk;
    protected Simulator simulator;
    protected FlightControllerState.Callback stateCallback;
    /**
     * Virtual-stick defaults are vertical POSITION, roll/pitch ANGLE, yaw ANGLE, ground
     * coordinates and advanced mode off. Their setters only change these fields and send nothing
     * to the aircraft.
     */
    protected VerticalControlMode verticalControlMode = VerticalControlMode.POSITION;
    protected RollPitchControlMode rollPitchControlMode = RollPitchControlMode.ANGLE;
    protected YawControlMode yawControlMode = YawControlMode.ANGLE;
    protected boolean virtualStickAdvancedModeEnabled = false;
    protected FlightCoordinateSystem rollPitchCoordinateSystem = FlightCoordinateSystem.GROUND;

    public abstract int getIMUCount();

    public abstract boolean isFlightAssistantSupported();

    public abstract boolean isRTKSupported();

    public abstract boolean isLandingGearMovable();

    public abstract boolean isVirtualStickControlModeAvailable();

    public abstract boolean isOnboardSDKDeviceAvailable();

    public abstract void startTakeoff(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void cancelTakeoff(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void startLanding(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void cancelLanding(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void confirmLanding(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void turnOnMotors(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void turnOffMotors(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void startGoHome(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void cancelGoHome(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getControlMode(@NonNull CommonCallbacks.CompletionCallbackWith<ControlMode> completionCallback);

    public abstract void setControlMode(@NonNull ControlMode controlMode, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getControlGimbalBehavior(@NonNull CommonCallbacks.CompletionCallbackWith<ControlGimbalBehavior> completionCallback);

    public abstract void setControlGimbalBehavior(@NonNull ControlGimbalBehavior controlGimbalBehavior, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getVirtualStickModeEnabled(@Nullable CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void setVirtualStickModeEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void sendVirtualStickFlightControlData(@NonNull FlightControlData flightControlData, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setFlightOrientationMode(@NonNull FlightOrientationMode flightOrientationMode, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getHomeLocation(@NonNull CommonCallbacks.CompletionCallbackWith<LocationCoordinate2D> completionCallbackWith);

    public abstract void setHomeLocation(@NonNull LocationCoordinate2D locationCoordinate2D, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setHomeLocationUsingAircraftCurrentLocation(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getGoHomeHeightInMeters(@NonNull CommonCallbacks.CompletionCallbackWith<Float> completionCallbackWith);

    /**
     * The 20 to 500 metre range is an Android lint annotation, so out-of-range values are not
     * rejected at runtime by this declaration.
     */
    public abstract void setGoHomeHeightInMeters(@FloatRange(from = 20.0d, to = 500.0d) float f, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getConnectionFailSafeBehavior(@NonNull CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior> completionCallbackWith);

    public abstract void setConnectionFailSafeBehavior(@NonNull ConnectionFailSafeBehavior connectionFailSafeBehavior, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * Returns the lazily created Simulator singleton, so every FlightController instance shares
     * one simulator and one simulator state callback.
     */
    public Simulator getSimulator() {
        return Simulator.getInstance();
    }

    public abstract void startIMUCalibration(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * The index is limited to 0 through 2 by lint annotation only; the one-argument overload takes
     * no index.
     */
    public abstract void startIMUCalibration(@IntRange(from = 0, to = 2) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getTripodModeEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void setTripodModeEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getQuickSpinEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void setAutoQuickSpinEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getLandImmediatelyBatteryThreshold(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    /**
     * Allowed range is 10 to 25 percent. It meets the go-home range of 25 to 50 only at 25.
     */
    public abstract void setLandImmediatelyBatteryThreshold(@IntRange(from = 10, to = 25) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getGoHomeBatteryThreshold(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> completionCallbackWith);

    public abstract void setGoHomeBatteryThreshold(@IntRange(from = 25, to = 50) int i, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setLEDsEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getLEDsEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    public abstract void getRCSwitchFlightModeMapping(@NonNull CommonCallbacks.CompletionCallbackWith<RCSwitchFlightMode[]> completionCallbackWith);

    public abstract void getTerrainFollowModeEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> completionCallbackWith);

    /**
     * Takes a boxed Boolean, unlike the other enable setters, so a null can reach implementations.
     */
    public abstract void setTerrainFollowModeEnabled(Boolean enabled, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * Replaces the previous listener; passing null removes it.
     */
    public void setOnboardSDKDeviceDataCallback(@Nullable OnboardSDKDeviceDataCallback onboardSDKDeviceDataCallback) {
        this.onboardSDKDeviceDataCallback = onboardSDKDeviceDataCallback;
    }

    public abstract void getOnBoardPowerState(@NonNull CommonCallbacks.CompletionCallbackWith<PowerStateOnBoard> completionCallbackWith);

    public abstract void setOnBoardPowerState(PowerStateOnBoard powerStateOnBoard, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void getOnBoardIO(@NonNull Integer num, @NonNull CommonCallbacks.CompletionCallbackWith<IOStateOnBoard> completionCallbackWith);

    public abstract void setOnBoardIO(@NonNull Integer num, @NonNull IOStateOnBoard iOStateOnBoard, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void initOnBoardIO(@NonNull Integer num, @NonNull IOStateOnBoard iOStateOnBoard, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public abstract void setIMUStateCallback(@Nullable IMUState.Callback callback);

    public abstract void lockCourseUsingCurrentHeading(@Nullable CommonCallbacks.CompletionCallback completionCallback);

    /**
     * Payload must be 1 to 100 bytes per the Size annotation, which is checked by lint rather than
     * at runtime.
     */
    public abstract void sendDataToOnboardSDKDevice(@Size(max = 100, min = 1) byte[] bArr, @Nullable CommonCallbacks.CompletionCallback completionCallback);

    public FlightController() {
        BaseComponent.getCompletionCallbackHashMap();
    }

    @NonNull
    public FlightControllerState getState() {
        return this.currentState;
    }

    /**
     * Stores the listener for flight-state updates; null clears it.
     */
    public void setStateCallback(@Nullable FlightControllerState.Callback callback) {
        this.stateCallback = callback;
    }

    /**
     * May return null, for example on aircraft where isFlightAssistantSupported reports false, so
     * callers must check.
     */
    @Nullable
    public FlightAssistant getFlightAssistant() {
        return this.flightAssistant;
    }

    public LandingGear getLandingGear() {
        return this.landingGear;
    }

    public Compass getCompass() {
        return this.compass;
    }

    @Nullable
    public RTK getRTK() {
        return this.rtk;
    }

    /**
     * Reports only the locally stored flag; it is never read back from the aircraft.
     */
    public boolean isVirtualStickAdvancedModeEnabled() {
        return this.virtualStickAdvancedModeEnabled;
    }

    public void setVirtualStickAdvancedModeEnabled(boolean virtualStickAdvancedModeEnabled) {
        this.virtualStickAdvancedModeEnabled = virtualStickAdvancedModeEnabled;
    }

    public void setASBInformationCallback(@Nullable AirSenseSystemInformation.Callback callback) {
        this.adsbInfoCallback = callback;
    }

    /**
     * Reads the cached value under the key MaxFlightHeight. Util.getDefaultGetCallback adapts the
     * typed caller callback to the cache's callback form. The setter must use the same key string
     * for values to round-trip.
     */
    public void getMaxFlightHeight(@NonNull CommonCallbacks.CompletionCallbackWith<Float> callback) {
        DJISDKCache.getInstance().getValue(CacheKeys.of("MaxFlightHeight"), Util.getDefaultGetCallback(callback));
    }

    /**
     * Shares the 20 to 500 metre lint range with the go-home height. The float is boxed and
     * written to the cache under MaxFlightHeight.
     */
    public void setMaxFlightHeight(@FloatRange(from = 20.0d, to = 500.0d) float height, @Nullable CommonCallbacks.CompletionCallback callback) {
        DJISDKCache.getInstance().setValue(CacheKeys.of("MaxFlightHeight"), height, Util.getDefaultSetCallback(callback));
    }

    public void getMaxFlightRadius(@NonNull CommonCallbacks.CompletionCallbackWith<Float> callback) {
        DJISDKCache.getInstance().getValue(CacheKeys.of("MaxFlightRadius"), Util.getDefaultGetCallback(callback));
    }

    /**
     * Radius range is 15 to 8000 metres by lint annotation; the value is written under the key
     * MaxFlightRadius.
     */
    public void setMaxFlightRadius(@FloatRange(from = 15.0d, to = 8000.0d) float maxRadius, @Nullable CommonCallbacks.CompletionCallback callback) {
        DJISDKCache.getInstance().setValue(CacheKeys.of("MaxFlightRadius"), maxRadius, Util.getDefaultSetCallback(callback));
    }

    /**
     * The cache key is MaxFlightRadiusEnabled, which differs from the method name. The getter and
     * the setter below must keep the same string.
     */
    public void getMaxFlightRadiusLimitationEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        DJISDKCache.getInstance().getValue(CacheKeys.of("MaxFlightRadiusEnabled"), Util.getDefaultGetCallback(callback));
    }

    public void setMaxFlightRadiusLimitationEnabled(boolean enabled, @Nullable CommonCallbacks.CompletionCallback callback) {
        DJISDKCache.getInstance().setValue(CacheKeys.of("MaxFlightRadiusEnabled"), enabled, Util.getDefaultSetCallback(callback));
    }

    public VerticalControlMode getVerticalControlMode() {
        return this.verticalControlMode;
    }

    /**
     * Stores the mode without a null check. It affects only what getVerticalControlMode returns
     * and sends nothing to the aircraft.
     */
    public void setVerticalControlMode(@NonNull VerticalControlMode verticalControlMode) {
        this.verticalControlMode = verticalControlMode;
    }

    public RollPitchControlMode getRollPitchControlMode() {
        return this.rollPitchControlMode;
    }

    /**
     * Local-only, like the other virtual-stick mode setters; the aircraft is not contacted.
     */
    public void setRollPitchControlMode(@NonNull RollPitchControlMode rollPitchControlMode) {
        this.rollPitchControlMode = rollPitchControlMode;
    }

    public YawControlMode getYawControlMode() {
        return this.yawControlMode;
    }

    public void setYawControlMode(@NonNull YawControlMode yawControlMode) {
        this.yawControlMode = yawControlMode;
    }

    public FlightCoordinateSystem getRollPitchCoordinateSystem() {
        return this.rollPitchCoordinateSystem;
    }

    /**
     * Selects the frame, GROUND by default, recorded for roll and pitch values; stored locally
     * only.
     */
    public void setRollPitchCoordinateSystem(@NonNull FlightCoordinateSystem rollPitchCoordinateSystem) {
        this.rollPitchCoordinateSystem = rollPitchCoordinateSystem;
    }

    /**
     * Package-private, so only code in this package can replace the state that getState exposes.
     * It does not notify stateCallback.
     */
    void setState(@NonNull FlightControllerState state) {
        this.currentState = state;
    }

    @Override
    protected void destroy() {
        if (this.flightAssistant != null) {
            this.flightAssistant.destroy();
        }
        super.destroy();
    }
}
