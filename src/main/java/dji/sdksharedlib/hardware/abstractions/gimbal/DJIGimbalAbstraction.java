/*
 * Bridges key-based gimbal requests to gimbal protocol commands and turns the gimbal's pushed
 * state into key value notifications. Methods bound to keys by the Getter, Setter and Action
 * annotations build a command object, address it through getReceiverId, and report through a
 * HardwareAbstraction callback; many keys answer COMMON_UNSUPPORTED here. EventBus handlers,
 * registered in init and unregistered in onDestroy, update the attitude, calibration and
 * stabilization state that the request methods read. Parameter writes are confirmed on worker
 * threads that poll until the gimbal holds the new value. A capability map, rebuilt in init,
 * decides which axes and ranges are accepted.
 */
package dji.sdksharedlib.hardware.abstractions.gimbal;

import dji.common.error.DJIError;
import dji.common.error.DJIGimbalError;
import dji.common.gimbal.Attitude;
import dji.common.gimbal.BalanceTestResult;
import dji.common.gimbal.CapabilityKey;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.MotorControlPreset;
import dji.common.gimbal.MovementSettingsProfile;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.handheldcontroller.ControllerMode;
import dji.common.util.CallbackUtils;
import dji.common.util.DJIParamCapability;
import dji.common.util.DJIParamMinMaxCapability;
import dji.midware.callback.DataCallback;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.config.P3.DeviceType;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.manager.P3.DJIProductManager;
import dji.midware.data.manager.P3.ParamInfoManager;
import dji.midware.data.model.P3.DataCommonGetVersion;
import dji.midware.data.model.P3.DataEyeGetPushStabilizationState;
import dji.midware.data.model.P3.DataGimbalAbsAngleControl;
import dji.midware.data.model.P3.DataGimbalAdvancedControl;
import dji.midware.data.model.P3.DataGimbalAutoCalibration;
import dji.midware.data.model.P3.DataGimbalControl;
import dji.midware.data.model.P3.DataGimbalGetPushAutoCalibrationStatus;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.data.model.P3.DataGimbalGetPushUserParams;
import dji.midware.data.model.P3.DataGimbalGetUserParams;
import dji.midware.data.model.P3.DataGimbalRestoreFactory;
import dji.midware.data.model.P3.DataGimbalRollFinetune;
import dji.midware.data.model.P3.DataGimbalSetUserParams;
import dji.midware.data.model.P3.DataGimbalSpeedControl;
import dji.midware.data.model.P3.DataOnboardGetPushMixInfo;
import dji.midware.data.model.P3.DataSingleSendAppStateForStabilization;
import dji.midware.data.model.P3.DataSpecialControl;
import dji.midware.util.DeviceIdUtil;
import dji.sdksharedlib.hardware.abstractions.Action;
import dji.sdksharedlib.hardware.abstractions.Getter;
import dji.sdksharedlib.hardware.abstractions.HardwareAbstraction;
import dji.sdksharedlib.hardware.abstractions.Setter;
import dji.sdksharedlib.keycatalog.GimbalKeyCatalog;
import dji.sdksharedlib.store.CacheStore;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Abstract: a concrete gimbal type extends it and can replace capability entries or override the
 * keys that answer COMMON_UNSUPPORTED here.
 */
public abstract class DJIGimbalAbstraction extends HardwareAbstraction{

    /**
     * Channel passed to init; getReceiverId and getSenderId both map it to a device id, so
     * outgoing commands and push filtering address the same gimbal.
     */
    protected int index = 0;
    private static final String logTag = "DJIGimbalAbstraction";
    // Holds the current gimbal stabilization state
    protected boolean stabilizationActive = false;
    // When stabilization is paused or turned off, the onEvent3BackgroundThread of this class counts down
    // any latches stored in this stabilizationLatches list.
    protected List<CountDownLatch> stabilizationLatches = new LinkedList<CountDownLatch>();

    /**
     * Last attitude in degrees, rebuilt from each matching push; null until the first push or a
     * call to setAttitude.
     */
    protected Attitude attitude;
    /**
     * Public and live: getCapabilities hands out this same map, and initCapabilities replaces it
     * with a new one whenever it runs.
     */
    public Map<CapabilityKey, DJIParamCapability> capabilities;
    private DJIError error;
    private int settingValue = Integer.MIN_VALUE;

    /**
     * String keys of gimbal user parameters; getSettingParam and setParam send getCmd() in the
     * request and look the answer up in ParamInfoManager under the same string.
     */
    protected enum SettingParamCmd {
        TABLE_CHOICE("table_choice"), SMOOTH_TRACK_PITCH_SPEED("pitch_speed"),
        SMOOTH_TRACK_YAW_SPEED("yaw_speed"), SMOOTH_TRACK_ROLL_SPEED("roll_speed"),
        SMOOTH_TRACK_PITCH_DEADBAND("pitch_deadband"), SMOOTH_TRACK_YAW_DEADBAND("yaw_deadband"),
        SMOOTH_TRACK_ROLL_DEADBAND("roll_deadband"), SMOOTH_TRACK_PITCH_ACCEL("pitch_accel"),
        SMOOTH_TRACK_YAW_ACCEL("yaw_accel"), SMOOTH_TRACK_ROLL_ACCEL("roll_accel"),
        CONTROLLER_PITCH_SPEED("pitch_expo"), CONTROLLER_YAW_SPEED("yaw_expo"),
        CONTROLLER_PITCH_SMOOTH("pitch_time_expo"), CONTROLLER_YAW_SMOOTH("yaw_time_expo"),
        PITCH_SMOOTH_TRACK_ENABLED("pitch_smooth_track"), YAW_SMOOTH_TRACK_ENABLED("yaw_smooth_track"),
        PITCH_EXP("pitch_exp"), ROLL_SMOOTH_TRACK_ENABLED("roll_smooth_track");

        private String cmd;
        SettingParamCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getCmd() {
            return cmd;
        }}

    private CountDownLatch settingLatch;

    // `calibrating` is true if the gimbal is undergoing calibration
    protected boolean calibrating = false;
    /**
     * Starts true and changes only in dispatchPushParams: false while a calibration is reported,
     * true again once a push shows it has ended.
     */
    protected boolean calibrationSuccessful = true;
    // `calibrationProgress` is the current progress of the gimbal calibration
    protected int calibrationProgress = 0;
    /**
     * Changed only through setExtensionEnabled in this class.
     */
    protected boolean extensionEnabled = false;
    /**
     * UNKNOWN until setBalanceTestResult is called; the Alt field below has its own setter and the
     * same start value.
     */
    protected BalanceTestResult balanceTestResult = BalanceTestResult.UNKNOWN;
    protected BalanceTestResult balanceTestResultAlt = BalanceTestResult.UNKNOWN;
    /**
     * Starts as the shared push singleton and is replaced by each user-param push whose sender id
     * matches this gimbal.
     */
    protected DataGimbalGetPushUserParams userParams = null;

