/*
 * Boots the SDK, registers the app and tracks which product object is connected. registerApp loads
 * an optional license file. On the first call, or the first after destroy, it installs the default
 * event bus, subscribes this instance to it and starts the services in initParams, then begins
 * registration. Registration results and product changes reach the app through the stored
 * SDKManagerCallback via SDKCallbackDispatcher. Push-type events on the bus drive updateValue,
 * which swaps the product between Aircraft and HandHeld. Several getters return null unless the
 * SDK is activated or a valid license is loaded. destroy tears everything down so registerApp can
 * run again.
 */
package dji.sdk.sdkmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.dji.eventbus.EventBusIndex;
import com.dji.frame.util.V_AppUtils;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.analytics.helper.DJIAnalyticsHeaderManager;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.registration.RegistrationController;
import dji.internal.geofeature.flyforbid.FlyZoneDBController;
import dji.internal.geofeature.flyforbid.FlyforbidUpdateService;
import dji.internal.geofeature.flyforbid.flyunlimit.DJIFlyUnlimitManager;
import dji.internal.logics.DJIWhiteListManager;
import dji.internal.logics.FeatureFlagLogic;
import dji.internal.logics.LogicManager;
import dji.internal.logics.countrycode.CountryCodeManager;
import dji.internal.network.DJIFeatureFlags;
import dji.internal.network.FeatureFlagsClient;
import dji.internal.network.callback.FeatureFlagsCallback;
import dji.internal.sdklogs.SDKLogsEngine;
import dji.internal.useraccount.LoginVerifyController;
import dji.internal.util.FileUtils;
import dji.internal.version.VersionController;
import dji.keysdk.KeyManager;
import dji.log.DJILog;
import dji.log.DJILogHelper;
import dji.midware.BridgeConfig;
import dji.midware.license.ffl.LicenseManager;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.usb.P3.UsbAccessoryService;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.BatteryManager;
import dji.sdk.flightcontroller.FlyZoneManager;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;
import dji.sdk.products.HandHeld;
import dji.sdk.realname.AppActivationManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.SharedLibManager;
import dji.sdksharedlib.hardware.events.PushTypeEvent;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.subscriptions.CompositeSubscription;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.EventBusBuilder;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import net.sqlcipher.database.SQLiteDatabase;

public class DJISDKManager {

    private static final String SDK_VERSION = "4.2.1";
    /**
     * Lazily created by getInstance and never cleared, so destroy resets the fields of this same
     * object rather than discarding it.
     */
    private static DJISDKManager instance;
    public static final String USB_ACCESSORY_ATTACHED = SDKRelativeJNI.native_getUsbAccessoryAttachedString();
    private static final String TAG = DJISDKManager.class.getSimpleName();
    /**
     * Doubles as the "already initialised" marker: initSDKManager only runs setup while this is
     * null, and destroy sets it back to null.
     */
    private Context context;

    /**
     * Holds the last flags from the server or local storage. It stays null until the first fetch
     * completes, and notifyFlagsChange may pass that null on.
     */
    private DJIFeatureFlags featureFlags;
    private Intent flyForbidUpdateService;
    private Intent globalService;
    /**
     * Replaced only by updateValue, and exposed only when shouldAllowAccessToSDK passes.
     */
    private BaseProduct baseProduct = null;
    private BluetoothProductConnector bluetoothProductConnector = null;
    private AppActivationManager appActivationManager = null;
    /**
     * Read when a registration result or product change is dispatched, not when registration
     * starts. Set by registerApp and cleared by destroy.
     */
    private SDKManagerCallback sdkManagerCallback;
    private RegistrationController registrationController;
    /**
     * Built once at class load from the external storage root. loadFFL reads it on every
     * registerApp, and a missing or unreadable file is only logged.
     */
    private static final String SILENT_MODE_LICENSE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DJI/license.dlf";
    /**
     * Only read by initParams, so the setter must be called before the first registerApp, or after
     * destroy, to have any effect.
     */
    private boolean isSupportOnlyForBluetoothDevice = false;

    /**
     * Collects subscriptions added from elsewhere so destroy can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private FlyZoneManager flyZoneManager = null;

    private DJISDKManager() {}

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Invoked by registrationController with the result. It forwards to whatever callback is
     * stored at that moment, which may be null after destroy.
     */
    private RegistrationController.OnRegistrationResultListener onRegistrationResultListener = new RegistrationController.OnRegistrationResultListener() {

        @Override
        public void onResult(DJIError error) {
            SDKCallbackDispatcher.notifyRegister(sdkManagerCallback, error);
        }
    };

    public interface SDKManagerCallback {
        void onRegister(DJIError djiError);

        void onProductChange(BaseProduct baseProductOld, BaseProduct baseProductNew);
    }

