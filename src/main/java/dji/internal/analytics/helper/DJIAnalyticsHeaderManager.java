/*
 * Gathers the header fields attached to analytics events and stamps them onto each event built by
 * createEventWithHeaders. The fields are app identity, SDK version, locale, session ids, product
 * and remote-controller identity, camera name, firmware version and release mode. init must run
 * first: it prepares session storage, fills the headers once, then registers cache listeners that
 * keep the firmware version and remote-controller display name current, and destroy unregisters
 * those listeners. markProductConnect and markProductDisconnect manage the connected-session id,
 * reusing it when a reconnect comes within the timeout. Product and remote-controller serial
 * hashes come back through get callbacks, so productId and remoteControllerId read "N/A" until
 * those callbacks answer.
 */
package dji.internal.analytics.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import dji.common.error.DJIError;
import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.network.DJIAnalyticsEvent;
import dji.log.DJILog;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;
import dji.sdk.products.HandHeld;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.extension.a;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIGetCallback;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide singleton whose mutable fields are the current header values; unknown values are
 * normalised to "N/A" rather than left null or empty before an event is built.
 */
public class DJIAnalyticsHeaderManager {
    private static final String DEFAULT_STRING_VALUE = "N/A";
    private static final String PLATFORM = "Android";
    private static final String TAG = DJIAnalyticsHeaderManager.class.getSimpleName();
    private static DJIAnalyticsHeaderManager instance = null;
    /**
     * Static and set only by refreshProductInformation, then read by getProductInformation,
     * getRemoteControllerInfo and getHandheldInfo; updateHeaders looks up its own local product
     * instead.
     */
    private static BaseProduct product;
    private String appKey;
    private String cameraName;
    /**
     * Held in milliseconds and compared against the time since the last disconnect in
     * markProductConnect.
     */
    private long connectionSessionTimeout = 0;
    private String connectedSessionId;
    private String displayName;
    private DJIParamAccessListener firmwareListener;
    private DJIParamAccessListener gimbalFirmwareListener;
    private DJIParamAccessListener cameraFirmwareListener;
    private DJIParamAccessListener flightControllerFirmwareListener;
    private DJIParamAccessListener remoteControllerFirmwareListener;
    private boolean isReleaseMode = false;
    private String installId;
    private String locale;
    private String platform;
    private String productFirmwareVersion;
    private String productId;
    private String productName;
    private DJIParamAccessListener rcDisplayNameListener;
    private String registeredSessionId;
    private String remoteControllerId;
    private String remoteControllerName;
    private String sdkVersion;

    /**
     * Lazily creates the single instance; the method lock and the inner class lock are the same
     * monitor, so only one instance is ever built.
     */
    public static synchronized DJIAnalyticsHeaderManager getInstance() {
        DJIAnalyticsHeaderManager manager;
        synchronized (DJIAnalyticsHeaderManager.class) {
            if (instance == null) {
                instance = new DJIAnalyticsHeaderManager();
            }
            manager = instance;
        }
        return manager;
    }

    /**
     * Only the session timeout is set here: 300 seconds becomes 300000 ms. Every header field
     * stays unset until init runs.
     */
    private DJIAnalyticsHeaderManager() {
        setConnectionSessionTimeout(300);
    }

