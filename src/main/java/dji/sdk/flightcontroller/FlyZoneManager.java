/*
 * Connects flight-controller pushes, the phone-side fly-zone database and SDK callers for no-fly
 * and warning zones. Event-bus handlers on background threads receive position, forbid-status,
 * limit-update and airport-warning events. They update the cached aircraft position and limit
 * states, decide when nearby zone data must be reloaded, and report FlyZoneState changes through
 * one registered callback. A limit-update request gathers nearby non-warning zones and sends them
 * to the flight controller in frames of five, one after another, through a handler on a background
 * looper. Reloads are spaced by aircraftLatLast/aircraftLonLast and kept apart by the controller's
 * isCheckingData flag. Public methods query zones, unlock records, individual unlock licenses and
 * GEO settings kept in shared preferences, and destroy() must be called to unregister.
 */
package dji.sdk.flightcontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import dji.common.error.DJIError;
import dji.common.error.DJIGeoError;
import dji.common.flightcontroller.flyzone.FlyZoneDatabaseState;
import dji.common.flightcontroller.flyzone.FlyZoneGEOCategory;
import dji.common.flightcontroller.flyzone.FlyZoneInformation;
import dji.common.flightcontroller.flyzone.FlyZoneReason;
import dji.common.flightcontroller.flyzone.FlyZoneShape;
import dji.common.flightcontroller.flyzone.FlyZoneState;
import dji.common.flightcontroller.flyzone.FlyZoneType;
import dji.common.flightcontroller.flyzone.IndividualUnlockZone;
import dji.common.flightcontroller.flyzone.SubFlyZoneInformation;
import dji.common.flightcontroller.flyzone.SubFlyZoneShape;
import dji.common.model.LocationCoordinate2D;
import dji.common.product.Model;
import dji.common.remotecontroller.RCMode;
import dji.common.util.CallbackUtils;
import dji.common.util.CommonCallbacks;
import dji.common.util.LocationUtils;
import dji.gs.models.DjiLatLng;
import dji.internal.SerialNumberProvider;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.geofeature.flyforbid.FlyZoneDBController;
import dji.internal.geofeature.flyforbid.FlyforbidDataUpdateManager;
import dji.internal.geofeature.flyforbid.Utils;
import dji.internal.geofeature.flyforbid.flyunlimit.DJIFlyUnlimitManager;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.DJIUnlimitCallback;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.GetUnlockListCallback;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.UnlockListItem;
import dji.internal.geofeature.flyforbid.jsonbean.UnlockDetailShowItem;
import dji.internal.logics.DJIWhiteListManager;
import dji.internal.logics.whitelist.licenses.LicenseType;
import dji.internal.logics.whitelist.licenses.WhiteListLicense;
import dji.internal.util.DebugLogHelper;
import dji.internal.util.FlyZoneUtil;
import dji.log.DJILog;
import dji.logic.geo.AirmapSupport;
import dji.logic.manager.DJIUSBWifiSwitchManager;
import dji.midware.callback.SendCallback;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.forbid.DJIFlightLimitAreaModel;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.DJISetFlyForbidAreaModel;
import dji.midware.data.forbid.FlyForbidProtocol;
import dji.midware.data.forbid.UnlimitAreaRecordElement;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyForbidElementAirMap;
import dji.midware.data.forbid.model.FlyfrbPolygonItem;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.manager.P3.DJIProductManager;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.data.model.P3.DataFlycGetPushForbidStatus;
import dji.midware.data.model.P3.DataFlycGetPushRequestLimitUpdate;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.DataOsdGetPushHome;
import dji.midware.data.model.P3.DataRcSetMaster;
import dji.midware.data.model.P3.FcVersionPush;
import dji.midware.data.model.P3.SetFlyForbidAreaRequest;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.LooperProvider;
import dji.midware.util.PreferencesHelper;
import dji.sdk.products.HandHeld;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.CacheListenerHelper;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.listener.DJISetCallback;
import dji.sdksharedlib.store.DJISDKCacheParamValue;
import dji.sdksharedlib.util.DateFormatter;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class FlyZoneManager implements DJIParamAccessListener {

    /**
     * Shared-preference keys. CURRENT_FC_DATABASE_VERSION and DATABASE_UPDATE_STATUS are only read
     * in this class, in getDatabaseState; USE_1860 is written when a forbid-status push reports
     * that database.
     */
    private static final String CURRENT_FC_DATABASE_VERSION = "key_current_fc_database_version";
    private static final String DATABASE_VERSION = "database_version";
    private static final String DATABASE_UPDATE_STATUS = "database_update_status";
    private static final String KEY_SUPPORT_AIRMAP_COUNTRY = "key_support_airmap_country";
    private static final String USE_1860 = "key_use_1860";
    /**
     * Message ids for flyForbidSendHandler. Both reset ids re-run checkWarningFly, which re-reads
     * the heights and applies the cap again. All ids share one handler, so they must stay distinct
     * from SEND_NEXT_PACKAGE and the other ids below.
     */
    private static final int MSG_ID_RESET_MAXHEIGHT = 3;
    private static final int MSG_ID_RESET_GO_HOME_HEIGHT = 4;
    private static final int MSG_RELOAD_FLYFORBID_DATA = 5;
    /**
     * Delay in milliseconds before a failed height write is retried through the handler.
     */
    private static final long DELAY_RESET = 200;
    private static final String SP_KEY_AIRMAP_API_KEY = "sp_key_airmap_api_key";
    private static final String IS_GEO_SYSTEM_SUPPORTED = "geo_system_flag";
    private static final String IS_GEO_SYSTEM_ENABLED = "geo_system_enabled_flag";
    /**
     * Two reference points. In simulator mode getFlyZonesInSurroundingArea accepts the aircraft
     * only within VALID_ZONE_RADIUS of at least one of them.
     */
    private static final double AVALIABLE_PA_LATITUDE_IN_SIMULATOR = 37.460484;
    private static final double AVALIABLE_PA_LONGITUDE_IN_SIMULATOR = -122.115312;
    private static final double AVALIABLE_SZ_LATITUDE_IN_SIMULATOR = 22.5726;
    private static final double AVALIABLE_SZ_LONGITUDE_IN_SIMULATOR = 113.8124499;
    /**
     * Cap for both the maximum flight height and the go-home height while taking off inside an
     * airport warning area. The max height is compared to it only after
     * FlyZoneUtil.transformLimitHeight.
     */
    private static final float AIRPORT_WARNING_MAX_HEIGHT = 120;//m
    /**
     * Areas per frame sent to the flight controller. For example, 12 areas give ceil(12 / 5) = 3
     * frames, with indices 0, 1 and 2.
     */
    private static final int MAX_FRAG_SIZE = 5;
    /**
     * Message ids for the same handler. Only SEND_NEXT_PACKAGE has its own case; the others fall
     * to default.
     */
    private static final int SEND_NEXT_PACKAGE = 0;
    private static final int RESET_UPLOAD_FLAG = 1;
    private static final int GET_FLYC_SN = 2;
    /**
     * Metres. Serves as the largest radius getFlyZone accepts and as the radius around each
     * simulator reference point.
     */
    private static final int VALID_ZONE_RADIUS = 50000;

    /**
     * These values come from the native library when the class loads. AES_KEY is passed to the
     * JSON importer when the "airmap" database is empty.
     */
    private static final String AES_KEY = SDKRelativeJNI.native_getGeoAESKeys();
    private static final String MOBILE_UNLOCK_AREAS = SDKRelativeJNI.native_getGeoMobileUnlockAreasUrl();
    private static final String UPDATE_AIRMAP_DATA_URL = SDKRelativeJNI.native_getGeoAirmapDataUrl();
    private static final String FLY_FORBID_UPDATE_URL = SDKRelativeJNI.native_getGeoFlyForbidUrl();
    private static final String NO_FLY_ZONE_PARAMS = SDKRelativeJNI.native_getGeoNoFlyZonesUrl();

    private static final boolean DEFAULT_GEO_SYSTEM_FLAG = true;

    private static String ANDROID_KEY = SDKRelativeJNI.native_getGeoAndroidKey();
    private static String AIRMAP_API_KEY = SDKRelativeJNI.native_getGeoAirmapApiKey();

    /**
     * Latest limit-area models taken from a forbid-status push.
     */
    private ArrayList<DJIFlightLimitAreaModel> limitAreaModelsPush;

    /**
     * Position from the most recent OSD common push. runnablePushFlyforbidData, handleMotorAction
     * and the limit-update check read it later, so they see whatever the last push wrote.
     */
    private double aircraftLat;
    private double aircraftLon;

    /**
     * Reference point of the last warning-area evaluation. The pair -1/-1 means there is none yet,
     * which forces the next checkWarningState to evaluate. A successful zone reload resets it to
     * -1/-1.
     */
    private double lastCheckWarningLat = -1;
    private double lastCheckWarningLng = -1;

    /**
     * Warning state and area id from the previous evaluation. IN_WARNING_ZONE is reported only
     * when either one changes.
     */
    private FlyForbidProtocol.DJIWarningAreaState curWarningState = FlyForbidProtocol.DJIWarningAreaState.None;
    private FlyForbidProtocol.DJIWarningAreaState preWarningState = FlyForbidProtocol.DJIWarningAreaState.None;
    private int curWarnAreaId = -1;

    /**
     * Field initialisers run before the constructor body, so the SDK manager's context must
     * already be set when this class is built.
     */
    private FinalDb finalDb = DJIFlyForbidController.getInstance(DJISDKManager.getInstance().getContext()).getDb();
    private Context context = DJISDKManager.getInstance().getContext();
    /**
     * Stays empty until the cache delivers InternalSerialNumber. While it is empty, the OSD and
     * limit-update handlers do nothing.
     */
    private String serialNumber = "";
    private DJISDKCacheKey mKeyMaxHeight = null;
    private DJISDKCacheKey keyRcMode = null;
    private DJISDKCacheKey keyGoHomeHeight = null;
    /**
     * RC mode converted from the cache value in onValueChange.
     */
    private DataRcSetMaster.MODE rcMode;
    /**
     * Last motor-start failure cause, kept so a repeated cause is not reported again.
     */
    private DataOsdGetPushCommon.MotorStartFailedCause curMotorStartFailedCause;
    /**
     * has1860 flag from the previous reload decision. A change in that flag requests
     * REFRESH_CACHE.
     */
    private boolean mHas1860Data = false;

    /**
     * Reads aircraftLat/aircraftLon when the thread runs, not when it is created, so it checks the
     * latest known position.
     */
    private Runnable runnablePushFlyforbidData = new Runnable() {

        @Override
        public void run() {
            readNPushFlyforbidData(aircraftLat, aircraftLon);
        }
    };

    /**
     * At most one reader thread is started at a time. The OSD handler creates a new one only after
     * this one has finished.
     */
    private Thread pushFlyforbidDataThread;

    /**
     * Latest area state and action event from a forbid-status push. Both are null until the first
     * push arrives.
     */
    private DataFlycGetPushForbidStatus.DJIFlightLimitAreaState LimitAreaState;

    private DataFlycGetPushForbidStatus.DJIFlightLimitActionEvent LimitActionState;

    /**
     * The only listener for zone state. It is called from event-bus background threads, the
     * handler looper and worker threads.
     */
    private FlyZoneState.Callback flyZoneStateCallback;

    /**
     * Fallback max height for checkWarningFly when the cache holds no value. onValueChange keeps
     * it current.
     */
    private float currentMaxHeight;
    /**
     * Cycles through 1 to 7 and back to 0 on every forbid-state check.
     */
    private int checkFlyStateCount = 0;
    private DJIParamAccessListener paramAccessListener;

    /**
     * True while a frame to the flight controller waits for its reply. newSendFlyForbidDataToMc
     * refuses to start another until a callback clears it.
     */
    private boolean isSendingToMc = false;
    /**
     * Set when a limit update cannot be sent because the motors are running, or when a type 0x1D
     * area is skipped in the air. The next OSD push with motors stopped re-posts the limit update.
     */
    private boolean needUploadTFRLater = false;
    /**
     * Position of the last successful zone check. The pair -1/-1 forces a new check, and a failed
     * frame send resets it to that.
     */
    private double aircraftLatLast = -1.0;
    private double aircraftLonLast = -1.0;
    /**
     * Index of the next frame to send. Each successful frame increments it, and a new limit update
     * resets it to 0.
     */
    private int sendIndex = 0;

    /**
     * setLimitAreaLists holds every area to send, at most 100. sendLimitAreaLists holds the slice
     * for the current frame and is null for the closing frame.
     */
    private ArrayList<DJISetFlyForbidAreaModel> setLimitAreaLists = new ArrayList<>();
    private ArrayList<DJISetFlyForbidAreaModel> sendLimitAreaLists = new ArrayList<>();

    /**
     * Last state and event already acted on, so each change is reported once.
     */
    private DataFlycGetPushForbidStatus.DJIFlightLimitAreaState LastForbidAreaStatus;
    private DataFlycGetPushForbidStatus.DJIFlightLimitActionEvent LastForbidActionState;

    /**
     * Runs on the background looper, so frame sends, height retries and reloads are handled one at
     * a time in posting order.
     */
    private Handler flyForbidSendHandler = new Handler(LooperProvider.getBackgroundLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_NEXT_PACKAGE:
                    // sendIndex has already been advanced by the previous frame's success
                    // callback, so this sends the next slice.
                    newSendFlyForbidDataToMc(sendIndex);
                    break;
                case MSG_ID_RESET_GO_HOME_HEIGHT:
                case MSG_ID_RESET_MAXHEIGHT:
                    checkWarningFly();
                    break;
                case MSG_RELOAD_FLYFORBID_DATA:
                    // The position is read when the message is handled, not when it was posted, up
                    // to one second later. The refresh state travels in msg.obj.
                    double lat = DataOsdGetPushCommon.getInstance().getLatitude();
                    double lng = DataOsdGetPushCommon.getInstance().getLongitude();
                    DJIFlyForbidController.RefreshFlyfrbDataState state = (DJIFlyForbidController.RefreshFlyfrbDataState) msg.obj;
                    readNPushFlyforbidData(lat, lng, state);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    private FlyforbidDataUpdateManager dataUpdateManager;

    private boolean curMotorUp = false;

    private DJISDKCacheKey.Builder builder;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    /**
     * Sets up the shared controllers, registers for events, builds the cache keys and starts
     * listening for the serial number. Each instance must later be released with destroy().
     */
    public FlyZoneManager(Context context) {
        dataUpdateManager = new FlyforbidDataUpdateManager(context);
        // Registration is skipped if this object is already registered, so the same subscriber is
        // never added twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // These singletons are created here with a context; later code in this class calls the
        // no-argument getInstance().
        DJIFlyUnlimitManager.getInstance(context);
        DJIFlyForbidController.getInstance(context);
        DJIFlyForbidController.getInstance().setSDKLogic(true);
        DJIWhiteListManager.init(context);
        // Default search radius in metres. getFlyZone overwrites this static with its own radius.
        FlyForbidProtocol.SEARCH_RADIUS = 20000;
        builder = new DJISDKCacheKey.Builder();
        sharedPref = PreferencesHelper.getSharedPreferences(DJISDKManager.getInstance().getContext());
        editor = sharedPref.edit();

        // The keys must exist before listenForKeys below, or it would be handed null keys.
        initCacheKeys();

        // Max-height and RC-mode changes arrive in this class's own onValueChange.
        CacheListenerHelper.listenForKeys(this, new DJISDKCacheKey[]{keyRcMode, mKeyMaxHeight});
        CacheListenerHelper.listenForKey(paramAccessListener, "ModelName");
        CacheListenerHelper.fetchKey(paramAccessListener, "SerialNumber");

        paramAccessListener = new DJIParamAccessListener() {
            @Override
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                if (newValue != null && newValue.getData() != null) {
                    // Any non-null value is stored as the serial number. Replaying the current OSD
                    // push starts position handling at once instead of waiting for the next push.
                    serialNumber = (String) newValue.getData();
                    onEvent3BackgroundThread(DataOsdGetPushCommon.getInstance());
                } else if (key != null && key.getParamName().equals("ModelName") && newValue != null && newValue.getData() != null
                        && newValue.getData() != Model.OSMO && newValue.getData() != Model.OSMO_PLUS && newValue.getData() != Model.OSMO_PRO
                        && newValue.getData() != Model.OSMO_RAW && newValue.getData() != Model.OSMO_MOBILE) {
                    // For a model outside the listed OSMO variants, pushes the server whitelist to
                    // the aircraft, but only with a serial number, a valid token and a whitelist
                    // manager present.
                    final String serialNumber = SerialNumberProvider.getInstance().getSerialNumber();
                    final String token = Utils.getUserToken();
                    if (!TextUtils.isEmpty(serialNumber) && Utils.isAccountInfoValid(token) && DJIWhiteListManager.getInstance() != null) {
                        DJIWhiteListManager.getInstance().syncServerWhiteListToAircraft(serialNumber, token, false, null);
                    }
                }
            }
        };

        // The internal serial number of flight controller 0 goes to paramAccessListener, which
        // fills serialNumber.
        DJISDKCache.getInstance().startListeningForUpdates(builder
                .component("FlightController")
                .index(0)
                .param("InternalSerialNumber")
                .build(), paramAccessListener, false);
    }

    /**
     * Passing null stops all zone-state reports.
     */
    public void setFlyZoneStateCallback(@Nullable FlyZoneState.Callback flyZoneStateCallback) {
        this.flyZoneStateCallback = flyZoneStateCallback;
    }

    /**
     * Writes the new max height. When it is below the current go-home height, it also writes the
     * go-home height after the max height succeeds. For example, height 120 with go-home 150 sets
     * both to 120, while go-home 100 changes only the max. A failed write schedules
     * checkWarningFly again after DELAY_RESET.
     */
    private void changeLimitHeight(final float height) {
        int goHomeHeight = DataOsdGetPushHome.getInstance().getGoHomeHeight();
        DJILog.d("HeightLimit", "changeLimitHeight: attitude: " + goHomeHeight);
        if (height < goHomeHeight) {
            DJILog.d("HeightLimit", "changeLimitHeight: 1");
            DJISDKCache.getInstance().setValue(mKeyMaxHeight, height, new DJISetCallback() {
                @Override
                public void onSuccess() {
                    DJILog.d("HeightLimit", "changeLimitHeight successful");
                    // Done only after the max height is accepted, so go-home is never lowered
                    // while the old max still applies.
                    DJISDKCache.getInstance().setValue(keyGoHomeHeight, height, new DJISetCallback() {
                        @Override
                        public void onSuccess() {
                            DJILog.d("HeightLimit", "changeLimitGoHomeHeight successful");
                        }

                        @Override
                        public void onFails(DJIError error) {
                            DJILog.d("HeightLimit", "changeLimitGoHomeHeight failed");
                            flyForbidSendHandler.sendEmptyMessageDelayed(MSG_ID_RESET_GO_HOME_HEIGHT, DELAY_RESET);
                        }
                    });
                }

                @Override
                public void onFails(DJIError error) {
                    flyForbidSendHandler.sendEmptyMessageDelayed(MSG_ID_RESET_MAXHEIGHT, DELAY_RESET);
                }
            });
        } else {
            DJILog.d("HeightLimit", "changeLimitHeight: " + mKeyMaxHeight.getName());
            DJISDKCache.getInstance().setValue(mKeyMaxHeight, height, new DJISetCallback() {
                @Override
                public void onSuccess() {
                    DJILog.d("HeightLimit", "changeLimitHeight successful");
                }

                @Override
                public void onFails(DJIError error) {
                    DJILog.d("HeightLimit", "changeLimitHeight failed: " + error.getDescription());
                    flyForbidSendHandler.sendEmptyMessageDelayed(MSG_ID_RESET_MAXHEIGHT, DELAY_RESET);
                }
            });
        }
    }

    /**
     * Reports NEAR_RESTRICTED_ZONE for a Collision event unless the previous event's value is 2,
     * then remembers it. Any other event is only recorded. The switch needs LimitActionState to be
     * non-null.
     */
    private void checkFlyForbidAction() {
        if (checkFlyStateCount == 0) {
        }
        DataFlycGetPushForbidStatus.DJIFlightLimitActionEvent currentState = LimitActionState;
        switch (currentState) {
            case Collision:
                if (LastForbidActionState.value() != 2) {
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.NEAR_RESTRICTED_ZONE);
                    }
                    LastForbidActionState = currentState;
                }
                break;
            default:
                LastForbidActionState = currentState;
                break;
        }
    }

    /**
     * Reports only when the area state differs from the last one seen. InnerLimit is reported only
     * when groundOrSky() returns 2, the value setGEOSystemEnabled treats as airborne. The other
     * states are reported whatever the flight status.
     */
    private void checkFlyForbidState() {
        checkFlyStateCount++;
        if (checkFlyStateCount == 8) {
            checkFlyStateCount = 0;
        }
        if (LastForbidAreaStatus != LimitAreaState) {
            LastForbidAreaStatus = LimitAreaState;
            NFZLogUtil.LOGD("in checkFlyForbidState: " + LimitAreaState);
            switch (LastForbidAreaStatus) {
                case NearLimit:
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.NEAR_RESTRICTED_ZONE);
                    }
                    break;
                case InHalfLimit:
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.IN_RESTRICTED_ZONE);
                    }
                    break;
                case InnerLimit:
                    if (DataOsdGetPushCommon.getInstance().groundOrSky() == 2 && flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.IN_RESTRICTED_ZONE);
                    }
                    break;
                case InnerUnLimit:
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.IN_RESTRICTED_ZONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only while the takeoff state is INSIDE. It takes the max height from the cache, or
     * currentMaxHeight if the cache is empty, and converts it for the product's height type. If
     * the result is above 120 it is lowered, and a cached go-home height above 120 is set to 120.
     * The cache values are cast straight to float.
     */
    private void checkWarningFly() {
        if (DJIFlyForbidController.getInstance().getAirportWarningAreaTakeoffState()
                == DJIFlyForbidController.AirportWarningAreaTakeoffState.INSIDE) {
            DJILog.d("HeightLimit", "check warning fly and reset max high");
            DJISDKCacheParamValue cacheParamValue = DJISDKCache.getInstance().getAvailableValue(mKeyMaxHeight);
            float maxHeight = currentMaxHeight;
            if (cacheParamValue != null) {
                maxHeight = (float) cacheParamValue.getData();
            }
            DJILog.d("HeightLimit", "current maxHeight: " + maxHeight);
            float transformMaxHeight = FlyZoneUtil.transformLimitHeight(
                    DJIUSBWifiSwitchManager.getInstance().getHeightType(DJIProductManager.getInstance().getProductType()), (int) maxHeight);
            // For example, a cached 500 that transforms to above 120 calls changeLimitHeight(120).
            // changeLimitHeight may also lower go-home, so the go-home check below can find it
            // already capped.
            if (transformMaxHeight > AIRPORT_WARNING_MAX_HEIGHT) {
                changeLimitHeight(AIRPORT_WARNING_MAX_HEIGHT);
            }

            DJISDKCacheParamValue cacheParamValue1 = DJISDKCache.getInstance().getAvailableValue(keyGoHomeHeight);
            if (cacheParamValue1 != null) {
                if ((float) cacheParamValue1.getData() > AIRPORT_WARNING_MAX_HEIGHT) {
                    DJISDKCache.getInstance().setValue(keyGoHomeHeight, AIRPORT_WARNING_MAX_HEIGHT,
                            new DJISetCallback() {
                                @Override
                                public void onSuccess() {
                                    DJILog.d("HeightLimit", "changeLimitGoHomeHeight successful");
                                }

                                @Override
                                public void onFails(DJIError error) {
                                    DJILog.d("HeightLimit", "changeLimitGoHomeHeight failed");
                                    flyForbidSendHandler.sendEmptyMessageDelayed(MSG_ID_RESET_GO_HOME_HEIGHT, DELAY_RESET);
                                }
                            });
                }
            }
        }
    }

    /**
     * Runs only while the area state is None or InnerUnLimit. With valid coordinates it updates
     * the airport-warning state on every push, but looks up warning areas only on the first check
     * or after moving at least 30 m. For example, after a check here, a push 20 m away skips the
     * lookup and one 35 m away runs it and moves the reference point.
     */
    private void checkWarningState() {
        DJILog.d("HeightLimit", "checkWarningState");
        if ((LimitAreaState == DataFlycGetPushForbidStatus.DJIFlightLimitAreaState.None) ||
                (LimitAreaState == DataFlycGetPushForbidStatus.DJIFlightLimitAreaState.InnerUnLimit)) {
            boolean needCheckWarning = false;
            double curLat = DataOsdGetPushCommon.getInstance().getLatitude();
            double curLng = DataOsdGetPushCommon.getInstance().getLongitude();
            DJILog.d("HeightLimit", "curLat and curLng: " + curLat + " , " + curLng);
            if (FlyZoneUtil.checkLatitude(curLat) && FlyZoneUtil.checkLongitude(curLng)) {
                // Called on every valid push, before the 30 m filter, so the takeoff state stays
                // current even when the warning lookup is skipped.
                DJIFlyForbidController.getInstance().handleAirportWarningState();
                if (lastCheckWarningLat == -1 && lastCheckWarningLng == -1) {
                    needCheckWarning = true;
                } else {
                    float[] dis = new float[1];
                    Location.distanceBetween(lastCheckWarningLat, lastCheckWarningLng,
                            curLat, curLng, dis);
                    if (dis[0] >= 30) {
                        needCheckWarning = true;
                    }
                }
                if (needCheckWarning) {
                    lastCheckWarningLat = curLat;
                    lastCheckWarningLng = curLng;
                    // A strong warning area reports straight away when groundOrSky() is 2 and
                    // skips the state tracking below.
                    if (DJIFlyForbidController.getInstance().isInStrongWarningArea(curLat, curLng) && DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
                        if (flyZoneStateCallback != null) {
                            flyZoneStateCallback.onUpdate(FlyZoneState.IN_WARNING_ZONE);
                        }
                    } else {
                        FlyForbidProtocol.DJIWarningAreaState state = DJIFlyForbidController.getInstance().handleWarningArea(curLat, curLng);
                        FlyForbidElement warningEle = DJIFlyForbidController.getInstance().getCurWarningArea();
                        NFZLogUtil.LOGD("DataFlycGetPushForbidStatus warning state: " + state);
                        // Needs a current warning element, and a change in either the state or the
                        // area id. The report is then suppressed when the new state is None or the
                        // previous state was InnerLimit.
                        if (warningEle != null && (state != curWarningState || (curWarnAreaId != warningEle.area_id))) {
                            curWarnAreaId = warningEle.area_id;
                            preWarningState = curWarningState;
                            curWarningState = state;
                            if (!(curWarningState.equals(FlyForbidProtocol.DJIWarningAreaState.None)
                                    || preWarningState.equals(FlyForbidProtocol.DJIWarningAreaState.InnerLimit))) {
                                NFZLogUtil.LOGD("DataFlycGetPushForbidStatus warningEle id: " + warningEle.area_id);
                                if (flyZoneStateCallback != null) {
                                    flyZoneStateCallback.onUpdate(FlyZoneState.IN_WARNING_ZONE);
                                }
                            }
                        }
                    }
                }
            } else {
                DJILog.d("HeightLimit", "DataFlycGetPushForbidStatus coord invalid");
                DebugLogHelper.Log("", "DataFlycGetPushForbidStatus coord invalid");
            }
        } else {
            DJILog.d("HeightLimit", "LimitAreaState: " + LimitAreaState + " and return");
        }
    }

    /**
     * Ignores a null callback. It rejects a radius outside 0 to 50000 m or invalid coordinates,
     * then does the lookup on a new thread. An empty database dispatches NO_DATA_IN_DATABASE and
     * starts an import, and the method then still dispatches the converted result list.
     */
    private void getFlyZone(final double latitude, final double longitude, final double radius,
                            final CommonCallbacks.CompletionCallbackWith<ArrayList<FlyZoneInformation>> callback) {
        if (callback == null) {
            return;
        }
        if (radius < 0 || radius > VALID_ZONE_RADIUS || !LocationUtils.checkValidGPSCoordinate(latitude, longitude)) {
            SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                DJIFlyForbidController.getInstance(DJISDKManager.getInstance().getContext());
                // Sets the shared static radius, which remains in effect for later checks after
                // this call.
                FlyForbidProtocol.SEARCH_RADIUS = radius;
                // Uses the "airmap" source when the stored supported flag (default true) and
                // AirmapSupport.isSupported() both hold, and also marks GEO as enabled. Otherwise
                // it uses the "dji" source without touching the enabled flag.
                if (sharedPref.getBoolean(IS_GEO_SYSTEM_SUPPORTED, DEFAULT_GEO_SYSTEM_FLAG)
                        && AirmapSupport.isSupported()) {
                    PreferencesHelper.putString(context, "key_fly_forbid_data_source", "airmap");
                    editor.putBoolean(IS_GEO_SYSTEM_ENABLED, true);
                    editor.commit();
                    if (DJIFlyForbidController.getInstance().getDataSize(true) == 0) {
                        DebugLogHelper.Log("GetFlyZone", "No data in the Airmap database");
                        SDKCallbackDispatcher.dispatch(callback, DJIGeoError.NO_DATA_IN_DATABASE);
                        FlyZoneDBController.getInstance().initJsonAirmap(finalDb, AES_KEY);
                    }
                } else {
                    PreferencesHelper.putString(context, "key_fly_forbid_data_source", "dji");
                    if (DJIFlyForbidController.getInstance().getDataSize(false) == 0) {
                        DebugLogHelper.Log("GetFlyZone", "No data in the dji database");
                        SDKCallbackDispatcher.dispatch(callback, DJIGeoError.NO_DATA_IN_DATABASE);
                        FlyZoneDBController.getInstance().initDJIData(finalDb);
                    }
                }
                String userEmail = Utils.getUserEmail();
                DJIFlyForbidController.getInstance().getUnlimitAreaRecordElementsFromDataBase(userEmail);
                // The reply is the controller's current check result converted element by element.
                // A null result gives an empty list.
                List<FlyForbidElement> result = DJIFlyForbidController.getInstance().getCheckResult();
                ArrayList<FlyZoneInformation> geoElements = new ArrayList<>();
                if (result != null) {
                    for (FlyForbidElement e : result) {
                        NFZLogUtil.LOGD("add geo element");
                        geoElements.add(translateForbidElement(e));
                    }
                }
                SDKCallbackDispatcher.dispatch(callback, geoElements);
            }
        };
        new Thread(mRunnable).start();
    }

    /**
     * True only when the aircraft is more than VALID_ZONE_RADIUS from both simulator reference
     * points.
     */
    private boolean isAircraftCoordinateNotInValidZone() {
        double aircraftLatitude = DataOsdGetPushCommon.getInstance().getLatitude();
        double aircraftLongitude = DataOsdGetPushCommon.getInstance().getLongitude();

        double distanceToPA = LocationUtils.getDistanceInMeterFromTwoGPSLocations(aircraftLatitude, aircraftLongitude, AVALIABLE_PA_LATITUDE_IN_SIMULATOR, AVALIABLE_PA_LONGITUDE_IN_SIMULATOR);
        double distanceToSZ = LocationUtils.getDistanceInMeterFromTwoGPSLocations(aircraftLatitude, aircraftLongitude, AVALIABLE_SZ_LATITUDE_IN_SIMULATOR, AVALIABLE_SZ_LONGITUDE_IN_SIMULATOR);

        boolean isNotInValidZone = distanceToPA > VALID_ZONE_RADIUS
                && distanceToSZ > VALID_ZONE_RADIUS;
        return isNotInValidZone;
    }

    private boolean isInSimulatorMode() {
        if (DataOsdGetPushHome.getInstance().isFlycInSimulationMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the failure cause changes to FlyForbiddenError it reports IN_RESTRICTED_ZONE and
     * returns, skipping the motor-start check for this push. Otherwise a motor start reports
     * NEAR_RESTRICTED_ZONE in NearLimit or InHalfLimit. A motor start inside a strong warning area
     * with valid coordinates reports IN_WARNING_ZONE instead.
     */
    private void handleMotorAction(DataOsdGetPushCommon.MotorStartFailedCause failedCause, boolean currentMotorUp) {
        if (curMotorStartFailedCause != failedCause) {
            curMotorStartFailedCause = failedCause;
            if (failedCause == DataOsdGetPushCommon.MotorStartFailedCause.FlyForbiddenError) {
                if (FlyZoneUtil.checkLatitude(aircraftLat) && FlyZoneUtil.checkLongitude(aircraftLon)
                        && DJIFlyForbidController.getInstance().checkAreaNumAround(aircraftLat, aircraftLon) > 0) {
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.IN_RESTRICTED_ZONE);
                    }
                }
                if (flyZoneStateCallback != null) {
                    flyZoneStateCallback.onUpdate(FlyZoneState.IN_RESTRICTED_ZONE);
                }
                return;
            }
        }
        // Only the change from stopped to running triggers a report; a motor stop is just
        // recorded.
        if (currentMotorUp != this.curMotorUp) {
            this.curMotorUp = currentMotorUp;
            if (this.curMotorUp) {
                if (LimitActionState != null && (LimitAreaState.equals(DataFlycGetPushForbidStatus.DJIFlightLimitAreaState.NearLimit)
                        || LimitAreaState.equals(DataFlycGetPushForbidStatus.DJIFlightLimitAreaState.InHalfLimit))) {
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.NEAR_RESTRICTED_ZONE);
                    }
                } else if (LocationUtils.checkValidGPSCoordinate(aircraftLat, aircraftLon) &&
                        DJIFlyForbidController.getInstance().isInStrongWarningArea(aircraftLat, aircraftLon)) {
                    if (flyZoneStateCallback != null) {
                        flyZoneStateCallback.onUpdate(FlyZoneState.IN_WARNING_ZONE);
                    }
                }
            }
        }
    }

    /**
     * Cache keys for the flight controller's max height and go-home altitude and the remote
     * controller's mode.
     */
    private void initCacheKeys() {
        mKeyMaxHeight = KeyHelper.getFlightControllerKey("MaxFlightHeight");
        keyGoHomeHeight = KeyHelper.getFlightControllerKey("GoHomeAltitude");
        keyRcMode = KeyHelper.getRemoteControllerKey("Mode");
    }

    public boolean isIndividualUnlockZoneSupported() {
        return DJIFlyForbidController.getInstance(context).useLicenseUnlock();
    }

    /**
     * Returns the first unmet condition: feature unsupported, then no valid account, then a
     * license update in progress. It returns null when everything passes.
     */
    private DJIError isIndividualUnlockFeatureAvailable() {
        if (!isIndividualUnlockZoneSupported()) {
            return DJIGeoError.COMMON_UNSUPPORTED;
        } else if (!Utils.isAccountInfoValid(Utils.getUserEmail())) {
            return DJIGeoError.ACCOUNT_NOT_LOGGED_IN_OR_NOT_AUTHORIZED;
        } else if (DJIFlyForbidController.getInstance().isUpdatingLicense()) {
            return DJIError.COMMON_SYSTEM_BUSY;
        }
        return null;
    }

    /**
     * A non-null zone is enabled directly. A null zone disables the zone currently enabled, if
     * there is one; with none enabled, the callback succeeds at once.
     */
    public void enableIndividualUnlockZone(@Nullable final IndividualUnlockZone licensingZone,
                                           @Nullable final CommonCallbacks.CompletionCallback callback) {
        final DJIError error = isIndividualUnlockFeatureAvailable();
        if (error != null) {
            CallbackUtils.onResult(callback, error);
        } else {
            if (licensingZone != null) {
                licensingZone.setEnabled(true, callback);
            } else {
                getEnabledIndividualUnlockZone(new CommonCallbacks.CompletionCallbackWith<IndividualUnlockZone>() {
                    @Override
                    public void onSuccess(IndividualUnlockZone previousZone) {
                        if (previousZone != null) {
                            previousZone.setEnabled(false, callback);
                        } else {
                            CallbackUtils.onResult(callback, null);
                        }
                    }

                    @Override
                    public void onFailure(DJIError error) {
                        CallbackUtils.onResult(callback, error);
                    }
                });
            }
        }
    }

    /**
     * Replies with the first enabled zone in license order, or with null when none is enabled.
     */
    public void getEnabledIndividualUnlockZone(@NonNull final CommonCallbacks.CompletionCallbackWith<IndividualUnlockZone> callback) {
        final DJIError error = isIndividualUnlockFeatureAvailable();
        if (error != null) {
            CallbackUtils.onFailure(callback, error);
        } else {
            getIndividualUnlockZones(new CommonCallbacks.CompletionCallbackWith<List<IndividualUnlockZone>>() {
                @Override
                public void onSuccess(List<IndividualUnlockZone> zones) {
                    IndividualUnlockZone zoneEnabled = null;
                    for (IndividualUnlockZone zone : zones) {
                        if (zone.isEnabled()) {
                            zoneEnabled = zone;
                            break;
                        }
                    }
                    CallbackUtils.onSuccess(callback, zoneEnabled);
                }

                @Override
                public void onFailure(DJIError error) {
                    CallbackUtils.onFailure(callback, error);
                }
            });
        }
    }

    /**
     * Reads the whitelist licenses and keeps only circle unlock areas.
     */
    public void getIndividualUnlockZones(final CommonCallbacks.CompletionCallbackWith<List<IndividualUnlockZone>> callback) {
        final DJIError error = isIndividualUnlockFeatureAvailable();
        if (error != null) {
            CallbackUtils.onFailure(callback, error);
        } else {
            DJIWhiteListManager.getInstance().getLicenses(new CommonCallbacks.CompletionCallbackWith<WhiteListLicense[]>() {
                @Override
                public void onSuccess(WhiteListLicense[] whiteListLicenses) {
                    CallbackUtils.onSuccess(callback, translateIndividualUnlockingLicenses(whiteListLicenses));
                }

                @Override
                public void onFailure(DJIError error) {
                    CallbackUtils.onFailure(callback, error);
                }
            });
        }
    }

    /**
     * Syncs the server whitelist to the aircraft using the current serial number and user token.
     * The sync's result is passed on unchanged.
     */
    public void loadIndividualUnlockZonesFromServer(final CommonCallbacks.CompletionCallback callback) {
        final DJIError error = isIndividualUnlockFeatureAvailable();
        if (error != null) {
            CallbackUtils.onResult(callback, error);
        } else {
            final String serialNumber = SerialNumberProvider.getInstance().getSerialNumber();
            final String token = Utils.getUserToken();
            DJIWhiteListManager.getInstance().syncServerWhiteListToAircraft(serialNumber, token, false, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    CallbackUtils.onResult(callback, error);
                }
            });
        }
    }

    /**
     * Reports true if the flag was never stored.
     */
    public void getGEOSystemEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Boolean enabled = sharedPref.getBoolean(IS_GEO_SYSTEM_ENABLED, DEFAULT_GEO_SYSTEM_FLAG);
        SDKCallbackDispatcher.dispatch(callback, enabled);
    }

    /**
     * Rejects the change if GEO is unsupported, if the 1860 database is in use, or if
     * groundOrSky() is 2. Enabling needs AirmapSupport.isSupported(); otherwise the flag is stored
     * false with the "dji" source even when true was asked for. The database is refreshed before
     * the success callback.
     */
    public void setGEOSystemEnabled(Boolean value, @Nullable CommonCallbacks.CompletionCallback callback) {
        if (!PreferencesHelper.getBoolean(context, IS_GEO_SYSTEM_SUPPORTED, DEFAULT_GEO_SYSTEM_FLAG)) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.COMMON_UNSUPPORTED);
        } else if (sharedPref.getBoolean(USE_1860, false)) {
            SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_EXECUTION_FAILED);
        } else if (DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.COULD_NOT_ENABLE_OR_DISABLE_GEO_SYSTEM_WHILE_AIRCRAFT_IS_IN_THE_SKY);
        } else {
            if (value && AirmapSupport.isSupported()) {
                editor.putBoolean(IS_GEO_SYSTEM_ENABLED, true);
                PreferencesHelper.putString(context, "key_fly_forbid_data_source", "airmap");
            } else {
                editor.putBoolean(IS_GEO_SYSTEM_ENABLED, false);
                PreferencesHelper.putString(context, "key_fly_forbid_data_source", "dji");
            }
            editor.commit();
            refreshDataBase();
            SDKCallbackDispatcher.dispatch(callback, null);
        }
    }

    public void getDatabaseState(@NonNull CommonCallbacks.CompletionCallbackWith<FlyZoneDatabaseState> callback) {
        if (!sharedPref.getBoolean(USE_1860, false)) {
            SDKCallbackDispatcher.dispatch(callback, FlyZoneDatabaseState.UNKNOWN);
        } else {
            String databaseVersion = sharedPref.getString(CURRENT_FC_DATABASE_VERSION, "00.00.00.00");
            if (databaseVersion.equals("00.00.00.00")) {
                SDKCallbackDispatcher.dispatch(callback, FlyZoneDatabaseState.INITIALIZING);
            } else {
                FlyZoneDatabaseState databaseState = FlyZoneDatabaseState.find(sharedPref.getInt(DATABASE_UPDATE_STATUS, FlyZoneDatabaseState.UNKNOWN.value()));
                SDKCallbackDispatcher.dispatch(callback, databaseState);
            }
        }
    }

    public void getDatabaseVersion(@NonNull CommonCallbacks.CompletionCallbackWith<String> callback) {
        String databaseVersion = sharedPref.getString(DATABASE_VERSION, "00.00.00.00");
        if (databaseVersion.equals("00.00.00.00")) {
            SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_EXECUTION_FAILED);
        } else {
            SDKCallbackDispatcher.dispatch(callback, databaseVersion);
        }
    }

    /**
     * Checks in order: no product, a handheld product, then a simulated position outside both
     * reference zones. Only then does it query 20 km around the current position.
     */
    public void getFlyZonesInSurroundingArea(@NonNull CommonCallbacks.CompletionCallbackWith<ArrayList<FlyZoneInformation>> callback) {
        if (DJISDKManager.getInstance().getProduct() == null) {
            SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_DISCONNECTED);
        } else if (DJISDKManager.getInstance().getProduct() instanceof HandHeld) {
            SDKCallbackDispatcher.dispatch(callback, DJIError.COMMON_UNSUPPORTED);
        } else if (isInSimulatorMode() && isAircraftCoordinateNotInValidZone()) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.INVALID_SIMULATED_LOCATION);
        } else {
            double latitude = DataOsdGetPushCommon.getInstance().getLatitude();
            double longitude = DataOsdGetPushCommon.getInstance().getLongitude();
            getFlyZone(latitude, longitude, 20000.0, callback);
        }
    }

    /**
     * Ignores a null callback and requires a verified account. Online, it asks the server through
     * the license or non-license path, depending on isIndividualUnlockZoneSupported. Offline, it
     * converts the locally stored unlock records for the user's email.
     */
    public void getUnlockedFlyZones(@NonNull final CommonCallbacks.CompletionCallbackWith<List<FlyZoneInformation>> callback) {
        if (callback == null) {
            return;
        }
        if (!Utils.isVerified()) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.ACCOUNT_NOT_LOGGED_IN_OR_NOT_AUTHORIZED);
            return;
        }
        String userEmail = Utils.getUserEmail();
        if (FlyZoneUtil.isNetworkAvailable(context)) {
            if (!isIndividualUnlockZoneSupported()) {
                DJIFlyUnlimitManager.getInstance().getLicenseAreaList(new GetUnlockListCallback() {
                    @Override
                    public void onSuccess(List<UnlockDetailShowItem> unlockDetailShowItems) {
                        wrapUpUnlockAreasInformation(unlockDetailShowItems, callback);
                    }

                    @Override
                    public void onFailure(String msg) {
                        SDKCallbackDispatcher.dispatch(callback, DJIGeoError.COULD_NOT_FIND_UNLOCKED_RECORD_IN_THE_SERVER);
                    }
                });
            } else {
                DJIFlyUnlimitManager.getInstance().fetchUnlockLicenseFromServer(new GetUnlockListCallback() {
                    @Override
                    public void onSuccess(List<UnlockDetailShowItem> unlockDetailShowItems) {
                        wrapUpUnlockAreasInformation(unlockDetailShowItems, callback);
                    }

                    @Override
                    public void onFailure(String msg) {
                        SDKCallbackDispatcher.dispatch(callback, DJIGeoError.COULD_NOT_FIND_UNLOCKED_RECORD_IN_THE_SERVER);
                    }
                });
            }
        } else {
            List<UnlimitAreaRecordElement> list = DJIFlyForbidController.getInstance().getUnlimitAreaRecordElementsFromDataBase(userEmail);
            if (list == null || list.size() == 0) {
                SDKCallbackDispatcher.dispatch(callback, DJIGeoError.NO_DATA_IN_DATABASE);
            } else {
                ArrayList<FlyZoneInformation> geoElements = new ArrayList<>();
                for (UnlimitAreaRecordElement r : list) {
                    // Only the area id and the formatted start and end times are filled; the
                    // remaining fields are empty strings.
                    UnlockListItem i = new UnlockListItem(r.area_id, "", "", DateFormatter.format(r.begin_at, "yyyy-MM-dd HH:mm:ss")
                            , DateFormatter.format(r.end_at, "yyyy-MM-dd HH:mm:ss"), "", "", "", "");
                    geoElements.add(translateUnlockListItem(i));
                }
                // The database is refreshed before the list is dispatched, as on the online path.
                refreshDataBase();
                SDKCallbackDispatcher.dispatch(callback, geoElements);
            }
        }
    }

    /**
     * The verified-account check happens first. The list itself goes to unlimitArea unchecked, and
     * the already-verified and not-verified outcomes dispatch nothing from here.
     */
    public void unlockFlyZones(@Size(min = 1) ArrayList<Integer> ids, @Nullable final CommonCallbacks.CompletionCallback callback) {
        if (!Utils.isVerified()) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.ACCOUNT_NOT_LOGGED_IN_OR_NOT_AUTHORIZED);
            return;
        }
        DJIFlyUnlimitManager.getInstance().unlimitArea(ids, callback, new DJIUnlimitCallback() {
            @Override
            public void onSuccess() {
                SDKCallbackDispatcher.dispatch(callback, null);
            }

            @Override
            public void onFailed(String msg) {
                SDKCallbackDispatcher.dispatch(callback, DJIGeoError.COMMON_EXECUTION_FAILED);
            }

            @Override
            public void onAlreadyVerify() {

            }

            @Override
            public void onNotVerify() {

            }
        });
    }

    /**
     * A null list reports NO_DATA_IN_DATABASE. Otherwise each item is converted, and items whose
     * zone is not found exactly once in the local database are dropped. Both paths refresh the
     * database.
     */
    private void wrapUpUnlockAreasInformation(List<UnlockDetailShowItem> unlockDetailShowItems,
                                              CommonCallbacks.CompletionCallbackWith<List<FlyZoneInformation>> callback) {
        List<FlyZoneInformation> geoElements = new ArrayList<>();
        if (unlockDetailShowItems == null) {
            SDKCallbackDispatcher.dispatch(callback, DJIGeoError.NO_DATA_IN_DATABASE);
            refreshDataBase();
        } else {
            for (int i = 0; i < unlockDetailShowItems.size(); i++) {
                FlyZoneInformation info = translateUnlockDetailShowItem(unlockDetailShowItems.get(i));
                if (info != null) {
                    geoElements.add(info);
                }
            }
            refreshDataBase();
            SDKCallbackDispatcher.dispatch(callback, geoElements);
        }
    }

    /**
     * Builds the public zone description from a database element. A begin_at of 0 gives "Not
     * available" times. The type is POLY when polygon items exist, else GEO when the source is
     * "airmap" and both GEO flags are true (default true), else NFZ.
     */
    private FlyZoneInformation translateForbidElement(FlyForbidElement flyForbidElement) {
        FlyZoneInformation.Builder builder = new FlyZoneInformation.Builder();

        if (flyForbidElement.begin_at != 0) {
            String startTime = DateFormatter.format(flyForbidElement.begin_at, "yyyy-MM-dd HH:mm:ss");
            String endTime = DateFormatter.format(flyForbidElement.end_at, "yyyy-MM-dd HH:mm:ss");
            builder.startTime(startTime).endTime(endTime);
        } else {
            builder.startTime("Not available").endTime("Not available");
        }
        FlyForbidElement.AreaShape shape = FlyForbidElement.AreaShape.find(flyForbidElement.shape);
        builder.flyZoneID(flyForbidElement.area_id)
                .coordinate(new LocationCoordinate2D(flyForbidElement.lat, flyForbidElement.lng))
                .radius(flyForbidElement.radius)
                .category(FlyZoneGEOCategory.find(flyForbidElement.level))
                .shape(FlyZoneShape.find(flyForbidElement.shape))
                .flyZoneReason(FlyZoneReason.find(flyForbidElement.type))
                .name(flyForbidElement.name);

        if (flyForbidElement.getFlyfrbPolygonItems().size() > 0) {
            builder.flyZoneType(FlyZoneType.POLY);
        } else if (sharedPref.getString("key_fly_forbid_data_source", "airmap").equals("airmap")
                && sharedPref.getBoolean(IS_GEO_SYSTEM_ENABLED, true)
                && sharedPref.getBoolean(IS_GEO_SYSTEM_SUPPORTED, true)) {
            builder.flyZoneType(FlyZoneType.GEO);
        } else {
            builder.flyZoneType(FlyZoneType.NFZ);
        }

        // For polygon shapes each item becomes a sub-zone whose id is its list index. Items that
        // are neither sub-polygons nor circles leave a null slot in the array.
        if (shape == FlyForbidElement.AreaShape.MULTI_POLYGON || shape == FlyForbidElement.AreaShape.SINGLE_POLYGON) {
            NFZLogUtil.LOGD("add polygon subInformation");
            List<FlyfrbPolygonItem> polygonItems = flyForbidElement.getFlyfrbPolygonItems();
            int polygonSize = polygonItems.size();
            SubFlyZoneInformation[] subInfo = new SubFlyZoneInformation[polygonSize];
            for (int i = 0; i != polygonSize; ++i) {
                FlyfrbPolygonItem polygonItem = polygonItems.get(i);
                if (polygonItem.type == FlyfrbPolygonItem.SubAreaShape.SUB_POLYGON) {
                    NFZLogUtil.LOGD("add sub polygon: " + i);
                    List<DjiLatLng> points = polygonItem.getConvertedPoints();
                    List<LocationCoordinate2D> djiPoints = new ArrayList<>();
                    for (DjiLatLng p : points) {
                        djiPoints.add(new LocationCoordinate2D(p.latitude, p.longitude));
                    }
                    subInfo[i] = new SubFlyZoneInformation.Builder().subAreaID(i)
                            .polygonPoints(djiPoints)
                            .maximumFlightHeight(polygonItem.height)
                            .graphic(transformShapeType(shape))
                            .build();
                } else if (polygonItem.type == FlyfrbPolygonItem.SubAreaShape.CIRCLE) {
                    NFZLogUtil.LOGD("add sub circle");
                    // A circle item's centre is the first converted point; the list must not be
                    // empty.
                    DjiLatLng point = polygonItem.getConvertedPoints().get(0);
                    subInfo[i] = new SubFlyZoneInformation.Builder().subAreaID(i)
                            .coordinate(new LocationCoordinate2D(point.latitude, point.longitude))
                            .graphic(SubFlyZoneShape.CYLINDER)
                            .radius(polygonItem.radius)
                            .maximumFlightHeight(polygonItem.height)
                            .build();
                }
            }

            builder.subFlyZoneInformation(subInfo);
        }
        return builder.build();
    }

    private FlyZoneInformation translateUnlockListItem(UnlockListItem unlockListItem) {
        FlyZoneInformation geoElement;
        // The zone must match exactly one local row by area_id. Zero or several matches give an
        // empty description instead of an error.
        List<FlyForbidElementAirMap> geoElementJsons = finalDb.findAllByWhere(FlyForbidElementAirMap.class, "area_id=" + unlockListItem.id);
        if (geoElementJsons == null || geoElementJsons.size() != 1) {
            geoElement = new FlyZoneInformation.Builder().build();
        } else {
            FlyForbidElementAirMap temp = geoElementJsons.get(0);
            if (temp.begin_at != 0) {
                String startTime = DateFormatter.format(temp.begin_at, "yyyy-MM-dd HH:mm:ss");
                String endTime = DateFormatter.format(temp.end_at, "yyyy-MM-dd HH:mm:ss");
                geoElement = new FlyZoneInformation.Builder()
                        .flyZoneID(temp.area_id)
                        .coordinate(new LocationCoordinate2D(temp.lat, temp.lng))
                        .radius(temp.radius)
                        .startTime(startTime)
                        .endTime(endTime)
                        .category(FlyZoneGEOCategory.find(temp.level))
                        .shape(FlyZoneShape.find(temp.shape))
                        .flyZoneReason(FlyZoneReason.find(temp.type))
                        .name(temp.name)
                        .unlockStartTime(unlockListItem.begin_at)
                        .unlockEndTime(unlockListItem.end_at)
                        .build();
            } else {
                geoElement = new FlyZoneInformation.Builder()
                        .flyZoneID(temp.area_id)
                        .coordinate(new LocationCoordinate2D(temp.lat, temp.lng))
                        .radius(temp.radius)
                        .startTime("Not available")
                        .endTime("Not available")
                        .category(FlyZoneGEOCategory.find(temp.level))
                        .shape(FlyZoneShape.find(temp.shape))
                        .flyZoneReason(FlyZoneReason.find(temp.type))
                        .name(temp.name)
                        .unlockStartTime(unlockListItem.begin_at)
                        .unlockEndTime(unlockListItem.end_at)
                        .build();
            }
        }
        return geoElement;
    }

    private FlyZoneInformation translateUnlockDetailShowItem(UnlockDetailShowItem item) {
        FlyZoneInformation geoElement;

        // Same lookup as translateUnlockListItem, but a missing or duplicate row returns null,
        // which the caller then drops.
        List<FlyForbidElementAirMap> geoElementJsons = finalDb.findAllByWhere(FlyForbidElementAirMap.class, "area_id=" + item.id);
        if (geoElementJsons == null || geoElementJsons.size() != 1) {
            geoElement = null;
        } else {
            FlyForbidElementAirMap temp = geoElementJsons.get(0);
            FlyZoneInformation.Builder builder = new FlyZoneInformation.Builder()
                    .flyZoneID(temp.area_id)
                    .coordinate(new LocationCoordinate2D(temp.lat, temp.lng))
                    .radius(temp.radius)
                    .category(FlyZoneGEOCategory.find(temp.level))
                    .shape(FlyZoneShape.find(temp.shape))
                    .flyZoneReason(FlyZoneReason.find(temp.type))
                    .name(temp.name)
                    .unlockStartTime(item.begin_at)
                    .unlockEndTime(item.end_at);

            if (temp.begin_at != 0) {
                String startTime = DateFormatter.format(temp.begin_at, "yyyy-MM-dd HH:mm:ss");
                String endTime = DateFormatter.format(temp.end_at, "yyyy-MM-dd HH:mm:ss");
                builder.startTime(startTime)
                        .endTime(endTime);
            } else {
                builder.startTime("Not available").endTime("Not available");
            }

            if (sharedPref.getString("key_fly_forbid_data_source", "airmap").equals("airmap")
                    && sharedPref.getBoolean(IS_GEO_SYSTEM_ENABLED, true)
                    && sharedPref.getBoolean(IS_GEO_SYSTEM_SUPPORTED, true)) {
                builder.flyZoneType(FlyZoneType.GEO);
            } else {
                builder.flyZoneType(FlyZoneType.NFZ);
            }

            geoElement = builder.build();
        }
        return geoElement;
    }

    /**
     * Keeps only circle unlock-area licenses, in their original order. The array must be non-null.
     */
    private List<IndividualUnlockZone> translateIndividualUnlockingLicenses(WhiteListLicense[] licenses) {
        List<IndividualUnlockZone> zones = new ArrayList<>();
        for (int i = 0; i < licenses.length; i++) {
            if (licenses[i].getLicenseType() == LicenseType.CIRCLE_UNLOCK_AREA) {
                zones.add(new IndividualUnlockZone(licenses[i]));
            }
        }
        return zones;
    }

    /**
     * Both polygon shapes map to POLYGON and a circle maps to CYLINDER; any other shape stays
     * UNKNOWN.
     */
    private SubFlyZoneShape transformShapeType(FlyForbidElement.AreaShape shape) {
        SubFlyZoneShape result = SubFlyZoneShape.UNKNOWN;
        if (shape == FlyForbidElement.AreaShape.SINGLE_POLYGON || shape == FlyForbidElement.AreaShape.MULTI_POLYGON) {
            result = SubFlyZoneShape.POLYGON;
        } else if (shape == FlyForbidElement.AreaShape.CIRCLE) {
            result = SubFlyZoneShape.CYLINDER;
        }
        return result;
    }

    /**
     * INSIDE reports a height-limited warning zone and caps the heights. Any other state cancels a
     * pending max-height retry, while a pending go-home retry stays queued.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIFlyForbidController.AirportWarningAreaTakeoffState e) {
        DJILog.d("HeightLimit", "INSIDE warning area ++");
        if (DJIFlyForbidController.AirportWarningAreaTakeoffState.INSIDE == e) {
            if (flyZoneStateCallback != null) {
                flyZoneStateCallback.onUpdate(FlyZoneState.IN_WARNING_ZONE_WITH_HEIGHT_LIMITATION);
            }
            DJILog.d("HeightLimit", "INSIDE warning area");
            checkWarningFly();
        } else {
            flyForbidSendHandler.removeMessages(MSG_ID_RESET_MAXHEIGHT);
        }
    }

    /**
     * Handles each forbid-status push. It records the 1860 flag, storing GEO as enabled when
     * supported, then saves the new area and action states. With a valid position it may schedule
     * a reload, then runs the data update and the three checks. The states must be stored before
     * the checks, which read them.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushForbidStatus event) {
        DJILog.d("HeightLimit", "pushing status");
        if (event.has1860Db()) {
            editor.putBoolean(USE_1860, true);
            if (PreferencesHelper.getBoolean(context, IS_GEO_SYSTEM_SUPPORTED, DEFAULT_GEO_SYSTEM_FLAG)) {
                editor.putBoolean(IS_GEO_SYSTEM_ENABLED, true);
            }

            editor.commit();
        }
        LimitAreaState = event.getFlightLimitAreaState();
        LimitActionState = event.getDJIFlightLimitActionEvent();
        limitAreaModelsPush = event.getFlightLimitAreaModels();

        double latitude = DataOsdGetPushCommon.getInstance().getLatitude();
        double longitude = DataOsdGetPushCommon.getInstance().getLongitude();
        if (FlyZoneUtil.checkLatitude(latitude) && FlyZoneUtil.checkLongitude(longitude)) {
            DJIFlyForbidController.RefreshFlyfrbDataState state = DJIFlyForbidController.RefreshFlyfrbDataState.NONE;
            // The 1860 database counts only while the flight-controller version push is still
            // arriving.
            boolean has1860 = event.has1860Db() && !FcVersionPush.getInstance().isPushLosed();
            state = isNeedReloadFlyfrbData(latitude, longitude, has1860);

            if (state != DJIFlyForbidController.RefreshFlyfrbDataState.NONE) {
                // Only one reload is queued at a time. Later pushes do not stack, and the state of
                // the message already queued is the one that runs.
                if (!flyForbidSendHandler.hasMessages(MSG_RELOAD_FLYFORBID_DATA)) {
                    Message msg = flyForbidSendHandler.obtainMessage(MSG_RELOAD_FLYFORBID_DATA);
                    msg.obj = state;
                    flyForbidSendHandler.sendMessageDelayed(msg, 1000);
                }
            }

            dataUpdateManager.handleDataUpdate(latitude, longitude);
            DJILog.d("HeightLimit", "pushing and checkWarningState()");
            checkWarningState();
            checkFlyForbidState();
            checkFlyForbidAction();
        }
    }

    /**
     * Returns READ_FROM_CACHE with no last position or after moving at least 10 km, and
     * REFRESH_CACHE when the 1860 flag differs from the one last seen. For example, a 12 km move
     * gives READ_FROM_CACHE, while a 2 km move as the flag turns true gives REFRESH_CACHE. The
     * flag is only recorded on that second path.
     */
    private DJIFlyForbidController.RefreshFlyfrbDataState isNeedReloadFlyfrbData(double curLat, double curLng, boolean has1860Db) {
        if (aircraftLatLast == -1 && aircraftLonLast == -1) {
            NFZLogUtil.LOGD("***in aircraftLatLast -1");
            return DJIFlyForbidController.RefreshFlyfrbDataState.READ_FROM_CACHE;
        } else {
            float[] dis = new float[1];
            Location.distanceBetween(aircraftLatLast, aircraftLonLast, curLat, curLng, dis);
            if (dis[0] >= 10000) {
                NFZLogUtil.LOGD("***in distanceBetween big");
                return DJIFlyForbidController.RefreshFlyfrbDataState.READ_FROM_CACHE;
            } else if (has1860Db != mHas1860Data) {
                mHas1860Data = has1860Db;
                return DJIFlyForbidController.RefreshFlyfrbDataState.REFRESH_CACHE;
            }
        }
        return DJIFlyForbidController.RefreshFlyfrbDataState.NONE;
    }

    /**
     * While the motors run, the upload is deferred. Otherwise it needs a working link, a known
     * serial number, a valid last position and no check in progress. It then looks up nearby zones
     * on a new thread and sends the non-warning ones to the flight controller.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushRequestLimitUpdate event) {
        if (DataOsdGetPushCommon.getInstance().isMotorUp()) {
            needUploadTFRLater = true;
        } else {
            if (ServiceManager.getInstance().isRemoteOK() && !"".equals(serialNumber)) {
                final double lat = DataOsdGetPushCommon.getInstance().getLatitude();
                final double lng = DataOsdGetPushCommon.getInstance().getLongitude();

                // Validity is tested on aircraftLat/aircraftLon, while the lookup uses the lat/lng
                // just read from the OSD instance.
                if ((FlyZoneUtil.checkLatitude(aircraftLat) && FlyZoneUtil.checkLongitude(aircraftLon)) &&
                        !DJIFlyForbidController.getInstance().getIsCheckingData()) {
                    Thread sendDataThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            DJIFlyForbidController.getInstance().setIsCheckingData(true);
                            NFZLogUtil.LOGD("checkNearFlyForbidArea, Request");
                            List<FlyForbidElement> result = new ArrayList<>();
                            result = DJIFlyForbidController.getInstance().checkNearFlyForbidArea(lat, lng);
                            DJIFlyForbidController.getInstance().setIsCheckingData(false);
                            // Resetting the warning state means the next checkWarningState reports
                            // any warning area again.
                            curWarningState = FlyForbidProtocol.DJIWarningAreaState.None;

                            int resultSize = result != null ? result.size() : 0;
                            int noWarningEleCount = 0;
                            for (int i = 0; i < resultSize; i++) {
                                if (result.get(i).level != FlyForbidProtocol.LevelType.WARNING.value() &&
                                        result.get(i).level != FlyForbidProtocol.LevelType.STRONG_WARNING.value()) {
                                    noWarningEleCount++;
                                }
                            }

                            // Only the low byte of the flight-controller version is compared
                            // below.
                            int flycVersion = DataOsdGetPushCommon.getInstance().getFlycVersion() & 0xff;

                            // The list is rebuilt when a non-warning zone exists or the controller
                            // asks for a push. When neither holds, setLimitAreaLists keeps its
                            // previous contents, which the step below sends again if non-empty.
                            if (noWarningEleCount > 0 || DJIFlyForbidController.getInstance().needPushLimitData()) {
                                setLimitAreaLists.clear();
                                for (int i = 0; i < result.size(); i++) {
                                    if (result.get(i).level != FlyForbidProtocol.LevelType.WARNING.value() &&
                                            result.get(i).level != FlyForbidProtocol.LevelType.STRONG_WARNING.value()) {
                                        DJISetFlyForbidAreaModel model = new DJISetFlyForbidAreaModel();
                                        // Degrees become integer millionths, truncated by the
                                        // cast; for example 22.5726 becomes 22572600.
                                        model.latitude = (int) (result.get(i).lat * 1000000);
                                        model.longitude = (int) (result.get(i).lng * 1000000);
                                        model.radius = result.get(i).radius;
                                        // The radius is capped at 0xFFFA (65530) before sending.
                                        if (model.radius > 0xFFFA) {
                                            model.radius = 0xFFFA;
                                        }
                                        model.contryCode = result.get(i).country;
                                        model.type = result.get(i).type;
                                        // For flight-controller versions below 9, any type above 2
                                        // is sent as 2.
                                        if (flycVersion < 0x09) {
                                            if (model.type > 0x02) {
                                                model.type = 0x02;
                                            }
                                        }
                                        model.id = result.get(i).area_id;

                                        // A type 0x1D zone is held back while the aircraft is
                                        // flying with motors running, and is sent later through
                                        // needUploadTFRLater.
                                        if (model.type == 0x1D && DataOsdGetPushCommon.getInstance().isMotorUp() && DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
                                            needUploadTFRLater = true;
                                        } else {
                                            setLimitAreaLists.add(model);
                                            NFZLogUtil.LOGD(model.id + "");
                                            // At most 100 areas are sent, which is 20 frames of
                                            // MAX_FRAG_SIZE.
                                            if (setLimitAreaLists.size() >= 100) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (setLimitAreaLists.size() > 0) {
                                sendIndex = 0;
                                newSendFlyForbidDataToMc(sendIndex);
                            } else if (setLimitAreaLists.size() == 0) {
                                setLimitAreaLists.clear();
                                DJISetFlyForbidAreaModel model = new DJISetFlyForbidAreaModel();
                                model.latitude = 0;
                                model.longitude = 0;
                                model.radius = 1;
                                model.contryCode = 804;
                                model.type = 1;
                                model.id = 10086;
                                setLimitAreaLists.add(model);
                                sendIndex = 0;
                                newSendFlyForbidDataToMc(sendIndex);
                            }
                        }
                    });
                    sendDataThread.start();
                }
            }
        }
    }

    /**
     * Refreshes the removed-unlock list for the current user and serial number, empties the cached
     * check result, then reloads the database.
     */
    public void refreshDataBase() {
        String userEmail = Utils.getUserEmail();
        DJIFlyForbidController.getInstance().refreshRemovedList(userEmail, serialNumber);
        if (DJIFlyForbidController.getInstance().getCheckResult() != null) {
            DJIFlyForbidController.getInstance().getCheckResult().clear();
        }
        DJIFlyForbidController.getInstance().refreshDatabase();
    }

    /**
     * 发送限飞数据
     */
    private void newSendFlyForbidDataToMc(final int index) {
        // A call made while a frame is in flight returns without sending. The SEND_NEXT_PACKAGE
        // path works because the success callback clears the flag before posting.
        if (isSendingToMc == false) {//sending or not ；5 area items per frame
            isSendingToMc = true;//进入sending
        } else {
            return;
        }
        int totalSize = setLimitAreaLists.size();
        int remainSize = 0;
        // temp is the frame count. With 12 areas: index 0 sends items 0 to 4, index 1 sends 5 to
        // 9, index 2 sends 10 and 11, and index 3 sends a null list.
        int temp = (int) Math.ceil(totalSize / (float) MAX_FRAG_SIZE);//max = 5
        // A closing frame leaves the slice list null, so it is recreated here for the next run.
        if (sendLimitAreaLists == null) {
            sendLimitAreaLists = new ArrayList<DJISetFlyForbidAreaModel>();
        }
        sendLimitAreaLists.clear();
        if (index >= temp) {
            sendLimitAreaLists = null;
        } else if (index < temp) {
            int realIndex = (index + 1) * MAX_FRAG_SIZE;
            if (realIndex < totalSize) {
                remainSize = (index + 1) * MAX_FRAG_SIZE;//next start index
            } else {
                remainSize = totalSize;
            }

            for (int i = index * MAX_FRAG_SIZE; i < remainSize; i++) {
                sendLimitAreaLists.add(setLimitAreaLists.get(i));
            }
        }

        // The frame index goes with each frame, so the flight controller can order the parts and
        // recognise the closing null frame.
        SetFlyForbidAreaRequest.getInstance().setAreas(sendLimitAreaLists).setIndex(index)
                .start(new SendCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        sendIndex++;//increase one unit correspond to one frame,5 area items
                        // send next package,赋值空的时候就是结束了
                        isSendingToMc = false;
                        // The chain continues after any frame that carried areas. It stops after
                        // the null closing frame, except when that closing frame is index 0. With
                        // 12 areas, the success for index 3 finds a null list and ends the chain.
                        if (sendLimitAreaLists != null || (index == 0 && sendLimitAreaLists == null)) {
                            NFZLogUtil.LOGD("sendFlyForbidDataToMc success,index=" + index);
                            flyForbidSendHandler.sendMessage(flyForbidSendHandler.obtainMessage(SEND_NEXT_PACKAGE, null));
                        } else {
                            NFZLogUtil.LOGD("sendFlyForbidDataToMc end success,index=" + index);
                        }
                    }

                    @Override
                    public void onFailure(Ccode ccode) {
                        // On failure the whole upload restarts through a new limit-update event.
                        // Clearing the last position also forces the next reader run to check
                        // zones again. sendIndex is reset to 0 by that restart.
                        isSendingToMc = false;
                        //发送失败后重新发送数据
                        EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                        aircraftLatLast = -1;
                        aircraftLonLast = -1;
                    }
                });
    }

    /**
     * 该方法主要是用来去读取缓存或者离线/在线数据
     */
    private void readNPushFlyforbidData(double lat, double lng) {
        // Checks zones only on the first run or after moving 10 km. A non-null result records the
        // position, posts a limit update to upload the new zones, and clears the warning reference
        // point so warnings are evaluated again.
        boolean needCheckFlyForbid = false;
        if (aircraftLatLast == -1 && aircraftLonLast == -1) {
            NFZLogUtil.LOGD("***in aircraftLatLast -1");
            needCheckFlyForbid = true;
        } else {
            float[] dis = new float[1];
            //根据当前位置经纬度和之前位置的经纬度，作比较，为了瞬间去计算直线的距离，同时不返回无关紧要的参数
            Location.distanceBetween(aircraftLatLast, aircraftLonLast, lat, lng, dis);
            if (dis[0] >= 10000) {//两者之间距离大于10公里就需要进行检查禁飞
                needCheckFlyForbid = true;
                NFZLogUtil.LOGD("***in distanceBetween big");
            }
        }

        if (needCheckFlyForbid) {
            // Only one zone check may run at a time. A run that finds a check in progress returns,
            // and the next OSD push starts another.
            if (!DJIFlyForbidController.getInstance().getIsCheckingData()) {//这里是只有一个标志位置去判断是否正在藕检查禁飞
                DJIFlyForbidController.getInstance().setIsCheckingData(true);
                NFZLogUtil.LOGD("FlyforbidEventManager DataOsdGetPushCommon in");
                NFZLogUtil.LOGD("checkNearFlyForbidArea Common");
                NFZLogUtil.savedLOGD("nfz log 1 n c f a");
                // 这里首先需要更新已经解锁的区域清单，先去对比手机端数据库的数据是否一致一直
                String userEmail = Utils.getUserEmail();
                DJIFlyForbidController.getInstance().refreshUnlockList(userEmail, serialNumber);
                DJILog.d("DatabaseUpdate",
                        "readNPushFlyforbidData() go to checkNearFlyForbidArea() to generateCheckList()");
                // 这里主要是去判断当前飞机在所在的位置区域
                List<FlyForbidElement> list = DJIFlyForbidController.getInstance
                        (context).checkNearFlyForbidArea(lat, lng);
                if(list != null){
                    NFZLogUtil.savedLOGD("nfz log 5 f c f a" + list.size());
                }else{
                    NFZLogUtil.savedLOGD("nfz log 5 f c f a null");
                }
                DJIFlyForbidController.getInstance().setIsCheckingData(false);
                // A null list leaves the last position unchanged, so the next run tries again.
                if (list != null) {
                    aircraftLatLast = lat;
                    aircraftLonLast = lng;
                    EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                    lastCheckWarningLat = -1;
                    lastCheckWarningLng = -1;
                }
                NFZLogUtil.LOGD("FlyforbidEventManager DataOsdGetPushCommon finish check data");
            }
        }
    }

    /**
     * Reload chosen by the forbid-status handler. It is skipped while that push is lost or a check
     * is running. On success it records the position and posts a limit update; unlike the other
     * overload, it leaves the warning reference point unchanged.
     */
    private void readNPushFlyforbidData(double lat, double lng, DJIFlyForbidController.RefreshFlyfrbDataState state) {
        boolean loseConnect = DataFlycGetPushForbidStatus.getInstance().isPushLosed();
        if (!loseConnect) {
            if (!DJIFlyForbidController.getInstance().getIsCheckingData()) {
                DJIFlyForbidController.getInstance().setIsCheckingData(true);
                NFZLogUtil.savedLOGD("Manager start check logic.");
                String userEmail = Utils.getUserEmail();
                DJIFlyForbidController.getInstance().refreshUnlockList(userEmail, serialNumber);
                List<FlyForbidElement> list =
                        DJIFlyForbidController.getInstance(context).checkNearFlyfrbAreaOpReloadDb(lat, lng, state);
                if(list != null){
                    NFZLogUtil.savedLOGD("Manager check finished, size: " + list.size());
                }else{
                    NFZLogUtil.savedLOGE("Manager check finished and fail!!!");
                }
                DJIFlyForbidController.getInstance().setIsCheckingData(false);
                if (list != null) {
                    aircraftLatLast = lat;
                    aircraftLonLast = lng;
                    EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                }
                NFZLogUtil.LOGD("FlyforbidEventManager DataOsdGetPushCommon finish check data");
            }
        }
    }

    /**
     * Handles each OSD common push. It does nothing until the serial number is known, and re-posts
     * a deferred limit update once the motors stop. It then updates the position and motor state,
     * starts a zone-reader thread when none is running, and passes the position to the data-update
     * manager.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataOsdGetPushCommon event) {
        if (!"".equals(serialNumber)) {
            if (!event.isMotorUp() && needUploadTFRLater) {
                EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                needUploadTFRLater = false;
            }

            aircraftLat = event.getLatitude();
            aircraftLon = event.getLongitude();
            handleMotorAction(event.getMotorFailedCause(), event.isMotorUp());
            double lat = aircraftLat, lng = aircraftLon;
            if (LocationUtils.checkValidGPSCoordinate(lat, lng)) {
                if (!DJIFlyForbidController.getInstance().getIsCheckingData()) {
                    if (pushFlyforbidDataThread != null) {
                        // join() on a finished thread returns at once, after which the reference
                        // is cleared so a new reader can start.
                        if (!pushFlyforbidDataThread.isAlive()) {
                            try {
                                pushFlyforbidDataThread.join();
                                pushFlyforbidDataThread = null;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (pushFlyforbidDataThread == null) {
                        DJILog.d("DatabaseUpdate", "DataOsdGetPushCommon push to start readNPushFlyforbidData()");
                        pushFlyforbidDataThread = new Thread(runnablePushFlyforbidData);
                        pushFlyforbidDataThread.start();
                    }
                }
                dataUpdateManager.handleDataUpdate(lat, lng);
            }
        }
    }

    /**
     * Unregisters from the event bus, stops both cache listeners and destroys the whitelist
     * manager. The instance should not be used afterwards.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        DJISDKCache.getInstance().stopListening(paramAccessListener);
        DJISDKCache.getInstance().stopListening(this);
        paramAccessListener = null;
        builder = null;
        DJIWhiteListManager.getInstance().destroy();
    }

    /**
     * A new max height is stored as the fallback and the airport-warning caps are checked again. A
     * new RC mode is converted through its numeric value. Both casts expect the cache to hold the
     * matching types.
     */
    @Override
    public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
        if (newValue != null && newValue.getData() != null) {
            DJILog.d("key", "onValueChange: " + key.getName());
            if (mKeyMaxHeight.equals(key)) {
                final float heightLimit = (float) newValue.getData();
                currentMaxHeight = heightLimit;
                DJILog.d("key", "mKeyMaxHeight " + newValue.getData());
                checkWarningFly();
            }
            if (keyRcMode.equals(key)) {
                final RCMode mode = (RCMode) newValue.getData();
                rcMode = DataRcSetMaster.MODE.find(mode.value());
                DJILog.d("key", "keyRcMode " + rcMode);
            }
        }
    }
}
