/*
 * Collects analytics events into a local cache and uploads them to a server in batches, with one
 * process-wide enabled switch deciding whether anything is recorded or sent. track stamps each
 * event with headers from DJIAnalyticsHeaderManager and hands it to DJIAnalyticsDatabaseEngine.
 * The database engine calls back through onShouldSync, which takes pending events and passes them
 * to sendLocalEventsToServer. A successful upload logs its own attempt event and removes the
 * uploaded events; a failed one may retry the same batch. init must run before track or any
 * upload, because it assigns the database and server engines and registers the product connection
 * listener that drives connect and disconnect handling.
 */
package dji.internal.analytics;

import android.content.Context;
import android.text.TextUtils;

import dji.common.bus.UILibEventBus;
import dji.common.flightcontroller.FlightControllerState;
import dji.internal.analytics.database.DJIAnalyticsDatabaseEngine;
import dji.internal.analytics.helper.DJIAnalyticsFlightStatusManager;
import dji.internal.analytics.helper.DJIAnalyticsHeaderManager;
import dji.internal.analytics.helper.DJIAnalyticsTimeOutHelper;
import dji.internal.analytics.listener.DJIAnalyticsCacheInteractionListener;
import dji.internal.analytics.listener.DJIAnalyticsEventListener;
import dji.internal.analytics.listener.ProductLifecycleListener;
import dji.internal.logics.ThrottlingManager;
import dji.internal.network.DJIAnalyticsEvent;
import dji.internal.network.DJIFeatureFlags;
import dji.internal.network.FeatureFlagsClient;
import dji.internal.network.NetworkRequest;
import dji.log.DJILog;
import dji.midware.config.license.LicenseManager;
import dji.sdk.base.BaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;
import dji.thirdparty.retrofit2.Response;
import dji.thirdparty.rx.functions.Action1;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton reached through getInstance; the lifecycle is init, then any number of
 * track calls and flag updates, then destroy.
 */