    /**
     * Reads the API key from the application's manifest meta-data. If the package lookup fails,
     * the failure is logged and an empty string is returned.
     */
    private static String getAppID(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.dji.sdk.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            DJILog.e(TAG, "Exception is: " + e.getMessage());
        }
        return result;
    }

    /**
     * Asks the server for feature flags using the app key and identifiers from the analytics
     * header manager. The locale is passed in the slot named osVersion.
     */
    private void getFeatureFlagsFromServer() {
        String diid = DJIAnalyticsHeaderManager.getInstance().getInstallId();
        String termId = DJIAnalyticsHeaderManager.getInstance().getDisplayName();
        String sdkVersion = DJIAnalyticsHeaderManager.getInstance().getSDKVersion();
        String osVersion = DJIAnalyticsHeaderManager.getInstance().getLocale();
        FeatureFlagsClient.getInstance().fetchFeatureFlags(getAppID(context), diid, termId, sdkVersion, osVersion,
                new FeatureFlagsCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // A null or unexpected result leaves featureFlags as it was, but the flags
                        // are still pushed to the engines below.
                        if (object != null) {
                            if (object instanceof DJIFeatureFlags) {
                                DJILog.d(TAG, "Successful reading flags from server now" + object.toString());
                                featureFlags = (DJIFeatureFlags) object;
                                // Only a non-empty set is persisted, so an empty server reply does
                                // not overwrite flags saved earlier.
                                if (featureFlags.hasFlags()) {
                                    featureFlags.saveToLocal();
                                }
                            }

                        }
                        notifyFlagsChange();
                    }

                    @Override
                    public void onFailure() {
                        DJILog.d(TAG, "Failed getting flag from server, load from local saved");
                        // On failure, flags saved by an earlier successful fetch are used instead.
                        featureFlags = DJIFeatureFlags.loadFromLocal();
                        notifyFlagsChange();
                    }
                });
    }

    private FlyZoneDBController dbController = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DJISDKManager getInstance() {
        if (instance == null) {
            instance = new DJISDKManager();
        }
        return instance;
    }

    /**
     * Starts the subsystems in dependency order. The analytics and logs engines are obtained
     * before the flag fetch, whose callbacks call updateConfigBasedOnFlags on both.
     * registrationController is created here, so registerApp can only start registration after
     * this has run.
     */
    private void initParams() {
        ServiceManager.getInstance().setSupportOnlyForBluetoothDevice(isSupportOnlyForBluetoothDevice);
        SharedLibManager.getInstance().init(context);
        // Opens the local database at schema version 2. Upgrade and downgrade hooks do nothing, so
        // existing tables are kept as they are.
        V_AppUtils.initDb(2, new FinalDb.DbUpdateListener() {
            @Override
            public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
            }

            @Override
            public void onDowngrade(SQLiteDatabase arg0, int arg1, int arg2) {
            }
        });
        VersionController.getInstance().init(context);
        globalService = new Intent(context, DJIGlobalService.class);
        context.startService(globalService);
        BatteryManager.getInstance().init();

        DJIAnalyticsEngine.getInstance().init(context);
        SDKLogsEngine.getInstance();
        FeatureFlagsClient.getInstance();
        getFeatureFlagsFromServer();
        LoginVerifyController.getInstance().init(context);
        dbController = FlyZoneDBController.getInstance();
        dbController.init(context);
        flyForbidUpdateService = new Intent(context, FlyforbidUpdateService.class);
        context.startService(flyForbidUpdateService);
        GeoSyncFileService.getInstance().init(context);
        LogicManager.getInstance().init();
        registrationController = new RegistrationController();
        registrationController.init(context, onRegistrationResultListener);
        flyZoneManager = new FlyZoneManager(context);
        bluetoothProductConnector = new BluetoothProductConnector();
        appActivationManager = AppActivationManager.getInstance();
        appActivationManager.init();
    }

    /**
     * The context check makes repeated registerApp calls skip setup. Only the first call's context
     * is kept until destroy clears it.
     */
    private void initSDKManager(Context context) {
        DJISDKManager mgr = DJISDKManager.getInstance();
        if (mgr.context == null) {
            mgr.context = context;
            try {
                // Installing a default bus twice throws, so a failure here is logged and setup
                // continues with the bus that already exists.
                EventBusBuilder builder = EventBus.builder().addIndex(new EventBusIndex());
                builder.logNoSubscriberMessages(false);
                builder.logSubscriberExceptions(false);
                builder.installDefaultEventBus();
            } catch (Exception e) {
                e.printStackTrace();
                DJILog.e(TAG, "Failed to installDefaultEventBus: " + e.getMessage());
            }
            try {
                // Subscribes onEvent3MainThread. If this fails, product updates never arrive, but
                // initParams still runs.
                EventBus.getDefault().register(this);
            } catch (Exception e) {
                DJILog.e(TAG, "Failed to register event, Exception is: " + e.getMessage());
                e.printStackTrace();
            }
            initParams();
        }
    }

    /**
     * Loads the license file into LicenseManager and passes it the current registration key. Any
     * error, such as a missing file, is logged and registration continues without a license.
     */
    private void loadFFL() {
        try {
            String ffl = FileUtils.getStringFromFile(SILENT_MODE_LICENSE_PATH);
            LicenseManager.getInstance().loadLicense(ffl);
            LicenseManager.getInstance().setRegistrationKey(RegistrationController.getRegistrationKey());
            FeatureFlagLogic.getInstance().init();
        } catch (Exception e) {
            DJILog.e(TAG, "Failed to load license file " + e.getMessage());
        }

    }

    /**
     * Pushes the current flags to the analytics and logs engines after every fetch attempt,
     * whether it succeeded or failed.
     */
    private void notifyFlagsChange() {
        DJIAnalyticsEngine.getInstance().updateConfigBasedOnFlags(featureFlags);
        SDKLogsEngine.getInstance().updateConfigBasedOnFlags(featureFlags);
    }

    /**
     * Returns true when the SDK is activated natively or a valid license is loaded. Each gated
     * getter checks this on every call, so results can change once registration completes.
     */
    public static boolean shouldAllowAccessToSDK() {
        return SDKRelativeJNI.native_isSDKActivated() || LicenseManager.getInstance().hasValidLicense();
    }

    public BluetoothProductConnector getBluetoothProductConnector() {
        return shouldAllowAccessToSDK() ? bluetoothProductConnector : null;
    }

    public AppActivationManager getAppActivationManager() {
        return appActivationManager;
    }

    public void closeAOAConnection() {
        UsbAccessoryService.getInstance().destroy();
    }

    /**
     * Stops the services and managers started by initParams and releases the event bus. context
     * and sdkManagerCallback are cleared last, so the next registerApp runs full setup again.
     * Calls that use context or flyZoneManager need registerApp to have run first.
     */
    public void destroy() {
        LogicManager.getInstance().destroy();
        if (context != null && null != flyForbidUpdateService) {
            context.stopService(flyForbidUpdateService);
        }
        flyZoneManager.destroy();
        LoginVerifyController.getInstance().destroy();
        FeatureFlagsClient.getInstance().destroy();
        SDKLogsEngine.getInstance().destroy();
        if (bluetoothProductConnector != null) {
            bluetoothProductConnector.destroy();
        }
        DJIAnalyticsEngine.getInstance().destroy();
        DJISDKCache.getInstance().destroy();
        GeoSyncFileService.getInstance().destroy();
        if (DJIWhiteListManager.getInstance() != null) {
            DJIWhiteListManager.getInstance().destroy();
        }
        if (DJIFlyUnlimitManager.getInstance() != null) {
            DJIFlyUnlimitManager.getInstance().destroy();
        }
        if (context != null && null != globalService) {
            context.stopService(globalService);
        }
        appActivationManager.destroy();
        FeatureFlagLogic.getInstance().destroy();
        VersionController.getInstance().destroy();
        UsbAccessoryService.destroyInstance();
        ServiceManager.Destroy();
        DJILogHelper.getInstance().closeLog();
        // The composite is recreated so that subscriptions added after a new registerApp() stay
        // active.
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        subscriptions = new CompositeSubscription();
        EventBus.getDefault().unregister(this);
        context = null;
        sdkManagerCallback = null;
    }

    /**
     * Stores the bridge address globally and starts the USB accessory service. It uses the
     * registered context, so registerApp must come first.
     */
    public void enableBridgeModeWithBridgeAppIP(final String bridgeAppIP) {
        BridgeConfig.bridgeAppIP = bridgeAppIP;
        UsbAccessoryService.registerAoaReceiver(context);
        UsbAccessoryService.getInstance().start();
    }

    /**
     * Not gated by shouldAllowAccessToSDK, unlike the product and mission getters.
     */
    @Nullable
    public KeyManager getKeyManager() {
        return KeyManager.getInstance();
    }

    public Context getContext() {
        return context;
    }

    public MissionControl getMissionControl() {
        return shouldAllowAccessToSDK() ? MissionControl.getInstance() : null;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Reflects native activation only. A loaded license alone does not count here, although it
     * does unlock the gated getters.
     */
    public boolean hasSDKRegistered() {
        return SDKRelativeJNI.native_isSDKActivated();
    }

    /**
     * Posted by the shared library whenever the push type changes. Running on the main thread
     * means product-change callbacks start from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent3MainThread(PushTypeEvent object) {
        DJILog.d(TAG, "onEvent3MainThread DJISDKManager pushing type: " + object);
        updateValue();
    }

    /**
     * initSDKManager must run before startRegistration, because it creates registrationController.
     * The callback is stored before registration starts so an early result is not lost.
     */
    public void registerApp(Context context, SDKManagerCallback callback) {
        loadFFL();
        initSDKManager(context);
        this.sdkManagerCallback = callback;
        registrationController.startRegistration();
    }

    public void setCallbackRunInUIThread(boolean isCallbackRunInUIThread) {
        SDKCallbackDispatcher.setCallbackRunInUIThread(isCallbackRunInUIThread);
    }

    /**
     * Turns off country code checks in both managers and records the change with analytics.
     */
    public void setDisableCountryCodeCheck() {
        CountryCodeManager.getInstance().setCountryCodeCheckEnabled(false);
        AppActivationManager.getInstance().setCountryCodeEnabled(false);
        DJIAnalyticsEngine.getInstance().trackDisableCountryCode();
    }

    public void setSupportOnlyForBluetoothDevice(boolean isSupport) {
        isSupportOnlyForBluetoothDevice = isSupport;
    }

    /**
     * Reconciles the product object with the connected platform, using the fallback type when none
     * is reported.
     */
    private void updateValue() {
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        if (platformType == null) {
            platformType = DJIComponentManager.getInstance().getFallbackPlatformType();
        }
        // Recreate the product when none exists or its type no longer matches the connected platform
        boolean shouldReCreateProduct;
        if (baseProduct == null) {
            shouldReCreateProduct = true;
        } else {
            // For example, an existing Aircraft while the platform reports OSMO is recreated as a
            // HandHeld. Any other platform keeps the Aircraft.
            if (baseProduct instanceof Aircraft) {
                shouldReCreateProduct = platformType == DJIComponentManager.PlatformType.OSMO
                        || platformType == DJIComponentManager.PlatformType.OSMOMobile;
            } else {
                // A HandHeld is recreated as an Aircraft for any other type, including null. A
                // product of another class is never replaced.
                if (baseProduct instanceof HandHeld) {
                    shouldReCreateProduct = platformType != DJIComponentManager.PlatformType.OSMO
                            && platformType != DJIComponentManager.PlatformType.OSMOMobile;
                } else {
                    shouldReCreateProduct = false;
                }
            }
        }

        if (shouldReCreateProduct) {
            BaseProduct newProduct;
            if (platformType == DJIComponentManager.PlatformType.OSMO || platformType == DJIComponentManager.PlatformType.OSMOMobile) {
                newProduct = new HandHeld();
            } else {
                newProduct = new Aircraft();
            }
            // The new product is stored before notifying, and the old one is destroyed only after
            // the callback has run.
            BaseProduct oldProduct = baseProduct;
            baseProduct = newProduct;
            if (sdkManagerCallback != null) {
                DJILogHelper.getInstance().LOGD(TAG, String.format("oldProduct : %s, product : %s", "" + oldProduct, "" + newProduct), false, true);
                // Without access, the swap still happens but the app is not told.
                if (shouldAllowAccessToSDK()) {
                    SDKCallbackDispatcher.notifyProductChange(sdkManagerCallback, oldProduct, newProduct);
                }
            }
            if (oldProduct != null) {
                oldProduct.destroy();
            }
        } else {
            // When nothing changed, this manager is posted on the bus so subscribers can re-read
            // the current product.
            EventBus.getDefault().post(this);
        }
    }

    /**
     * When access is allowed, re-announces the current product with a null old product so the app
     * can pick it up.
     */
    public boolean startConnectionToProduct() {
        if (shouldAllowAccessToSDK()) {
            if (sdkManagerCallback != null) {
                SDKCallbackDispatcher.notifyProductChange(sdkManagerCallback, null, baseProduct);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Stops the two services and the geo sync service and unsubscribes from product events. It
     * uses getContext and the service intents, so registerApp must have run first.
     */
    public void stopConnectionToProduct() {
        getContext().stopService(flyForbidUpdateService);
        getContext().stopService(globalService);
        GeoSyncFileService.getInstance().destroy();
        EventBus.getDefault().unregister(this);
    }

    public FlyZoneManager getFlyZoneManager() {
        return shouldAllowAccessToSDK() ? flyZoneManager : null;
    }

    public BaseProduct getProduct() {
        return shouldAllowAccessToSDK() ? baseProduct : null;
    }

    /**
     * Delegates to the logs engine and returns its result unchanged.
     */
    public String archiveLogs(CommonCallbacks.CompletionCallback completionCallback) {
        return SDKLogsEngine.getInstance().archiveLogs(completionCallback);
    }

    /**
     * Uploads archives made earlier by archiveLogs. The result is reported through the callback.
     */
    public void uploadArchivedLogs(CommonCallbacks.CompletionCallback completionCallback) {
        SDKLogsEngine.getInstance().uploadArchivedLogs(completionCallback);
    }
}