    /**
     * Order matters: index must be set before anything calls getReceiverId or getSenderId, and
     * once the EventBus registration is made, push handlers can run on other threads;
     * initCapabilities then installs the default map with every key unsupported.
     */
    @Override
    public void init(String devID, int channel, CacheStore store, HardwareAbstraction.Listener listener) {
        super.init(devID, channel, store, listener);
        index = channel;
        userParams = DataGimbalGetPushUserParams.getInstance();
        EventBus.getDefault().register(this);
        initCapabilities();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Republishes the capability map under the Capabilities key each time the component
        // starts.
        refreshCapabilities();
    }

    /**
     * Public entry that re-sends the capability map, for use after entries have been changed.
     */
    public void refreshCapabilities() {
        notifyCapabilities();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops further push events from reaching this object's handlers
        // during teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void registerKeyCatalog() {
        // Passes the runtime class rather than this abstract one, together with the gimbal key
        // catalog.
        registerKeys(GimbalKeyCatalog.class, getClass());
    }

    /**
     * Package-private way to replace the attitude; the next matching push overwrites it.
     */
    void setAttitude(Attitude attitude) {
        this.attitude = attitude;
    }

    /**
     * Returns the entry as a min/max capability, or null when it is absent or is only a plain
     * supported flag.
     */
    protected DJIParamMinMaxCapability toMinMaxCapability(DJIParamCapability djiParamCapability) {
        if (djiParamCapability != null
                && djiParamCapability instanceof DJIParamMinMaxCapability) {
            return (DJIParamMinMaxCapability) djiParamCapability;
        }
        return null;
    }

    /**
     * Integer.MIN_VALUE comes back when the map or entry is missing or not ranged; with
     * getCapabilityMin's Integer.MAX_VALUE fallback this gives min greater than max, so
     * checkInRange rejects every value, e.g. 5 is below MAX_VALUE and fails.
     */
    protected Number getCapabilityMax(CapabilityKey capabilityKey) {
        return capabilities == null || toMinMaxCapability(capabilities.get(capabilityKey)) == null ? Integer.MIN_VALUE : toMinMaxCapability(capabilities.get(capabilityKey)).getMax();
    }

    protected Number getCapabilityMin(CapabilityKey capabilityKey) {
        return capabilities == null || toMinMaxCapability(capabilities.get(capabilityKey)) == null ? Integer.MAX_VALUE : toMinMaxCapability(capabilities.get(capabilityKey)).getMin();
    }

    protected void setBalanceTestResult(BalanceTestResult result) {
        this.balanceTestResult = result;
    }

    protected void setBalanceTestResultAlt(BalanceTestResult result) {
        this.balanceTestResultAlt = result;
    }

    /**
     * Queries the gimbal's version, using its receiver id as the device model, and answers with
     * the version parts joined by dots; a null callback is allowed.
     */
    @Getter(value = "FirmwareVersion")
    public void getFirmwareVersion(final HardwareAbstraction.Callback callback) {
        final DataCommonGetVersion dataCommonGetVersion = new DataCommonGetVersion();
        dataCommonGetVersion.setDeviceType(DeviceType.GIMBAL);
        dataCommonGetVersion.setDeviceModel(getReceiverId());
        dataCommonGetVersion.start(new DataCallback() {
            public void onSuccess(Object model) {
                String firmwareVersion = dataCommonGetVersion.getFirmVer(".");
                if (callback != null) {
                    callback.onSuccess((Object) firmwareVersion);
                }
            }

            public void onFailure(Ccode ccode) {
                DJIError djiError = DJIError.getDJIError(ccode);
                if (callback != null) {
                    callback.onFailure(djiError);
                }
            }
        });
    }

    /**
     * Asks the gimbal for one parameter, then answers with the value ParamInfoManager holds under
     * the same key, cut to int. A null cmd returns without ever calling the callback, so a caller
     * waiting on it can only time out; for any other cmd the callback must be non-null.
     */
    protected void getSettingParam(final SettingParamCmd cmd,final HardwareAbstraction.Callback callback) {
        if (cmd != null) {
            // The request asks for this one key only, addressed to this gimbal's receiver id.
            DataGimbalGetUserParams.getInstance().setInfos(new String[]{cmd.getCmd()}).setReceiverId(this.getReceiverId(), DataGimbalGetUserParams.class).start(new DataCallback(){

                @Override
                public void onSuccess(Object model) {

                    // The reply object is ignored; the value comes from ParamInfoManager's entry
                    // for the key.
                    callback.onSuccess(Integer.valueOf(ParamInfoManager.read(cmd.getCmd()).value.intValue()));

                }

                @Override
                public void onFailure(Ccode ccode) {

                    callback.onFailure(DJIError.getDJIError(ccode));

                }
            });
        }
    }