public class DJIAnalyticsEngine {
    public static final String ACTION_EVENT_NAME = "Action";
    public static final String ACTION_EXTRA_KEY = "actionName";
    public static final String AIRCRAFT_BATTER_LEVEL_EXTRA_KEY = "aircraftBatteryLevel";
    /**
     * Holds the same string as AIRCRAFT_BATTER_LEVEL_EXTRA_KEY, so both constants write the same
     * extras key.
     */
    public static final String AIRCRAFT_BATTERY_LEVEL_EXTRA_KEY = "aircraftBatteryLevel";
    public static final String AIRCRAFT_DISPLACEMENT_EXTRA_KEY = "aircraftDisplacement";
    public static final String ANALYTICS_CATEGORY = "Analytics";
    public static final String ANALYTICS_CHUNK_SAVE_ATTEMPT_EVENT_NAME = "AnalyticsChunkSaveAttempt";
    public static final String ANALYTICS_CHUNK_UPLOAD_ATTEMPT_EVENT_NAME = "AnalyticsChunkUploadAttempt";
    public static final String AVERAGE_ALTITUDE_EXTRA_KEY = "averageAltitude";
    public static final String AVERAGE_HORIZONTAL_VELOCITY_EXTRA_KEY = "averageHorizontalPlanarVelocity";
    public static final String CALLBACK_EVENT_NAME = "Callback";
    public static final String CONNECTED_SESSION_END_EVENT_NAME = "ConnectedSessionEnd";
    public static final String CONNECTED_SESSION_START_EVENT_NAME = "ConnectedSessionStart";
    public static final String CURRENT_CACHE_SIZE = "currentCacheSize";
    public static final String DEFAULT_STRING_VALUE = "N/A";
    public static final String DEPRECATED_EVENT_NAME = "DeprecatedCall";
    public static final String DEPRECATED_EXTRA_KEY = "methodName";
    public static final String DEVICDE_MODEL_KEY = "deviceModel";
    public static final String DID_AIRCRAFT_GO_HOME_EXTRA_KEY = "didAircraftCompleteGoHome";
    public static final String DID_LOW_BATTERY_WARNING_LEVELS_TRIGGER_EXTRA_KEY = "didLowBatteryWarningLevelsTrigger";
    public static final String DID_VERY_LOW_BATTERY_WARNING_TRIGGER_EXTRA_KEY = "didVeryLowBatteryWarningTrigger";
    public static final String DISABLE_COUNTRY_CODE_EVENT_NAME = "DisableCountryCode";
    public static final String DISCONNECTS_COUNT_EXTRA_KEY = "disconnectsCount";
    public static final String DISCONNECT_DURATIONS_EXTRA_KEY = "disconnectDurations";
    public static final String DISCONNECT_DURATION_EXTRA_KEY = "disconnectDuration";
    public static final String DISCONNECT_START_TIME_EXTRA_KEY = "disconnectStartTime";
    public static final String DISK_PERSISTENCE_ENABLED = "diskPersistenceEnabled";
    public static final String ERROR_CODE_PROPERTY_KEY = "errorCode";
    public static final String ERROR_DESCRIPTION_PROPERTY_KEY = "errorDescription";
    public static final String EVENT_COUNT = "eventCount";
    private static final String EVENT_UPLOAD_FAILED = "Upload failed";
    private static final String EVENT_UPLOAD_RETRY = "Upload failed, but retrying";
    private static final String EVENT_UPLOAD_SUCCESS = "Upload success";
    public static final String FIRMWARE_DETECTED_CATEGORY = "Firmware";
    public static final String FIRMWARE_DETECTED_EVENT_NAME = "FirmwareDetected";
    public static final String FLIGHT_CATEGORY = "Flight";
    public static final String FLIGHT_ENDING_TYPE_EXTRA_KEY = "flightEndingType";
    public static final String FLIGHT_END_EVENT = "FlightEnd";
    public static final String FLIGHT_MODES_EXTRA_KEY = "flightModes";
    public static final String FLIGHT_MODE_EXTRA_KEY = "flightMode";
    public static final String FLIGHT_MODE_TYPE_EXTRA_KEY = "flightModeType";
    public static final String FLIGHT_START_EVENT = "FlightStart";
    public static final String FLIGHT_TIME_EXTRA_KEY = "totalFlightTime";
    public static final String GETTER_EVENT_NAME = "PropertyGet";
    public static final String GETTER_EXTRA_KEY = "propertyName";
    public static final String HTTP_STATUS_CODE = "HTTPStatusCode";
    public static final String IS_SIMULATOR_ENABLED = "isSimulatorEnabled";
    public static final String IS_SUCCESSFUL_PROPERTY_KEY = "isSuccessful";
    public static final String MAXIMUM_ALTITUDE_EXTRA_KEY = "maximumAltitude";
    public static final String MAXIMUM_HORIZONTAL_VELOCITY_EXTRA_KEY = "maximumHorizontalPlanarVelocity";
    public static final String MAXIMUM_VERTICAL_VELOCITY_EXTRA_KEY = "maximumVerticalVelocity";
    public static final String MINIMUM_ALTITUDE_EXTRA_KEY = "minimumAltitude";
    public static final String MINIMUM_VERTICAL_VELOCITY_EXTRA_KEY = "minimumVerticalVelocity";
    public static final String MISSION_DOWNLOAD_EVENT = "MissionDownload";
    public static final String MISSION_FINISH_EVENT = "MissionFinish";
    public static final String MISSION_IS_NULL_NO_ACTION = "isMissionNullWithoutActionTaken";
    public static final String MISSION_PAUSE_EVENT = "MissionPause";
    public static final String MISSION_RESUME_EVENT = "MissionResume";
    public static final String MISSION_START_EVENT = "MissionStart";
    public static final String MISSION_STOP_EVENT = "MissionStop";
    public static final String MISSION_UPLOAD_EVENT = "MissionUpload";
    public static final String NETWORKING_ENABLED = "networkingEnabled";
    public static final String NUMBER_OF_SATELLITES_FROM_AIRCRAFT_EXTRA_KEY = "aircraftNumberOfGPSSatellites";
    public static final String NUMBER_OF_SATELLITES_FROM_RC_EXTRA_KEY = "remoteControllerNumberOfGPSSatellites";
    public static final String OS_VERSION_KEY = "deviceOperatingSystemVersion";
    public static final String RC_BATTERY_LEVEL_EXTRA_KEY = "remoteControllerBatteryLevel";
    public static final String REGISTERED_SESSION_END_EVENT_NAME = "RegisteredSessionEnd";
    public static final String REGISTERED_SESSION_START_EVENT_NAME = "RegisteredSessionStart";
    /**
     * Holds the same string as RC_BATTERY_LEVEL_EXTRA_KEY, so either one names the same extras
     * key.
     */
    public static final String REMOTE_CONTROLLER_BATTER_LEVEL_EXTRA_KEY = "remoteControllerBatteryLevel";
    public static final String RETRY_INTERVAL = "retryInterval";
    public static final String SAVE_SUCCESSFUL = "saveSuccessful";
    public static final String SESSION_EVENT_CATEGORY = "Session";
    public static final String SETTER_EVENT_NAME = "PropertySet";
    /**
     * Holds the same value as GETTER_EXTRA_KEY, so getter and setter events store the property
     * under one key name.
     */
    public static final String SETTER_EXTRA_KEY = "propertyName";
    public static final String SETTINGS_CATEGORY = "Settings";
    public static final String TIME_ACTIVATED_EXTRA_KEY = "flightModeTimeActivated";
    public static final String TOTAL_FLIGHT_DISTANCE_EXTRA_KEY = "totalFlightDistance";
    public static final String VIA_PERIODIC_CACHE_FLUSH = "viaPeriodicCacheFlush";
    public static final String WAYPOINT_REACHED_EVENT = "WaypointReached";
    private static final String TAG = DJIAnalyticsEngine.class.getSimpleName();
    /**
     * Static, so it is shared by every caller. It gates track, uploads and connection handling,
     * and is written by init, updateConfigBasedOnFlags and destroy.
     */
    private static AtomicBoolean isEnabled = new AtomicBoolean(true);
    private DJIAnalyticsDatabaseEngine databaseEngine;
    private BaseProduct product;
    private boolean isProductConnected = false;
    private FeatureFlagsClient serverEngine = null;
    /**
     * Set to true just before an upload starts and cleared in both callbacks. While it is true,
     * onShouldSync does not start a second upload.
     */
    private boolean isSendingToServer = false;
    /**
     * Cleared only by disableSyncing and set back to true only by init. While it is false, events
     * are still cached but never uploaded.
     */
    private boolean isSyncingEnabled = true;
    private DJIAnalyticsDatabaseEngine.CacheStatusListener onCacheStatusChangeListener = new DJIAnalyticsDatabaseEngine.CacheStatusListener() {
        @Override
        public void onSizeChanged(long cacheSize) {
            DJILog.d(DJIAnalyticsEngine.TAG, "onSizeChanges: " + cacheSize);
        }

        @Override
        public void onShouldSync() {
            DJILog.d(DJIAnalyticsEngine.TAG, "onShouldSync" + DJIAnalyticsEngine.this.isSyncingEnabled + DJIAnalyticsEngine.this.isSendingToServer);
            // An upload starts only when syncing is on and no upload is in flight. The timeout
            // helper's timer is started before the batch is read, so its retry window counts from
            // this point.
            if (DJIAnalyticsEngine.this.isSyncingEnabled && !DJIAnalyticsEngine.this.isSendingToServer) {
                DJIAnalyticsTimeOutHelper.startTimer();
                List<DJIAnalyticsEvent> events = DJIAnalyticsEngine.this.databaseEngine.getEventsToUpload();
                // A null or empty batch sends nothing and leaves isSendingToServer false, so the
                // next onShouldSync can try again.
                if (events != null && !events.isEmpty()) {
                    DJIAnalyticsEngine.this.sendLocalEventsToServer(events);
                }
            } else if (DJIAnalyticsEngine.this.isSyncingEnabled) {
                DJILog.d(DJIAnalyticsEngine.TAG, "onSizeChanges and still sending");
            }
        }

        @Override
        public void onEmpty() {
            DJILog.d(DJIAnalyticsEngine.TAG, "onEmpty");
        }
    };
    /**
     * Starts as default flags and is replaced only by a non-null argument to
     * updateConfigBasedOnFlags, so the upload callback always finds a value here.
     */
    private DJIFeatureFlags currentFlags = new DJIFeatureFlags();
    private DJIAnalyticsEventListener analyticsEventListener = null;
    private DJIParamAccessListener connectionListener = null;