    /**
     * The app counts as release only when its debuggable flag is clear and no debugger is
     * attached. Without a context the previous value stays, which is false at first, so events
     * report non-release.
     */
    private void checkReleaseMode() {
        Context context = DJISDKManager.getInstance().getContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                DJILog.e(TAG, "Could not find package " + packageName);
            }
            // flag 2 is ApplicationInfo.FLAG_DEBUGGABLE
            boolean appInDebugMode = ai != null && (ai.flags & 2) != 0;
            // The debugger check runs only when the flag is absent, so a debuggable build is
            // treated as debug whether or not a debugger is attached.
            if (!appInDebugMode) {
                appInDebugMode = Debug.isDebuggerConnected();
            }
            this.isReleaseMode = !appInDebugMode;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace and leaves other
     * characters as they are; non-letters do not use up the capital, so "3d model" becomes "3D
     * Model". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            char c = arr[i];
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
        }
        return phrase.toString();
    }

    /**
     * Prefixes the manufacturer only when the model does not already start with it, which avoids a
     * doubled brand. For example, "google" with "Pixel 5" gives "Google Pixel 5". The startsWith
     * test is case-sensitive.
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Static and independent of init, so it can be called before any header has been set up.
     */
    public static Map<String, Object> getDeviceInfo() {
        Map<String, Object> extra = new HashMap();
        extra.put("deviceModel", getDeviceModel());
        extra.put("deviceOperatingSystemVersion", getOSVersion());
        return extra;
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Issues the serial-number request only for a handheld product whose controller is present and
     * reports connected.
     */
    public void getHandheldInfo() {
        if ((product instanceof HandHeld) && ((HandHeld) product).getHandHeldController() != null && ((HandHeld) product).getHandHeldController().isConnected()) {
            a.b("SerialNumber", new DJIGetCallback() {
                public void onSuccess(DJISDKCacheParamValue newValue) {
                }

                public void onFails(DJIError error) {
                }
            });
        }
    }

    /**
     * Runs only for an Aircraft whose remote controller is present and connected. The callback
     * stores the serial hash as remoteControllerId, and null data or a failure stores "N/A".
     */
    public void getRemoteControllerInfo() {
        if ((product instanceof Aircraft) && ((Aircraft) product).getRemoteController() != null && ((Aircraft) product).getRemoteController().isConnected()) {
            a.a("FullSerialNumberHash", new DJIGetCallback() {
                public void onSuccess(DJISDKCacheParamValue newValue) {
                    if (newValue == null || newValue.getData() == null) {
                        DJIAnalyticsHeaderManager.this.setRemoteControllerSerialNumber("N/A");
                        return;
                    }
                    DJIAnalyticsHeaderManager.this.setRemoteControllerSerialNumber((String) newValue.getData());
                }

                public void onFails(DJIError error) {
                    DJIAnalyticsHeaderManager.this.setRemoteControllerSerialNumber("N/A");
                }
            });
        }
    }

    /**
     * Handheld products are queried only when a camera is present, while aircraft are always
     * queried. A successful id also triggers getRemoteControllerInfo so the controller id follows
     * the product id; for a handheld that call does nothing, because its guard requires an
     * Aircraft.
     */
    public void getProductInformation() {
        if (product instanceof HandHeld) {
            if (product.getCamera() != null) {
                a.b("FullSerialNumberHash", new DJIGetCallback() {
                    public void onSuccess(DJISDKCacheParamValue newValue) {
                        if (newValue == null || newValue.getData() == null) {
                            DJIAnalyticsHeaderManager.this.setProductID("N/A");
                            return;
                        }
                        DJIAnalyticsHeaderManager.this.setProductID((String) newValue.getData());
                        DJIAnalyticsHeaderManager.this.getRemoteControllerInfo();
                    }

                    public void onFails(DJIError error) {
                        DJIAnalyticsHeaderManager.this.setProductID("N/A");
                    }
                });
            }
        } else if (product instanceof Aircraft) {
            a.d("FullSerialNumberHash", new DJIGetCallback() {
                public void onSuccess(DJISDKCacheParamValue newValue) {
                    if (newValue == null || newValue.getData() == null) {
                        DJIAnalyticsHeaderManager.this.setProductID("N/A");
                        return;
                    }
                    DJIAnalyticsHeaderManager.this.setProductID((String) newValue.getData());
                    DJIAnalyticsHeaderManager.this.getRemoteControllerInfo();
                }

                public void onFails(DJIError error) {
                    DJIAnalyticsHeaderManager.this.setProductID("N/A");
                }
            });
            // The firmware version is copied from the product only while it is still unknown, so
            // an existing value is never overwritten here; the listener set in initListeners
            // handles later changes.
            if (TextUtils.isEmpty(this.productFirmwareVersion) && !TextUtils.isEmpty(product.getFirmwarePackageVersion())) {
                this.productFirmwareVersion = product.getFirmwarePackageVersion();
                if (TextUtils.isEmpty(this.productFirmwareVersion) && !TextUtils.isEmpty(product.getFirmwarePackageVersion())) {
                    DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(KeyHelper.getProductKey("FirmwarePackageVersion"));
                    if (value != null) {
                        this.productFirmwareVersion = (String) value.getData();
                    }
                }
            }
        }
    }

    /**
     * Reads the "com.dji.sdk.API_KEY" meta-data entry from the app's own package. It returns an
     * empty string when there is no SDK context or the package lookup fails.
     */
    public String getAppKey() {
        Context context = DJISDKManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        String apiKey = "";
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getString("com.dji.sdk.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            DJILog.e(TAG, "Exception is: " + e.getMessage());
            return apiKey;
        }
    }

    /**
     * Returns the app's user-visible label, falls back to the package name when the lookup fails,
     * and returns "Unknown" when the SDK has no context.
     */
    public String getDisplayName() {
        String displayName;
        Context context = DJISDKManager.getInstance().getContext();
        if (context == null) {
            displayName = "Unknown";
        } else {
            String appName = context.getApplicationContext().getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = packageManager.getApplicationInfo(appName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (ai != null) {
                appName = (String) packageManager.getApplicationLabel(ai);
            }
            displayName = appName;
        }
        return displayName;
    }

    /**
     * Generates a random UUID only when no id is stored yet, and stores it so later calls and
     * later runs return the same value.
     */
    public String getInstallId() {
        String str = DJIAnalyticsSession.getInstallId();
        if (TextUtils.isEmpty(str)) {
            str = UUID.randomUUID().toString();
            DJIAnalyticsSession.setInstallId(str);
        }
        return str;
    }

    public String getSDKVersion() {
        return DJISDKManager.getInstance().getSDKVersion();
    }

    /**
     * Builds a language_country pair such as "en_US"; a locale with no country gives "en_".
     * Without a context the result is an empty string.
     */
    public String getLocale() {
        StringBuilder appLocale = new StringBuilder();
        if (DJISDKManager.getInstance().getContext() != null) {
            Locale locale = DJISDKManager.getInstance().getContext().getResources().getConfiguration().locale;
            appLocale.append(locale.getLanguage()).append("_").append(locale.getCountry());
        }
        return appLocale.toString();
    }

    public String getRegisteredSessionId() {
        return this.registeredSessionId;
    }

    public String getConnectedSessionId() {
        return this.connectedSessionId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProductName() {
        return this.productName;
    }

    public boolean getReleaseMode() {
        return this.isReleaseMode;
    }

    public String getProductFirmwareVersion() {
        return this.productFirmwareVersion;
    }

    private void setProductID(String productID) {
        this.productId = productID;
    }

    private void setRemoteControllerName(String remoteControllerName) {
        this.remoteControllerName = remoteControllerName;
    }

    private void setRemoteControllerSerialNumber(String remoteControllerSerialNumber) {
        this.remoteControllerId = remoteControllerSerialNumber;
    }

    private void storeFirmwareVersion(String firmwareVersion, String keyPrefix) {
    }

    /**
     * A null guard is needed because refreshProductInformation passes raw cache lookups here, and
     * these can be null.
     */
    private void handleGimbalFirmwareVersionUpdate(DJISDKCacheParamValue newValue) {
        if (newValue != null && newValue.getData() != null) {
            storeFirmwareVersion((String) newValue.getData(), "Gimbal");
        }
    }

    private void handleCameraFirmwareVersionUpdate(DJISDKCacheParamValue newValue) {
        if (newValue != null) {
            storeFirmwareVersion((String) newValue.getData(), "Camera");
        }
    }

    private void handleFlightControllerFirmwareVersionUpdate(DJISDKCacheParamValue newValue) {
        if (newValue != null) {
            storeFirmwareVersion((String) newValue.getData(), "FlightController");
        }
    }

    private void handleRemoteControllerFirmwareVersionUpdate(DJISDKCacheParamValue newValue) {
        if (newValue != null) {
            storeFirmwareVersion((String) newValue.getData(), "RemoteController");
        }
    }

    /**
     * For both the product firmware version and the remote-controller display name, it first seeds
     * the field from the cache's current value, then subscribes for changes. An empty string
     * becomes "N/A", and an update with null data leaves the previous value in place. All six
     * listeners are kept in fields so destroy can unregister them.
     */
    private void initListeners() {
        DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(KeyHelper.getProductKey("FirmwarePackageVersion"));
        if (value != null) {
            this.productFirmwareVersion = (String) value.getData();
            DJILog.d(TAG, "Got available firmware" + this.productFirmwareVersion);
            if (TextUtils.isEmpty(this.productFirmwareVersion)) {
                this.productFirmwareVersion = "N/A";
            }
        }
        this.firmwareListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                String tag = DJIAnalyticsHeaderManager.TAG;
                StringBuilder message = new StringBuilder().append("Got firmware");
                Object data = newValue == null ? "null value" : newValue.getData();
                DJILog.d(tag, message.append(data).toString());
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.productFirmwareVersion = (String) newValue.getData();
                    if (TextUtils.isEmpty(DJIAnalyticsHeaderManager.this.productFirmwareVersion)) {
                        DJIAnalyticsHeaderManager.this.productFirmwareVersion = "N/A";
                    }
                }
            }
        };
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getProductKey("FirmwarePackageVersion"), this.firmwareListener, false);
        value = DJISDKCache.getInstance().getAvailableValue(KeyHelper.getRemoteControllerKey("DisplayName"));
        if (value != null) {
            this.remoteControllerName = (String) value.getData();
            DJILog.d(TAG + "Got available RC Display Name" + this.remoteControllerName);
            if (TextUtils.isEmpty(this.remoteControllerName)) {
                this.remoteControllerName = "N/A";
            }
        }
        this.rcDisplayNameListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                DJILog.d(DJIAnalyticsHeaderManager.TAG + "Got available RC Display Name" + DJIAnalyticsHeaderManager.this.remoteControllerName);
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.remoteControllerName = (String) newValue.getData();
                    if (TextUtils.isEmpty(DJIAnalyticsHeaderManager.this.remoteControllerName)) {
                        DJIAnalyticsHeaderManager.this.remoteControllerName = "N/A";
                    }
                }
            }
        };
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getRemoteControllerKey("DisplayName"), this.rcDisplayNameListener, false);
        // The component firmware listeners forward only updates that carry data, one listener each
        // for the gimbal, camera, flight controller and remote controller.
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getGimbalKey("FirmwareVersion"), this.gimbalFirmwareListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.handleGimbalFirmwareVersionUpdate(newValue);
                }
            }
        }, false);
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getCameraKey("FirmwareVersion"), this.cameraFirmwareListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.handleCameraFirmwareVersionUpdate(newValue);
                }
            }
        }, false);
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getFlightControllerKey("FirmwareVersion"), this.flightControllerFirmwareListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.handleFlightControllerFirmwareVersionUpdate(newValue);
                }
            }
        }, false);
        DJISDKCache.getInstance().startListeningForUpdates(KeyHelper.getRemoteControllerKey("FirmwareVersion"), this.remoteControllerFirmwareListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                if (newValue != null && newValue.getData() != null) {
                    DJIAnalyticsHeaderManager.this.handleRemoteControllerFirmwareVersionUpdate(newValue);
                }
            }
        }, false);
    }

    /**
     * The order matters. Session storage is initialised before initHeaders reads the stored ids,
     * and the headers are filled before the listeners start changing them.
     */
    public void init() {
        DJIAnalyticsSession.init();
        initHeaders();
        initListeners();
    }

    /**
     * The stored registered and connected session ids are copied into fields here; later changes
     * go through generateNewRegisterSessionId and markProductConnect.
     */
    private void initHeaders() {
        this.installId = getInstallId();
        this.displayName = getDisplayName();
        this.appKey = getAppKey();
        this.platform = "Android";
        this.sdkVersion = getSDKVersion();
        this.locale = getLocale();
        this.registeredSessionId = DJIAnalyticsSession.getRegisteredSessionId();
        this.connectedSessionId = DJIAnalyticsSession.getConnectedSessionId();
        // The defaults are applied under the instance lock that createEventWithHeaders also holds.
        synchronized (this) {
            if (TextUtils.isEmpty(this.productId)) {
                this.productId = "N/A";
            }
            if (TextUtils.isEmpty(this.remoteControllerId)) {
                this.remoteControllerId = "N/A";
            }
            if (TextUtils.isEmpty(this.remoteControllerName)) {
                this.remoteControllerName = "N/A";
            }
        }
        // updateHeaders runs last so the camera and product names and the product-id request
        // reflect whatever product is attached at init time.
        checkReleaseMode();
        updateHeaders();
    }

    /**
     * Copies the current header fields into a new event under the instance lock. A null or empty
     * category and an empty firmware version both become "N/A", and the extra map is attached only
     * when it is non-null.
     */
    public synchronized DJIAnalyticsEvent createEventWithHeaders(String eventKey, String category, Map<String, Object> eventExtra) {
        DJIAnalyticsEvent.EventBuilder builder;
        builder = new DJIAnalyticsEvent.EventBuilder().installId(this.installId).displayName(this.displayName).appKey(this.appKey).platform(this.platform).sdkVersion(this.sdkVersion).locale(this.locale).registeredSessionId(this.registeredSessionId).connectedSessionId(this.connectedSessionId).productId(this.productId).productName(this.productName).remoteControllerId(this.remoteControllerId).remoteControllerName(this.remoteControllerName).cameraName(this.cameraName).isReleaseMode(this.isReleaseMode).event(eventKey);
        if (eventExtra != null) {
            builder.extra(eventExtra);
        }
        if (!TextUtils.isEmpty(category)) {
            builder.category(category);
        } else {
            builder.category("N/A");
        }
        if (TextUtils.isEmpty(this.productFirmwareVersion)) {
            builder.productFirmwareVersion("N/A");
        } else {
            builder.productFirmwareVersion(this.productFirmwareVersion);
        }
        return builder.build();
    }

    /**
     * Unregisters the six listeners that initListeners registered.
     */
    public void destroy() {
        DJISDKCache.getInstance().stopListening(this.firmwareListener);
        DJISDKCache.getInstance().stopListening(this.rcDisplayNameListener);
        DJISDKCache.getInstance().stopListening(this.gimbalFirmwareListener);
        DJISDKCache.getInstance().stopListening(this.cameraFirmwareListener);
        DJISDKCache.getInstance().stopListening(this.flightControllerFirmwareListener);
        DJISDKCache.getInstance().stopListening(this.remoteControllerFirmwareListener);
    }

    /**
     * Replaces both the in-memory id and the stored id, so later initHeaders calls pick up the new
     * value.
     */
    public String generateNewRegisterSessionId() {
        String registeredSessionID = UUID.randomUUID().toString();
        this.registeredSessionId = registeredSessionID;
        DJIAnalyticsSession.setRegisteredSessionId(registeredSessionID);
        return registeredSessionID;
    }

    /**
     * Converts seconds to milliseconds, for example 300 to 300000.
     */
    public void setConnectionSessionTimeout(int timeout) {
        this.connectionSessionTimeout = (long) (timeout * 1000);
    }

    /**
     * Refreshes the static product reference, then fills the camera and product names only while
     * they are empty or "N/A". It prefers the live product objects and falls back to the cache.
     * Ids are requested only while they are unknown. The current component firmware values are
     * pushed through the handlers on every call.
     */
    public void refreshProductInformation() {
        product = DJISDKManager.getInstance().getProduct();
        if (product != null) {
            if (TextUtils.isEmpty(this.cameraName) || this.cameraName.equals("N/A")) {
                if (product.getCamera() != null) {
                    this.cameraName = product.getCamera().getDisplayName();
                }
                if (TextUtils.isEmpty(this.cameraName) || this.cameraName.equals("N/A")) {
                    DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(KeyHelper.getCameraKey("DisplayName"));
                    if (value != null && value.getData() instanceof String) {
                        this.cameraName = (String) value.getData();
                    }
                }
            }
            if (TextUtils.isEmpty(this.productName) || this.productName.equals("N/A")) {
                if (product.getModel() != null) {
                    this.productName = product.getModel().getDisplayName();
                }
                if (TextUtils.isEmpty(this.productName) || this.productName.equals("N/A")) {
                    DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(KeyHelper.getProductKey("ModelName"));
                    if (value != null && value.getData() instanceof String) {
                        this.productName = (String) value.getData();
                    }
                }
            }
            if (TextUtils.isEmpty(this.productId) || this.productId.equals("N/A")) {
                getProductInformation();
            }
            if (TextUtils.isEmpty(this.remoteControllerId) || this.remoteControllerId.equals("N/A")) {
                getRemoteControllerInfo();
            }
            handleGimbalFirmwareVersionUpdate(DJISDKCache.getInstance().getAvailableValue(KeyHelper.getGimbalKey("FirmwareVersion")));
            handleCameraFirmwareVersionUpdate(DJISDKCache.getInstance().getAvailableValue(KeyHelper.getCameraKey("FirmwareVersion")));
            handleFlightControllerFirmwareVersionUpdate(DJISDKCache.getInstance().getAvailableValue(KeyHelper.getFlightControllerKey("FirmwareVersion")));
            handleRemoteControllerFirmwareVersionUpdate(DJISDKCache.getInstance().getAvailableValue(KeyHelper.getRemoteControllerKey("FirmwareVersion")));
        }
    }

    /**
     * Reuses the stored session when the gap since the last disconnect is below the timeout. For
     * example, a reconnect 120 s after a disconnect with the default timeout gives 120000 <
     * 300000, so the stored id is kept. An empty stored id still forces a new session.
     */
    public void markProductConnect() {
        boolean startNewSession = System.currentTimeMillis() - DJIAnalyticsSession.getLastDisconnectedTime() >= this.connectionSessionTimeout;
        if (!startNewSession) {
            this.connectedSessionId = DJIAnalyticsSession.getConnectedSessionId();
            if (TextUtils.isEmpty(this.connectedSessionId)) {
                startNewSession = true;
            }
        }
        if (startNewSession) {
            // If the previous session is still flagged as connected, that session is ended before
            // the new one starts, so the engine does not see two open sessions.
            if (DJIAnalyticsSession.isConnectedSession()) {
                DJIAnalyticsEngine.getInstance().trackConnectedSessionEnd();
            }
            String connectedSessionId = UUID.randomUUID().toString();
            DJIAnalyticsSession.setConnectedSessionId(connectedSessionId);
            this.connectedSessionId = connectedSessionId;
            DJIAnalyticsEngine.getInstance().trackConnectedSessionStart();
        }
        // The flag is set only after the check above has read the previous state.
        DJIAnalyticsSession.setIsConnectedSession(true);
        updateHeaders();
    }

    /**
     * Only the in-memory header is set to "N/A"; the stored session id is kept, so a reconnect
     * within the timeout resumes it. The recorded disconnect time drives that decision.
     */
    public void markProductDisconnect() {
        DJIAnalyticsSession.setDisconnectedTime();
        DJIAnalyticsSession.setIsConnectedSession(false);
        DJIAnalyticsEngine.getInstance().trackConnectedSessionEnd();
        this.connectedSessionId = "N/A";
    }

    /**
     * Unlike refreshProductInformation, this method overwrites the camera and product names
     * unconditionally from the current product, using "N/A" when a part is missing.
     * getProductInformation then uses the static product from the last refresh, not this local
     * one.
     */
    public void updateHeaders() {
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        if (product == null || product.getCamera() == null) {
            this.cameraName = "N/A";
        } else {
            this.cameraName = product.getCamera().getDisplayName();
        }
        if (product == null || product.getModel() == null) {
            this.productName = "N/A";
        } else {
            this.productName = product.getModel().getDisplayName();
        }
        getProductInformation();
    }
}