    /**
     * Answers COMMON_UNSUPPORTED, as do the other getters, setters and actions below that only
     * make this call; a gimbal type that supports the key overrides the method.
     */
    @Getter(value = "PitchControllerSpeedCoefficient")
    public void getPitchControllerSpeedCoefficient(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "PitchControllerSmoothingFactor")
    public void getPitchControllerSmoothingFactor(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "PitchSmoothTrackAcceleration")
    public void getPitchSmoothTrackAcceleration(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "PitchSmoothTrackDeadband")
    public void getPitchSmoothTrackDeadband(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "PitchSmoothTrackSpeed")
    public void getPitchSmoothTrackSpeed(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawControllerSpeedCoefficient")
    public void getYawControllerSpeedCoefficient(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawControllerSmoothingFactor")
    public void getYawControllerSmoothingFactor(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawSmoothTrackAcceleration")
    public void getYawSmoothTrackAcceleration(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawSmoothTrackDeadband")
    public void getYawSmoothTrackDeadband(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawSmoothTrackSpeed")
    public void getYawSmoothTrackSpeed(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "MotorEnabled")
    public void getMotorEnabled(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "ControllerMode")
    public void getControllerMode(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * Hands back the live map, not a copy, so the holder sees later changes made by the declare
     * methods.
     */
    @Getter(value = "Capabilities")
    public void getCapabilities(HardwareAbstraction.Callback callback) {
        callback.onSuccess(capabilities);
    }

    @Getter(value = "PitchSmoothTrackEnabled")
    public void getPitchSmoothTrackEnabled(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "YawSmoothTrackEnabled")
    public void getYawSmoothTrackEnabled(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "MovementSettingsProfile")
    public void getMovementSettingsProfile(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "PitchRangeExtensionEnabled")
    public void getPitchRangeExtensionEnabled(final HardwareAbstraction.Callback callback) {
        // Same request-then-read pattern as getSettingParam, for pitch_exp; a stored 1 means the
        // extended range is on and any other value means off.
        DataGimbalGetUserParams.getInstance().setInfos(new String[]{SettingParamCmd.PITCH_EXP.getCmd()}).setReceiverId(this.getReceiverId(), DataGimbalGetUserParams.class).start(new DataCallback(){

            @Override
            public void onSuccess(Object model) {

                callback.onSuccess(Boolean.valueOf(ParamInfoManager.read(SettingParamCmd.PITCH_EXP.getCmd()).value.intValue() == 1));

            }

            @Override
            public void onFailure(Ccode ccode) {

                callback.onFailure(DJIError.getDJIError(ccode));

            }
        });
    }

    @Setter(value = "Mode")
    public void setMode(final GimbalMode mode,final HardwareAbstraction.Callback callback) {
        // Null and UNKNOWN are refused with COMMON_PARAM_ILLEGAL before any command is built.
        if (mode == null || mode.equals(GimbalMode.UNKNOWN)) {
            if (callback != null) {
                callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            }
        }  else {
            // Maps the public mode to the protocol mode by its numeric value.
            DataGimbalControl.MODE mode2 = DataGimbalControl.MODE.find(mode.value());
            // The M200 and M210 series take the mode through their own command
            DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
            if (platformType.equals(DJIComponentManager.PlatformType.M200)
                || platformType.equals(DJIComponentManager.PlatformType.M210) || platformType.equals(DJIComponentManager.PlatformType.M210RTK)) {
                // On these platforms success waits for the gimbal's acknowledgement.
                new DataGimbalAdvancedControl().setMode(mode2).setReceiverId(getReceiverId(),DataGimbalAdvancedControl.class).start(new DataCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        if(null != callback){
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        if(null != callback){
                            callback.onFailure(DJIError.getDJIError(ccode));
                        }
                    }
                });
            } else {
                // Other platforms go through the shared special-control singleton with start(20L),
                // and success is reported at once without any acknowledgement, so an unanswered
                // command still reads as success.
                DataSpecialControl.getInstance().setGimbalMode(mode2).setReceiverId(getReceiverId(),DataSpecialControl.class).start(20L);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    @Setter(value = "ControllerMode")
    public void setControllerMode(ControllerMode controllerMode,HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "PitchControllerSpeedCoefficient")
    public void setPitchControllerSpeedCoefficient(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawControllerSpeedCoefficient")
    public void setYawControllerSpeedCoefficient(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "PitchControllerSmoothingFactor")
    public void setPitchControllerSmoothingFactor(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }


    @Setter(value = "PitchSmoothTrackSpeed")
    public void setPitchSmoothTrackSpeed(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "PitchSmoothTrackAcceleration")
    public void setPitchSmoothTrackAcceleration(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "PitchSmoothTrackDeadband")
    public void setPitchSmoothTrackDeadband(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawSmoothTrackSpeed")
    public void setYawSmoothTrackSpeed(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawSmoothTrackAcceleration")
    public void setYawSmoothTrackAcceleration(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawSmoothTrackDeadband")
    public void setYawSmoothTrackDeadband(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawControllerSmoothingFactor")
    public void setYawControllerSmoothingFactor(int value, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "MovementSettingsProfile")
    public void setMovementSettingsProfile(MovementSettingsProfile movementSettingsProfile,HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }


    @Setter(value = "PitchSmoothTrackEnabled")
    public void setPitchSmoothTrackEnabled(boolean enabled, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "YawSmoothTrackEnabled")
    public void setYawSmoothTrackEnabled(boolean enabled, HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "MotorEnabled")
    public void setMotorEnabled(boolean enabled,HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * Tracks calibration from a gimbal push and republishes it with a few other flags. The
     * calibration block is skipped for one gimbal component type and the platform types listed in
     * the test, leaving the flags unchanged. Example: pushes reporting auto-calibration true,
     * true, false give calibrating true with progress read each time and successful false, then
     * calibrating false and successful true.
     */
    protected void dispatchPushParams(DataGimbalGetPushParams dataGimbalGetPushParams) {
        if (DJIComponentManager.getInstance().getGimbalComponentType() != DJIComponentManager.GimbalComponentType.Ronin && DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.OSMO && DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.OSMOMobile && DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.Inspire2 && DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.P4 && DJIComponentManager.getInstance().getPlatformType() != DJIComponentManager.PlatformType.FoldingDrone) {
            boolean wasCalibrating = this.calibrating;
            this.calibrating = dataGimbalGetPushParams.isAutoCalibration();
            if (this.calibrating) {
                // Progress comes from the separate auto-calibration status push, keyed by this
                // gimbal's sender id.
                this.calibrationProgress = DataGimbalGetPushAutoCalibrationStatus.getInstance().getProgress(getSenderId());
                this.calibrationSuccessful = false;
            } else if (wasCalibrating) {
                // The push no longer reports the calibration that was running: it has finished.
                this.calibrationSuccessful = true;
            }
        }
        // Only a push from sender id 0 publishes the yaw angle here; integer division drops the
        // tenths, e.g. 457 becomes 45 degrees.
        if (dataGimbalGetPushParams.getSenderId() == 0) {
            notifyValueChangeForKeyPath(Integer.valueOf(dataGimbalGetPushParams.getYawAngle() / 10), convertKeyToPath("YawAngleWithAircraftInDegree"));
        }
        notifyValueChangeForKeyPath(Boolean.valueOf(dataGimbalGetPushParams.isStuck()), convertKeyToPath("IsStuck"));
        notifyValueChangeForKeyPath(Integer.valueOf(dataGimbalGetPushParams.getSubMode()), convertKeyToPath("FpvSubMode"));
        // The three calibration values are published on every call, including when the block above
        // was skipped.
        notifyValueChangeForKeyPath(Boolean.valueOf(this.calibrating), convertKeyToPath("IsCalibrating"));
        notifyValueChangeForKeyPath(Boolean.valueOf(this.calibrationSuccessful), convertKeyToPath("IsCalibrationSuccessful"));
        notifyValueChangeForKeyPath(Integer.valueOf(this.calibrationProgress), convertKeyToPath("CalibrationProgress"));
    }

    /**
     * Publishes the whole capability map under the Capabilities key.
     */
    protected void notifyCapabilities() {
        notifyValueChangeForKey(capabilities, "Capabilities");
    }

    /**
     * May return null before any push or setAttitude call.
     */
    public Attitude getAttitude() {
        return attitude;
    }

    /**
     * Rebuilds the map from scratch with every key marked unsupported; calling it after entries
     * have been declared wipes them.
     */
    protected void initCapabilities() {
        capabilities = new HashMap<CapabilityKey, DJIParamCapability>();
        declareCapability(CapabilityKey.ADJUST_PITCH);
        declareCapability(CapabilityKey.ADJUST_YAW);
        declareCapability(CapabilityKey.ADJUST_ROLL);
        declareCapability(CapabilityKey.PITCH_RANGE_EXTENSION);
        declareCapability(CapabilityKey.PITCH_CONTROLLER_SPEED_COEFFICIENT);
        declareCapability(CapabilityKey.YAW_CONTROLLER_SPEED_COEFFICIENT);
        declareCapability(CapabilityKey.PITCH_CONTROLLER_SMOOTHING_FACTOR);
        declareCapability(CapabilityKey.YAW_CONTROLLER_SMOOTHING_FACTOR);
        declareCapability(CapabilityKey.PITCH_CONTROLLER_DEADBAND);
        declareCapability(CapabilityKey.YAW_CONTROLLER_DEADBAND);
        declareCapability(CapabilityKey.PITCH_SMOOTH_TRACK_ENABLED);
        declareCapability(CapabilityKey.YAW_SMOOTH_TRACK_ENABLED);
        declareCapability(CapabilityKey.PITCH_SMOOTH_TRACK_ACCELERATION);
        declareCapability(CapabilityKey.YAW_SMOOTH_TRACK_ACCELERATION);
        declareCapability(CapabilityKey.PITCH_SMOOTH_TRACK_SPEED);
        declareCapability(CapabilityKey.YAW_SMOOTH_TRACK_SPEED);
        declareCapability(CapabilityKey.PITCH_SMOOTH_TRACK_DEADBAND);
        declareCapability(CapabilityKey.YAW_SMOOTH_TRACK_DEADBAND);
        declareCapability(CapabilityKey.PITCH_UP_ENDPOINT);
        declareCapability(CapabilityKey.PITCH_DOWN_ENDPOINT);
        declareCapability(CapabilityKey.YAW_LEFT_ENDPOINT);
        declareCapability(CapabilityKey.YAW_RIGHT_ENDPOINT);
        declareCapability(CapabilityKey.PITCH_MOTOR_CONTROL_STIFFNESS);
        declareCapability(CapabilityKey.YAW_MOTOR_CONTROL_STIFFNESS);
        declareCapability(CapabilityKey.ROLL_MOTOR_CONTROL_STIFFNESS);
        declareCapability(CapabilityKey.PITCH_MOTOR_CONTROL_STRENGTH);
        declareCapability(CapabilityKey.YAW_MOTOR_CONTROL_STRENGTH);
        declareCapability(CapabilityKey.ROLL_MOTOR_CONTROL_STRENGTH);
        declareCapability(CapabilityKey.PITCH_MOTOR_CONTROL_GYRO_FILTERING_FACTOR);
        declareCapability(CapabilityKey.YAW_MOTOR_CONTROL_GYRO_FILTERING_FACTOR);
        declareCapability(CapabilityKey.ROLL_MOTOR_CONTROL_GYRO_FILTERING_FACTOR);
        declareCapability(CapabilityKey.PITCH_MOTOR_CONTROL_PRE_CONTROL);
        declareCapability(CapabilityKey.YAW_MOTOR_CONTROL_PRE_CONTROL);
        declareCapability(CapabilityKey.ROLL_MOTOR_CONTROL_PRE_CONTROL);
        declareCapability(CapabilityKey.MOVEMENT_SETTINGS);
    }

    /**
     * Marks the key unsupported, with a zero min and max when its capability class is the min/max
     * type. A null map is rebuilt first, which itself declares the full default key set;
     * initCapabilities assigns the map before declaring, so the two calls do not loop.
     */
    protected void declareCapability(CapabilityKey capabilityKey) {
        if (capabilities == null) {
            initCapabilities();
        }
        if (DJIParamMinMaxCapability.class.equals(capabilityKey.capabilityClass())) {
            capabilities.put(capabilityKey, new DJIParamMinMaxCapability(false, 0, 0));
            return;
        }
        capabilities.put(capabilityKey, new DJIParamCapability(false));
    }

    /**
     * Marks the key supported; min and max are kept only when the key's capability class is the
     * min/max type and are dropped otherwise.
     */
    protected void declareRangedCapability(CapabilityKey capabilityKey, Number min, Number max) {
        if (capabilities == null) {
            initCapabilities();
        }
        if (DJIParamMinMaxCapability.class.equals(capabilityKey.capabilityClass())) {
            capabilities.put(capabilityKey, new DJIParamMinMaxCapability(true, min, max));
        } else {
            capabilities.put(capabilityKey, new DJIParamCapability(true));
        }
    }

    /**
     * Sets support explicitly; a ranged key gets a zero min and max here, not real bounds.
     */
    protected void declareBooleanCapability(CapabilityKey capabilityKey, boolean supported) {
        if (capabilities == null) {
            initCapabilities();
        }
        if (DJIParamMinMaxCapability.class.equals(capabilityKey.capabilityClass())) {
            capabilities.put(capabilityKey, new DJIParamMinMaxCapability(supported, 0, 0));
        } else {
            capabilities.put(capabilityKey, new DJIParamCapability(supported));
        }
    }

    /**
     * Sends the app's START stabilization state once, with no reply or wait; rotate calls it
     * before every angle or speed command.
     */
    protected void notifyStabilizationStart() {
        new DataSingleSendAppStateForStabilization().setGimbalState(DataSingleSendAppStateForStabilization.GimbalState.START).send();
    }

    // Waits up to 3 seconds for an active stabilization to pause; false if it did not
    protected boolean pauseStabilization(HardwareAbstraction.Callback callback) {
        // Blocks the calling thread for up to the 3 s wait. On timeout the callback gets
        // CANNOT_PAUSE_STABILIZATION and false is returned, and resetGimbal2 then stops without
        // sending anything.
        boolean error = false;
        if (this.stabilizationActive) {
            // The latch is listed before the message is sent, so a state push that arrives quickly
            // still finds it to count down.
            CountDownLatch latch = new CountDownLatch(1);
            synchronized (this.stabilizationLatches) {
                this.stabilizationLatches.add(latch);
            }
            try {
                new DataSingleSendAppStateForStabilization().setGimbalState(DataSingleSendAppStateForStabilization.GimbalState.START).send();
                if (!latch.await(3, TimeUnit.SECONDS)) {
                    error = true;
                }
            } catch (InterruptedException e) {
                // An interrupt is printed and not treated as failure, so the method then returns
                // true.
                e.printStackTrace();
            }

            // The latch is removed whether it was counted down or timed out, so the list holds
            // only current waiters.
            if (latch != null) {
                synchronized (this.stabilizationLatches) {
                    this.stabilizationLatches.remove(latch);
                }
            }
            if (error && callback != null) {
                callback.onFailure(DJIError.CANNOT_PAUSE_STABILIZATION);
            }
        } else {
            // When stabilization is not active, the message still goes out and the method returns
            // true without waiting.
            new DataSingleSendAppStateForStabilization().setGimbalState(DataSingleSendAppStateForStabilization.GimbalState.START).send();
        }
        return !error;
    }

    /**
     * Inclusive at both ends and compared as doubles, so 30 passes for 0..30 and 30.5 fails.
     */
    protected boolean isInRange(Number value, Number min, Number max) {
        if (value.doubleValue() < min.doubleValue() || value.doubleValue() > max.doubleValue()) {
            return false;
        }
        return true;
    }

    /**
     * Reports COMMON_PARAM_ILLEGAL and returns false for a null argument or an out-of-range value;
     * callers return as soon as it is false.
     */
    protected boolean checkInRange(Number number, Number min, Number max, HardwareAbstraction.Callback callback) {
        if (number == null || min == null || max == null) {
            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            return false;
        } else if (isInRange(number, min, max)) {
            return true;
        } else {
            if (callback != null) {
                callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            }
            return false;
        }
    }

    /**
     * Checks value against the range for cmd, sends the write, then confirms it on a new thread by
     * reading the parameter back. Pitch and yaw keys use capability bounds, so keys without a
     * declared range reject every value; roll speed is fixed at 1..100 and roll deadband and
     * acceleration at 0..30. Keys with no case, such as TABLE_CHOICE or the smooth-track flags,
     * are sent unchecked.
     */
    protected void setParam(final int value, final SettingParamCmd cmd, final HardwareAbstraction.Callback callback) {
        // Refused before the switch, which would throw on a null enum.
        if (cmd == null) {
            callback.onFailure(DJIGimbalError.COMMON_PARAM_ILLEGAL);
            return;
        }
        switch (cmd) {
            case SMOOTH_TRACK_PITCH_SPEED:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.PITCH_SMOOTH_TRACK_SPEED), getCapabilityMax(CapabilityKey.PITCH_SMOOTH_TRACK_SPEED), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_YAW_SPEED:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.YAW_SMOOTH_TRACK_SPEED), getCapabilityMax(CapabilityKey.YAW_SMOOTH_TRACK_SPEED), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_ROLL_SPEED:
                if (!checkInRange(Integer.valueOf(value), Integer.valueOf(1), Integer.valueOf(100), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_PITCH_DEADBAND:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.PITCH_SMOOTH_TRACK_DEADBAND), getCapabilityMax(CapabilityKey.PITCH_SMOOTH_TRACK_DEADBAND), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_YAW_DEADBAND:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.YAW_SMOOTH_TRACK_DEADBAND), getCapabilityMax(CapabilityKey.YAW_SMOOTH_TRACK_DEADBAND), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_ROLL_DEADBAND:
                if (!checkInRange(Integer.valueOf(value), Integer.valueOf(0), Integer.valueOf(30), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_PITCH_ACCEL:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.PITCH_SMOOTH_TRACK_ACCELERATION), getCapabilityMax(CapabilityKey.PITCH_SMOOTH_TRACK_ACCELERATION), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_YAW_ACCEL:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.YAW_SMOOTH_TRACK_ACCELERATION), getCapabilityMax(CapabilityKey.YAW_SMOOTH_TRACK_ACCELERATION), callback)) {
                    return;
                }
                break;
            case SMOOTH_TRACK_ROLL_ACCEL:
                if (!checkInRange(Integer.valueOf(value), Integer.valueOf(0), Integer.valueOf(30), callback)) {
                    return;
                }
                break;
            case CONTROLLER_PITCH_SPEED:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.PITCH_CONTROLLER_SPEED_COEFFICIENT), getCapabilityMax(CapabilityKey.PITCH_CONTROLLER_SPEED_COEFFICIENT), callback)) {
                    return;
                }
                break;
            case CONTROLLER_YAW_SPEED:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.YAW_CONTROLLER_SPEED_COEFFICIENT), getCapabilityMax(CapabilityKey.YAW_CONTROLLER_SPEED_COEFFICIENT), callback)) {
                    return;
                }
                break;
            case CONTROLLER_PITCH_SMOOTH:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.PITCH_CONTROLLER_SMOOTHING_FACTOR), getCapabilityMax(CapabilityKey.PITCH_CONTROLLER_SMOOTHING_FACTOR), callback)) {
                    return;
                }
                break;
            case CONTROLLER_YAW_SMOOTH:
                if (!checkInRange(Integer.valueOf(value), getCapabilityMin(CapabilityKey.YAW_CONTROLLER_SMOOTHING_FACTOR), getCapabilityMax(CapabilityKey.YAW_CONTROLLER_SMOOTHING_FACTOR), callback)) {
                    return;
                }
                break;
        }
        this.settingValue = Integer.MIN_VALUE;
        // Shared between the write callback and the poller; Integer.MIN_VALUE means nothing has
        // been read back yet.
        final int[] readBack = {Integer.MIN_VALUE};
        DataGimbalSetUserParams.getInstance().setParam(cmd.getCmd(), Integer.valueOf(value)).setReceiverId(getReceiverId(), DataGimbalSetUserParams.class).start(new DataCallback() {

            @Override
            public void onSuccess(Object o) {
                // The poll below reports the result once the value is read back.
            }

            @Override
            public void onFailure(Ccode ccode) {
                // A write failure is reported only if the poller has not already read the target
                // value back.
                if (readBack[0] != value) {
                    callback.onFailure(DJIGimbalError.getDJIError(ccode));
                }
            }
        });
        // Polls the gimbal until it reports the new value, up to five times
        new Thread(new Runnable() {
            // Each round sleeps 200 ms, requests the value and waits up to 1 s for it, so five
            // rounds can take about 6 s. Example: writing 20 while reads give 15, 15, 20 reports
            // success with 20 in the third round; five mismatches give COMMON_TIMEOUT in the round
            // where i is 4.
            public void run() {
                int i = 0;
                while (i < 5) {
                    try {
                        Thread.sleep(200);
                        // A fresh latch for each round. A late answer can still write this
                        // call's read-back value.
                        final CountDownLatch latch = new CountDownLatch(1);
                        getSettingParam(cmd, new HardwareAbstraction.InnerCallback(null, null) {
                            public void onFailure(DJIError djiError) {
                                latch.countDown();
                            }

                            public void onSuccess(Object obj) {
                                DJIGimbalAbstraction.this.error = null;
                                readBack[0] = ((Integer) obj).intValue();
                                latch.countDown();
                            }
                        });
                        // The await result is ignored; an unanswered round just compares the last
                        // value read back.
                        latch.await(1, TimeUnit.SECONDS);
                        if (readBack[0] == value) {
                            callback.onSuccess(Integer.valueOf(readBack[0]));
                            return;
                        } else if (i == 4) {
                            callback.onFailure(DJIError.COMMON_TIMEOUT);
                            return;
                        } else {
                            i++;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt uses up a round like a mismatch, but no timeout is reported
                        // if it hits the last round, so the loop can end without any callback.
                        e.printStackTrace();
                        i++;
                    }
                }
            }
        }).start();
    }

    /**
     * Accepts -2.0 to 2.0 degrees and sends tenths as one signed byte, cut toward zero, e.g. 1.57
     * sends 15 and -0.35 sends -3. Refused with CANNOT_PAUSE_STABILIZATION while stabilization is
     * active.
     */
    @Action(value = "FineTuneRollInDegrees")
    public void fineTuneRoll(final HardwareAbstraction.Callback callback, float degrees) {
        if (degrees > 2.0f || degrees < -2.0f) {
            if (callback != null) {
                callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            }
            return;
        }
        // Unlike resetGimbal2 it does not try to pause stabilization; it refuses straight away.
        if (this.stabilizationActive) {
            if (callback != null) {
                callback.onFailure(DJIError.CANNOT_PAUSE_STABILIZATION);
            }
        } else {
            int value = (int) (10.0f * degrees);
            if (DJIProductManager.getInstance().getProductType().equals(ProductType.PM820)) {
            }
            DataGimbalRollFinetune.getInstance().setReceiverId(getReceiverId(), DataGimbalRollFinetune.class).setFineTuneValue((byte) value).setFineTuneAxis(DataGimbalRollFinetune.FineTuneAxis.ROLL).start(new DataCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (callback != null) {
                        callback.onSuccess(o);
                    }
                }

                @Override
                public void onFailure(Ccode ccode) {
                    if (callback != null) {
                        callback.onFailure(DJIError.getDJIError(ccode));
                    }
                }
            });
        }
    }

