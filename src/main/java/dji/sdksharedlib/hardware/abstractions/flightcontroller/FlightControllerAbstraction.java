/*
 * Bridges the SDK key cache and the flight controller. Getters, setters and actions marked with
 * annotations turn key requests into flight-controller commands or parameter reads and writes, and
 * report back through InnerCallback. EventBus push handlers turn incoming status packets into
 * cache values through notifyValueChange. init registers on the bus and publishes defaults,
 * syncPushData replays pushes already received, and destroy unregisters and drops pending
 * timeouts. Handlers and requests share state: flycVersion and imuCount steer IMU and display
 * logic, aircraftLocation feeds AirSense directions, and a small state machine with a heartbeat
 * timer and timeout messages drives simulator start and stop.
 */
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import dji.common.error.DJIError;
import dji.common.error.DJIFlightControllerError;
import dji.common.flightcontroller.BatteryThresholdBehavior;
import dji.common.flightcontroller.CalibrationOrientation;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.DJIMultiLEDControlMode;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.FlightOrientationMode;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.GoHomeExecutionState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.RCSwitchFlightMode;
import dji.common.flightcontroller.adsb.AirSenseAirplaneState;
import dji.common.flightcontroller.adsb.AirSenseDirection;
import dji.common.flightcontroller.adsb.AirSenseWarningLevel;
import dji.common.flightcontroller.imu.CalibrationState;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.imu.SensorState;
import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.flightcontroller.simulator.SimulatorState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.product.Model;
import dji.common.realname.AircraftBindingState;
import dji.common.util.CallbackUtils;
import dji.common.util.LocationUtils;
import dji.common.util.MultiModeEnabledUtil;
import dji.internal.SerialNumberProvider;
import dji.log.DJILog;
import dji.logic.manager.DJIUSBWifiSwitchManager;
import dji.logic.rc.RcModeHelper;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.config.P3.DeviceType;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.manager.P3.DJIProductManager;
import dji.midware.data.manager.P3.ParamManager;
import dji.midware.data.model.P3.DataADSBGetPushWarning;
import dji.midware.data.model.P3.DataCommonGetVersion;
import dji.midware.data.model.P3.DataFlycActiveStatus;
import dji.midware.data.model.P3.DataFlycDetection;
import dji.midware.data.model.P3.DataFlycDownloadWayPointMissionMsg;
import dji.midware.data.model.P3.DataFlycFunctionControl;
import dji.midware.data.model.P3.DataFlycFunctionControl.FLYC_COMMAND;
import dji.midware.data.model.P3.DataFlycGetFsAction;
import dji.midware.data.model.P3.DataFlycGetParams;
import dji.midware.data.model.P3.DataFlycGetPushAvoid;
import dji.midware.data.model.P3.DataFlycGetPushAvoidParam;
import dji.midware.data.model.P3.DataFlycGetPushFlycInstallError;
import dji.midware.data.model.P3.DataFlycGetPushParamsByHash;
import dji.midware.data.model.P3.DataFlycGetPushSmartBattery;
import dji.midware.data.model.P3.DataFlycGetPushWayPointMissionInfo;
import dji.midware.data.model.P3.DataFlycGetVoltageWarnning;
import dji.midware.data.model.P3.DataFlycJoystick;
import dji.midware.data.model.P3.DataFlycNavigationSwitch;
import dji.midware.data.model.P3.DataFlycNavigationSwitch.GS_COMMAND;
import dji.midware.data.model.P3.DataFlycSendOnboardData;
import dji.midware.data.model.P3.DataFlycSetGetVerPhone;
import dji.midware.data.model.P3.DataFlycSetGetVerPhone.FlycPhoneStatus;
import dji.midware.data.model.P3.DataFlycSetHomePoint;
import dji.midware.data.model.P3.DataFlycSetHomePoint.HOMETYPE;
import dji.midware.data.model.P3.DataFlycSetParams;
import dji.midware.data.model.P3.DataFlycSetVoltageWarnning;
import dji.midware.data.model.P3.DataFlycStartIoc;
import dji.midware.data.model.P3.DataFlycStartIoc.IOCType;
import dji.midware.data.model.P3.DataFlycStartTerrainFollow;
import dji.midware.data.model.P3.DataFlycStopIoc;
import dji.midware.data.model.P3.DataFlycStopTerrainFollow;
import dji.midware.data.model.P3.DataFlycTerrainFollowControl;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.DataOsdGetPushCommon.DroneType;
import dji.midware.data.model.P3.DataOsdGetPushCommon.FLIGHT_ACTION;
import dji.midware.data.model.P3.DataOsdGetPushCommon.FLYC_STATE;
import dji.midware.data.model.P3.DataOsdGetPushCommon.GOHOME_STATUS;
import dji.midware.data.model.P3.DataOsdGetPushCommon.RcModeChannel;
import dji.midware.data.model.P3.DataOsdGetPushHome;
import dji.midware.data.model.P3.DataRcGetPushGpsInfo;
import dji.midware.data.model.P3.DataRcGetPushParams;
import dji.midware.data.model.P3.DataSimulatorConnect;
import dji.midware.data.model.P3.DataSimulatorGetPushConnectHeartPacket;
import dji.midware.data.model.P3.DataSimulatorGetPushFlightStatusParams;
import dji.midware.data.model.P3.DataSimulatorGetPushMainControllerReturnParams;
import dji.midware.data.model.P3.DataSimulatorSetParams;
import dji.midware.data.model.P3.DataSimulatorStartMainController;
import dji.midware.data.model.common.DataAbstractGetPushActiveStatus;
import dji.midware.data.model.common.DataCommonGetActiveStatusVersion;
import dji.midware.data.params.P3.ParamInfo;
import dji.midware.util.BackgroundLooper;
import dji.midware.util.ByteUtil;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.cache.CacheManager;
import dji.sdksharedlib.extension.CacheHelper;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.hardware.abstractions.Action;
import dji.sdksharedlib.hardware.abstractions.Getter;
import dji.sdksharedlib.hardware.abstractions.HardwareAbstraction;
import dji.sdksharedlib.hardware.abstractions.Setter;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.param.CachedParamReader;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.param.ConfigParamReader;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.param.ConfigParamWriter;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.param.ParamReadCallback;
import dji.sdksharedlib.hardware.callback.ResultCallback;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.keycatalog.FlightControllerKeys;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.CacheStore;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must supply isSerialCacheEnabled, which decides whether serial-number queries first
 * fetch the active-status version; all the key handling below is shared.
 */
public abstract class FlightControllerAbstraction extends HardwareAbstraction {

    /**
     * Set in init. getGoHomeAltitude reads through it, so it is null until init has run.
     */
    protected CachedParamReader cachedParamReader;

    /**
     * Set in init. Reads the Config* keys (RC scales, yaw rates, return-to-home altitude) by key
     * name.
     */
    protected ConfigParamReader configParamReader;

    /**
     * Created anew on each init. Writes the same Config* keys that configParamReader reads.
     */
    protected ConfigParamWriter configParamWriter;

    private static String LOG_TAG = "DJIFlightControllerAbstraction";

    /**
     * Set by the home push handler the first time a home point is reported as recorded, and never
     * cleared here. HomePointAltitude is therefore taken from the aircraft height once per
     * instance.
     */
    private boolean homePointAltitudeRecorded;

    /**
     * -1 until the first common push, then the version from that push. Values of 16 (0x10) or more
     * switch the IMU code to the multi-side calibration parameters and newer calibration writes.
     */
    protected int flycVersion = -1;

    /**
     * Version thresholds for the older naming path in getFlightModeDisplayName. Version 0 with
     * ultrasonic working, or version 1 and above with vision, shows P-OPTI, and version 3 and
     * above changes the Atti naming rules.
     */
    private static int SWAVE_MIN_FLYC_VERSION = 0;

    private static int VISION_MIN_FLYC_VERSION = 1;

    private static int MULTI_MODE_MIN_FLYC_VERSION = 3;

    /**
     * Starts at 3, but init sets it to 1 through resetDefaultValues. It selects the IMU parameter
     * list and the number of per-IMU updates in getImuState, startImuCalibration and the hash
     * push.
     */
    protected  int imuCount = 3;

    /**
     * -1 before any home push, then 1 or 0 from the beginner-mode flag. While it is 1, the common
     * push publishes Tripod as false whatever the flight mode.
     */
    protected  int beginnerModeFlag = -1 ;

    /**
     * Wall-clock time of the last waypoint mission info push. isVirtualStickControlModeAvailable
     * compares the current time against it using 200 ms windows.
     */
    private long lastMissionInfoTime;
    /**
     * Rebuilt from every common push, with the height divided by 10. computeRelativeDirection
     * returns UNKNOWN while it is null.
     */
    private LocationCoordinate3D aircraftLocation;
    /**
     * Last RC mode index published as CurrentMode. It starts at -1 so the first RC push always
     * publishes, and later pushes with the same mode are skipped.
     */
    protected int lastRcMode = -1;
    /**
     * Heartbeat timer that fires every 1000 ms while the simulator starts or runs. It is set to
     * null only when the home push sees Stopped.
     */
    private Timer simulatorTimer;
    /**
     * Copy of the simulation-mode flag from the latest home push.
     */
    private boolean simulatorRunning = false;

    /**
     * Shared by startSimulator, stopSimulator, the heartbeat task, and the simulator and home push
     * handlers. The constructor replaces this initial value with Connected.
     */
    private SimulatorInternalState simulatorState = SimulatorInternalState.Disconnected;

    private boolean statusInitialized = false;
    /**
     * Last compass calibration stage reported while calibrating. The home push uses it to report
     * SUCCESSFUL when calibration ends right after the VERTICAL stage.
     */
    private CompassCalibrationState compassCalibrationState = CompassCalibrationState.NOT_CALIBRATING;
    /**
     * Limits SUCCESSFUL to a single push. It becomes true on the first push that is not
     * calibrating and false again once calibration restarts.
     */
    private boolean verticalCalibrationDone = false;
    /**
     * Go-home state published by the previous common push. A change from GO_DOWN_TO_GROUND to
     * NOT_EXECUTING is reported as COMPLETED.
     */
    private GoHomeExecutionState goHomeExecutionState = GoHomeExecutionState.NOT_EXECUTING;

    /**
     * Starts the simulator state machine in Connected, so startSimulator is accepted before any
     * simulator packet has arrived.
     */
    public FlightControllerAbstraction() {
        super();
        simulatorState = SimulatorInternalState.Connected;
    }

    /**
     * Normal path: Connected or Stopped, then Starting on startSimulator, then ResponseReceived on
     * the first heartbeat or main-controller reply, then Running once the home push shows
     * simulation mode. stopSimulator moves to Stopping, and Stopped follows once that flag clears.
     * Disconnected is only the field's initial value.
     */
    private enum SimulatorInternalState {
        Disconnected,
        Connected,
        Starting,
        ResponseReceived,
        Running,
        Stopping,
        Stopped
    }

    /**
     * Codes that computeFlightModeCodes puts in its first slot. The common push handler tests 2
     * (landing) and 4 (go home) when it derives GoHomeStatus.
     */
    private static final int MODE_ASSISTED_TAKEOFF = 3;
    private static final int MODE_GO_HOME = 4;
    private static final int MODE_JOYSTICK = 5;
    private static final int MODE_NAVI_GO = 6;
    private static final int MODE_CLICK_GO = 7;
    private static final int MODE_ATTI_MULTI = 8;
    private static final int MODE_GPS_WITH_HINT = 9;
    private static final int MODE_GPS = 10;
    private static final int MODE_TRACKING = 14;
    private static final int MODE_POINTING = 15;
    private static final int MODE_SPORT = 16;
    private static final int MODE_NOVICE = 17;

    //draw
    private static final int MODE_DRAW = 18;

    /**
     * Default for both result slots when the flight state matches none of the listed cases.
     */
    private static final int MODE_UNKNOWN        = 0xFF;

    /**
     * Base codes. MODE_TAKE_OFF also serves as the offset added to GPS and Atti codes when the RC
     * mode is 2; for example MODE_GPS 10 becomes 13.
     */
    private static final int MODE_MANUAL = 0;
    private static final int MODE_ATTI = 1;
    private static final int MODE_LANDING =2;
    private static final int MODE_TAKE_OFF = 3;

    /**
     * Upper limit applied by setGoHomeAltitude and setMaxFlightHeight while NeedLimitFlightHeight
     * is true. For example, 150 then fails with COMMON_PARAM_ILLEGAL before the 20 to 500 range is
     * checked.
     */
    private static final float MAX_NO_LIMIT_HEIGHT_METERS = 120;
    /**
     * Compared as a string against the firmware version, so the order is lexicographic: "02.09"
     * sorts below it and "03.02" does not. Gates motor start and chooses the units of the
     * simulator location.
     */
    private static final String SIMULATOR_MIN_FIRMWARE_VERSION = "03.01";
    /**
     * Message codes for the delayed timeouts that startSimulator and stopSimulator post. While
     * such a message is pending, the start or stop is still in progress.
     */
    private static final int START_TIMEOUT_MESSAGE = 1;
    private static final int STOP_TIMEOUT_MESSAGE = 2;
    private static final int RESULT_SUCCESS = 0;
    private static final int STATE_ON = 1;
    /**
     * Runs on the background looper 10 s after a start or stop request, unless a complete helper
     * removed the message first. It fails the stored callback with COMMON_TIMEOUT and clears it,
     * so that callback fires at most once.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == START_TIMEOUT_MESSAGE) {
                if (startSimulatorCallback != null) {
                    CallbackUtils.onFailure(startSimulatorCallback, DJIError.COMMON_TIMEOUT);
                    startSimulatorCallback = null;
                }
            } else if (msg.what == STOP_TIMEOUT_MESSAGE) {
                if (stopSimulatorCallback != null) {
                    CallbackUtils.onFailure(stopSimulatorCallback, DJIError.COMMON_TIMEOUT);
                    stopSimulatorCallback = null;
                }
            }
            return false;
        }
    };
    /**
     * Bound to the shared background looper, so timeouts fire off the main thread. destroy removes
     * every pending message.
     */
    private Handler messageHandler
            = new Handler(BackgroundLooper.getLooper(), messageCallback);
    private static final int VALUE_TWO = 2;
    /**
     * Thirteen names read together for three IMUs: the shared temperature-calibration state, then
     * the per-IMU state, calibration count, gyro status and accelerometer status. After the
     * request succeeds, the per-IMU update methods read these values back from ParamManager.
     */
    private final String[] THREE_IMU_PARAMS = new String[] {"imu_app_temp_cali.state_0",
            "g_status.acc_gyro[0].state_0",
            "g_status.acc_gyro[1].state_0",
            "g_status.acc_gyro[2].state_0",
            "g_status.acc_gyro[0].cali_cnt_0", "g_status.acc_gyro[1].cali_cnt_0",
            "g_status.acc_gyro[2].cali_cnt_0", "g_config.fdi_sensor[0].gyr_stat_0",
            "g_config.fdi_sensor[1].gyr_stat_0", "g_config.fdi_sensor[2].gyr_stat_0",
            "g_config.fdi_sensor[0].acc_stat_0", "g_config.fdi_sensor[1].acc_stat_0",
            "g_config.fdi_sensor[2].acc_stat_0"};

    /**
     * Nine names: the same layout as the three-IMU list, cut down to two IMUs.
     */
    private final String[] TWO_IMU_PARAMS = new String[] {"imu_app_temp_cali.state_0",
            "g_status.acc_gyro[0].state_0",
            "g_status.acc_gyro[1].state_0",
            "g_status.acc_gyro[0].cali_cnt_0", "g_status.acc_gyro[1].cali_cnt_0",
            "g_config.fdi_sensor[0].gyr_stat_0",
            "g_config.fdi_sensor[1].gyr_stat_0", "g_config.fdi_sensor[0].acc_stat_0",
            "g_config.fdi_sensor[1].acc_stat_0"};

    /**
     * Two temperature-calibration names, read by updateSingleImuState.
     */
    private final String[] ONE_IMU_PARAMS = new String[]{"imu_app_temp_cali.cali_cnt_0",
            "imu_app_temp_cali.state_0"};

    private boolean calibrationPending = false;

    /**
     * When true, querySerialNumber first fetches the flight controller's active-status version and
     * sends it with the status request. When false, it uses the version held by the shared
     * DataFlycActiveStatus instance.
     */
    protected abstract boolean isSerialCacheEnabled();

    /**
     * Version from which every drone type gets the newer names in getFlightModeDisplayName.
     */
    private static int P4_FLYC_VERSION_LIMIT = 16;
    private CacheManager cacheManager = CacheManager.getInstance();

    /**
     * Used by checkRealNameSupport. The listener waits for a RealNameSystemEnabled value, and the
     * timer task publishes false after about three seconds unless the listener cancels it first.
     */
    DJIParamAccessListener realNameListener;
    Timer realNameCheckTimer;
    RealNameCheckTimerTask realNameCheckTask;

    /**
     * The isRegistered check keeps repeated init calls from registering this subscriber twice.
     * Defaults are published before the parameter readers are set up.
     */
    @Override
    public void init(String paramName, int index, CacheStore store,
         StateListener listener) {
        super.init(paramName, index, store, listener);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        resetDefaultValues();
        cachedParamReader = CachedParamReader.getInstance();
        configParamReader = ConfigParamReader.getInstance();
        configParamWriter = new ConfigParamWriter();
    }

    /**
     * Publishes conservative capability defaults: every flag false and one IMU.
     * sendDataToOnboardSdkDevice refuses while IsOnBoardSDKAvailable is false, and the altitude
     * setters apply no 120 m limit while NeedLimitFlightHeight is false.
     */
    protected void resetDefaultValues() {
        imuCount = 1;
        notifyValueChange(false, convertKey("IsLandingGearMovable"));
        notifyValueChange(false, convertKey("IsOnBoardSDKAvailable"));
        notifyValueChange(false, convertKey("RtkSupported"));
        notifyValueChange(imuCount, convertKey("ImuCount"));
        notifyValueChange(false, convertKey("IntelligentFlightAssistantSupported"));
        notifyValueChange(false, convertKey("NeedLimitFlightHeight"));
    }

    /**
     * Replays the last packet of each push type already received (isGetted) through the same
     * handlers, so the cache holds current values without waiting for the next push. It then
     * starts the real-name support check.
     */
    @Override
    public void syncPushData() {
        super.syncPushData();
        resetDefaultValues();
        // Home data is replayed here and again below when both pushes exist, so the home handler
        // can run twice in one sync.
        if (DataOsdGetPushCommon.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataOsdGetPushCommon.getInstance());
            onEvent3BackgroundThread(DataOsdGetPushHome.getInstance());
        }