    class ProductConnectionListener implements DJIParamAccessListener {
        ProductConnectionListener() {
        }

        /**
         * Casts the new value to Boolean and forwards it to trackRefreshProductConnectionStatus. A
         * null value or null data is ignored.
         */
        public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
            if (newValue != null && newValue.getData() != null) {
                DJIAnalyticsEngine.this.trackRefreshProductConnectionStatus(((Boolean) newValue.getData()).booleanValue());
            }
        }
    }

    /**
     * The holder idiom builds the engine on the first getInstance call, and class initialization
     * makes that construction happen once.
     */
    private static class InstanceHolder {
        private static final DJIAnalyticsEngine INSTANCE = new DJIAnalyticsEngine();
    }

    private DJIAnalyticsEngine() {
        // Forwards every UI library bus event to track on the computation scheduler. The
        // subscription is handed to DJISDKManager, so the manager holds it rather than this
        // engine.
        DJISDKManager.getInstance().addSubscription(UILibEventBus.getInstance().register(UILibEventBus.UILibEvent.class).subscribeOn(Schedulers.computation()).subscribe(new Action1<Object>() {
            public void call(Object arg) {
                if (arg instanceof UILibEventBus.UILibEvent) {
                    UILibEventBus.UILibEvent busEvent = (UILibEventBus.UILibEvent) arg;
                    DJIAnalyticsEngine.this.track(busEvent.getEventName(), busEvent.getCategoryName(), busEvent.getExtras());
                }
            }
        }));
        // Both helper managers are initialized here, in the constructor. destroy tears them down,
        // but init does not set them up again.
        DJIAnalyticsFlightStatusManager.getInstance().init();
        DJIAnalyticsHeaderManager.getInstance().init();
    }

    private DJIFeatureFlags getCurrentFlags() {
        return this.currentFlags;
    }

    public static DJIAnalyticsEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void sendLocalEventsToServer(final List<DJIAnalyticsEvent> events) {
        // Nothing is sent when analytics is off, the list is null or empty, or init has not
        // supplied a server engine.
        if (isEnabled.get() && events != null && events.size() > 0 && this.serverEngine != null) {
            List<String> ids = new ArrayList();
            for (DJIAnalyticsEvent event : events) {
                ids.add(event.getEventId());
            }
            // The flag is raised before the asynchronous call, so any onShouldSync that arrives
            // during the network request sees an upload in flight.
            this.isSendingToServer = true;
            this.serverEngine.uploadEvents(events, new NetworkRequest.FeatureFlagsCallback() {
                // The flag is cleared before the retry check, so the recursive call can raise it
                // again. When shouldRetryNow is false, this batch is dropped from this path and
                // nothing is removed from the database.
                public void onFailure() {
                    DJIAnalyticsEngine.this.isSendingToServer = false;
                    if (DJIAnalyticsTimeOutHelper.shouldRetryNow()) {
                        DJIAnalyticsTimeOutHelper.retry();
                        DJIAnalyticsEngine.this.sendLocalEventsToServer(events);
                    }
                }

                // The result is cast to a retrofit Response to read the HTTP code. The attempt
                // event is tracked through track, so it enters the same cache and goes up in a
                // later batch. Uploaded events are removed before the flag is cleared, so a sync
                // triggered in between cannot fetch them again.
                public void onSuccess(Object o) {
                    Map<String, Object> params = new HashMap();
                    params.put(DJIAnalyticsEngine.HTTP_STATUS_CODE, Integer.valueOf(((Response) o).code()));
                    if (DJIAnalyticsEngine.getInstance().getCurrentFlags() != null) {
                        params.put(DJIAnalyticsEngine.NETWORKING_ENABLED, Boolean.valueOf(DJIAnalyticsEngine.getInstance().getCurrentFlags().isNetworkingEnabled()));
                    }
                    // Records the helper's minimum wait time with the attempt, next to the HTTP
                    // status code and the current networking flag.
                    params.put(DJIAnalyticsEngine.RETRY_INTERVAL, DJIAnalyticsTimeOutHelper.getMinimumWaitTime());
                    DJIAnalyticsEngine.getInstance().track(DJIAnalyticsEngine.ANALYTICS_CHUNK_UPLOAD_ATTEMPT_EVENT_NAME, DJIAnalyticsEngine.ANALYTICS_CATEGORY, params);
                    DJIAnalyticsEngine.this.databaseEngine.removeUploadedEvents();
                    DJIAnalyticsEngine.this.isSendingToServer = false;
                }
            });
        }
    }

    /**
     * Cached events are flushed before the database is closed, and only while analytics is still
     * enabled. After destroy, isEnabled is false, so later track calls are dropped until init runs
     * again.
     */
    public void destroy() {
        if (this.databaseEngine != null) {
            this.databaseEngine.removeCacheStatusListener(this.onCacheStatusChangeListener);
            if (isEnabled.get()) {
                this.databaseEngine.flushCache();
            }
            this.databaseEngine.close();
        }
        isEnabled.set(false);
        // Undoes the interaction listener and connection subscription that init set up, and shuts
        // down the throttling manager that updateConfigBasedOnFlags configures.
        DJISDKCache.getInstance().removeInteractionListener(DJIAnalyticsCacheInteractionListener.getInstance());
        if (this.serverEngine != null) {
            this.serverEngine.destroy();
        }
        DJIAnalyticsFlightStatusManager.getInstance().destroy();
        DJIAnalyticsHeaderManager.getInstance().destroy();
        DJISDKCache.getInstance().stopListening(this.connectionListener);
        ThrottlingManager.getInstance().destroy();
    }

    /**
     * Stops uploads without affecting tracking. Events keep accumulating in the cache until a
     * later init turns syncing back on.
     */
    public void disableSyncing() {
        this.isSyncingEnabled = false;
    }

    @Deprecated
    public synchronized BaseProduct getProductInstance() {
        if (this.product == null) {
            this.product = DJISDKManager.getInstance().getProduct();
        }
        return this.product;
    }

    /**
     * Resets connection, sending and syncing state so init can be called again after destroy. The
     * license check decides the starting enabled state, and updateConfigBasedOnFlags can later
     * change it.
     */
    public void init(Context context) {
        this.isProductConnected = false;
        this.isSendingToServer = false;
        this.isSyncingEnabled = true;
        if (LicenseManager.getInstance().isAnalyticsDisabled()) {
            isEnabled.set(false);
        } else {
            isEnabled.set(true);
        }
        this.databaseEngine = DJIAnalyticsDatabaseEngine.getInstance();
        this.serverEngine = FeatureFlagsClient.getInstance();
        // This listener is what drives uploads. Without it, onShouldSync never runs and events
        // only pile up in the cache.
        this.databaseEngine.addCacheStatusListener(this.onCacheStatusChangeListener);
        DJISDKCache.getInstance().setInteractionListener(DJIAnalyticsCacheInteractionListener.getInstance());
        this.connectionListener = new ProductConnectionListener();
        // Watches the Product/Connection cache key through a new ProductConnectionListener. The
        // reference is kept so destroy can stop listening to this exact instance.
        DJISDKCache.getInstance().startListeningForUpdates(new DJISDKCacheKey.Builder().component("Product").paramKey("Connection").build(), this.connectionListener, false);
    }

    public void setAnalyticsEventListener(DJIAnalyticsEventListener listener) {
        this.analyticsEventListener = listener;
    }

    public void track(String eventName) {
        track(eventName, null, null);
    }

    public void track(String eventName, String category) {
        track(eventName, category, null);
    }

    /**
     * Every overload ends here. When analytics is disabled the event is dropped silently, and it
     * depends on init having assigned databaseEngine.
     */
    public void track(String eventName, String category, Map<String, Object> eventExtras) {
        if (isEnabled.get()) {
            DJIAnalyticsEvent event = DJIAnalyticsHeaderManager.getInstance().createEventWithHeaders(eventName, category, eventExtras);
            this.databaseEngine.addEvent(event);
        }
    }

    public void track(String eventName, Map<String, Object> extras) {
        track(eventName, null, extras);
    }

    /**
     * The end event is tracked before the new id is generated, so it carries the old registered
     * session's headers. On the first call the id is empty and only a start event is written; on a
     * second call an end (old id) and a start (new id) are written.
     */
    public void trackAppRegister() {
        if (!TextUtils.isEmpty(DJIAnalyticsHeaderManager.getInstance().getRegisteredSessionId())) {
            track(REGISTERED_SESSION_END_EVENT_NAME, SESSION_EVENT_CATEGORY, null);
        }
        DJIAnalyticsHeaderManager.getInstance().generateNewRegisterSessionId();
        track(REGISTERED_SESSION_START_EVENT_NAME, SESSION_EVENT_CATEGORY, null);
    }

    public void trackConnectedSessionEnd() {
        track(CONNECTED_SESSION_END_EVENT_NAME, SESSION_EVENT_CATEGORY, null);
    }

    public void trackConnectedSessionStart() {
        // The start event carries the device info map from the header manager as its extras.
        track(CONNECTED_SESSION_START_EVENT_NAME, SESSION_EVENT_CATEGORY, DJIAnalyticsHeaderManager.getDeviceInfo());
    }

    public void trackDisableCountryCode() {
        track(DISABLE_COUNTRY_CODE_EVENT_NAME, SETTINGS_CATEGORY, null);
    }

    /**
     * Passes the state straight to the flight status manager, without checking isEnabled.
     */
    public void trackFlightControllerStateChanged(FlightControllerState newState) {
        DJIAnalyticsFlightStatusManager.getInstance().notifyCurrentFlightControllerStateChange(newState);
    }

    /**
     * Connect and disconnect work runs only when the reported state differs from the stored one.
     * Product information is refreshed on every call while enabled. For example, two true values
     * in a row mark the connection once and refresh twice.
     */
    public void trackRefreshProductConnectionStatus(boolean isConnected) {
        if (isEnabled.get()) {
            if (isConnected != this.isProductConnected) {
                this.isProductConnected = isConnected;
                if (this.isProductConnected) {
                    this.product = DJISDKManager.getInstance().getProduct();
                    DJIAnalyticsHeaderManager.getInstance().markProductConnect();
                    DJIAnalyticsFlightStatusManager.getInstance().markProductConnect();
                } else {
                    DJIAnalyticsHeaderManager.getInstance().markProductDisconnect();
                    // On disconnect, the cache is flushed after the header manager marks the
                    // disconnect and before the flight status manager does.
                    this.databaseEngine.flushCache();
                    DJIAnalyticsFlightStatusManager.getInstance().markProductDisconnect();
                }
            }
            DJIAnalyticsHeaderManager.getInstance().refreshProductInformation();
            DJIAnalyticsFlightStatusManager.getInstance().refreshProductInformation();
        }
    }

    /**
     * Configuration values are applied only from non-null flags; null flags just re-enable
     * analytics. The license check runs afterwards and overrides either path, so flags that enable
     * analytics still leave it off when the license disables it.
     */
    public void updateConfigBasedOnFlags(DJIFeatureFlags flags) {
        if (flags != null) {
            this.currentFlags = flags;
            isEnabled.set(flags.isAnalyticsEnabled());
            this.databaseEngine.setEventCountPerUpload(flags.getEventCountPerUpload());
            this.databaseEngine.setMaximumCacheSize(flags.getMaximumCacheSize());
            DJIAnalyticsHeaderManager.getInstance().setConnectionSessionTimeout(flags.getSessionReconnectionGracePeriodTimeInterval());
        } else {
            isEnabled.set(true);
        }
        if (LicenseManager.getInstance().isAnalyticsDisabled()) {
            isEnabled.set(false);
        }
        // The SDK cache interaction listener follows the final enabled state: it is attached when
        // enabled and removed otherwise.
        if (isEnabled.get()) {
            DJISDKCache.getInstance().setInteractionListener(DJIAnalyticsCacheInteractionListener.getInstance());
        } else {
            DJISDKCache.getInstance().removeInteractionListener(DJIAnalyticsCacheInteractionListener.getInstance());
        }
        ProductLifecycleListener.getInstance().setIsAnalyticsEnable(isEnabled.get());
        // The throttling manager receives the flags even when they are null.
        ThrottlingManager.getInstance().initWithFeatureFlags(flags);
    }
}