    /**
     * Same conversion and command object as fineTuneRoll, on the pitch axis, but sent even while
     * stabilization is active.
     */
    @Action(value = "FineTunePitchInDegrees")
    public void fineTunePitch(final HardwareAbstraction.Callback callback, float degrees) {
        if (degrees > 2.0f || degrees < -2.0f) {
            if (callback != null) {
                callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
            }
            return;
        }
        int pValue = (int) (10.0f * degrees);
        DataGimbalRollFinetune.getInstance().setReceiverId(getReceiverId(), DataGimbalRollFinetune.class).setFineTuneValue((byte) pValue).setFineTuneAxis(DataGimbalRollFinetune.FineTuneAxis.PITCH).start(new DataCallback() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    callback.onFailure(DJIError.getDJIError(ccode));
                }
            }
        });
    }

    /**
     * Goes on only when pauseStabilization returns true; otherwise that method has already
     * reported any timeout. On the special-control path the callback must be non-null.
     */
    @Action(value = "ResetGimbal")
    public void resetGimbal2(final HardwareAbstraction.Callback callback) {
        if (pauseStabilization(callback)) {
            DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
            if (platformType.equals(DJIComponentManager.PlatformType.M200) || platformType.equals(DJIComponentManager.PlatformType.M210) || platformType.equals(DJIComponentManager.PlatformType.M210RTK)) {
                new DataGimbalAdvancedControl().setResetGimbal(true).setReceiverId(getReceiverId(),DataGimbalAdvancedControl.class).start(new DataCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        if(null != callback){
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        if(null != callback){
                            callback.onFailure(DJIError.getDJIError(ccode));
                        }
                    }
                });
            } else {
                // As in setMode, this path reports success without waiting for a reply.
                DataSpecialControl.getInstance().resetGimbal().setReceiverId(getReceiverId(),DataSpecialControl.class).start(20L);
                callback.onSuccess(null);
            }
        }
    }

    @Action(value = "ApplyMotorControlPreset")
    public void applyMotorControlPreset(HardwareAbstraction.Callback callback, MotorControlPreset motorControlPreset) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    @Action(value = "ToggleSelfie")
    public void toggleSelfie(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * The callback must be non-null; both outcomes call it without a check.
     */
    @Action(value = "RestoreFactorySettings")
    public void restoreFactorySettings(final HardwareAbstraction.Callback callback) {
        DataGimbalRestoreFactory.getInstance().setReceiverId(getReceiverId(),DataGimbalRestoreFactory.class).start(new DataCallback() {
            @Override
            public void onSuccess(Object o) {
                callback.onSuccess(o);
            }

            @Override
            public void onFailure(Ccode ccode) {
                callback.onFailure(DJIError.getDJIError(ccode));
            }
        });
    }

    /**
     * A failure reply becomes success when a push has already marked the gimbal as calibrating, so
     * a start request made during a calibration is not reported as an error.
     */
    @Action(value = "StartCalibration")
    public void startCalibration(final HardwareAbstraction.Callback callback) {
        DataGimbalAutoCalibration.getInstance().setReceiverId(getReceiverId(),DataGimbalAutoCalibration.class).start(new DataCallback() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    if (calibrating) {
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure(DJIGimbalError.getDJIError(ccode));
                    }
                }
            }
        });
    }

    @Action(value = "StartBalanceTest")
    public void startBalanceTest(HardwareAbstraction.Callback callback) {
        callback.onFailure(DJIGimbalError.COMMON_UNSUPPORTED);
    }

    /**
     * Float.MAX_VALUE marks an axis the caller left unset. Angle modes send tenths of a degree
     * through the absolute-angle command; speed mode sends whole units times ten through the speed
     * command. Success is reported once the command is started, not when the gimbal answers.
     */
    @Action(value = "Rotate")
    public void rotate(final HardwareAbstraction.Callback callback, final Rotation rotation) {
        if (rotation == null) {
            CallbackUtils.onFailure(callback, DJIGimbalError.COMMON_PARAM_ILLEGAL);
        } else if (rotation.getMode() == null) {
            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
        } else if ((rotation.getPitch() != Float.MAX_VALUE && !this.capabilities.get(CapabilityKey.ADJUST_PITCH).isSupported()) || ((rotation.getRoll() != Float.MAX_VALUE && !this.capabilities.get(CapabilityKey.ADJUST_ROLL).isSupported()) || (rotation.getYaw() != Float.MAX_VALUE && !this.capabilities.get(CapabilityKey.ADJUST_YAW).isSupported()))) {
            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
        } else if (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE || rotation.getMode() == RotationMode.RELATIVE_ANGLE) {
            // Sent before the per-axis range checks, so it goes out even when an axis is then
            // rejected.
            notifyStabilizationStart();
            double time = rotation.getTime();
            // Duration is clamped to 0.1..25.5 s and later sent in tenths, e.g. 30 s becomes 255
            // and 0.02 s becomes 1.
            if (time > 25.5d) {
                time = 25.5d;
            }
            if (time < 0.1d) {
                time = 0.1d;
            }
            DataGimbalAbsAngleControl control = DataGimbalAbsAngleControl.getInstance().setControlMode(true);
            // The command object is a shared instance, so each axis is zeroed first and unset axes
            // are flagged invalid below.
            control.setPitch((short) 0);
            control.setRoll((short) 0);
            control.setYaw((short) 0);
            if (rotation.getPitch() != Float.MAX_VALUE) {
                if (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE) {
                    float pitch = rotation.getPitch();
                    // Absolute targets are checked against the capability bounds cut to int, and
                    // with no bounds declared every value fails. Example: with bounds -90..30,
                    // pitch -95 is refused and -45 is sent as -450.
                    if (pitch < getCapabilityMin(CapabilityKey.ADJUST_PITCH).intValue() || pitch > getCapabilityMax(CapabilityKey.ADJUST_PITCH).intValue()) {
                        if (callback != null) {
                            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
                        }
                        return;
                    }
                    control.setPitch((short) ((int) (10.0f * pitch)));
                    control.setPitchInvalid(false);
                    // Control mode true means absolute and false relative; the flag is shared by
                    // all axes, and every axis in one call sets the same value.
                    control.setControlMode(true);
                } else if (rotation.getMode() == RotationMode.RELATIVE_ANGLE) {
                    // Relative angles are not range checked.
                    control.setPitch((short) ((int) (rotation.getPitch() * 10.0f)));
                    control.setPitchInvalid(false);
                    control.setControlMode(false);
                }
            } else {
                control.setPitchInvalid(true);
            }
            if (rotation.getRoll() != Float.MAX_VALUE) {
                if (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE) {
                    float roll = rotation.getRoll();
                    if (roll < getCapabilityMin(CapabilityKey.ADJUST_ROLL).intValue() || roll > getCapabilityMax(CapabilityKey.ADJUST_ROLL).intValue()) {
                        if (callback != null) {
                            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
                        }
                        return;
                    }
                    control.setRoll((short) ((int) (10.0f * roll)));
                    control.setRollInvalid(false);
                    control.setControlMode(true);
                } else if (rotation.getMode() == RotationMode.RELATIVE_ANGLE) {
                    control.setRoll((short) ((int) (rotation.getRoll() * 10.0f)));
                    control.setRollInvalid(false);
                    control.setControlMode(false);
                }
            } else {
                control.setRollInvalid(true);
            }
            if (rotation.getYaw() != Float.MAX_VALUE) {
                if (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE) {
                    float yaw = rotation.getYaw();
                    if (yaw < getCapabilityMin(CapabilityKey.ADJUST_YAW).intValue() || yaw > getCapabilityMax(CapabilityKey.ADJUST_YAW).intValue()) {
                        if (callback != null) {
                            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
                        }
                        return;
                    }
                    control.setYaw((short) ((int) (10.0f * yaw)));
                    control.setYawInvalid(false);
                    control.setControlMode(true);
                } else if (rotation.getMode() == RotationMode.RELATIVE_ANGLE) {
                    control.setYaw((short) ((int) (rotation.getYaw() * 10.0f)));
                    control.setYawInvalid(false);
                    control.setControlMode(false);
                }
            } else {
                control.setYawInvalid(true);
            }
            control.setOvertime((int) (10.0d * time));
            control.setReceiverId(getReceiverId());
            control.start();
            CallbackUtils.onSuccess(callback, null);
        } else if (rotation.getMode() == RotationMode.SPEED) {
            notifyStabilizationStart();
            if (rotation.getPitch() != Float.MAX_VALUE) {
                // The cast comes before the multiply, so 12.7 is sent as 120, not 127.
                DataGimbalSpeedControl.getInstance().setPitch(((int) rotation.getPitch()) * 10);
            } else {
                DataGimbalSpeedControl.getInstance().setPitch(0);
            }
            if (rotation.getRoll() != Float.MAX_VALUE) {
                DataGimbalSpeedControl.getInstance().setRoll(((int) rotation.getRoll()) * 10);
            } else {
                DataGimbalSpeedControl.getInstance().setRoll(0);
            }
            if (rotation.getYaw() != Float.MAX_VALUE) {
                DataGimbalSpeedControl.getInstance().setYaw(((int) rotation.getYaw()) * 10);
            } else {
                DataGimbalSpeedControl.getInstance().setYaw(0);
            }
            // Permission is off only when all three raw values are exactly 0; an unset axis holds
            // Float.MAX_VALUE and so counts as nonzero.
            DataGimbalSpeedControl.getInstance().setPermission(rotation.getPitch() != 0.0f || rotation.getRoll() != 0.0f || rotation.getYaw() != 0.0f);
            // When the onboard mix-info push has arrived and allows simultaneous gimbal control,
            // the command goes to receiver 0 with multi-control set; otherwise it goes only to
            // this gimbal.
            if (DataOnboardGetPushMixInfo.getInstance().isGetted() && DataOnboardGetPushMixInfo.getInstance().isSimultaneousControlGimbal()) {
                DataGimbalSpeedControl.getInstance().setReceiverId(0);
                DataGimbalSpeedControl.getInstance().setMultiControl(true);
            } else {
                DataGimbalSpeedControl.getInstance().setReceiverId(getReceiverId());
                DataGimbalSpeedControl.getInstance().setMultiControl(false);
            }
            DataGimbalSpeedControl.getInstance().start();
            CallbackUtils.onSuccess(callback, null);
        }
    }

    /**
     * Reads the preset id from the shared push singleton for this sender id, not from the
     * userParams field, and is true for either custom profile.
     */
    protected boolean isCustomPresetActive() {
        return MovementSettingsProfile.find(DataGimbalGetPushUserParams.getInstance().getPresetID(getSenderId())) == MovementSettingsProfile.CUSTOM_1 || MovementSettingsProfile.find(DataGimbalGetPushUserParams.getInstance().getPresetID(getSenderId())) == MovementSettingsProfile.CUSTOM_2;
    }

    protected void setExtensionEnabled(boolean enable) {
        this.extensionEnabled = enable;
    }

    /**
     * Sends the write with empty reply handlers and judges the outcome only by checking the stored
     * pitch_exp value every 200 ms, up to 15 times, about 3 s. Example: enabling while the store
     * reads 0, 0, 1 answers true on the third check; 15 checks without a match give
     * COMMON_TIMEOUT.
     */
    @Setter(value = "PitchRangeExtensionEnabled")
    public void setPitchRangeExtensionEnabled(final boolean enable,final HardwareAbstraction.Callback callback) {
        DataGimbalSetUserParams.getInstance().setReceiverId(getReceiverId(), DataGimbalSetUserParams.class).setParam(SettingParamCmd.PITCH_EXP.getCmd(), Integer.valueOf(enable ? 1 : 0)).start(new DataCallback() {

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(Ccode ccode) {
            }
        });
        // Polls the stored value until it matches, up to fifteen times
        new Thread(new Runnable() {
            public void run() {
                int i = 0;
                while (i < 15) {
                    try {
                        Thread.sleep(200);
                        // No read request is sent here; the loop only checks ParamInfoManager's
                        // current entry.
                        if ((ParamInfoManager.read(SettingParamCmd.PITCH_EXP.getCmd()).value.intValue() == 1)==enable) {
                            callback.onSuccess(Boolean.valueOf(enable));
                            return;
                        } else if (i == 14) {
                            callback.onFailure(DJIError.COMMON_TIMEOUT);
                            return;
                        } else {
                            i++;
                        }
                    } catch (InterruptedException e) {
                        // As in setParam, an interrupt in the final round ends the loop without a
                        // callback.
                        e.printStackTrace();
                        i++;
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on an EventBus background thread. Stabilization counts as active only when it is on and
     * not paused; a paused or off state clears the flag and releases every waiting
     * pauseStabilization latch. Latches are counted down but left in the list; each waiter removes
     * its own.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataEyeGetPushStabilizationState state) {
        if (state.getStateIsTurnOn()) {
            if (!state.getStateIsPaused()) {
                this.stabilizationActive = true;
                return;
            }
            this.stabilizationActive = false;
            synchronized (this.stabilizationLatches) {
                for (CountDownLatch latch : this.stabilizationLatches) {
                    latch.countDown();
                }
            }
            return;
        }
        this.stabilizationActive = false;
        synchronized (this.stabilizationLatches) {
            for (CountDownLatch latch2 : this.stabilizationLatches) {
                latch2.countDown();
            }
        }
    }

    /**
     * Runs on an EventBus async thread. Pushes from an FPV gimbal or with another gimbal's sender
     * id are ignored. Angles arrive in tenths of a degree, e.g. pitch -450 becomes -45.0.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent3BackgroundThread(DataGimbalGetPushParams model) {
        if (model != null && !model.isFpvGimbal()) {
            if (model.getSenderId() == getSenderId()) {
                float pitch = (float) (model.getPitch() * 0.1);
                float roll = (float) (model.getRoll() * 0.1);
                float yaw = (float) (model.getYaw() * 0.1);
                this.attitude = new Attitude(pitch,roll,yaw);
                notifyValueChangeForKeyPath(this.attitude, convertKeyToPath("AttitudeInDegrees"));
                // Fine-tune offsets are published in degrees from tenths, e.g. 15 becomes 1.5.
                notifyValueChangeForKeyPath(Float.valueOf(model.getRollAdjust() / 10.0f), convertKeyToPath("RollFineTuneInDegrees"));
                notifyValueChangeForKeyPath(Float.valueOf(model.getPitchAdjust() / 10.0f), convertKeyToPath("PitchFineTuneInDegrees"));
                GimbalMode gimbalMode = GimbalMode.UNKNOWN;
                DataGimbalControl.MODE mo = model.getMode();
                // Only three protocol modes map to public ones; any other is published as UNKNOWN.
                if (mo == DataGimbalControl.MODE.YawNoFollow) {
                    gimbalMode = GimbalMode.FREE;
                } else if (mo == DataGimbalControl.MODE.FPV) {
                    gimbalMode = GimbalMode.FPV;
                } else if (mo == DataGimbalControl.MODE.YawFollow) {
                    gimbalMode = GimbalMode.YAW_FOLLOW;
                }
                notifyValueChangeForKeyPath(gimbalMode, convertKeyToPath("Mode"));
                boolean isPitchInLimit = model.isPitchInLimit();
                boolean isRollInLimit = model.isRollInLimit();
                boolean isYawInLimit = model.isYawInLimit();
                boolean isTopPosition = model.isTopPosition();
                notifyValueChangeForKeyPath(Boolean.valueOf(isPitchInLimit), convertKeyToPath("IsPitchAtStop"));
                notifyValueChangeForKeyPath(Boolean.valueOf(isRollInLimit), convertKeyToPath("IsRollAtStop"));
                notifyValueChangeForKeyPath(Boolean.valueOf(isYawInLimit), convertKeyToPath("IsYawAtStop"));
                notifyValueChangeForKeyPath(Boolean.valueOf(isTopPosition), convertKeyToPath("IsGimbalOnTopPosition"));
                // The three notifications after this call publish the yaw angle, stuck flag and
                // sub-mode again, and the yaw angle goes out here without the sender-id-0 test
                // that dispatchPushParams applies.
                dispatchPushParams(model);
                notifyValueChangeForKeyPath(Integer.valueOf(model.getYawAngle() / 10), convertKeyToPath("YawAngleWithAircraftInDegree"));
                notifyValueChangeForKeyPath(Boolean.valueOf(model.isStuck()), convertKeyToPath("IsStuck"));
                notifyValueChangeForKeyPath(Integer.valueOf(model.getSubMode()), convertKeyToPath("FpvSubMode"));
            }
        }
    }

    /**
     * Keeps the latest user-param push for this gimbal only.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataGimbalGetPushUserParams model) {
        if (model.getSenderId() == getSenderId()) {
            this.userParams = model;
        }
    }

    /**
     * Same mapping as getSenderId, from the channel index set in init.
     */
    protected int getReceiverId() {
        return DeviceIdUtil.indexToDeviceId(index);
    }

    protected int getSenderId() {
        return DeviceIdUtil.indexToDeviceId(index);
    }
}