        if (DataFlycGetPushAvoid.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataFlycGetPushAvoid.getInstance());
        }

        if (DataSimulatorGetPushConnectHeartPacket.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataSimulatorGetPushConnectHeartPacket.getInstance());
        }

        if (DataFlycGetPushParamsByHash.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataFlycGetPushParamsByHash.getInstance());
        }

        if (DataOsdGetPushHome.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataOsdGetPushHome.getInstance());
        }

        if(DataFlycGetPushSmartBattery.getInstance().isGetted()) {
            onEvent3BackgroundThread(DataFlycGetPushSmartBattery.getInstance());
        }
        checkRealNameSupport();
    }

    @Override
    protected void initializeComponentKeys() {
        registerKeys(FlightControllerKeys.class, getClass());
    }

    /**
     * Unregisters first so no push arrives during teardown. Clearing the handler drops any pending
     * simulator timeout, so a waiting start or stop callback is then never called.
     */
    @Override
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        messageHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    /**
     * Sends one function-control command through the shared DataFlycFunctionControl instance and
     * maps a failed Ccode to a flight-controller error. Success carries no value. Go-home,
     * landing, motor, compass and course-lock actions all use it.
     */
    protected void executeFlycCommand(FLYC_COMMAND command, InnerCallback callback) {
        DataFlycFunctionControl.getInstance()
                .setCommand(command)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    /**
     * Checks the degree range first; for example, latitude 91 fails with INVALID_PARAMETER. The
     * point must then pass isHomeLocationTooClose, meaning it lies within 30 m of a reference
     * point, or the call fails with HOME_POINT_TOO_FAR. Only then is it sent as an APP-type home.
     */
    @Setter("HomeLocation")
    public void setHomeLocation(LocationCoordinate2D homeLocation, final InnerCallback callback) {
        final double targetLatitude = homeLocation.getLatitude();
        final double targetLongitude = homeLocation.getLongitude();

        if (targetLatitude < -90 || targetLatitude > 90 || targetLongitude < -180 || targetLongitude > 180) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.INVALID_PARAMETER);
            return;
        }

        if (isHomeLocationTooClose(homeLocation) == false) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.HOME_POINT_TOO_FAR);
            }
            return;
        }

        // The command takes radians, so 45 degrees becomes about 0.7854.
        double tarLatitude = LocationUtils.DegreeToRadian(targetLatitude);
        double tarLongitude = LocationUtils.DegreeToRadian(targetLongitude);

        DataFlycSetHomePoint.getInstance().setType(HOMETYPE.APP)
                .setLocation(tarLatitude, tarLongitude)
                .setAccuracy((byte) 100)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, ccode);
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);

                        // An app-set home gets HomePointAltitude 0. The published latitude and
                        // longitude are read from the latest home push rather than from the
                        // requested point.
                        notifyValueChange(0, convertKey("HomePointAltitude"));
                        notifyValueChange(DataOsdGetPushHome.getInstance().getLatitude(), convertKey("HomeLocationLatitude"));
                        notifyValueChange(DataOsdGetPushHome.getInstance().getLongitude(), convertKey("HomeLocationLongitude"));
                    }
                });
    }

    /**
     * Needs a GPS level of at least 4 from the common push. On success, the current aircraft
     * position is published as the home: latitude, longitude, and height divided by 10 (523 gives
     * 52.3).
     */
    @Action("HomeLocationUsingCurrentAircraftLocation")
    public void setHomeLocationUsingAircraftLocation(InnerCallback callback) {
        if (DataOsdGetPushCommon.getInstance().getGpsLevel() < 4) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.GPS_SIGNAL_WEAK);
            }
            return;
        }
        DataFlycSetHomePoint.getInstance().setType(HOMETYPE.AIRCRAFT)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, ccode);
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                        notifyValueChange( DataOsdGetPushCommon.getInstance().getHeight() / 10f, convertKey("HomePointAltitude"));
                        notifyValueChange(DataOsdGetPushCommon.getInstance().getLatitude(), convertKey("HomeLocationLatitude"));
                        notifyValueChange(DataOsdGetPushCommon.getInstance().getLongitude(), convertKey("HomeLocationLongitude"));
                    }

        });

    }

    /**
     * Whether the new home point lies within 30 m of the current home point, the aircraft,
     * the phone or (for some products) the remote controller.
     */
    private boolean isHomeLocationTooClose(LocationCoordinate2D homeLocation) {
        Location location = new Location("Next Home Point");
        location.setLatitude(homeLocation.getLatitude());
        location.setLongitude(homeLocation.getLongitude());
        double distance1 = LocationUtils.gps2m(DataOsdGetPushHome.getInstance().getLatitude(),
                DataOsdGetPushHome.getInstance().getLongitude(),
                location.getLatitude(), location.getLongitude());
        double distance2 = LocationUtils.gps2m(location.getLatitude(), location.getLongitude(),
                DataOsdGetPushCommon.getInstance().getLatitude(),
                DataOsdGetPushCommon.getInstance().getLongitude());
        DJIProductManager tempInstance = DJIProductManager.getInstance();
        // Operator precedence yields four alternatives: under 30 m from the current home, or from
        // the aircraft; or, with location permission and a last fix, from the phone; or, for the
        // three product types listed, from the remote controller's GPS.
        return distance1 < 30 || distance2 < 30
                || LocationUtils.checkLocationPermission()
                && LocationUtils.getLastBestLocation() != null
                && LocationUtils.gps2m(location.getLatitude(), location.getLongitude(),
                        LocationUtils.getLastBestLocation().getLatitude(),
                        LocationUtils.getLastBestLocation().getLongitude()) < 30
                || (tempInstance.getType().equals(ProductType.N1)
                        || tempInstance.getType().equals(ProductType.BigBanana)
                        || tempInstance.getType().equals(ProductType.Orange))
                && LocationUtils.gps2m(location.getLatitude(), location.getLongitude(),
                        DataRcGetPushGpsInfo.getInstance().getLatitude(),
                        DataRcGetPushGpsInfo.getInstance().getLongitude()) < 30;
    }

    /**
     * Answers from the latest home push without contacting the aircraft. With a null callback it
     * does nothing.
     */
    @Getter("HomeLocation")
    public void getHomeLocation(InnerCallback callback) {
        if (callback != null) {
            LocationCoordinate2D homeLatLng = new LocationCoordinate2D(DataOsdGetPushHome.getInstance().getLatitude(), DataOsdGetPushHome.getInstance().getLongitude());
            if (null != homeLatLng) {
                CallbackUtils.onSuccess(callback, homeLatLng);
            } else {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.OBJECT_EMPTY_OR_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Reads through cachedParamReader, which init must have set, and returns the value as a Float.
     */
    @Getter("GoHomeAltitude")
    public void getGoHomeAltitude(final InnerCallback callback) {
        cachedParamReader.read("g_config.go_home.fixed_go_home_altitude_0", new ParamReadCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(ParamInfo paramInfo) {
                float altitude = paramInfo.value.floatValue();
                CallbackUtils.onSuccess(callback, Float.valueOf(altitude));
            }
        });

    }

    /**
     * Checks run cheapest first: the 120 m limit while NeedLimitFlightHeight is true, then the 20
     * to 500 range, then an asynchronous read of the max flight height, which the altitude may not
     * exceed, then a parameter refresh and its isCorrect check before the write. Example: with no
     * height limit in force, 130 against a max height of 120 fails with
     * GO_HOME_ALTITUDE_HIGHER_THAN_MAX_FLIGHT_HEIGHT.
     */
    @Setter("GoHomeAltitude")
    public void setGoHomeAltitude(final float altitude, final InnerCallback callback) {
        // resetDefaultValues publishes NeedLimitFlightHeight as false, and the airport
        // warning-area event updates it.
        boolean isNeedMaxFlightHeight = (Boolean) CacheHelper.getFlightControllerValue("NeedLimitFlightHeight");
        DJILog.d("HeightLimit","isNeedMaxFlightHeight" + isNeedMaxFlightHeight);

        if(altitude> MAX_NO_LIMIT_HEIGHT_METERS && isNeedMaxFlightHeight ){
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (altitude < 20.f) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.GO_HOME_ALTITUDE_TOO_LOW);
            return;
        } else if (altitude > 500.f) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.GO_HOME_ALTITUDE_TOO_HIGH);
            return;
        }

        final String[] names = {"g_config.go_home.fixed_go_home_altitude_0"};
        // The ParamInfo is looked up before any request, but its isCorrect check runs only after
        // the refresh, inside the nested callback.
        final ParamInfo paramInfo = ParamManager.read(names[0]);

        getMaxFlightHeight(new InnerCallback() {
            @Override
            public void onSuccess(Object value) {
                // A max-height result that is not a Float produces no callback at all.
                if (value instanceof Float) {
                    Float maxFlightHeight = (Float) value;
                    if (altitude > maxFlightHeight) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.GO_HOME_ALTITUDE_HIGHER_THAN_MAX_FLIGHT_HEIGHT);
                        return;
                    }

                    DataFlycGetParams.getInstance().setInfos(names).start(new DataCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            if (paramInfo.isCorrect(altitude)) {
                                new DataFlycSetParams().setParam(paramInfo.name, Float.valueOf(altitude)).start(new DataCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        CallbackUtils.onSuccess(callback, null);
                                    }

                                    @Override
                                    public void onFailure(Ccode ccode) {
                                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                                    }
                                });
                            } else {
                                CallbackUtils.onFailure(callback, DJIFlightControllerError.INVALID_PARAMETER);
                            }
                        }

                        @Override
                        public void onFailure(Ccode ccode) {
                            CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                        }
                    });

                }
            }

            @Override
            public void onFails(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });

    }

    /**
     * Accepts 15 to 50 percent inclusive and writes it as the first-level voltage warning; 14 or
     * 51 fail with COMMON_PARAM_ILLEGAL.
     */
    @Setter("GoHomeBatteryThreshold")
    public void setGoHomeBatteryThreshold(int batteryThreshold, InnerCallback callback) {
        if (batteryThreshold > 50 || batteryThreshold < 15) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.COMMON_PARAM_ILLEGAL);
            return;
        }

        setBatteryWarningLevel(batteryThreshold, DataFlycGetVoltageWarnning.WarnningLevel.First, callback);
    }

    /**
     * Allowed range runs from a minimum that depends on the product to the go-home threshold
     * currently in the cache. The minimum is 7 for the four product types listed and 10 otherwise.
     * With a go-home threshold of 30, 8 passes only on those four types, and 31 fails everywhere.
     * Writes the second-level warning.
     */
    @Setter("LandImmediatelyBatteryThreshold")
    public void setLandImmediatelyBatteryThreshold(int batteryThreshold, InnerCallback callback) {
        int currentGoHomeThreshold = CacheHelper.toInt((Object) CacheHelper.getFlightControllerValue("GoHomeBatteryThreshold"));
        int minLandImmediatelyThreshold = 10;
        ProductType type = DJIProductManager.getInstance().getType();
        if (type == ProductType.Orange2 || ProductType.M210 == type || ProductType.M200 == type || ProductType.M210RTK == type) {
            minLandImmediatelyThreshold = 7;
        }
        if (batteryThreshold < minLandImmediatelyThreshold || batteryThreshold > currentGoHomeThreshold) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        setBatteryWarningLevel(batteryThreshold, DataFlycGetVoltageWarnning.WarnningLevel.Second, callback);
    }

    /**
     * Each of these four actions forwards one function-control command through executeFlycCommand,
     * with no local precondition.
     */
    @Action("GoHome")
    public void goHome(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.GOHOME, callback);
    }

    @Action("CancelGoHome")
    public void cancelGoHome(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.DropGohome, callback);
    }

    @Action("AutoLanding")
    public void autoLanding(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.AUTO_LANDING, callback);
    }

    @Action("CancelAutoLanding")
    public void cancelAutoLanding(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.DropLanding, callback);
    }

    /**
     * True for the three drone types listed, as reported by the common push. Those types get their
     * GPS signal level from the satellite count instead of the pushed level.
     */
    private boolean isLegacyDrone() {
        DroneType type = DataOsdGetPushCommon.getInstance().getDroneType();
        return (type == DroneType.A2 ||
                type == DroneType.WKM ||
                type == DroneType.NAZA);
    }

    /**
     * Refreshes the parameter from the aircraft, then reads it from ParamManager. The value is cut
     * to an int before boxing as Float, so 120.7 is reported as 120.0. setGoHomeAltitude uses this
     * result as its upper bound.
     */
    @Getter("MaxFlightHeight")
    public void getMaxFlightHeight(final InnerCallback callback) {
        final String[] names = {"g_config.flying_limit.max_height_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                int maxHeight = paramInfo.value.intValue();
                CallbackUtils.onSuccess(callback, Float.valueOf(maxHeight));
            }

            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }
        });

    }

    /**
     * Three gates before the write: the 120 m limit while NeedLimitFlightHeight is true, 20 to 500
     * in general, and 20 to 50 while a USB Wi-Fi link is connected. For example, 60 passes
     * normally but fails over USB Wi-Fi.
     */
    @Setter("MaxFlightHeight")
    public void setMaxFlightHeight(final float maxFlightHeight, final InnerCallback callback) {
        boolean isNeedMaxFlightHeight = (Boolean) CacheHelper.getFlightControllerValue("NeedLimitFlightHeight");
        if(maxFlightHeight> MAX_NO_LIMIT_HEIGHT_METERS && isNeedMaxFlightHeight ){

            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        if (maxFlightHeight < 20 || maxFlightHeight > 500) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (DJIUSBWifiSwitchManager.getInstance().isUsbWifiConnected(null)) {
            if (maxFlightHeight < 20 || maxFlightHeight > 50) {
                CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
                return;
            }
        }

        final String[] names = {"g_config.flying_limit.max_height_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Float.valueOf(maxFlightHeight));
        setter.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }
                });

    }

    /**
     * Same refresh-then-read pattern as getMaxFlightHeight, but keeps the float value.
     */
    @Getter("MaxFlightRadius")
    public void getMaxFlightRadius(final InnerCallback callback) {
        final String[] names = {"g_config.flying_limit.max_radius_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                float maxRadius = paramInfo.value.floatValue();
                CallbackUtils.onSuccess(callback, Float.valueOf(maxRadius));
            }

            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }
        });
    }

    /**
     * Firmware below "03.01" by string order gets COMMAND_NOT_SUPPORTED_BY_FIRMWARE: "02.09"
     * fails, and "03.10" sends START_MOTOR. compareTo needs a non-null version string here.
     */
    @Action("TurnOnMotors")
    public void turnOnMotors(InnerCallback callback) {
        if (SerialNumberProvider.getInstance().getFirmwareVersion().compareTo(SIMULATOR_MIN_FIRMWARE_VERSION) < 0) {
            CallbackUtils.onFailure(callback, DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE);
        } else {
            executeFlycCommand(FLYC_COMMAND.START_MOTOR, callback);
        }

    }

    /**
     * Refuses while groundOrSky() is 2, the same test the common push publishes as IsFlying.
     */
    @Action("TurnOffMotors")
    public void turnOffMotors(InnerCallback callback) {

        if (DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.CANNOT_TURN_OFF_MOTORS_WHILE_AIRCRAFT_FLYING);
            return;
        }

        executeFlycCommand(FLYC_COMMAND.STOP_MOTOR, callback);
    }

    /**
     * Fails with ALREADY_IN_THE_AIR when isReadyToTakeOff is false, but only when a callback is
     * given. With a null callback, AUTO_FLY is sent regardless.
     */
    @Action("TakeOff")
    public void takeOff(final InnerCallback callback) {
        if (isReadyToTakeOff() == false && callback != null) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.ALREADY_IN_THE_AIR);
            return;
        }

        DataFlycFunctionControl.getInstance()
                .setCommand(FLYC_COMMAND.AUTO_FLY)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    /**
     * False only when the motors are up and groundOrSky() is 2. Motors off, or any other ground
     * state, counts as ready.
     */
    public boolean isReadyToTakeOff() {
        if ((DataOsdGetPushCommon.getInstance().isMotorUp() == false) ||
                (DataOsdGetPushCommon.getInstance().groundOrSky() != 2)) return true;
        else return false;
    }

    /**
     * Success goes through CacheManager.notifySuccess instead of CallbackUtils, and failure is not
     * reported when the callback is null.
     */
    @Action("CancelTakeOff")
    public void cancelTakeOff(final InnerCallback callback) {
        DataFlycFunctionControl.getInstance().setCommand(FLYC_COMMAND.DropTakeOff).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                }
            }

            @Override
            public void onSuccess(Object model) {
                CacheManager.getInstance().notifySuccess(callback);
            }
        });

    }

    /**
     * One command each to start or stop compass calibration. Progress then arrives through the
     * home push as CompassCalibrationStatus.
     */
    @Action("CompassStartCalibration")
    public void startCompassCalibration(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.Calibration, callback);
    }

    @Action("CompassStopCalibration")
    public void stopCompassCalibration(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.DropCalibration, callback);
    }

    /**
     * AIRCRAFT_HEADING means leaving orientation control, which stopIocMode handles. Any other
     * mode first enters ground-station mode, then starts IOC with the matching type, and a
     * non-zero result byte becomes a mission error through toMissionResultError. A null mode is
     * reported as MISSION_RESULT_FAILED when a callback is given.
     */
    @Setter("IocMode")
    public void setIocMode(final FlightOrientationMode iocMode, final InnerCallback callback) {
        if (iocMode == null) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.MISSION_RESULT_FAILED);
                return;
            }
        }

        if (iocMode == FlightOrientationMode.AIRCRAFT_HEADING) {
            stopIocMode(callback);
            return;
        }

        // Runs only after enterGroundStationMode succeeds. Its failure reaches the caller
        // unchanged.
        InnerCallback enterListener = new InnerCallback() {
            @Override
            public void onSuccess(Object model) {
                DataFlycStartIoc.getInstance().setMode(IOCType.find(iocMode.value())).start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        int result = DataFlycStartIoc.getInstance().getResult();
                        if (result == 0) {
                            if (callback != null) {
                                CallbackUtils.onSuccess(callback, null);
                            }
                        } else {
                            if (callback != null) {
                                CallbackUtils.onFailure(callback, toMissionResultError(result));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.MISSION_RESULT_FAILED);
                    }
                });
            }

            @Override
            public void onFails(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        };

        enterGroundStationMode(enterListener);


    }

    /**
     * Refreshes the forearm lamp parameter and reports true only for value 1. The multi-LED getter
     * and both setters below use the same parameter.
     */
    @Getter("LEDsEnabled")
    public void getLEDsEnabled(final InnerCallback callback) {
        final String[] names = {"g_config.misc_cfg.forearm_lamp_ctrl_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue() == 1);
            }

            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }
        });
    }

    /**
     * Wraps the raw lamp value in the multi-LED mode object, so values other than 0 and 1 are
     * kept.
     */
    @Getter("MultiLEDsEnabled")
    public void getMultiLEDsEnabled(final InnerCallback callback) {
        final String[] names = {"g_config.misc_cfg.forearm_lamp_ctrl_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, new DJIMultiLEDControlMode(paramInfo.value.intValue()));
            }

            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }
        });
    }

    /**
     * Sends the HOMEPOINT_LOC function command. The home push publishes CourseLockAngle
     * separately.
     */
    @Action("LockCourseUsingCurrentDirection")
    public void lockCourseUsingCurrentDirection(InnerCallback callback) {
        executeFlycCommand(FLYC_COMMAND.HOMEPOINT_LOC, callback);
    }

    /**
     * Writes 1 or 0 to the same lamp parameter the multi-LED setter uses, replacing any multi-LED
     * value.
     */
    @Setter("LEDsEnabled")
    public void setLEDsEnabled(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.misc_cfg.forearm_lamp_ctrl_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 1 : 0));
        setter.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }
                });
    }

    /**
     * Writes the byte from mode.getDate(). A null mode throws before any request is sent.
     */
    @Setter("MultiLEDsEnabled")
    public void setMultiLEDsEnabled(DJIMultiLEDControlMode mode, final InnerCallback callback) {
        final String[] names = {"g_config.misc_cfg.forearm_lamp_ctrl_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Byte.valueOf(mode.getDate()));
        setter.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }
                });
    }

    /**
     * Chooses a parameter list from the sub-IMU array: three or more entries read
     * THREE_IMU_PARAMS, exactly two read TWO_IMU_PARAMS, and a null array reads ONE_IMU_PARAMS.
     * After the read, the update helpers fill imuState from ParamManager. An array of length 0 or
     * 1 sends no request and never calls back.
     */
    private void queryImuStateUpdates(final IMUState imuState, final int calibrationProgress, final InnerCallback callback) {
        DataFlycGetParams getter = new DataFlycGetParams();
        if (imuState.getSubIMUState() != null && imuState.getSubIMUState().length > 1) {
            if (imuState.getSubIMUState().length >= 3) {
                getter.setInfos(THREE_IMU_PARAMS).start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {

                        updateFirstImuState(imuState, calibrationProgress);
                        updateSecondImuState(imuState, calibrationProgress);
                        updateThirdImuState(imuState, calibrationProgress);

                        CallbackUtils.onSuccess(callback, imuState);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                    }
                });
            } else if (imuState.getSubIMUState().length == 2) {

                getter.setInfos(TWO_IMU_PARAMS).start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {

                        updateFirstImuState(imuState, calibrationProgress);
                        updateSecondImuState(imuState, calibrationProgress);
                        CallbackUtils.onSuccess(callback, imuState);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                    }
                });
            }
        } else if (imuState.getSubIMUState() == null) {
            getter.setInfos(ONE_IMU_PARAMS).start(new DataCallback() {

                @Override
                public void onSuccess(Object model) {
                    updateSingleImuState(imuState);
                    CallbackUtils.onSuccess(callback, imuState);
                }

                @Override
                public void onFailure(Ccode ccode) {
                    CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                }
            });
        }
    }

    /**
     * Reads values already loaded in ParamManager, so the caller must refresh them first.
     * Publishes gyro, accelerometer, progress and calibration state under Imu sub-component 0.
     * When imuState is not null it also copies them into the first sub-state; the hash push passes
     * null to update only the cache.
     */
    private void updateFirstImuState(IMUState imuState, int calibrationProgress) {
        SensorState gyroState = SensorState.find(ParamManager.read("g_config.fdi_sensor[0].gyr_stat_0").value.intValue());
        SensorState accelerometerState = SensorState.find(ParamManager.read("g_config.fdi_sensor[0].acc_stat_0").value.intValue());
        byte t = ParamManager.read("g_status.acc_gyro[0].cali_cnt_0").value.byteValue();
        // A positive progress from the caller, such as the overall multi-side count, wins.
        // Otherwise this IMU's own count applies: caller -1 and count 40 give 40.
        final int calibProgress = (calibrationProgress >0) ?  calibrationProgress : t;
        CalibrationState calibrationState;
        // From version 16, the first IMU's state comes from the temperature-calibration state
        // rather than its own acc_gyro state.
        if (flycVersion >= 0x10) {
            calibrationState = readCalibrationState("imu_app_temp_cali.state_0");
        } else {
            calibrationState = readCalibrationState("g_status.acc_gyro[0].state_0");
        }
        DJISDKCacheKey.Builder keyBuilder = new DJISDKCacheKey.Builder().component("FlightController").index(0)
                .subComponent("Imu").subComponentIndex(0);
        notifyValueChange(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        notifyValueChange(accelerometerState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        notifyValueChange(calibProgress, keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        notifyValueChange(calibrationState, keyBuilder.paramKey("IMUStateCalibrationState").build());
        if(imuState!=null)
        {
            imuState.getSubIMUState()[0].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[0].setAccelerometerState(accelerometerState);
            // Connected unless either sensor reports DISCONNECTED.
            imuState.getSubIMUState()[0].setIsConnected(gyroState != SensorState.DISCONNECTED && accelerometerState != SensorState.DISCONNECTED);
            imuState.getSubIMUState()[0].setCalibrationProgress(calibProgress);
            imuState.getSubIMUState()[0].setCalibrationState(calibrationState);
        }

    }

    /**
     * Same as the first-IMU update, for sub-component 1, and always uses this IMU's acc_gyro
     * state.
     */
    private void updateSecondImuState(IMUState imuState, int calibrationProgress) {
        SensorState gyroState = SensorState.find(ParamManager.read("g_config.fdi_sensor[1].gyr_stat_0").value.intValue());
        SensorState accelerometerState = SensorState.find(ParamManager.read("g_config.fdi_sensor[1].acc_stat_0").value.intValue());
        byte t = ParamManager.read("g_status.acc_gyro[1].cali_cnt_0").value.byteValue();
        final int calibProgress = (calibrationProgress >0) ?  calibrationProgress : t;
        CalibrationState calibrationState = readCalibrationState("g_status.acc_gyro[1].state_0");
        DJISDKCacheKey.Builder keyBuilder = new DJISDKCacheKey.Builder().component("FlightController").index(0)
                .subComponent("Imu").subComponentIndex(1);
        notifyValueChange(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        notifyValueChange(accelerometerState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        notifyValueChange(calibProgress, keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        notifyValueChange(calibrationState, keyBuilder.paramKey("IMUStateCalibrationState").build());
        if(imuState!=null)
        {
            imuState.getSubIMUState()[1].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[1].setAccelerometerState(accelerometerState);
            imuState.getSubIMUState()[1].setIsConnected(gyroState != SensorState.DISCONNECTED && accelerometerState != SensorState.DISCONNECTED);
            imuState.getSubIMUState()[1].setCalibrationProgress(calibProgress);
            imuState.getSubIMUState()[1].setCalibrationState(calibrationState);
        }
    }

    /**
     * Same again, for sub-component 2. A non-null imuState needs at least three sub-states.
     */
    private void updateThirdImuState(IMUState imuState, int calibrationProgress) {
        SensorState gyroState = SensorState.find(ParamManager.read("g_config.fdi_sensor[2].gyr_stat_0").value.intValue());
        SensorState accelerometerState = SensorState.find(ParamManager.read("g_config.fdi_sensor[2].acc_stat_0").value.intValue());
        byte t = ParamManager.read("g_status.acc_gyro[2].cali_cnt_0").value.byteValue();
        int calibProgress = (calibrationProgress >0) ?  calibrationProgress : t;
        CalibrationState calibrationState = readCalibrationState("g_status.acc_gyro[2].state_0");
        DJISDKCacheKey.Builder keyBuilder = new DJISDKCacheKey.Builder().component("FlightController").index(0)
                .subComponent("Imu").subComponentIndex(2);
        notifyValueChange(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        notifyValueChange(accelerometerState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        notifyValueChange(calibProgress, keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        notifyValueChange(calibrationState, keyBuilder.paramKey("IMUStateCalibrationState").build());
        if(imuState != null) {
            imuState.getSubIMUState()[2].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[2].setAccelerometerState(accelerometerState);
            imuState.getSubIMUState()[2].setIsConnected(gyroState != SensorState.DISCONNECTED && accelerometerState != SensorState.DISCONNECTED);
            imuState.getSubIMUState()[2].setCalibrationProgress(calibProgress);
            imuState.getSubIMUState()[2].setCalibrationState(calibrationState);
        }
    }

    /**
     * Single-IMU path. Progress and calibration state come from the temperature-calibration
     * parameters, and the sensor states are derived rather than read: CALIBRATING sets both
     * sensors to CALIBRATING; otherwise an IMU init error gives DATA_EXCEPTION, a preheated IMU
     * gives NORMAL_BIAS, and anything else gives WARMING_UP. Results go to sub-component 0 and to
     * imuState itself, with index 1.
     */
    private void updateSingleImuState(IMUState imuState) {
        int calibrationProgress = ParamManager.valueOf("imu_app_temp_cali.cali_cnt_0").intValue();
        CalibrationState calibrationState = readCalibrationState("imu_app_temp_cali.state_0");

        SensorState gyroState;
        SensorState accelerometerState;

        if (calibrationState.equals(CalibrationState.CALIBRATING) ) {
            gyroState = SensorState.CALIBRATING;
            accelerometerState = SensorState.CALIBRATING;
        } else {
            if(DataOsdGetPushCommon.getInstance().isImuInitError()){
                gyroState = SensorState.DATA_EXCEPTION;
                accelerometerState = SensorState.DATA_EXCEPTION;
            }else
                if (DataOsdGetPushCommon.getInstance().isImuPreheatd())
                {
                    gyroState = SensorState.NORMAL_BIAS;
                    accelerometerState = SensorState.NORMAL_BIAS;
                }
                else {
                    gyroState = SensorState.WARMING_UP;
                    accelerometerState = SensorState.WARMING_UP;
                }
        }
        DJISDKCacheKey.Builder keyBuilder = new DJISDKCacheKey.Builder().component("FlightController").index(0)
                .subComponent("Imu").subComponentIndex(0);
        notifyValueChange(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        notifyValueChange(accelerometerState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        notifyValueChange(calibrationProgress, keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        notifyValueChange(calibrationState, keyBuilder.paramKey("IMUStateCalibrationState").build());
        if(imuState!=null) {
            imuState.setIndex(1);
            imuState.setGyroscopeState(gyroState);
            imuState.setAccelerometerState(accelerometerState);
            imuState.setCalibrationProgress(calibrationProgress);
            imuState.setCalibrationState(calibrationState);
        }

    }


    /**
     * Six overall multi-side calibration parameters: current and sampled sides, required sides,
     * state, count and needed type. getImuState reads them together with the per-IMU list.
     */
    private static final String[] COMMON_CALIBRATION_PARAMS =
        {"g_status.all_gyr_acc.msc_current_side_0",
        "g_status.all_gyr_acc.msc_sampled_side_0",
        "g_config.gyr_acc_cfg.msc_require_side_0",
        "g_status.all_gyr_acc.cali_state_0",
        "g_status.all_gyr_acc.cali_cnt_0",
        "g_status.all_gyr_acc.need_cali_type_0"};

    /**
     * Joins the common list with the list that matches imuCount: 6 + 13 = 19 names for three or
     * more IMUs, 6 + 9 = 15 for two, and 6 + 2 = 8 otherwise.
     */
    private String[] getAllImuParamNames() {
        String[] names;
        if (imuCount >= 3) {
            names = new String[COMMON_CALIBRATION_PARAMS.length + THREE_IMU_PARAMS.length];
            System.arraycopy(COMMON_CALIBRATION_PARAMS, 0, names, 0, COMMON_CALIBRATION_PARAMS.length);
            System.arraycopy(THREE_IMU_PARAMS, 0, names, COMMON_CALIBRATION_PARAMS.length, THREE_IMU_PARAMS.length);
        } else if (imuCount == 2) {
            names = new String[COMMON_CALIBRATION_PARAMS.length + TWO_IMU_PARAMS.length];
            System.arraycopy(COMMON_CALIBRATION_PARAMS, 0, names, 0, COMMON_CALIBRATION_PARAMS.length);
            System.arraycopy(TWO_IMU_PARAMS, 0, names, COMMON_CALIBRATION_PARAMS.length, TWO_IMU_PARAMS.length);
        } else {
            names = new String[COMMON_CALIBRATION_PARAMS.length + ONE_IMU_PARAMS.length];
            System.arraycopy(COMMON_CALIBRATION_PARAMS, 0, names, 0, COMMON_CALIBRATION_PARAMS.length);
            System.arraycopy(ONE_IMU_PARAMS, 0, names, COMMON_CALIBRATION_PARAMS.length, ONE_IMU_PARAMS.length);
        }
        return names;
    }


    /**
     * From version 16, all names are refreshed in one request and an IMUState with multi-side
     * calibration is built. Older versions go through queryImuStateUpdates with progress -1, so
     * each IMU reports its own calibration count.
     */
    @Getter("IMUState")
    public void getImuState(final InnerCallback callback) {

        if (flycVersion >= 16) {

            new DataFlycGetParams().setInfos(getAllImuParamNames()).start(new DataCallback() {
                @Override
                public void onSuccess(Object model) {
                    IMUState imuState = new IMUState(imuCount);
                    imuState.setMultiSideCalibrationType(true);

                    imuState.setCalibrationState(readCalibrationState("g_status.all_gyr_acc.cali_state_0"));
                    // This overall count is passed to each IMU update and replaces the per-IMU
                    // counts whenever it is positive.
                    int calibProgress = ParamManager.valueOf("g_status.all_gyr_acc.cali_cnt_0").intValue();
                    imuState.setCalibrationProgress(calibProgress);

                    // With imuCount at 0 or below, only the overall fields are filled.
                    if (imuCount >= 3) {
                        updateFirstImuState(imuState, calibProgress);
                        updateSecondImuState(imuState, calibProgress);
                        updateThirdImuState(imuState, calibProgress);
                    } else if (imuCount == 2) {
                        updateFirstImuState(imuState, calibProgress);
                        updateSecondImuState(imuState, calibProgress);
                    } else if (imuCount == 1) {
                        updateSingleImuState(imuState);
                    }

                    // Bit i of each byte stands for calibration side i. The required mask fills
                    // NeedCalibrationSide and the to-calibrate set. The sampled mask fills
                    // FinishCalibrationSide and moves a side from to-calibrate to calibrated. For
                    // example, required 0b0011 and sampled 0b0001 leave side 1 to calibrate and
                    // side 0 calibrated.
                    byte currentSide = ParamManager.read("g_status.all_gyr_acc.msc_sampled_side_0").value.byteValue();
                    byte requireSide = ParamManager.read("g_config.gyr_acc_cfg.msc_require_side_0").value.byteValue();
                    for (int i = 0; i < imuState.getNeedCalibrationSide().length; ++i) {


                        // At i = 7, (byte)(1 << i) is -128, which still selects only the top bit
                        // of the byte.
                        byte tempRequire =  (byte) (requireSide & ((byte) (1 << i)));
                        imuState.getNeedCalibrationSide()[i] = (tempRequire) != 0;
                        if((tempRequire  )!= 0)
                            imuState.getMultipleOrientationCalibrationHint().getOrientationsToCalibrate().add(CalibrationOrientation.find(i));
                        else  if (imuState.getMultipleOrientationCalibrationHint().getOrientationsToCalibrate().contains(CalibrationOrientation.find(i))) {
                            imuState.getMultipleOrientationCalibrationHint().getOrientationsToCalibrate().remove(CalibrationOrientation.find(i));
                        }

                    }

                    for (int i = 0; i < imuState.getFinishCalibrationSide().length; ++i) {
                        byte tempCurrent =  (byte) (currentSide & ((byte) (1 << i)));
                        imuState.getFinishCalibrationSide()[i] = tempCurrent != 0;
                        if((tempCurrent  )!= 0)
                        {
                            imuState.getMultipleOrientationCalibrationHint().getOrientationsCalibrated().add(CalibrationOrientation.find(i));
                            if (imuState.getMultipleOrientationCalibrationHint().getOrientationsToCalibrate().contains(CalibrationOrientation.find(i))) {
                                imuState.getMultipleOrientationCalibrationHint().getOrientationsToCalibrate().remove(CalibrationOrientation.find(i));
                            }
                        }
                        else {
                            if (imuState.getMultipleOrientationCalibrationHint().getOrientationsCalibrated().contains(CalibrationOrientation.find(i))){
                                imuState.getMultipleOrientationCalibrationHint().getOrientationsCalibrated().remove(CalibrationOrientation.find(i));
                            }
                        }
                    }

                    CallbackUtils.onSuccess(callback, imuState);
                }

                @Override
                public void onFailure(Ccode ccode) {
                    CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                }
            });
        } else {
            IMUState imuState = new IMUState(imuCount);
            imuState.setMultiSideCalibrationType(false);
            queryImuStateUpdates(imuState, -1, callback);
        }
    }


    /**
     * Converts a parameter value already in ParamManager into a CalibrationState; it sends no
     * request.
     */
    protected CalibrationState readCalibrationState(String stateName) {
        ParamInfo paramInfo = ParamManager.read(stateName);
        int calibrationStatus = paramInfo.value.intValue();
        return CalibrationState.convertIMUCalibrationStatus(calibrationStatus);
    }

    /**
     * Ignores the packet contents and republishes each IMU from ParamManager without an IMUState,
     * so only cache keys change. An imuCount outside 1 to 3 does nothing.
     */
    protected void updateImuStatesFromHash(DataFlycGetPushParamsByHash hashValue) {
        switch (imuCount) {
            case 0x01:
                updateSingleImuState(null);
                break;
            case 0x02:
                updateFirstImuState(null, -1);
                updateSecondImuState(null, -1);
                break;
            case 0x03:
                updateFirstImuState(null, -1);
                updateSecondImuState(null, -1);
                updateThirdImuState(null, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Refused while the motors are on. Otherwise writes one imu_cali_state entry per IMU, for one
     * to three IMUs; on newer firmware setImuCalibrationParams replaces the value 3. Any other IMU
     * count reports COMMAND_NOT_SUPPORTED_BY_FIRMWARE.
     */
    @Action("StartIMUCalibration")
    public void startImuCalibration(final InnerCallback callback) {
        boolean motorOn = DataOsdGetPushCommon.getInstance().isMotorUp();
        if (motorOn) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.IMU_CALIBRATION_ERROR_IN_THE_AIR_OR_MOTORS_ON);
            }
            return;
        }


        switch (imuCount) {
            case 1:
                setImuCalibrationParams(new String[]{
                        "g_cfg_debug.imu_cali_state[0][1]_0"},
                        new Number[]{0x3},callback);

                break;
            case 2:
                setImuCalibrationParams(new String[]{
                        "g_cfg_debug.imu_cali_state[0][1]_0",
                        "g_cfg_debug.imu_cali_state[1][1]_0"},
                        new Number[]{0x3, 0x3},callback);
                break;
            case 3:
                setImuCalibrationParams(new String[]{
                        "g_cfg_debug.imu_cali_state[0][1]_0",
                        "g_cfg_debug.imu_cali_state[1][1]_0",
                        "g_cfg_debug.imu_cali_state[2][1]_0"},
                        new Number[]{0x3, 0x3,0x3},callback);
                break;
            default:
                if (callback != null) {
                    CallbackUtils.onFailure(callback, DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE);
                }
                break;
        }

    }

    /**
     * Version 16 and above: reads need_cali_type, keeps 1 and turns any other value into 3 (so 2
     * is written as 3), fills every entry of paraValue with it, and writes all names at once.
     * Older firmware ignores both arrays and sets the start flag to 1. paraValue is changed in
     * place, so callers pass a fresh array.
     */
    private void setImuCalibrationParams(final String[] paraName, final Number[] paraValue, final InnerCallback callback) {
        if (flycVersion >= 16) {
            new DataFlycGetParams().setInfos(new String[] {"g_status.all_gyr_acc.need_cali_type_0"})
                    .start(new DataCallback() {

                @Override
                public void onSuccess(Object model) {
                    DataFlycSetParams setter = new DataFlycSetParams();
                    int type = ParamManager.read("g_status.all_gyr_acc.need_cali_type_0").value.intValue();
                    if (type != 1) {
                        type = 3;
                    }
                    for (int i = 0; i < paraValue.length; i++) {
                        paraValue[i] = type;
                    }

                    setter.setInfos(paraName);
                    setter.setValues(paraValue);
                    setter.start(new DataCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            CallbackUtils.onSuccess(callback,null);
                        }

                        @Override
                        public void onFailure(Ccode ccode) {

                            CallbackUtils.onFailure(callback,ccode);
                        }
                    });

                }

                @Override
                public void onFailure(Ccode ccode) {
                    if (callback != null) {
                        callback.onFails(DJIFlightControllerError.getDJIError(ccode));
                    }
                }
            });
        } else {
            ParamInfo paramInfo = ParamManager.read("imu_app_temp_cali.start_flag_0");
            new DataFlycSetParams()
                    .setParam(paramInfo.name, Integer.valueOf(1))
                    .start(new DataCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            CallbackUtils.onSuccess(callback, null);
                        }

                        @Override
                        public void onFailure(Ccode ccode) {
                            CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                        }
                    });
        }
    }

    @Action("StartIMUCalibrationWithID")
    public void startImuCalibrationWithId(InnerCallback callback, int calibrationId) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    /**
     * Handles the common status push on an async EventBus thread, and also when syncPushData
     * replays it. Packets with no data publish nothing. Besides publishing keys, it stores
     * flycVersion and aircraftLocation for other methods and carries goHomeExecutionState from one
     * push to the next.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent3BackgroundThread(DataOsdGetPushCommon pushCommon) {
        if (pushCommon.getRecDataLen() == 0) {
            return;
        }

        boolean isVPSUsed = pushCommon.isVisionUsed();
        notifyValueChange(isVPSUsed, convertKey("IsVisionPositioningSensorBeingUsed"));

        boolean isGpsUsed = pushCommon.isGpsUsed();
        notifyValueChange(isGpsUsed, convertKey("IsGpsBeingUsed"));

        int flycVersion = pushCommon.getFlycVersion();
        notifyValueChange(flycVersion, convertKey("InternalFlightControllerVersion"));
        // Stored for the IMU code, which picks parameter sets by this version.
        this.flycVersion = pushCommon.getFlycVersion();
        FlightMode flycState = FlightMode.find(pushCommon.getFlycState().value());
        notifyValueChange(flycState, convertKey("FlightMode"));

        Boolean isTripodMode = flycState.equals(FlightMode.TRIPOD);
        // Beginner mode from the last home push forces Tripod to false.
        if (beginnerModeFlag==1)
            notifyValueChange(false, convertKey("Tripod"));
        else
            notifyValueChange(isTripodMode, convertKey("Tripod"));

        notifyValueChange(pushCommon.getCompassError(), convertKey("CompassHasError"));
        notifyValueChange(pushCommon.getFlightAction().equals(FLIGHT_ACTION.OUTOF_CONTROL_GOHOME), convertKey("IsFailSafe"));
        notifyValueChange(!(pushCommon.isImuPreheatd()), convertKey("IsIMUPreheating"));
        notifyValueChange(pushCommon.getWaveError(), convertKey("UltrasonicError"));
        notifyValueChange(pushCommon.getFlyTime(), convertKey("FlyTime"));

        // Reads DataOsdGetPushCommon.getInstance() rather than the pushCommon argument.
        int[] flightModeCode = computeFlightModeCodes(DataOsdGetPushCommon.getInstance().getFlycState(), DataOsdGetPushCommon.getInstance().isVisionUsed());

        // Landing (code 2) gives GO_DOWN_TO_GROUND, an ascending go-home status gives
        // GO_UP_TO_HEIGHT, and any other status maps directly. AUTO_FLY_TO_HOME_POINT outside
        // landing and go-home modes becomes NOT_EXECUTING. Trace: a landing push gives
        // GO_DOWN_TO_GROUND, the next push with NOT_EXECUTING is published as COMPLETED, and the
        // push after that as NOT_EXECUTING.
        GoHomeExecutionState goHomeExecutionState = GoHomeExecutionState.NOT_EXECUTING;
        if(flightModeCode[0] == 2){ //检测飞行器模式为降落中
            goHomeExecutionState = GoHomeExecutionState.GO_DOWN_TO_GROUND;
        }else if(pushCommon.getGohomeStatus().equals(GOHOME_STATUS.ASCENDING)){
            goHomeExecutionState = GoHomeExecutionState.GO_UP_TO_HEIGHT;
        } else {
            goHomeExecutionState = GoHomeExecutionState.find(pushCommon.getGohomeStatus().value());
        }
        if(flightModeCode[0] != 2  //非降落阶段
                && flightModeCode[0] != 4 // 非返航阶段
                && goHomeExecutionState.equals(GoHomeExecutionState.AUTO_FLY_TO_HOME_POINT)){
            goHomeExecutionState = GoHomeExecutionState.NOT_EXECUTING;
        }
        if(this.goHomeExecutionState.equals(GoHomeExecutionState.GO_DOWN_TO_GROUND)
                && goHomeExecutionState.equals(GoHomeExecutionState.NOT_EXECUTING)){
            goHomeExecutionState = GoHomeExecutionState.COMPLETED;
        }
        notifyValueChange(goHomeExecutionState, convertKey("GoHomeStatus"));
        this.goHomeExecutionState = goHomeExecutionState;

        notifyValueChange(pushCommon.getGpsNum(), convertKey("SatelliteCount"));
        // Version 6 and above, on types other than the three in isLegacyDrone, publishes the
        // pushed GPS level. Otherwise mapGpsLevel estimates it from the satellite count.
        if(DataOsdGetPushCommon.getInstance().getFlycVersion() >= 6 && !isLegacyDrone()) {
            notifyValueChange(GPSSignalLevel.find(pushCommon.getGpsLevel()), convertKey("GPSSignalLevel"));
        }else{
            notifyValueChange(GPSSignalLevel.find(mapGpsLevel(pushCommon.getGpsNum())), convertKey("GPSSignalLevel"));
        }

        double aircraftLatitude = pushCommon.getLatitude();
        // A zero coordinate is published as NaN. aircraftLocation below still keeps the raw zeros.
        aircraftLatitude = (aircraftLatitude == 0) ? Double.NaN : aircraftLatitude;
        notifyValueChange(aircraftLatitude, convertKey("AircraftLocationLatitude"));


        double aircraftLongitude = pushCommon.getLongitude();
        aircraftLongitude = (aircraftLongitude == 0) ? Double.NaN : aircraftLongitude;
        notifyValueChange(aircraftLongitude, convertKey("AircraftLocationLongitude"));

        // Height arrives in tenths, so 523 becomes 52.3.
        float altitude = pushCommon.getHeight() * 0.1f;
        notifyValueChange(altitude, convertKey("Altitude"));

        // Kept in aircraftLocation for computeRelativeDirection, using the raw coordinates rather
        // than the NaN-mapped ones.
        this.aircraftLocation = new LocationCoordinate3D(pushCommon.getLatitude(), pushCommon.getLongitude(), (pushCommon.getHeight()) / 10f);
        forceNotifyValueChange(this.aircraftLocation, convertKey("AircraftLocation"));

        Boolean isGoingHome = pushCommon.getFlycState().equals(DataOsdGetPushCommon.FLYC_STATE.GoHome) || pushCommon.getFlycState().equals(FLYC_STATE.AutoLanding);
        notifyValueChange(isGoingHome, convertKey("IsGoingHome"));

        notifyValueChange(pushCommon.isMotorUp(), convertKey("AreMotorsOn"));

        // Speeds, attitude angles and heading are divided by ten (125 gives 12.5). Yaw feeds both
        // AttitudeYaw and CompassHeading.
        notifyValueChange(pushCommon.getXSpeed() / 10.0f, convertKey("VelocityX"));
        notifyValueChange(pushCommon.getYSpeed() / 10.0f, convertKey("VelocityY"));
        notifyValueChange(pushCommon.getZSpeed() / 10.0f, convertKey("VelocityZ"));

        notifyValueChange(BatteryThresholdBehavior.find(pushCommon.getVoltageWarning()), convertKey("RemainingBattery"));

        notifyValueChange(pushCommon.groundOrSky() == 2, convertKey("IsFlying"));

        notifyValueChange(pushCommon.getFlycState() == DataOsdGetPushCommon.FLYC_STATE.AutoLanding,
        convertKey("IsAutoLanding"));

        notifyValueChange((pushCommon.getPitch()) / 10.0, convertKey("AttitudePitch"));
        notifyValueChange((pushCommon.getRoll() / 10.0), convertKey("AttitudeRoll"));
        notifyValueChange((pushCommon.getYaw() / 10.0), convertKey("AttitudeYaw"));

        notifyValueChange((pushCommon.getYaw() / 10.0), convertKey("CompassHeading"));

        notifyValueChange(getFlightModeDisplayName(pushCommon), convertKey("FlightModeString"));

        // For the product type checked here, the ultrasonic sensor is always reported as unused,
        // but the height below still follows isSwaveWork.
        if(DJIProductManager.getInstance().getType().equals(ProductType.litchiC)) {
            notifyValueChange(false, convertKey("IsUltrasonicBeingUsed"));
        }else{
            notifyValueChange(pushCommon.isSwaveWork(), convertKey("IsUltrasonicBeingUsed"));
        }

        if (pushCommon.isSwaveWork()) {
            notifyValueChange(pushCommon.getSwaveHeight() * 0.1f, convertKey("UltrasonicHeightInMeters"));
        } else {
            notifyValueChange(0f, convertKey("UltrasonicHeightInMeters"));
        }
    }

    /**
     * Satellite count to level: 0, or 50 and above, gives 0; 1 to 7 give 1; 8 to 10 give 2 to 4
     * (count minus 6); 11 to 49 give 5. For example, 9 satellites give 3.
     */
    private int mapGpsLevel(int gpsNum) {
        if (gpsNum == 0 || gpsNum >= 50) {
            return 0;
        } else if (gpsNum <= 7) {
            return 1;
        } else if (gpsNum > 10) {
            return 5;
        } else {
            return gpsNum - 6;
        }
    }

    /**
     * Resume and pause both forward the terrain-follow control command and return the reply model.
     * A failed Ccode goes to CallbackUtils as is.
     */
    @Action("ResumeTerrainFollowMode")
    public void resumeTerrainFollowMode(final InnerCallback callback) {
        DataFlycTerrainFollowControl.getInstance().resume().start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, ccode);
            }

            @Override
            public void onSuccess(Object o) {
                CallbackUtils.onSuccess(callback, o);
            }
        });
    }

    @Action("PauseTerrainFollowMode")
    public void pauseTerrainFollowMode(final InnerCallback callback) {
        DataFlycTerrainFollowControl.getInstance().pause().start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, ccode);
            }

            @Override
            public void onSuccess(Object o) {
                CallbackUtils.onSuccess(callback, o);
            }
        });
    }

    /**
     * Answers from the latest common push: failure when no packet has been received, otherwise
     * true only in TERRAIN_TRACKING.
     */
    @Getter("TerrainFollowModeEnabled")
    public void getTerrainFollowModeEnabled(final InnerCallback callback) {
        DataOsdGetPushCommon common = DataOsdGetPushCommon.getInstance();
        if (common.getRecData() == null) {
            CallbackUtils.onFailure(callback);
        } else {
            if (common.getFlycState().equals(DataOsdGetPushCommon.FLYC_STATE.TERRAIN_TRACKING)) {
                CallbackUtils.onSuccess(callback, true);
            } else {
                CallbackUtils.onSuccess(callback, false);
            }
        }
    }

    /**
     * Enabling needs ground-station mode first, then starts terrain follow at a fixed height of
     * 10, and a non-zero result becomes NOT_SUPPORT_CURRENT_STATE. Disabling sends only the stop
     * command and stays in ground-station mode. A null Boolean throws on unboxing.
     */
    @Setter("TerrainFollowModeEnabled")
    public void setTerrainFollowModeEnabled(Boolean enabled, final InnerCallback callback) {
        if (enabled) {
            enterGroundStationMode(new InnerCallback() {
                @Override
                public void onSuccess(Object model) {
                    DataFlycStartTerrainFollow.getInstance()
                            .setHeight(10f)
                            .start(new DataCallback() {
                                @Override
                                public void onFailure(Ccode ccode) {
                                    CallbackUtils.onFailure(callback, ccode);
                                }

                                @Override
                                public void onSuccess(Object model) {
                                    DJILog.d(LOG_TAG,
                                            "return result: " + DataFlycStartTerrainFollow.getInstance()
                                                    .getResult());
                                    if (0 == DataFlycStartTerrainFollow.getInstance()
                                            .getResult()) {
                                        CallbackUtils.onSuccess(callback, model);
                                    } else {
                                        CallbackUtils.onFailure(callback, Ccode.NOT_SUPPORT_CURRENT_STATE);
                                    }
                                }
                            });
                }

                @Override
                public void onFails(DJIError djiError) {
                    DJILog.d(LOG_TAG,
                            "enterNavigationMode failed");
                    CallbackUtils.onFailure(callback, djiError);
                }
            });
        } else {
            DataFlycStopTerrainFollow.getInstance().start(new DataCallback() {
                @Override
                public void onFailure(Ccode ccode) {
                    CallbackUtils.onFailure(callback, ccode);
                }

                @Override
                public void onSuccess(Object model) {
                    CallbackUtils.onSuccess(callback, model);
                }
            });
        }
    }

    /**
     * Also called by syncPushData and by the main-controller simulator handler. The first block
     * publishes home, compass, limit and mode flags, for non-empty packets only. The simulator
     * part runs on every call: it advances the state machine, completes a pending start or stop,
     * and starts or cancels the heartbeat timer.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataOsdGetPushHome pushHome) {
        if (pushHome.getRecDataLen() != 0) {
            notifyValueChange(pushHome.isCompassCeleing(), convertKey("CompassIsCalibrating"));
            notifyValueChange(pushHome.isFlycInNavigationMode(), convertKey("NavigationModeEnabled"));
            notifyValueChange(pushHome.isFlycInNavigationMode(), convertKey("VirtualStickControlModeEnabled"));

            // While calibrating, the pushed stage is published and remembered. On the first push
            // after calibration ends, SUCCESSFUL is published once if the last remembered stage
            // was VERTICAL; later pushes publish NOT_CALIBRATING. For example, HORIZONTAL, then
            // VERTICAL, then a non-calibrating push publishes SUCCESSFUL.
            CompassCalibrationState compassCalibrationStatus = CompassCalibrationState.NOT_CALIBRATING;
            if (!pushHome.isCompassCeleing()) {
                compassCalibrationStatus = CompassCalibrationState.NOT_CALIBRATING;
                if (!verticalCalibrationDone) {
                    if (this.compassCalibrationState.equals(CompassCalibrationState.VERTICAL)) {
                        compassCalibrationStatus = CompassCalibrationState.SUCCESSFUL;
                    }
                }

                verticalCalibrationDone = true;

                this.compassCalibrationState = CompassCalibrationState.NOT_CALIBRATING;
            } else {
                compassCalibrationStatus = CompassCalibrationState.find(pushHome.getCompassCeleStatus());
                this.compassCalibrationState = CompassCalibrationState.find(pushHome.getCompassCeleStatus());
                verticalCalibrationDone = false;
            }
            notifyValueChange(compassCalibrationStatus, convertKey("CompassCalibrationStatus"));

            notifyValueChange(pushHome.getGoHomeHeight(), convertKey("GoHomeAltitude"));

            if (LocationUtils.validateLatitude(pushHome.getLatitude())
                    || LocationUtils.validateLongitude(pushHome.getLongitude())) {
                notifyValueChange(Double.NaN, convertKey("HomeLocationLatitude"));
                notifyValueChange(Double.NaN, convertKey("HomeLocationLongitude"));
            } else {
                notifyValueChange(pushHome.getLatitude(), convertKey("HomeLocationLatitude"));
                notifyValueChange(pushHome.getLongitude(), convertKey("HomeLocationLongitude"));
            }

            notifyValueChange(pushHome.isHomeRecord(), convertKey("IsHomeLocationSet"));

            // HomePointAltitude is taken once, from the aircraft height, at the first recorded
            // home. While no home is recorded it is NaN.
            if (pushHome.isHomeRecord()) {
                if (!homePointAltitudeRecorded) {
                    notifyValueChange(DataOsdGetPushCommon.getInstance().getHeight() / 10f, convertKey("HomePointAltitude"));
                    homePointAltitudeRecorded = true;
                }
            } else {
                notifyValueChange(Float.NaN, convertKey("HomePointAltitude"));
            }


            // Disabled IOC is reported as AIRCRAFT_HEADING, the same mode setIocMode treats as a
            // stop.
            FlightOrientationMode iocMode = pushHome.isIOCEnabled() ? FlightOrientationMode.find(pushHome.getIOCMode().value()) : FlightOrientationMode.AIRCRAFT_HEADING;
            notifyValueChange(iocMode, convertKey("IocMode"));

            notifyValueChange(Short.valueOf(pushHome.getCourseLockAngle()), convertKey("CourseLockAngle"));
            notifyValueChange(pushHome.isMultipleModeOpen(), convertKey("MultiModeOpen"));
            notifyValueChange(pushHome.isReatchLimitDistance(), convertKey("HasReachedMaxFlightRadius"));
            notifyValueChange(pushHome.isReatchLimitHeight(), convertKey("HasReachedMaxFlightHeight"));
            // The next common push reads this to suppress Tripod.
            beginnerModeFlag = pushHome.isBeginnerMode() ? 1 : 0 ;
            notifyValueChange(pushHome.isBeginnerMode(), convertKey("NoviceFuncEnabled"));
        }

        simulatorRunning = pushHome.isFlycInSimulationMode();
        notifyValueChange(simulatorRunning, convertKey("IsSimulatorStarted"));

        // Running is entered from Starting, Connected or ResponseReceived once simulation mode
        // shows. Stopping stays as it is until the flag drops.
        if (simulatorRunning) {
            if ((simulatorState == SimulatorInternalState.Starting || simulatorState == SimulatorInternalState.Connected ||
                    simulatorState == SimulatorInternalState.ResponseReceived) && simulatorState != SimulatorInternalState.Stopping) {
                simulatorState = SimulatorInternalState.Running;
            }
        } else {
            if (simulatorState == SimulatorInternalState.Starting || simulatorState == SimulatorInternalState.ResponseReceived) {
                // The start sequence has not finished yet
                return;
            }

            // Once the flag is off, every state except the two start states becomes Stopped,
            // including Connected when no start was made.
            simulatorState = SimulatorInternalState.Stopped;
        }

        // Each helper acts only while its timeout message is still pending, so a callback
        // completes at most once and only for a request in progress.
        completeStartSimulator();
        completeStopSimulator();

        // Starts a heartbeat when the simulator runs without one, and cancels and clears the timer
        // once stopped.
        if (simulatorState == SimulatorInternalState.Running && simulatorTimer == null) {
            simulatorTimer = new Timer();
            simulatorTimer.schedule(new SimulatorHeartbeatTask(), 0, 1000);
        } else if (simulatorState == SimulatorInternalState.Stopped && simulatorTimer != null) {
            simulatorTimer.cancel();
            simulatorTimer.purge();
            simulatorTimer = null;
        }

    }

    /**
     * The model checked here reads RC channels 1 and 2; every other model reads channels 0 to 2,
     * each converted by toRcSwitchFlightMode. Needs a ModelName value in the cache and a non-null
     * callback.
     */
    @Getter("Mode")
    public void getRcSwitchModes(final InnerCallback callback) {

        int start;
        int amount;

        if (((Model) CacheHelper.getProductValue("ModelName")).equals(Model.MAVIC_PRO)) {
            start = 1;
            amount = 2;
        } else {
            start = 0;
            amount = 3;
        }
        RCSwitchFlightMode[] result = new RCSwitchFlightMode[amount];
        for (int i = 0; i < amount; i++) {
            result[i] = toRcSwitchFlightMode(RcModeHelper.getInstance().getChannel(i + start));
        }
        callback.onSuccess(result);
    }

    /**
     * Channels not listed map to UNKNOWN. A null channel throws in the switch.
     */
    private RCSwitchFlightMode toRcSwitchFlightMode(DataOsdGetPushCommon.RcModeChannel rcModeChannel) {
        RCSwitchFlightMode rcSwitchFlightMode = RCSwitchFlightMode.UNKNOWN;
        switch (rcModeChannel) {
            case CHANNEL_F:
                rcSwitchFlightMode = RCSwitchFlightMode.F;
                break;
            case CHANNEL_P:
                rcSwitchFlightMode = RCSwitchFlightMode.P;
                break;
            case CHANNEL_G:
                rcSwitchFlightMode = RCSwitchFlightMode.G;
                break;
            case CHANNEL_M:
                rcSwitchFlightMode = RCSwitchFlightMode.M;
                break;
            case CHANNEL_A:
                rcSwitchFlightMode = RCSwitchFlightMode.A;
                break;
            case CHANNEL_S:
                rcSwitchFlightMode = RCSwitchFlightMode.S;
                break;
        }
        return rcSwitchFlightMode;
    }

    /**
     * Publishes CurrentMode only for RC data already received and only when the mode index
     * changes. The mode indexes an array built as in getRcSwitchModes, so it must be 0 or 1 for
     * the model checked there and 0 to 2 otherwise.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataRcGetPushParams rcPushParams) {

        if (!rcPushParams.isGetted() || lastRcMode == rcPushParams.getMode()) {
            return;
        }

        Model model = (Model) CacheHelper.getProductValue("ModelName");
        int start;
        int amount;

        if (model != null && model.equals(Model.MAVIC_PRO)) {
            start = 1;
            amount = 2;
        } else {
            start = 0;
            amount = 3;
        }

        RCSwitchFlightMode[] result = new RCSwitchFlightMode[amount];
        for (int i = 0; i < amount; i++) {
            result[i] = toRcSwitchFlightMode(RcModeHelper.getInstance().getChannel(i + start));
        }

        notifyValueChange(result[rcPushParams.getMode()], convertKey("CurrentMode"));
        lastRcMode = rcPushParams.getMode();
    }

    @Setter("AircraftName")
    public void setAircraftName(String aircraftName, InnerCallback callback) {
    }

    @Getter("AircraftName")
    public void getAircraftName(final InnerCallback callback) {

    }

    /**
     * Rejects null data, invalid coordinates, an update frequency outside 2 to 150, and a
     * satellite count outside 0 to 20. Resending the same data while Running succeeds at once.
     * From Connected or Stopped it moves to Starting, sends the connect packet, starts the
     * heartbeat, stores the data for the main-controller handler, and arms a 10 s timeout. Any
     * other state fails with COMMON_PARAM_ILLEGAL.
     */
    @Action("StartSimulator")
    public void startSimulator(InnerCallback callback, InitializationData initializationData) {
        DJILog.d("StartSimulator","click");
        if (initializationData == null
                || LocationUtils.checkValidGPSCoordinate(initializationData.getLocation()
                .getLatitude(), initializationData.getLocation()
                .getLongitude()) == false
                || initializationData.getUpdateFrequency() > 150
                || initializationData.getUpdateFrequency() < 2
                || initializationData.getSatelliteCount() < 0
                || initializationData.getSatelliteCount() > 20) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else if (this.simulatorInitData != null && this.simulatorInitData.equals(initializationData) && simulatorState == SimulatorInternalState.Running) {
            // Simulator already started.
            CallbackUtils.onSuccess(callback, null);
        } else if (simulatorState == SimulatorInternalState.Connected || simulatorState == SimulatorInternalState.Stopped) {
            simulatorState = SimulatorInternalState.Starting;

            DataSimulatorConnect.getInstance().setType(1).start(null);
            this.startSimulatorCallback = callback;
            simulatorTimer = new Timer();
            simulatorTimer.schedule(new SimulatorHeartbeatTask(), 0, 1000);
            this.simulatorInitData = initializationData;

            // The timeout is armed only when none is pending, so a second start cannot restart the
            // 10 s window.
            Message message = messageHandler.obtainMessage();
            message.what = START_TIMEOUT_MESSAGE;
            if (messageHandler.hasMessages(START_TIMEOUT_MESSAGE) == false) {
                messageHandler.sendMessageDelayed(message, 10000);
            }
        } else {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        }
    }

    /**
     * Pending callbacks. A complete helper finishes them, or the timeout handler fails them.
     */
    private InnerCallback startSimulatorCallback;
    private InnerCallback stopSimulatorCallback;

    /**
     * Last accepted start data. The main-controller reply handler reads the location, update
     * frequency and satellite count from it.
     */
    private InitializationData simulatorInitData;

    /**
     * Completes a start only while its timeout is pending and the state is Running, then removes
     * the timeout so the handler cannot later fail the same callback.
     */
    private void completeStartSimulator() {
        if (messageHandler.hasMessages(START_TIMEOUT_MESSAGE) == false || this.simulatorState != SimulatorInternalState.Running) {
            return;
        }
        CallbackUtils.onSuccess(startSimulatorCallback, null);
        startSimulatorCallback = null;
        messageHandler.removeMessages(START_TIMEOUT_MESSAGE);
    }

    /**
     * Same for a stop: the stop timeout must be pending and the state Stopped.
     */
    private void completeStopSimulator() {
        if (messageHandler.hasMessages(STOP_TIMEOUT_MESSAGE) == false || this.simulatorState != SimulatorInternalState.Stopped) {
            return;
        }

        CallbackUtils.onSuccess(stopSimulatorCallback, null);
        stopSimulatorCallback = null;
        messageHandler.removeMessages(STOP_TIMEOUT_MESSAGE);
    }

    /**
     * Stopped already counts as success, and any state other than Running fails. From Running it
     * enters Stopping, cancels the heartbeat, sends the stop command and arms a 10 s timeout; the
     * home push completes the callback once simulation mode clears. The timer field stays set
     * until that push clears it.
     */
    @Action("StopSimulator")
    public void stopSimulator(InnerCallback callback) {
        if (this.simulatorState == SimulatorInternalState.Stopped) {
            CallbackUtils.onSuccess(callback, null);
        } else if (this.simulatorState != SimulatorInternalState.Running) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_EXECUTION_FAILED);
        } else {
            simulatorState = SimulatorInternalState.Stopping;
            if (simulatorTimer != null) {
                simulatorTimer.purge();
                simulatorTimer.cancel();
            }

            DataSimulatorSetParams.getInstance().buildStopCommand().start(null);
            this.stopSimulatorCallback = callback;
            Message message = messageHandler.obtainMessage();
            message.what = STOP_TIMEOUT_MESSAGE;
            if (messageHandler.hasMessages(STOP_TIMEOUT_MESSAGE) == false) {
                messageHandler.sendMessageDelayed(message, 10000);
            }
        }
    }

    /**
     * Runs every second and sends the heartbeat packet only in Running, Starting or
     * ResponseReceived, ignoring the reply either way.
     */
    private class SimulatorHeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (simulatorState == SimulatorInternalState.Running ||
                    simulatorState == SimulatorInternalState.Starting ||
                    simulatorState == SimulatorInternalState.ResponseReceived) {
                DataSimulatorGetPushConnectHeartPacket.getInstance().setFlag(0).start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                    }
                });
            }
        }
    }

    /**
     * Every push, even one without data, refreshes lastMissionInfoTime. The velocity-control flag
     * is published only when data is present.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushWayPointMissionInfo waypointInfo) {
        lastMissionInfoTime = System.currentTimeMillis();
        if (waypointInfo.getRecData() != null) {
            notifyValueChange(waypointInfo.isVelocityControl(), convertKey("MissionTripodVelocityCtrl"));
        }
    }

    /**
     * False in the hot-point, navi-go and mission-follow states, and false when no mission info
     * has arrived in the last 200 ms. Otherwise it blocks the calling thread for 200 ms and
     * reports true only if another push arrived during the wait. For example, a last push 50 ms
     * ago with none after it gives false.
     */
    @Getter("isVirtualStickControlModeAvailable")
    public void isVirtualStickControlModeAvailable(final InnerCallback callback) {
        if (callback == null) {
            return;
        }
        FLYC_STATE flycState = DataOsdGetPushCommon.getInstance().getFlycState();
        if (flycState == FLYC_STATE.GPS_HotPoint
                || flycState == FLYC_STATE.NaviGo
                || flycState == FLYC_STATE.NaviMissionFollow) {
            callback.onSuccess(false);
            return;
        }
        // Available only while waypoint mission info keeps arriving
        if (System.currentTimeMillis() - lastMissionInfoTime > 200L) {
            callback.onSuccess(false);
        } else {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            callback.onSuccess(System.currentTimeMillis() - lastMissionInfoTime < 200L);
        }
    }

    /**
     * Enabling runs enterGroundStationMode, and disabling runs closeGroundStation.
     * VirtualStickControlModeEnabled uses the same switch, and the home push publishes both keys
     * from one flag.
     */
    @Setter("NavigationModeEnabled")
    public void setNavigationModeEnabled(boolean enabled, InnerCallback callback) {
        if (enabled) {
            enterGroundStationMode(callback);
        } else {
            closeGroundStation(callback);
        }
    }

    @Setter("VirtualStickControlModeEnabled")
    public void setVirtualStickControlModeEnabled(boolean enabled, InnerCallback callback) {
        setNavigationModeEnabled(enabled, callback);
    }

    /**
     * A reply with result 0 is success, and any other result maps through toMissionResultError.
     * Nothing is reported with a null callback.
     */
    private void closeGroundStation(final InnerCallback callback) {
        DataFlycNavigationSwitch.getInstance()
                .setCommand(GS_COMMAND.CLOSE_GROUND_STATION)
                .start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        if (callback != null) {
                            if (DataFlycNavigationSwitch.getInstance().getResult() == 0) {
                                CallbackUtils.onSuccess(callback, null);
                            } else {
                                CallbackUtils.onFailure(callback, toMissionResultError(DataFlycNavigationSwitch.getInstance().getResult()));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        if (callback != null) {
                            CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                        }
                    }
                });
    }

    /**
     * Each call uses its own DataFlycDetection so the reply fields belong to this request. Reports
     * whether the app flag is set.
     */
    @Getter("RealNameSystemEnabled")
    public void getRealNameSystemEnabled(final InnerCallback callback) {
        final DataFlycDetection instance = new DataFlycDetection(null);
        instance.setSubCmdId(DataFlycDetection.SubCmdId.GetDJIAppFlag).send(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    callback.onFails(DJIError.getDJIError(ccode));
                }
            }

            @Override
            public void onSuccess(Object model) {
                if (callback != null) {
                    callback.onSuccess(instance.isAppFlagSet());
                }
            }
        });
    }

    /**
     * The UID must be non-empty and at most 20 characters; otherwise INVALID_PARAM is reported
     * before anything is sent.
     */
    @Setter("RealNameSystemUID")
    public void setRealNameSystemUid(final String uid, final InnerCallback callback) {
        if (TextUtils.isEmpty(uid) || uid.length() > 20) {
            if (callback != null) {
                callback.onFails(DJIError.getDJIError(Ccode.INVALID_PARAM));
            }
            return;
        }
        DataFlycDetection instance = new DataFlycDetection(null);
        instance.setSubCmdId(DataFlycDetection.SubCmdId.SetUUID).setUuid(uid).send(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    callback.onFails(DJIError.getDJIError(ccode));
                }
            }

            @Override
            public void onSuccess(Object model) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Reports whether a UID has been written, using a fresh detection request.
     */
    @Getter("RealNameSystemHasWrittenUID")
    public void getRealNameUidWritten(final InnerCallback callback) {
        final DataFlycDetection instance = new DataFlycDetection(null);
        instance.setSubCmdId(DataFlycDetection.SubCmdId.GetIsSetUUID).send(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    callback.onFails(DJIError.getDJIError(ccode));
                }
            }

            @Override
            public void onSuccess(Object model) {
                if (callback != null) {
                    callback.onSuccess(instance.isUuidSet());
                }
            }
        });
    }

    /**
     * Enabling enters ground-station mode, then starts IOC as IOCTripod; success is reported when
     * the start command is acknowledged, without reading its result byte. Disabling sends only the
     * IOC stop and stays in ground-station mode.
     */
    @Setter("Tripod")
    public void setTripodMode(boolean enabled, final InnerCallback callback) {
        if (enabled) {
            //先切入小地面站
            InnerCallback enterListener = new InnerCallback() {
                @Override
                public void onSuccess(Object model) {
                    DataFlycStartIoc.getInstance().setMode(IOCType.IOCTripod)
                            .start(new DataCallback() {
                                @Override
                                public void onFailure(Ccode ccode) {
                                    CallbackUtils.onFailure(callback, ccode);
                                }

                                @Override
                                public void onSuccess(Object model) {
                                    CallbackUtils.onSuccess(callback, model);
                                }
                            });
                }

                @Override
                public void onFails(DJIError djiError) {
                    DJILog.d(LOG_TAG,
                            "enterNavigationMode failed");
                    CallbackUtils.onFailure(callback, djiError);
                }
            };
            enterGroundStationMode(enterListener);
        } else {
            DataFlycStopIoc.getInstance().start(new DataCallback() {
                @Override
                public void onFailure(Ccode ccode) {
                    CallbackUtils.onFailure(callback, ccode);
                }

                @Override
                public void onSuccess(Object model) {
                    CallbackUtils.onSuccess(callback, model);
                }
            });
        }
    }

    /**
     * Stops IOC, and only when the result is 0 also closes ground-station mode and reports that
     * outcome. A non-zero result maps through toMissionResultError, and a transport failure
     * reports MISSION_RESULT_FAILED.
     */
    private void stopIocMode(final InnerCallback callback) {
        DataFlycStopIoc.getInstance().start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.MISSION_RESULT_FAILED);
            }

            @Override
            public void onSuccess(Object model) {
                int result = DataFlycStopIoc.getInstance().getResult();
                if (result == 0) {
                    final InnerCallback closeListener = new InnerCallback() {
                        @Override
                        public void onFails(DJIError djiError) {
                            CallbackUtils.onFailure(callback, djiError);
                        }

                        @Override
                        public void onSuccess(Object model) {
                            CallbackUtils.onSuccess(callback, null);
                        }
                    };
                    closeGroundStation(closeListener);
                } else {
                    if (callback != null) {
                        CallbackUtils.onFailure(callback, toMissionResultError(result));
                    }
                }
            }
        });
    }

    /**
     * Two steps in order: multi-mode is enabled first, and only if that succeeds is
     * OPEN_GROUND_STATION sent. Result 0 is success, and other results map through
     * toMissionResultError. The navigation, IOC, tripod and terrain-follow setters all use this.
     */
    private void enterGroundStationMode(final InnerCallback callback) {
        MultiModeEnabledUtil.setMultiModeEnabled(new InnerCallback() {
            @Override
            public void onFails(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }

            @Override
            public void onSuccess(Object model) {
                DataFlycNavigationSwitch.getInstance()
                        .setCommand(GS_COMMAND.OPEN_GROUND_STATION)
                        .start(new DataCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                if (callback != null) {
                                    if (DataFlycNavigationSwitch.getInstance().getResult() == 0) {
                                        CallbackUtils.onSuccess(callback, null);
                                    } else {
                                        CallbackUtils.onFailure(callback, toMissionResultError(DataFlycNavigationSwitch.getInstance().getResult()));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Ccode ccode) {
                                if (callback != null) {
                                    CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                                }
                            }
                        });
            }
        });
    }

    /**
     * Writes 1 or 0 to the novice switch. The home push publishes NoviceFuncEnabled separately.
     */
    @Setter("NoviceFuncEnabled")
    public void setNoviceFuncEnabled(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.novice_cfg.novice_func_enabled_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 1 : 0));
        setter.start(CallbackUtils.defaultCB(callback, DJIFlightControllerError.class));
    }

    /**
     * During Starting, the first heartbeat reply moves to ResponseReceived and starts the
     * main-controller simulation. A later heartbeat in ResponseReceived moves to Running once the
     * home push reports simulation mode. The Running check comes first, so one packet cannot take
     * Starting straight to Running.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataSimulatorGetPushConnectHeartPacket simulatorHeartPacket) {
        if (simulatorState == SimulatorInternalState.ResponseReceived && DataOsdGetPushHome.getInstance().isFlycInSimulationMode()) {
            simulatorState = SimulatorInternalState.Running;
        }

        if (simulatorState == SimulatorInternalState.Starting) {
            simulatorState = SimulatorInternalState.ResponseReceived;
            // Start controller simulator
            DataSimulatorStartMainController.getInstance().start(null);
        }
    }

    /**
     * Only levels of 2 or more publish anything, and the value is always 2. The four keys cover
     * yaw, mass centre (roll or pitch), vibration (any gyro or accelerometer axis) and hover
     * thrust. Lower levels leave the previous values in place.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushFlycInstallError physicalSimulatorData) {
        if (physicalSimulatorData.getYawInstallErrorLevel() >= 2) {
            notifyValueChange(2, convertKey("DeviceInstallErrorYaw"));
        }

        if (physicalSimulatorData.getRollInstallErrorLevel() >= 2
                || physicalSimulatorData.getPitchInstallErrorLevel() >= 2) {
            notifyValueChange(2, convertKey("DeviceInstallErrorMassCenter"));
        }

        if (physicalSimulatorData.getGyroXInstallErrorLevel() >= 2
                || physicalSimulatorData.getGyroYInstallErrorLevel() >= 2
                || physicalSimulatorData.getGyroZInstallErrorLevel() >= 2
                || physicalSimulatorData.getAccXInstallErrorLevel() >= 2
                || physicalSimulatorData.getAccYInstallErrorLevel() >= 2
                || physicalSimulatorData.getAccZInstallErrorLevel() >= 2) {
            notifyValueChange(2, convertKey("DeviceInstallErrorVibration"));
        }

        if (physicalSimulatorData.getThrustInstallErrorLevel() >= 2) {
            notifyValueChange(2, convertKey("DeviceInstallErrorHoverThrustLow"));
        }

    }

    /**
     * Moves Starting to ResponseReceived, then sends start parameters built from
     * simulatorInitData, which startSimulator sets. Frequency is 600 divided by the update
     * frequency, cut to an int: 20 gives 30, 150 gives 4, 2 gives 300. Wind and collision are off,
     * every sensor output is on, and the start height is 0. It then reruns the home handler so a
     * simulation flag already present can complete the start.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataSimulatorGetPushMainControllerReturnParams physicalSimulatorData) {
        if (simulatorState == SimulatorInternalState.Starting) {
            simulatorState = SimulatorInternalState.ResponseReceived;
        }
        DataSimulatorSetParams.getInstance()
                .setLatitude(simulatorInitData.getLocation()
                        .getLatitude())
                .setLongitude(simulatorInitData.getLocation()
                        .getLongitude())
                .setHeight(0.0)
                .setFrequency((int) (600.0F / simulatorInitData.getUpdateFrequency()))
                .setSimulationEnabled(true)
                .setWindEnabled(false)
                .setCollisionEnabled(false)
                .setSatelliteCount(simulatorInitData.getSatelliteCount())
                .setGpsOutputEnabled(true)
                .setImuOutputEnabled(true)
                .setBaroOutputEnabled(true)
                .setCompassOutputEnabled(true)
                .setVisionOutputEnabled(true)
                .setUltrasonicOutputEnabled(true)
                .setAttitudeOutputEnabled(true)
                .setVelocityOutputEnabled(true)
                .setPositionOutputEnabled(true)
                .setMotorOutputEnabled(true)
                .setBatteryOutputEnabled(true)
                .buildStartCommand()
                .start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                    }
                });
        onEvent3BackgroundThread(DataOsdGetPushHome.getInstance());
    }

    /**
     * Decodes eight floats: roll, pitch and yaw, converted from radians to degrees with pitch
     * negated; positions X to Z; then latitude and longitude. With no firmware version, or one
     * below "03.01", the location is also converted from radians (0.5 gives about 28.65);
     * otherwise it is used as received.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataSimulatorGetPushFlightStatusParams physicalSimulatorData) {
        if(SerialNumberProvider.getInstance().getFirmwareVersion() == null || SerialNumberProvider.getInstance().getFirmwareVersion().compareTo(SIMULATOR_MIN_FIRMWARE_VERSION) < 0) {
            SimulatorState simulatorState = new SimulatorState.Builder().areMotorsOn(physicalSimulatorData.hasMotorTurnedOn())
                    .isFlying(physicalSimulatorData.isInTheAir())
                    .pitch(-(float) (readSimulatorFloat(physicalSimulatorData, 1) * 180.0F / Math.PI))
                    .roll((float) (readSimulatorFloat(physicalSimulatorData, 0) * 180.0F / Math.PI))
                    .yaw((float) (readSimulatorFloat(physicalSimulatorData, 2) * 180.0F / Math.PI))
                    .positionX(readSimulatorFloat(physicalSimulatorData, 3))
                    .positionY(readSimulatorFloat(physicalSimulatorData, 4))
                    .positionZ(readSimulatorFloat(physicalSimulatorData, 5))
                    .location(new LocationCoordinate2D(readSimulatorFloat(physicalSimulatorData, 6) * 180.0 / Math.PI,
                            readSimulatorFloat(physicalSimulatorData, 7) * 180.0 / Math.PI))
                    .build();
            notifyValueChange(simulatorState, convertKey("SimulatorState"));
        } else {
            SimulatorState simulatorState = new SimulatorState.Builder().areMotorsOn(physicalSimulatorData.hasMotorTurnedOn())
                    .isFlying(physicalSimulatorData.isInTheAir())
                    .pitch(-(float) (readSimulatorFloat(physicalSimulatorData, 1) * 180.0F / Math.PI))
                    .roll((float) (readSimulatorFloat(physicalSimulatorData, 0) * 180.0F / Math.PI))
                    .yaw((float) (readSimulatorFloat(physicalSimulatorData, 2) * 180.0F / Math.PI))
                    .positionX(readSimulatorFloat(physicalSimulatorData, 3))
                    .positionY(readSimulatorFloat(physicalSimulatorData, 4))
                    .positionZ(readSimulatorFloat(physicalSimulatorData, 5))
                    .location(new LocationCoordinate2D(readSimulatorFloat(physicalSimulatorData, 6),
                            readSimulatorFloat(physicalSimulatorData, 7)))
                    .build();
            notifyValueChange(simulatorState, convertKey("SimulatorState"));
        }

    }

    /**
     * Float i starts at byte 2 + 4*i of the result, so index 0 covers bytes 2 to 5 and index 7
     * covers bytes 30 to 33.
     */
    private float readSimulatorFloat(DataSimulatorGetPushFlightStatusParams physicalSimulatorData, int index) {
        return ByteUtil.toFloat(ByteUtil.subBytes(physicalSimulatorData.getResult(), index * 4 + 2, 4));
    }

    /**
     * True only for value 1. The setter below writes 1 or 0.
     */
    @Getter("MaxFlightRadiusEnabled")
    public void getMaxFlightRadiusEnabled(final InnerCallback callback) {
        final String[] names = {"g_config.advanced_function.radius_limit_enabled_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue() == 1);
            }
        });
    }

    @Setter("MaxFlightRadiusEnabled")
    public void setMaxFlightRadiusEnabled(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.advanced_function.radius_limit_enabled_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 1 : 0));
        setter.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }
                });
    }

    @Getter("GeoFeatureInSimulatorEnabled")
    public void getGeoFeatureInSimulatorEnabled(final InnerCallback callback) {
        final String[] names = {"g_config.airport_limit_cfg.cfg_sim_disable_limit_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                // The parameter disables the limit, so 0 means the feature is enabled
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue() == 0);
            }
        });
    }

    /**
     * Inverted because the parameter holds the disable switch: enabling writes 0.
     */
    @Setter("GeoFeatureInSimulatorEnabled")
    public void setGeoFeatureInSimulatorEnabled(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.airport_limit_cfg.cfg_sim_disable_limit_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 0 : 1));
        setter.start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    /**
     * Downloads the waypoint mission message and reports its idle speed as a Float when the result
     * is 0. Any other result reports COMMON_EXECUTION_FAILED.
     */
    @Getter("WaypointMissionSpeed")
    public void getWaypointMissionSpeed(final InnerCallback callback) {
        final DataFlycDownloadWayPointMissionMsg missionMsg = new DataFlycDownloadWayPointMissionMsg();
        missionMsg.start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                Log.e("DevComment", "WPspeed" + missionMsg.getIdleSpeed());
                if (missionMsg.getResult() == 0) {
                    CallbackUtils.onSuccess(callback, Float.valueOf(missionMsg.getIdleSpeed()));
                } else {
                    CallbackUtils.onFailure(callback, DJIFlightControllerError.COMMON_EXECUTION_FAILED);
                }
            }

            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, ccode);
            }
        });
    }

    /**
     * True only for value 1. The setter below writes 1 or 0; the near-ground reminder pair after
     * it works the same way.
     */
    @Getter("AutoLandingGear")
    public void getAutoLandingGear(final InnerCallback callback) {
        final String[] names = {"g_config.gear_cfg.auto_control_enable_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue() == 1);
            }
        });
    }

    @Setter("AutoLandingGear")
    public void setAutoLandingGear(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.gear_cfg.auto_control_enable_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 1 : 0));
        setter.start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    @Getter("AutoLandingGearGroundNotify")
    public void getAutoLandingGearGroundNotify(final InnerCallback callback) {
        final String[] names = {"g_config.gear_cfg.near_ground_reminder_0"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue() == 1);
            }
        });
    }

    @Setter("AutoLandingGearGroundNotify")
    public void setAutoLandingGearGroundNotify(boolean enabled, final InnerCallback callback) {
        final String[] names = {"g_config.gear_cfg.near_ground_reminder_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(enabled ? 1 : 0));
        setter.start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    /**
     * Maps the phone flag: Unknown to INITIAL, NeedBind to UNBOUND, BindOk to BOUND, NotBind to
     * NOT_REQUIRED, and anything else to UNKNOWN. Returns Object[]{state, phone}, the shape
     * setBindingState expects. A null flag throws in the switch.
     */
    @Getter("BindingState")
    public void getBindingState(final InnerCallback callback) {
        final DataFlycSetGetVerPhone req = new DataFlycSetGetVerPhone();
        req.setCmdType(DataFlycSetGetVerPhone.VerPhoneCmdType.GET);
        req.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        FlycPhoneStatus bindingStatus = req.getPhoneFlag();
                        String bindingPhone = req.getPhone();

                        AircraftBindingState bindingState = AircraftBindingState.UNKNOWN;
                        switch (bindingStatus) {
                            case Unknown:
                                bindingState = AircraftBindingState.INITIAL;
                                break;
                            case NeedBind:
                                bindingState = AircraftBindingState.UNBOUND;
                                break;
                            case BindOk:
                                bindingState = AircraftBindingState.BOUND;
                                break;
                            case NotBind:
                                bindingState = AircraftBindingState.NOT_REQUIRED;
                                break;
                            default:
                                break;
                        }
                        Object[] params = {bindingState, bindingPhone};
                        if (callback != null) {
                            callback.onSuccess(params);
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        if (callback != null) {
                            callback.onFails(DJIError.getDJIError(ccode));
                        }
                    }
                });
    }

    /**
     * Configures the shared voltage-warning setter for one level: it sets the level and the
     * percentage and switches on that level's enable flag. Both battery-threshold setters call
     * this after their own range checks.
     */
    private void setBatteryWarningLevel(int percentage, DataFlycGetVoltageWarnning.WarnningLevel warnningLevel, final InnerCallback callback) {
        DataCallback _callback = new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                CallbackUtils.onSuccess(callback, null);
            }
        };
        DataFlycSetVoltageWarnning setter = DataFlycSetVoltageWarnning.getInstance();
        setter.setWarnningLevel(warnningLevel);
        setter.setValue(percentage);
        if (warnningLevel == DataFlycGetVoltageWarnning.WarnningLevel.First) {
            setter.setFirstLevelEnabled(true);
        } else {
            setter.setSecondLevelEnabled(true);
        }
        setter.start(_callback);
    }

    /**
     * Reads one level's warning value through the shared getter instance and returns it as an
     * Integer.
     */
    private void setBatteryWarningValue(final DataFlycGetVoltageWarnning.WarnningLevel warnningLevel, final InnerCallback callback) {
        DataCallback _callback = new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                Integer result = DataFlycGetVoltageWarnning.getInstance()
                        .getValue();
                CallbackUtils.onSuccess(callback, result);
            }
        };
        DataFlycGetVoltageWarnning getter = DataFlycGetVoltageWarnning.getInstance();
        getter.setWarnningLevel(warnningLevel);
        getter.start(_callback);
    }

    /**
     * Turns the fail-safe action value into a ConnectionFailSafeBehavior.
     */
    @Getter("FlightFailSafeOperation")
    public void getFlightFailSafeOperation(final InnerCallback callback) {
        DataFlycGetFsAction.getInstance().start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, ccode);
            }

            @Override
            public void onSuccess(Object model) {
                CallbackUtils.onSuccess(callback, ConnectionFailSafeBehavior.find(DataFlycGetFsAction.getInstance().getFsAction().value()));
            }
        });
    }

    /**
     * UNKNOWN is rejected. Other behaviours write their value to protect_action_0, while the
     * getter reads through DataFlycGetFsAction.
     */
    @Setter("FlightFailSafeOperation")
    public void setFlightFailSafeOperation(ConnectionFailSafeBehavior behavior, final InnerCallback callback) {
        if (behavior == ConnectionFailSafeBehavior.UNKNOWN) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        new DataFlycSetParams().setParam("g_config.fail_safe.protect_action_0", Integer.valueOf(behavior.value())).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, ccode);
            }

            @Override
            public void onSuccess(Object model) {
                CallbackUtils.onSuccess(callback, null);
            }
        });
    }

    /**
     * Both getters share querySerialNumber and differ only in the type passed to
     * convertSerialNumber: 2 for the hash and 0 for the plain number.
     */
    @Getter("FullSerialNumberHash")
    public void getFullSerialNumberHash(final InnerCallback callback) {
        querySerialNumber(callback, 2);
    }

    @Getter("SerialNumber")
    public void getSerialNumber(final InnerCallback callback) {
        querySerialNumber(callback, 0);
    }

    /**
     * Asks the flight controller for its version and formats it with "." separators.
     */
    @Getter("FirmwareVersion")
    public void getFirmwareVersion(final InnerCallback callback) {
        final DataCommonGetVersion version = new DataCommonGetVersion();
        version.setDeviceType(DeviceType.FLYC);
        version.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        String firmwareVersion = version.getFirmVer(".");
                        if (callback != null) {
                            callback.onSuccess(firmwareVersion);
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        if (callback != null) {
                            callback.onFails(DJIFlightControllerError.getDJIError(ccode));
                        }
                    }
                });
    }

    /**
     * If the cache already holds RealNameSystemEnabled, support is published at once. Otherwise a
     * listener publishes true on the first non-null value and cancels the timer.
     * RealNameCheckTimerTask runs at 0, 1, 2 and 3 s and publishes false on its fourth run unless
     * the listener has cancelled it first.
     */
    public void checkRealNameSupport() {
        DJISDKCacheKey key = KeyHelper.getFlightControllerKey("RealNameSystemEnabled");
        if (DJISDKCache.getInstance().getAvailableValue(key) != null) {
            notifyValueChange(true, convertKey("RealNameSupported"));
        } else {
            realNameListener = (changedKey, oldValue, newValue) -> {
                if (newValue != null && newValue.getData() != null) {
                    notifyValueChange(true, convertKey("RealNameSupported"));
                    DJISDKCache.getInstance().stopListening(realNameListener);
                    if (realNameCheckTask != null) {
                        realNameCheckTask.cancel();
                    }
                    if (realNameCheckTimer != null) {
                        realNameCheckTimer.cancel();
                    }
                }
            };
            realNameCheckTimer = new Timer();
            realNameCheckTask = new RealNameCheckTimerTask();
            realNameCheckTimer.schedule(realNameCheckTask, 0, 1000);
            DJISDKCache.getInstance().startListeningForUpdates(key, realNameListener, false);
        }
    }

    /**
     * With the serial cache enabled, two requests run in sequence: the active-status version, then
     * the status request carrying that version. Otherwise the shared instance's version is used,
     * and nothing is sent when the callback is null. Both paths pass the SN through
     * convertSerialNumber with the given type.
     */
    private void querySerialNumber(final InnerCallback callback, final int serialNumberType) {
        if (isSerialCacheEnabled()) {

            final DataCommonGetActiveStatusVersion versionRequest = new DataCommonGetActiveStatusVersion();
            versionRequest.setDeviceType(DeviceType.FLYC)
                    .start(new DataCallback() {
                        @Override
                        public void onFailure(final Ccode ccode) {
                            CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                        }

                        @Override
                        public void onSuccess(Object model) {
                            final DataFlycActiveStatus statusRequest = new DataFlycActiveStatus();
                            statusRequest.setVersion(versionRequest.getVersion())
                                    .setType(DataAbstractGetPushActiveStatus.TYPE.GET)
                                    .start(new DataCallback() {
                                        @Override
                                        public void onFailure(Ccode ccode) {
                                            CallbackUtils.onFailure(callback, DJIError.getDJIError(ccode));
                                        }

                                        @Override
                                        public void onSuccess(Object model) {
                                            String serialNumber = statusRequest.getSN();
                                            serialNumber = convertSerialNumber(serialNumber, serialNumberType);
                                            CallbackUtils.onSuccess(callback, serialNumber);
                                        }
                                    });
                        }
                    });
        } else if (callback != null) {
            final DataFlycActiveStatus statusRequest = new DataFlycActiveStatus();
            statusRequest.setVersion(DataFlycActiveStatus.getInstance().getVersion())
                    .setType(DataAbstractGetPushActiveStatus.TYPE.GET)
                    .start(new DataCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            String serialNumber = statusRequest.getSN();
                            serialNumber = convertSerialNumber(serialNumber, serialNumberType);
                            CallbackUtils.onSuccess(callback, serialNumber);
                        }

                        @Override
                        public void onFailure(Ccode ccode) {
                            CallbackUtils.onFailure(callback, ccode);
                        }
                    });
        }
    }


    /**
     * Returns the SN exactly as received, without convertSerialNumber.
     */
    @Getter("InternalSerialNumber")
    public void getInternalSerialNumber(final InnerCallback callback) {
        if (callback != null) {
            final DataFlycActiveStatus statusRequest = new DataFlycActiveStatus();
            statusRequest.setVersion(DataFlycActiveStatus.getInstance().getVersion())
                    .setType(DataAbstractGetPushActiveStatus.TYPE.GET)
                    .start(new DataCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            String serialNumber = statusRequest.getSN();
                            CallbackUtils.onSuccess(callback, serialNumber);
                        }

                        @Override
                        public void onFailure(Ccode ccode) {
                            CallbackUtils.onFailure(callback, ccode);
                        }
                    });
        }
    }

    /**
     * True for the eight drone types listed. In getFlightModeDisplayName these types get the newer
     * GPS-mode names and keep plain Atti.
     */
    private boolean isLegacyDroneType(DroneType droneType) {
        return droneType == DroneType.P4 ||
                droneType ==DroneType.wm220 ||
                droneType ==DroneType.Orange2 ||
                droneType ==DroneType.M200 ||
                droneType ==DroneType.M210 ||
                droneType ==DroneType.M210RTK ||
                droneType ==DroneType.Pomato ||
                droneType ==DroneType.Potato;
    }

    /**
     * Also rejects an exactly zero latitude or longitude, so (0, 10) is invalid.
     */
    private boolean isValidCoordinate(double latitude, double longitude) {
        return LocationUtils.checkValidGPSCoordinate(latitude, longitude) && longitude != 0.0 && latitude != 0.0;
    }

    /**
     * Direction of the given position as seen from the aircraft.
     */
    private AirSenseDirection computeRelativeDirection(double latitude, double longitude) {
        LocationCoordinate2D target = new LocationCoordinate2D(latitude, longitude);
        if (aircraftLocation == null || !isValidCoordinate(latitude, longitude)
                || !isValidCoordinate(aircraftLocation.getLatitude(), aircraftLocation.getLongitude())) {
            return AirSenseDirection.UNKNOWN;
        }
        // Deltas are aircraft minus target, in degrees. A longitude delta beyond ±180 is wrapped;
        // for example, -350 becomes 10.
        double deltaLongitude = aircraftLocation.getLongitude() - target.getLongitude();
        double deltaLatitude = aircraftLocation.getLatitude() - target.getLatitude();
        if (deltaLongitude < -180.0) {
            deltaLongitude += 360.0;
        } else if (deltaLongitude > 180.0) {
            deltaLongitude -= 360.0;
        }
        // Under 6e-07 degrees in both axes gives UNKNOWN, which also avoids dividing by a zero
        // distance below.
        if (Math.abs(deltaLongitude) < 6e-07 && Math.abs(deltaLatitude) < 6e-07) {
            return AirSenseDirection.UNKNOWN;
        }
        // acos of the latitude share of the distance gives 0 to 180 degrees, and a positive
        // longitude delta makes it negative, for a range of -180 to 180. Each 45-degree sector
        // centred on a multiple of 45 maps to one direction. For example, deltaLatitude 0 and
        // deltaLongitude 0.001 give 90, negated to -90, so EAST.
        double angle = LocationUtils.radianToDegree(Math.acos(deltaLatitude
                / Math.sqrt(deltaLongitude * deltaLongitude + deltaLatitude * deltaLatitude)));
        if (deltaLongitude > 0.0) {
            angle = -1.0 * angle;
        }
        if (-22.5 < angle && angle <= 22.5) {
            return AirSenseDirection.NORTH;
        } else if (-67.5 < angle && angle <= -22.5) {
            return AirSenseDirection.NORTH_EAST;
        } else if (-112.5 < angle && angle <= -67.5) {
            return AirSenseDirection.EAST;
        } else if (-157.5 < angle && angle <= -112.5) {
            return AirSenseDirection.SOUTH_EAST;
        } else if (-180.0 <= angle && angle <= -157.5 || 157.5 < angle && angle <= 180.0) {
            return AirSenseDirection.SOUTH;
        } else if (112.5 < angle && angle <= 157.5) {
            return AirSenseDirection.SOUTH_WEST;
        } else if (67.5 < angle && angle <= 112.5) {
            return AirSenseDirection.WEST;
        } else if (22.5 < angle && angle <= 67.5) {
            return AirSenseDirection.NORTH_WEST;
        }
        return AirSenseDirection.UNKNOWN;
    }

    /**
     * Returns {mode, sub-mode}, both MODE_UNKNOWN unless set; the sub-mode is 0 for the two
     * course-lock states, 1 for home lock and 2 for hot point. GPS becomes GPS_WITH_HINT when
     * vision is used. ATTI becomes ATTI_MULTI unless multi-mode is open on a channel other than 0
     * and 2. With RC mode 2, those three codes gain MODE_TAKE_OFF: GPS_Atti with vision gives 9 +
     * 3 = 12.
     */
    private int[] computeFlightModeCodes(final FLYC_STATE flycState, boolean visionUsed) {
        int[] resultCode = {MODE_UNKNOWN, MODE_UNKNOWN};
        final DataRcGetPushParams rcData = DataRcGetPushParams.getInstance();
        if (FLYC_STATE.Manula == flycState) {
            resultCode[0] = MODE_MANUAL;
        } else if (FLYC_STATE.Atti == flycState) {
            resultCode[0] = MODE_ATTI;
        } else if (FLYC_STATE.Atti_CL == flycState) {
            resultCode[0] = MODE_ATTI;
            resultCode[1] = 0;
        } else if (FLYC_STATE.Atti_Hover == flycState) {
            resultCode[0] = MODE_ATTI;
        } else if (FLYC_STATE.Atti_Limited == flycState) {
            resultCode[0] = MODE_ATTI;
        } else if (FLYC_STATE.AttiLangding == flycState) {
            resultCode[0] = MODE_LANDING;
        } else if (FLYC_STATE.AutoLanding == flycState) {
            resultCode[0] = MODE_LANDING;
        } else if (FLYC_STATE.AssitedTakeoff == flycState) {
            resultCode[0] = MODE_ASSISTED_TAKEOFF;
        } else if (FLYC_STATE.AutoTakeoff == flycState) {
            resultCode[0] = MODE_ASSISTED_TAKEOFF;
        } else if (FLYC_STATE.GoHome == flycState) {
            resultCode[0] = MODE_GO_HOME;
        } else if (FLYC_STATE.GPS_Atti == flycState) {
            resultCode[0] = MODE_GPS;
        } else if (FLYC_STATE.GPS_Blake == flycState) {
            resultCode[0] = MODE_GPS;
        } else if (FLYC_STATE.GPS_CL == flycState) {
            resultCode[0] = MODE_GPS;
            resultCode[1] = 0;
        } else if (FLYC_STATE.GPS_HomeLock == flycState) {
            resultCode[0] = MODE_GPS;
            resultCode[1] = 1;
        } else if (FLYC_STATE.GPS_HotPoint == flycState) {
            resultCode[0] = MODE_GPS;
            resultCode[1] = 2;
        } else if (FLYC_STATE.Hover == flycState) {
            resultCode[0] = MODE_GPS;
        } else if (FLYC_STATE.Joystick == flycState) {
            resultCode[0] = MODE_JOYSTICK;
        } else if (FLYC_STATE.NaviGo == flycState) {
            resultCode[0] = MODE_NAVI_GO;
        } else if (FLYC_STATE.ClickGo == flycState) {
            resultCode[0] = MODE_CLICK_GO;
        } else if (FLYC_STATE.NaviSubMode_Tracking == flycState) {
            resultCode[0] = MODE_TRACKING;
        } else if (FLYC_STATE.NaviSubMode_Pointing == flycState) {
            resultCode[0] = MODE_POINTING;
        } else if (FLYC_STATE.SPORT == flycState) {
            resultCode[0] = MODE_SPORT;
        } else if (FLYC_STATE.NOVICE == flycState) {
            resultCode[0] = MODE_NOVICE;
        } else if (FLYC_STATE.NaviSubMode_Draw == flycState) {
            resultCode[0] = MODE_DRAW;
        }

        if (MODE_GPS == resultCode[0]) {
            if (visionUsed) {
                resultCode[0] = MODE_GPS_WITH_HINT;
            }
        } else if (MODE_ATTI == resultCode[0]) {
            final int modeChannel = DataOsdGetPushCommon.getInstance().getModeChannel().value();
            if (!DataOsdGetPushHome.getInstance().isMultipleModeOpen() || modeChannel == 0 || modeChannel == 2) {
                resultCode[0] = MODE_ATTI_MULTI;
            }
        }

        if (resultCode[0] ==MODE_GPS || resultCode[0] ==MODE_ATTI_MULTI || resultCode[0] ==MODE_GPS_WITH_HINT) {
            if (rcData.getMode() == 2) {
                resultCode[0] = resultCode[0] + MODE_TAKE_OFF;
            }
        }
        return resultCode;
    }

    /**
     * Builds FlightModeString. NoFlyc, and any state missing from the switch, gives N/A. The
     * switch groups states into Manual, Atti, TakeOff, Landing, GoHome, Joystick or P-GPS, and
     * P-GPS and Atti are then refined by drone type, version, vision, ultrasonic, RC channel and
     * multi-mode. For example, GPS_Atti at version 16 without vision gives GPS.
     */
    private String getFlightModeDisplayName(DataOsdGetPushCommon pushCommon) {
        String flightModeDisplayName = "N/A";
        if (pushCommon.getDroneType() == DroneType.NoFlyc) {
            return flightModeDisplayName;
        }

        FLYC_STATE flycState = pushCommon.getFlycState();
        switch (flycState) {
            case Manula:
                flightModeDisplayName = "Manual";
                break;
            case Atti:
            case Atti_CL:
            case Atti_Hover:
            case Atti_Limited:
                flightModeDisplayName = "Atti";
                break;
            case AutoTakeoff:
            case AssitedTakeoff:
            case ENGINE_START:
                flightModeDisplayName = "TakeOff";
                break;
            case AutoLanding:
            case AttiLangding:
            case FORCE_LANDING:
                flightModeDisplayName = "Landing";
                break;
            case GoHome:
                flightModeDisplayName = "GoHome";
                break;
            case Joystick:
                flightModeDisplayName = "Joystick";
                break;
            case PANO:
            case TRIPOD_GPS:
            case SPORT:
            case NOVICE:
            case TERRAIN_TRACKING:
            case NaviSubMode_Draw:
            case NaviSubMode_Pointing:
            case NaviSubMode_Tracking:
            case NaviMissionFollow:
            case ClickGo:
            case NaviGo:
            case GPS_HotPoint:
            case GPS_HomeLock:
            case GPS_CL:
            case Hover:
            case GPS_Blake:
            case GPS_Atti:
            case Cinematic:
                flightModeDisplayName = "P-GPS";
                break;
        }

        //模式的可视化转换
        if (flightModeDisplayName.equals("P-GPS")) {
            // Newer naming path: short mission names, then OPTI when vision is used and GPS
            // otherwise.
            if (isLegacyDroneType(pushCommon.getDroneType()) ||
                    pushCommon.getFlycVersion() >= P4_FLYC_VERSION_LIMIT) {
                if (flycState == FLYC_STATE.GPS_CL) {
                    flightModeDisplayName = "CL";
                } else if (flycState == FLYC_STATE.GPS_HomeLock) {
                    flightModeDisplayName = "HL";
                } else if (flycState == FLYC_STATE.GPS_HotPoint) {
                    flightModeDisplayName = "POI";
                } else if (flycState == FLYC_STATE.NaviGo) {
                    flightModeDisplayName = "WP";
                } else if(flycState == FLYC_STATE.NaviSubMode_Draw) {
                    flightModeDisplayName = "Draw";
                } else if(flycState == FLYC_STATE.NaviMissionFollow) {
                    flightModeDisplayName = "FM";
                } else if(flycState == FLYC_STATE.NaviSubMode_Pointing) {
                    flightModeDisplayName = "TapFly";
                } else if(flycState == FLYC_STATE.NaviSubMode_Tracking) {
                    flightModeDisplayName = "ActiveTrack";
                } else if(flycState == FLYC_STATE.PANO) {
                    flightModeDisplayName = "Pano";
                }else if (flycState == FLYC_STATE.Farming) {
                    flightModeDisplayName = "Farming";
                }else if(flycState == FLYC_STATE.SPORT) {
                    flightModeDisplayName = "Sport";
                }else if(flycState == FLYC_STATE.NOVICE) {
                    flightModeDisplayName = "Beginner";
                }else if(flycState == FLYC_STATE.TERRAIN_TRACKING){
                    flightModeDisplayName = "TerrainFollowing";
                }else if(flycState == FLYC_STATE.TRIPOD_GPS ){
                    flightModeDisplayName = "TripodGPS";
                }
                else if(flycState == FLYC_STATE.Cinematic){
                    flightModeDisplayName = "Cinematic";
                }
                else if(flycState == FLYC_STATE.NaviSubMode_Draw){
                    flightModeDisplayName = "Draw";
                }
                else if(pushCommon.isVisionUsed()){
                    flightModeDisplayName = "OPTI";
                }
                else {
                    flightModeDisplayName = "GPS";
                }
            } else {
                // Older naming path: one drone type gets P-CL and P-HL, the others F-CL and F-HL.
                // Plain GPS states become P-OPTI under the ultrasonic or vision test; on channel F
                // they become F-GPS with multi-mode open, and otherwise they stay P-GPS.
                if (flycState == FLYC_STATE.GPS_CL) {
                    if (pushCommon.getDroneType() == DroneType.A2) {
                        flightModeDisplayName = "P-CL";
                    } else {
                        flightModeDisplayName = "F-CL";
                    }
                } else if (flycState == FLYC_STATE.GPS_HomeLock) {
                    if (pushCommon.getDroneType() == DroneType.A2) {
                        flightModeDisplayName = "P-HL";
                    } else {
                        flightModeDisplayName = "F-HL";
                    }
                } else if (flycState == FLYC_STATE.GPS_HotPoint) {
                    flightModeDisplayName = "F-POI";
                } else if (flycState == FLYC_STATE.NaviGo) {
                    flightModeDisplayName = "F-WP";
                } else if (flycState == FLYC_STATE.NaviMissionFollow) {
                    flightModeDisplayName = "F-FM";
                } else if (flycState == FLYC_STATE.NaviSubMode_Pointing) {
                    flightModeDisplayName = "F-Pointing";
                } else if (flycState == FLYC_STATE.NaviSubMode_Tracking) {
                    flightModeDisplayName = "F-Tracking";
                } else if (flycState == FLYC_STATE.PANO) {
                    flightModeDisplayName = "F-Pano";
                } else if (flycState == FLYC_STATE.Farming) {
                    flightModeDisplayName = "F-Farming";
                } else if (flycState == FLYC_STATE.SPORT) {
                    flightModeDisplayName = "Sport";
                } else if (pushCommon.getFlycVersion() == SWAVE_MIN_FLYC_VERSION && pushCommon.isSwaveWork()) {
                    flightModeDisplayName = "P-OPTI";
                } else if (pushCommon.getFlycVersion() >= VISION_MIN_FLYC_VERSION && pushCommon.isVisionUsed()) {
                    flightModeDisplayName = "P-OPTI";
                } else if (pushCommon.getModeChannel() == RcModeChannel.CHANNEL_F) {
                    //在多模式的情况下， F挡位为F-GPS
                    if (DataOsdGetPushHome.getInstance().isMultipleModeOpen()) {
                        flightModeDisplayName = "F-GPS";
                    }
                    else {
                        flightModeDisplayName = "P-GPS";
                    }
                }

            }
        } else if (flightModeDisplayName.equals("Atti") && !isLegacyDroneType(pushCommon.getDroneType())) {
            if (pushCommon.getFlycVersion() >= MULTI_MODE_MIN_FLYC_VERSION) {
                boolean isMultiMode = DataOsdGetPushHome.getInstance().isMultipleModeOpen();
                if (pushCommon.getModeChannel() != RcModeChannel.CHANNEL_A || !isMultiMode) {
                    flightModeDisplayName = "P-Atti";
                }
            } else {
                if (pushCommon.getFlycVersion() >= VISION_MIN_FLYC_VERSION) {
                    if (pushCommon.getModeChannel() == RcModeChannel.CHANNEL_P
                            ||pushCommon.getModeChannel() == RcModeChannel.CHANNEL_F) {
                        flightModeDisplayName = "P-Atti";
                    }
                }
            }
        }
        return flightModeDisplayName;
    }

    /**
     * Expects Object[]{AircraftBindingState, String}, the shape getBindingState returns; anything
     * else fails with COMMON_PARAM_ILLEGAL, which needs a non-null callback. INITIAL,
     * NOT_SUPPORTED and UNKNOWN map to Unknown; BOUND to BindOk; NOT_REQUIRED to NotBind; UNBOUND
     * and UN_BOUND_CANNOT_SYNC to NeedBind. A round trip therefore turns NOT_SUPPORTED into
     * INITIAL.
     */
    @Setter("BindingState")
    public void setBindingState(Object[] value, final InnerCallback callback) {

        if (value == null || value.length < 2) {
            callback.onFails(DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        if (!(value[0] instanceof AircraftBindingState) || !(value[1] instanceof String)) {
            callback.onFails(DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        AircraftBindingState bindingState = (AircraftBindingState) value[0];
        FlycPhoneStatus bindingStatus = FlycPhoneStatus.Unknown;

        switch (bindingState) {
            case INITIAL:
            case NOT_SUPPORTED:
            case UNKNOWN:
                bindingStatus = FlycPhoneStatus.Unknown;
                break;
            case BOUND:
                bindingStatus = FlycPhoneStatus.BindOk;
                break;
            case NOT_REQUIRED:
                bindingStatus = FlycPhoneStatus.NotBind;
                break;
            case UNBOUND:
            case UN_BOUND_CANNOT_SYNC:
                bindingStatus = FlycPhoneStatus.NeedBind;
                break;
            default:
                break;
        }

        DataFlycSetGetVerPhone req = new DataFlycSetGetVerPhone();
        req.setCmdType(DataFlycSetGetVerPhone.VerPhoneCmdType.SET);
        req.setPhoneFlag(bindingStatus);
        req.setPhone((String) value[1]);
        req.start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        if (callback != null) {
                            callback.onFails(DJIError.getDJIError(ccode));
                        }
                    }

                    @Override
                    public void onSuccess(Object model) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
    }

    /**
     * Sets the app flag that getRealNameSystemEnabled reads back.
     */
    @Action("RealNameSystemEnabled")
    public void enableRealNameSystem(final InnerCallback callback) {
        DataFlycDetection instance = new DataFlycDetection();
        instance.setSubCmdId(DataFlycDetection.SubCmdId.SetDJIAppFlag).send(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                if (callback != null) {
                    callback.onFails(DJIError.getDJIError(ccode));
                }
            }

            @Override
            public void onSuccess(Object model) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Inside the warning area, NeedLimitFlightHeight becomes true, so setGoHomeAltitude and
     * setMaxFlightHeight reject values above 120. Any other state clears it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIFlyForbidController.AirportWarningAreaTakeoffState takeoffState) {
        if (DJIFlyForbidController.AirportWarningAreaTakeoffState.INSIDE == takeoffState) {
            notifyValueChange(true, convertKey("NeedLimitFlightHeight"));
            DJILog.d("HeightLimit", "INSIDE warning area");
        } else {
            DJILog.d("HeightLimit", "NOT INSIDE warning area");
            notifyValueChange(false, convertKey("NeedLimitFlightHeight"));
        }
    }

    /**
     * Connection and warning level are published for every packet. Airplane states are rebuilt
     * only for a non-empty list, each with a direction from computeRelativeDirection against the
     * last aircraftLocation. An empty list leaves the previous array in the cache.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataADSBGetPushWarning warning) {
        notifyValueChange(warning.isConnectAdsb(), convertKey("AirSenseSystemConnected"));
        notifyValueChange(AirSenseWarningLevel.find(warning.getWarningType()), convertKey("AirSenseSystemWarningLevel"));
        ArrayList<DataADSBGetPushWarning.FlightItem> flightItems = warning.getList();
        if (flightItems.size() > 0) {
            List<AirSenseAirplaneState> airplaneStates = new ArrayList<>();
            for (DataADSBGetPushWarning.FlightItem item : flightItems) {
                AirSenseDirection direction = computeRelativeDirection(item.latitude, item.longitude);
                airplaneStates.add(new AirSenseAirplaneState.Builder().code(item.ICAOAddress)
                        .warningLevel(AirSenseWarningLevel.find(item.warningLevel)).relativeDirection(direction)
                        .heading(item.heading).distance(item.distance).build());
            }
            notifyValueChange(airplaneStates.toArray(new AirSenseAirplaneState[airplaneStates.size()]),
                    convertKey("AirSenseAirplaneStates"));
        }
    }

    /**
     * Empty packets are ignored. TimeNeededToGoHome uses the landing time during AutoLanding and
     * the go-home time otherwise. GoHomeBatteryThreshold, published here by name, is the key that
     * setLandImmediatelyBatteryThreshold reads as its upper bound.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushSmartBattery battery) {
        if(battery.getRecDataLen() !=0){
            notifyValueChange(battery.getGoHomeStatus().value()>0,convertKey("AircraftShouldGoHome"));
            notifyValueChange(battery.getGoHomeBattery(),convertKey("BatteryPercentageNeededToGoHome"));
            notifyValueChange(battery.getGoHomeStatus().value()>0,convertKey("AircraftShouldGoHome"));
            notifyValueChange(battery.getSafeFlyRadius(),convertKey("MaxRadiusAircraftCanFlyAndGoHome"));
            notifyValueChange(battery.getUsefulTime(),convertKey("RemainingFlightTime"));
            if(DataOsdGetPushCommon.getInstance().getFlycState().equals(FLYC_STATE.AutoLanding)){
                notifyValueChange(battery.getLandTime(),convertKey("TimeNeededToGoHome"));
            }else{
                notifyValueChange(battery.getGoHomeTime(),convertKey("TimeNeededToGoHome"));
            }
            notifyValueChange(battery.getLandTime(),convertKey("TimeNeededToLandFromCurrentHeight"));
            notifyValueChangeByName(battery.getLowWarning(),"GoHomeBatteryThreshold");
            notifyValueChangeByName(battery.getSeriousLowWarning(),"LandImmediatelyBatteryThreshold");
            notifyValueChangeByName(battery.getGoHomeBattery(),"BatteryPercentageNeededToGoHome"); //百分比
            notifyValueChangeByName(battery.getLandBattery(),"CurrentLandImmediatelyBattery"); //百分比
        }
    }

    /**
     * Any parameter-hash push refreshes the IMU keys from ParamManager.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushParamsByHash hashValue) {
        updateImuStatesFromHash(hashValue);
    }

    /**
     * Publishes the vision sensor enable flag, and the working flag under IswaypointProtocol.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushAvoid avoid) {
        notifyValueChange(avoid.isVisualSensorEnable(), convertKey("IsVisionSensorEnable"));
        notifyValueChange(avoid.isVisualSensorWork(),convertKey("IswaypointProtocol"));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushAvoidParam avoid) {
        notifyValueChange(avoid.gohomeAvoidEnable(), convertKey("VisionGHAVoidEnabled"));
    }

    /**
     * Each Config* getter reads its value by key name through configParamReader and narrows the
     * Number: RC scales to float, yaw rates to int. The matching setters write through
     * configParamWriter and report no value.
     */
    @Getter("ConfigRcScaleInAvoidance")
    public void getRcScaleInAvoidance(final InnerCallback callback) {
        configParamReader.read("ConfigRcScaleInAvoidance", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.floatValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigRcScaleInAvoidance")
    public void setRcScaleInAvoidance(float value, final InnerCallback callback) {
        configParamWriter.write("ConfigRcScaleInAvoidance", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    /**
     * Reads the raw integer switch and returns it unchanged. The setter writes the given int as
     * is.
     */
    @Getter("Enable1860")
    public void getEnable1860(final InnerCallback callback) {
        final String[] names = {"g_config_airport_limit_cfg_cfg_1860_limit_switch"};
        new DataFlycGetParams().setInfos(names).start(new DataCallback() {
            @Override
            public void onFailure(Ccode ccode) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
            }

            @Override
            public void onSuccess(Object model) {
                ParamInfo paramInfo = ParamManager.read(names[0]);
                CallbackUtils.onSuccess(callback, paramInfo.value.intValue());
            }
        });
    }

    @Setter("Enable1860")
    public void setEnable1860(int value, final InnerCallback callback) {
        final String[] names = {"g_config_airport_limit_cfg_cfg_1860_limit_switch"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Integer.valueOf(value));
        setter.start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });

    }

    @Getter("ConfigRcScaleInNormal")
    public void getRcScaleInNormal(final InnerCallback callback) {
        configParamReader.read("ConfigRcScaleInNormal", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.floatValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigRcScaleInNormal")
    public void setRcScaleInNormal(float value, final InnerCallback callback) {
        configParamWriter.write("ConfigRcScaleInNormal", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Getter("ConfigRcScaleInSport")
    public void getRcScaleInSport(final InnerCallback callback) {
        configParamReader.read("ConfigRcScaleInSport", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.floatValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigRcScaleInSport")
    public void setRcScaleInSport(float value, final InnerCallback callback) {
        configParamWriter.write("ConfigRcScaleInSport", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Getter("ConfigYawRateInAvoidance")
    public void getYawRateInAvoidance(final InnerCallback callback) {
        configParamReader.read("ConfigYawRateInAvoidance", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.intValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigYawRateInAvoidance")
    public void setYawRateInAvoidance(int value, final InnerCallback callback) {
        configParamWriter.write("ConfigYawRateInAvoidance", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Getter("ConfigYawRateInNormal")
    public void getYawRateInNormal(final InnerCallback callback) {
        configParamReader.read("ConfigYawRateInNormal", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.intValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigYawRateInNormal")
    public void setYawRateInNormal(int value, final InnerCallback callback) {
        configParamWriter.write("ConfigYawRateInNormal", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Getter("ConfigYawRateInSport")
    public void getYawRateInSport(final InnerCallback callback) {
        configParamReader.read("ConfigYawRateInSport", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Number result = (Number) obj;
                CallbackUtils.onSuccess(callback, result.intValue());
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    @Setter("ConfigYawRateInSport")
    public void setYawRateInSport(int value, final InnerCallback callback) {
        configParamWriter.write("ConfigYawRateInSport", value, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                CallbackUtils.onSuccess(callback, null);
            }

            @Override
            public void onFailure(DJIError djiError) {
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }

    /**
     * Reads through a merge callback typed as Boolean. The setter writes 1 or 0 from
     * CacheHelper.toBool.
     */
    @Getter("ConfigRTHInCurrentAltitude")
    public void getRthInCurrentAltitude(final InnerCallback callback) {
        configParamReader.read("ConfigRTHInCurrentAltitude",
                CallbackUtils.getFlightControllerDetaultMergeGetCallback(Boolean.class, callback));
    }

    @Setter("ConfigRTHInCurrentAltitude")
    public void setRthInCurrentAltitude(Boolean value, final InnerCallback callback) {
        configParamWriter.write("ConfigRTHInCurrentAltitude",
                CacheHelper.toBool(value) ? 1 : 0,
                CallbackUtils.getFlightControllerDefaultMergeSetCallback(callback));
    }

    /**
     * Allows 15 to 8000 in general and 15 to 80 while a USB Wi-Fi link is connected; 100 passes
     * normally but fails over USB Wi-Fi. Written as a Double.
     */
    @Setter("MaxFlightRadius")
    public void setMaxFlightRadius(double maxRadius, final InnerCallback callback) {
        if (maxRadius < 15 || maxRadius > 8000) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        if (DJIUSBWifiSwitchManager.getInstance().isUsbWifiConnected(null)) {
            if (maxRadius < 15 || maxRadius > 80) {
                CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
                return;
            }
        }
        final String[] names = {"g_config.flying_limit.max_radius_0"};
        DataFlycSetParams setter = new DataFlycSetParams();
        setter.setInfos(names);
        setter.setValue(Double.valueOf(maxRadius));
        setter.start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, DJIFlightControllerError.getDJIError(ccode));
                    }
                });
    }

    /**
     * Needs IsOnBoardSDKAvailable true in the cache (it starts false) and a payload of 1 to 100
     * bytes; 101 bytes fail with COMMON_PARAM_ILLEGAL.
     */
    @Action("SendDataToOnboardSDKDevice")
    public void sendDataToOnboardSdkDevice(final InnerCallback callback, byte[] data) {

        if (!CacheHelper.toBool((Object) CacheHelper.getFlightControllerValue("IsOnBoardSDKAvailable"))) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
            return;
        }

        if (data == null || data.length == 0 || data.length > 100) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        DataFlycSendOnboardData.getInstance()
                .setData(data)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, ccode);
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, null);
                    }
                });
    }

    /**
     * Validates in the caller's terms before any swap: vertical velocity within ±4, vertical
     * position 0 to 500, roll and pitch within ±30 in angle mode or ±15 in velocity mode, yaw
     * within ±180 as an angle or ±100 as an angular velocity. Only the first failing check is
     * reported. It then fills the shared joystick packet and reports success right after start(),
     * without waiting for a reply.
     */
    @Action("SendVirtualStickFlightControlData")
    public void sendVirtualStickData(InnerCallback callback, FlightControlData controlData, VerticalControlMode verticalControlMode, RollPitchControlMode rollPitchControlMode, YawControlMode yawControlMode, FlightCoordinateSystem flightCoordinateSystem, boolean enabled) {
        DataFlycJoystick joyStick = DataFlycJoystick.getInstance();

        if (verticalControlMode.equals(VerticalControlMode.VELOCITY) &&
                (controlData.getVerticalThrottle() < -4 || controlData.getVerticalThrottle() > 4)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        } else if (verticalControlMode.equals(VerticalControlMode.POSITION)
                && (controlData.getVerticalThrottle() < 0 || controlData.getVerticalThrottle() > 500)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        } else if (rollPitchControlMode.equals(RollPitchControlMode.ANGLE)
                && ((controlData.getPitch() < -30 || controlData.getPitch() > 30)
                || controlData.getRoll() < -30 || controlData.getRoll() > 30)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        } else if (rollPitchControlMode.equals(RollPitchControlMode.VELOCITY)
                && (controlData.getPitch() < -15 || controlData.getPitch() > 15 ||
                controlData.getRoll() < -15 || controlData.getRoll() > 15)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        } else if (yawControlMode.equals(YawControlMode.ANGLE)
                && (controlData.getYaw() < -180 || controlData.getYaw() > 180)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        } else if (yawControlMode.equals(YawControlMode.ANGULAR_VELOCITY)
                && (controlData.getYaw() < -100 || controlData.getYaw() > 100)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        // The swap happens after validation, so a throttle of 2 is range-checked as throttle even
        // when it is sent in the yaw field.
        controlData = swapYawAndThrottle(controlData);

        joyStick.setFlag(buildVirtualStickFlag(verticalControlMode, rollPitchControlMode, yawControlMode, flightCoordinateSystem, enabled));
        joyStick.setYaw(controlData.getYaw());
        joyStick.setPitch(controlData.getPitch());
        joyStick.setRoll(controlData.getRoll());
        joyStick.setThrottle(controlData.getVerticalThrottle()).start();
        CallbackUtils.onSuccess(callback, null);
    }

    /**
     * Packs the modes into one byte by shifting and adding: roll-pitch at bit 6, vertical at bit
     * 4, yaw at bit 3, coordinate system at bit 1, and enabled at bit 0. For example, values 1, 1,
     * 0 and 1 with enabled give 64 + 16 + 0 + 2 + 1 = 83.
     */
    private byte buildVirtualStickFlag(VerticalControlMode verticalControlMode, RollPitchControlMode rollPitchControlMode, YawControlMode yawControlMode, FlightCoordinateSystem flightCoordinateSystem, boolean enabled) {
        int flags = 0;

        flags = (byte) (rollPitchControlMode.value() << 6);
        flags = flags + (byte) (verticalControlMode.value() << 4);
        flags = flags + (byte) (yawControlMode.value() << 3);
        flags = flags + (byte) (flightCoordinateSystem.value() << 1);
        flags = flags + (byte) (enabled ? 1 : 0);

        return (byte) flags;
    }

    /**
     * Builds a new object and only reads the caller's. From version 16, for drone type values at
     * or above the threshold type's value except one excluded type, the copy carries yaw in the
     * throttle slot and throttle in the yaw slot: yaw 30 and throttle 2 become yaw 2 and throttle
     * 30.
     */
    private FlightControlData swapYawAndThrottle(FlightControlData virtualStickData) {

        FlightControlData controlData = new FlightControlData(virtualStickData.getPitch(),
                virtualStickData.getRoll(),
                virtualStickData.getYaw(),
                virtualStickData.getVerticalThrottle());

        DroneType droneType = DataOsdGetPushCommon.getInstance().getDroneType();


        if (DataOsdGetPushCommon.getInstance().getFlycVersion() >= 0x10 &&
                droneType.value() >= DroneType.wm220.value() &&
                droneType.value() != DroneType.PM820PRO.value()) {

            controlData.setYaw(virtualStickData.getVerticalThrottle());
            controlData.setVerticalThrottle(virtualStickData.getYaw());
        }

        return controlData;
    }

    /**
     * Maps a mission result byte to an error; any code not listed, including 0, gives null. Both
     * 0x0f and 0xd1 map to MISSION_RESULT_NAVIGATION_IS_NOT_OPEN. Every caller here passes only
     * non-zero results.
     */
    static DJIFlightControllerError toMissionResultError(int result) {
        DJIFlightControllerError error = null;
        switch (result) {
            case 0x01: {
                error = DJIFlightControllerError.MISSION_RESULT_BEGAN;
                break;
            }

            case 0x02: {
                error = DJIFlightControllerError.MISSION_RESULT_CANCELED;
                break;
            }

            case 0x03: {
                error = DJIFlightControllerError.MISSION_RESULT_FAILED;
                break;
            }

            case 0x04: {
                error = DJIFlightControllerError.MISSION_RESULT_TIMEOUT;
                break;
            }

            case 0x05: {
                error = DJIFlightControllerError.MISSION_RESULT_MODE_ERROR;
                break;
            }

            case 0x06: {
                error = DJIFlightControllerError.MISSION_RESULT_GPS_NOT_READY;
                break;
            }

            case 0x07: {
                error = DJIFlightControllerError.MISSION_RESULT_MOTOR_NOT_START;
                break;
            }

            case 0x08: {
                error = DJIFlightControllerError.MISSION_RESULT_TAKEOFF;
                break;
            }

            case 0x09: {
                error = DJIFlightControllerError.MISSION_RESULT_IS_FLYING;
                break;
            }

            case 0x0A: {
                error = DJIFlightControllerError.MISSION_RESULT_NOT_AUTO_MODE;
                break;
            }

            case 0x0B: {
                error = DJIFlightControllerError.MISSION_RESULT_UPLOAD_WAYPOINT_NUM_MAX_LIMIT;
                break;
            }

            case 0x0C: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_UPLOADING;
                break;
            }

            case 0x0D: {
                error = DJIFlightControllerError.MISSION_RESULT_KEY_LEVEL_LOW;
                break;
            }

            case 0x0f: {
                error = DJIFlightControllerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            }

            case 0xa0: {
                error = DJIFlightControllerError.MISSION_RESULT_TOO_CLOSE_TO_HOMEPOINT;
                break;
            }

            case 0xa1: {
                error = DJIFlightControllerError.MISSION_RESULT_IOC_TYPE_UNKNOWN;
                break;
            }

            case 0xa2: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_VALUE_INVALID;
                break;
            }

            case 0xa3: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_LOCATION_INVALID;
                break;
            }

            case 0xa6: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_DIRECTION_UNKNOWN;
                break;
            }

            case 0xa9: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_PAUSED;
                break;
            }

            case 0xaa: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_NOT_PAUSED;
                break;
            }

            case 0xb0: {
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_DISTANCE_TOO_LARGE;
                break;
            }

            case 0xb1: {
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_DISCONNECT_TIME_TOO_LONG;
                break;
            }

            case 0xb2: {
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_GIMBAL_PITCH_ERROR;
                break;
            }

            case 0xc0: {
                error = DJIFlightControllerError.MISSION_RESULT_ALTITUDE_TOO_HIGH;
                break;
            }

            case 0xc1: {
                error = DJIFlightControllerError.MISSION_RESULT_ALTITUDE_TOO_LOW;
                break;
            }

            case 0xc2: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RADIUS_INVALID;
                break;
            }

            case 0xc3: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_SPEED_TOO_LARGE;
                break;
            }

            case 0xc4: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ENTRYPOINT_INVALID;
                break;
            }

            case 0xc5: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_HEADING_MODE_INVALID;
                break;
            }

            case 0xc6: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RESUME_FAILED;
                break;
            }

            case 0xc7: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RADIUS_OVERLIMITED;
                break;
            }

            case 0xc8: {
                error = DJIFlightControllerError.MISSION_RESULT_UNSUPPORTED_NAVIGATION_FOR_THE_PRODUCT;
                break;
            }

            case 0xc9: {
                error = DJIFlightControllerError.MISSION_RESULT_DISTANCE_FROM_MISSION_TARGET_TOO_LONG;
                break;
            }

            case 0xca: {
                error = DJIFlightControllerError.MISSION_RESULT_IN_NOVICE_MODE;
                break;
            }

            case 0xd0: {
                error = DJIFlightControllerError.MISSION_RESULT_RC_MODE_ERROR;
                break;
            }

            case 0xd1: {
                error = DJIFlightControllerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            }

            case 0xd2: {
                error = DJIFlightControllerError.MISSION_RESULT_IOC_WORKING;
                break;
            }

            case 0xd3: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_NOT_INIT;
                break;
            }

            case 0xd4: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_NOT_EXIST;
                break;
            }

            case 0xd5: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_CONFLICT;
                break;
            }

            case 0xd6: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ESTIMATE_TIME_TOO_LONG;
                break;
            }

            case 0xd7: {
                error = DJIFlightControllerError.MISSION_RESULT_HIGH_PRIORITY_MISSION_EXECUTING;
                break;
            }

            case 0xd8: {
                error = DJIFlightControllerError.MISSION_RESULT_GPS_SIGNAL_WEAK;
                break;
            }

            case 0xd9: {
                error = DJIFlightControllerError.MISSION_RESULT_LOW_BATTERY;
                break;
            }

            case 0xda: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_NOT_IN_THE_AIR;
                break;
            }

            case 0xdb: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_PARAM_INVALID;
                break;
            }

            case 0xdc: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_CONDITION_NOT_SATISFIED;
                break;
            }

            case 0xdd: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ACROSS_NOFLYZONE;
                break;
            }

            case 0xde: {
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_NOT_RECORDED;
                break;
            }

            case 0xdf: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_IN_NOFLYZONE;
                break;
            }

            case 0xe0: {
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_INFO_INVALID;
                break;
            }

            case 0xe1: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_INFO_INVALID;
                break;
            }

            case 0xe2: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_TRACE_TOO_LONG;
                break;
            }

            case 0xe3: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_TOTAL_TRACE_TOO_LONG;
                break;
            }

            case 0xe4: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_INDEX_OVERRANGE;
                break;
            }

            case 0xe5: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_CLOSE;
                break;
            }

            case 0xe6: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_LONG;
                break;
            }

            case 0xe7: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DAMPING_CHECK_FAILED;
                break;
            }

            case 0xe8: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_ACTION_PARAM_INVALID;
                break;
            }

            case 0xe9: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_UPLOADING;
                break;
            }

            case 0xea: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_MISSION_INFO_NOT_UPLOADED;
                break;
            }

            case 0xeb: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_UPLOAD_NOT_COMPLETE;
                break;
            }

            case 0xec: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_REQUEST_IS_RUNNING;
                break;
            }

            case 0xed: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_NOT_RUNNING;
                break;
            }

            case 0xee: {
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_IDLE_VELOCITY_INVALID;
                break;
            }

            case 0xf0: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_TAKINGOFF;
                break;
            }

            case 0xf1: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_LANDING;
                break;
            }

            case 0xf2: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_GOINGHOME;
                break;
            }

            case 0xf3: {
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_STARTING_MOTOR;
                break;
            }

            case 0xf4: {
                error = DJIFlightControllerError.MISSION_RESULT_WRONG_CMD;
                break;
            }

            case 0xff: {
                error = DJIFlightControllerError.MISSION_RESULT_UNKNOWN;
                break;
            }
            default: break;
        }

        return error;
    }

    /**
     * Sends ForceLanding and passes the reply model to the callback, under the cache action
     * confirmLanding.
     */
    @Action("confirmLanding")
    public void forceLanding(final InnerCallback callback) {
        DataFlycFunctionControl.getInstance()
                .setCommand(FLYC_COMMAND.ForceLanding)
                .start(new DataCallback() {
                    @Override
                    public void onFailure(Ccode ccode) {
                        CallbackUtils.onFailure(callback, ccode);
                    }

                    @Override
                    public void onSuccess(Object model) {
                        CallbackUtils.onSuccess(callback, model);
                    }
                });
    }

    /**
     * Counts down three runs, then cancels itself and its timer and publishes RealNameSupported as
     * false. checkRealNameSupport schedules it every second.
     */
    class RealNameCheckTimerTask extends TimerTask {
        int retryCount = 3;

        @Override
        public void run() {
            if (retryCount > 0) {
                retryCount--;
            } else {
                if (realNameCheckTask != null) {
                    realNameCheckTask.cancel();
                }
                if (realNameCheckTimer != null) {
                    realNameCheckTimer.cancel();
                }
                notifyValueChange(false, convertKey("RealNameSupported"));
            }
        }
    }
}
