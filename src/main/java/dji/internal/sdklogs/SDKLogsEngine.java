/*
 * Records SDK activity as entries in one shared log book: cache getter, setter and action calls,
 * sent and received packs, pack callbacks, value changes for allow-listed components, and session
 * start and stop markers. It also manages the folders on external storage that hold these logs. A
 * single instance, built on the first getInstance, hooks into the pack manager, the event bus and
 * the SDK cache, then opens a session. Every entry passes one gate that checks the collection
 * switch and a 20 ms spacing shared by all event types. Product changes point the log book at a
 * per-product folder; archiveLogs stops the session, runs the disk policies, zips the .zip files
 * in the SDK log folder into an archive and restarts; uploadArchivedLogs sends each archive
 * together with a hash of it.
 */
package dji.internal.sdklogs;

import android.os.Environment;
import android.text.TextUtils;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.analytics.helper.DJIAnalyticsHeaderManager;
import dji.internal.analytics.listener.ProductLifecycleListener;
import dji.internal.network.DJIFeatureFlags;
import dji.internal.network.FeatureFlagsApi;
import dji.internal.network.FeatureFlagsClient;
import dji.internal.sdklogs.file.DJIDiskUsageManager;
import dji.internal.sdklogs.file.DJIManagedFolder;
import dji.internal.sdklogs.file.policies.DJISizeDiskUsagePolicy;
import dji.internal.sdklogs.file.policies.DJIZipDiskUsagePolicy;
import dji.internal.sdklogs.model.DJISDKLogBook;
import dji.internal.sdklogs.model.DJISDKLogEntry;
import dji.internal.util.FileUtils;
import dji.log.DJILog;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.pack.base.Pack;
import dji.midware.data.pack.base.ReceivedPack;
import dji.midware.data.pack.base.SentPack;
import dji.midware.data.manager.P3.PackManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.listener.DJISDKCacheInteractionListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.Observer;
import dji.thirdparty.rx.functions.Func1;
import dji.thirdparty.rx.schedulers.Schedulers;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class SDKLogsEngine implements PackManager.PackListener {
    /**
     * Observer that ignores every notification, so a stream can be started where its result is not
     * needed, as destroy does with the disk policies.
     */
    public static final Observer<Boolean> EMPTY_OBSERVER = new Observer<Boolean>() {
        public void onCompleted() {
        }

        public void onError(Throwable e) {
        }

        public void onNext(Boolean aBoolean) {
        }
    };
    private static final String CALL_BACK_ACTION = "Block Callback";
    private static final DJIComponentManager.PlatformType DEFAULT_PRODUCT_TYPE = DJIComponentManager.PlatformType.None;
    public static final String DEFAULT_PRODUCT_NAME = "unknown";
    public static final String DEFAULT_STRING_VALUE = "N/A";
    private static final long LOG_DIR_MAX_SIZE_IN_MB = 400;
    private static final long LOG_DIR_SIZE_THRESHOLD = 157286400;
    private static final long MAX_FREQUENCY = 50;
    private static final long MIN_ELAPSED_TIME = 20;
    private static final String PACK_ACTOR = "DJIPackManager";
    private static final String PACK_ARGUMENTS_SCHEMA = "";
    private static final long PRODUCT_DIR_MAX_ZIP_SIZE_IN_MB = 1;
    private static final String RECEIVE_PACK_ACTION_SCHEMA = "Receive_%s";
    private static final String SEND_PACK_ACTION_SCHEMA = "Send_%s";
    private static final String SESSION_ACTOR = "Logs Collector";
    private static final String SESSION_START_ACTION = "Session Start";
    private static final String SESSION_STOP_ACTION = "Session Stop";
    private static final String TAG = "SDKLogsEngine";
    private static final String UTC_TIME_PATTERN = "yyyy-MM-dd'_'HH:mm:ss'_UTC'";
    private static final String VALUE_CHANGE_ACTION = "Value Change";
    private static final String VALUE_CHANGE_ACTOR = "SDKCache";
    private static final String VALUE_CHANGE_SCHEMA = "Key=%s;Old=%s;NewValue=%s";
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls build only
     * one engine.
     */
    private static SDKLogsEngine instance;
    /**
     * The archive folder object stays null until getArchivedLogDirectoryPath first runs, and
     * uploadArchivedLogs does nothing until then.
     */
    private DJIManagedFolder managedArchiveLogFolder;
    /**
     * Replaced by startCollectionIfPossible whenever the product folder path changes.
     */
    private DJIManagedFolder managedProductLogFolder;
    /**
     * Set by getLogDirectoryPath, which the constructor calls, so archiveLogs can rely on it being
     * non-null.
     */
    private DJIManagedFolder managedSDKLogFolder;
    /**
     * Per-type switches read by shouldRegisterEventWithType; collectionEnabled overrides all of
     * them.
     */
    private boolean collectCallbacks = true;
    private boolean collectPublicAPI = true;
    private boolean collectReceivePack = true;
    private boolean collectSDKCache = true;
    private boolean collectSendPack = true;
    private boolean collectionEnabled = true;
    /**
     * The single log book that every register method appends to; its write readiness follows
     * product changes and session stops.
     */
    private DJISDKLogBook currentLogBook = new DJISDKLogBook();
    private String productName = "unknown";
    /**
     * Time of the last accepted entry of any type, used for the 20 ms spacing; rejected events do
     * not move it.
     */
    private long lastRegisteredTime = 0;
    /**
     * Starts at None, so updateProduct sees the first real product type as a change.
     */
    private DJIComponentManager.PlatformType lastProductType = DEFAULT_PRODUCT_TYPE;
    private Set<String> cacheComponentWhiteList = DJILogFilters.CACHE_COMPONENT_WHITE_LIST;
    /**
     * Null until getLogDirectoryPath fills it in, which also registers the managed SDK log folder.
     */
    private String sdkLogsFolderPath = null;
    private String archivedLogsFolderPath;
    private DJIParamAccessListener connectionListener = null;
    private DJIParamAccessListener productNameListener = null;

    /**
     * Kind of event being logged, used to pick the per-type switch in shouldRegisterEventWithType;
     * Manual is exempt from those switches but not from the spacing rule.
     */
    private enum DJISDKLogEventType {
        Manual,
        PublicAPI,
        CallBack,
        SendPack,
        ReceivePack,
        SDKCache
    }

    public static synchronized SDKLogsEngine getInstance() {
        if (instance == null) {
            instance = new SDKLogsEngine();
        }
        return instance;
    }

    /**
     * Order matters: getLogDirectoryPath must run before anything else touches
     * managedSDKLogFolder, and the cache is initialised before the interaction listener and key
     * listeners are attached. The session start entry is written last, once every hook is in
     * place.
     */
    private SDKLogsEngine() {
        PackManager.getInstance().addListener(this);
        EventBus.getDefault().register(this);
        File file = new File(getLogDirectoryPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        DJISDKCache.getInstance().init();
        DJISDKCache.getInstance().setInteractionListener(getCacheInteractionListener());
        DJISDKCacheKey connectionKey = KeyHelper.getProductKey("Connection");
        final DJISDKCacheKey nameKey = KeyHelper.getProductKey("ModelName");
        // Both the connection key and the model name key trigger updateProduct, which reads the
        // product type itself instead of using the changed value.
        this.connectionListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                SDKLogsEngine.this.updateProduct();
            }
        };
        this.productNameListener = new DJIParamAccessListener() {
            public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
                SDKLogsEngine.this.updateProduct();
            }
        };
        DJISDKCache.getInstance().startListeningForUpdates(connectionKey, this.connectionListener, false);
        DJISDKCache.getInstance().startListeningForUpdates(nameKey, this.productNameListener, false);
        startLoggingSession();
    }

    /**
     * Bus events stop first and buffered writes are dropped before the stop entry is saved; the
     * disk policies run only after the save completes. The cache key listeners are removed last.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        this.currentLogBook.clearFileWritingBuffers();
        stopLoggingSessionWithCompletion(new CommonCallbacks.CompletionCallback() {
            public void onResult(DJIError djiError) {
                DJIDiskUsageManager.getInstance().runPolicies().subscribe(SDKLogsEngine.EMPTY_OBSERVER);
            }
        });
        DJISDKCache.getInstance().stopListening(this.connectionListener);
        DJISDKCache.getInstance().stopListening(this.productNameListener);
    }

    /**
     * Falls back to the current product type's enum name when no name is known yet, and caches it
     * in productName. With a known name the result is the SDK log folder plus that name with
     * spaces turned to underscores; otherwise it is the SDK log folder itself.
     */
    public String getProductLogDirectoryPath() {
        if (TextUtils.isEmpty(this.productName) || this.productName.equals(DEFAULT_PRODUCT_NAME)) {
            DJIComponentManager cm = DJIComponentManager.getInstance();
            DJIComponentManager.PlatformType productType = cm.getProductType();
            if (!(productType == null || productType == DEFAULT_PRODUCT_TYPE)) {
                this.productName = productType.name();
            }
        }
        if (!TextUtils.isEmpty(this.productName) && !this.productName.equals(DEFAULT_PRODUCT_NAME)) {
            return String.format("%s/%s", new Object[]{getLogDirectoryPath(), folderNamePathComponentFromProductString(this.productName)});
        }
        return getLogDirectoryPath();
    }

    public String getMetaData() {
        return this.currentLogBook.getMetadataFileContent();
    }

    /**
     * Pack manager callback notification; logged as a CallBack event.
     */
    public void onCallback(Pack pack, String name) {
        registerCallBack(pack, name);
    }

    /**
     * Runs on a bus background thread; the event value itself is not read, updateProduct queries
     * the component manager.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIComponentManager.PlatformType type) {
        updateProduct();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIComponentManager.RcComponentType type) {
        updateProduct();
    }

    /**
     * Both the received and sent hooks go through registerPack, which picks the direction from the
     * pack's runtime class.
     */
    public void onPackReceived(ReceivedPack pack, String name) {
        registerPack(pack, name);
    }

    public void onPackSent(SentPack pack, String name) {
        registerPack(pack, name);
    }

    /**
     * Missing flags turn collection on. The result is also passed to ProductLifecycleListener so
     * both stay in step.
     */
    public void updateConfigBasedOnFlags(DJIFeatureFlags flags) {
        if (flags != null) {
            this.collectionEnabled = flags.isSDKLogsEnabled();
        } else {
            this.collectionEnabled = true;
        }
        ProductLifecycleListener.getInstance().setIsSDKLogEnabled(this.collectionEnabled);
    }

    /**
     * Acts only when the product type differs from the last one seen. Leaving a real product marks
     * the log book not ready first. A null type leaves lastProductType unchanged, so a later call
     * retries; a None type keeps writing off, and any other type starts collection in its folder.
     */
    public void updateProduct() {
        DJIComponentManager.PlatformType productType = DJIComponentManager.getInstance().getProductType();
        if (this.lastProductType != productType) {
            if (this.lastProductType != DEFAULT_PRODUCT_TYPE) {
                this.currentLogBook.setReadyToWrite(false);
            }
            if (productType != null) {
                this.productName = productType.name();
                this.lastProductType = productType;
                if (this.lastProductType.equals(DEFAULT_PRODUCT_TYPE) || this.productName.equals(DEFAULT_PRODUCT_NAME)) {
                    this.currentLogBook.setReadyToWrite(false);
                } else {
                    startCollectionIfPossible();
                }
            }
        }
    }

    /**
     * Does nothing until the archive folder has been set up by getArchivedLogDirectoryPath. Each
     * file in the archive folder is hashed and handed to the upload client; the stream emits true
     * once the upload is started, not when it ends, and false if hashing throws. The callback can
     * therefore fire once per upload result and once more when the stream completes.
     */
    public void uploadArchivedLogs(final CommonCallbacks.CompletionCallback callback) {
        if (this.managedArchiveLogFolder != null) {
            Observable<Boolean> uploadSubscription = this.managedArchiveLogFolder.getAllFiles().flatMap(new Func1<List<File>, Observable<File>>() {
                public Observable<File> call(List<File> files) {
                    return Observable.from(files);
                }
            }).flatMap(new Func1<File, Observable<Boolean>>() {
                public Observable<Boolean> call(File zipFilePath) {
                    try {
                        String fileFullPath = zipFilePath.getPath();
                        String fileHashValue = FileUtils.getSHA1HashValueOfAFile(fileFullPath);
                        FeatureFlagsClient.getInstance().uploadFile(fileFullPath, DJIAnalyticsHeaderManager.getInstance().getInstallId(), fileHashValue, new FeatureFlagsApi.FeatureFlagsCallback() {
                            public void onFailure() {
                                if (callback != null) {
                                    callback.onResult(DJIError.COMMON_UNDEFINED);
                                }
                                DJILog.d("retrofit", "onFailure!");
                            }

                            public void onSuccess(Object o) {
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                                DJILog.d("retrofit", "onSuccess!" + o);
                            }
                        });
                        return Observable.just(Boolean.valueOf(true));
                    } catch (Exception e) {
                        DJILog.e(SDKLogsEngine.TAG, "Failed to create Hash of zip file!");
                        return Observable.just(Boolean.valueOf(false));
                    }
                }
            });
            DJISDKManager.getInstance().addSubscription(uploadSubscription.subscribeOn(Schedulers.newThread()).subscribe(new Observer<Boolean>() {
                public void onCompleted() {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                public void onError(Throwable e) {
                    if (callback != null) {
                        callback.onResult(DJIError.COMMON_UNDEFINED);
                    }
                }

                public void onNext(Boolean aBoolean) {
                }
            }));
        }
    }

    /**
     * Returns the archive folder path at once; the archiving itself is asynchronous. The steps run
     * in order: save the session, run the disk usage policies, zip the SDK log folder's .zip files
     * into the archive, restart the session. An error in the policies or the zip step ends the
     * chain, restarts the session and gives the callback COMMON_UNDEFINED.
     */
    public String archiveLogs(final CommonCallbacks.CompletionCallback callback) {
        // The archive folder is created before the session stops, so the returned path exists even
        // while the asynchronous archiving is still running.
        final String archivedLogsFolderPath = createArchiveDirectoryIfNeeded();
        // Captured before the stop, because stopLoggingSessionWithCompletion sets
        // collectionEnabled to false.
        final boolean wasCollectionEnabled = this.collectionEnabled;
        stopLoggingSessionWithCompletion(new CommonCallbacks.CompletionCallback() {
            public void onResult(DJIError error) {
                // Built here but not run until it is subscribed after the disk policies complete,
                // so the file list reflects what the policies left.
                final Observable<Boolean> archivingSubscription = SDKLogsEngine.this.managedSDKLogFolder.getAllFiles().flatMap(new Func1<List<File>, Observable<Boolean>>() {
                    public Observable<Boolean> call(List<File> files) {
                        List<File> filesToArchive = new ArrayList();
                        for (File file : files) {
                            if (file.getName().endsWith(".zip")) {
                                filesToArchive.add(file);
                            }
                        }
                        // With no .zip files nothing is zipped and the chain completes
                        // successfully.
                        if (filesToArchive.isEmpty()) {
                            return Observable.just(Boolean.valueOf(true));
                        }
                        // The archive is named from a UTC timestamp and a random UUID joined by an
                        // underscore, so two archives made in the same second still get distinct
                        // names.
                        return SDKLogsEngine.this.createArchiveLogWithName(String.format("%s_%s", new Object[]{SDKLogsEngine.getUTCTimeStamp(), UUID.randomUUID().toString()}), filesToArchive);
                    }
                });
                DJIDiskUsageManager.getInstance().runPolicies().subscribe(new Observer<Boolean>() {
                    public void onCompleted() {
                        // Subscribed on a new thread; the subscription is handed to the SDK
                        // manager.
                        DJISDKManager.getInstance().addSubscription(archivingSubscription.subscribeOn(Schedulers.newThread()).subscribe(new Observer<Boolean>() {
                            public void onCompleted() {
                                SDKLogsEngine.this.finishArchiving(wasCollectionEnabled, callback, null);
                            }

                            public void onError(Throwable e) {
                                SDKLogsEngine.this.finishArchiving(wasCollectionEnabled, callback, DJIError.COMMON_UNDEFINED);
                            }

                            public void onNext(Boolean aBoolean) {
                            }
                        }));
                    }

                    public void onError(Throwable e) {
                        SDKLogsEngine.this.finishArchiving(wasCollectionEnabled, callback, DJIError.COMMON_UNDEFINED);
                    }

                    public void onNext(Boolean aBoolean) {
                    }
                });
            }
        });
        return archivedLogsFolderPath;
    }

    /**
     * Ends archiving: collection is restored as it was, the session restarts and the callback gets
     * the result.
     */
    private void finishArchiving(boolean wasCollectionEnabled, CommonCallbacks.CompletionCallback callback, DJIError error) {
        // collectionEnabled is restored before the start entry is registered, so the start marker
        // is recorded only if collection was on before archiving. collectCallbacks is switched on
        // here whatever its earlier value.
        this.collectCallbacks = true;
        this.collectionEnabled = wasCollectionEnabled;
        startLoggingSession();
        startCollectionIfPossible();
        if (callback != null) {
            callback.onResult(error);
        }
    }

    /**
     * The archive lands in the archive folder as name plus .zip.
     */
    private Observable<Boolean> createArchiveLogWithName(String name, List<File> files) {
        return FileUtils.createZipFromFiles(String.format("%s/%s.zip", new Object[]{getArchivedLogDirectoryPath(), name}), files, true);
    }

    private String createArchiveDirectoryIfNeeded() {
        String archivedDirectoryPath = getArchivedLogDirectoryPath();
        FileUtils.createDirectoryIfNeededAtPath(archivedDirectoryPath);
        return archivedDirectoryPath;
    }

    /**
     * Skipped while collection is off, such as during a stopped session.
     */
    private void createProductLogDirectoryIfNeeded() {
        if (this.collectionEnabled) {
            FileUtils.createDirectoryIfNeededAtPath(getProductLogDirectoryPath());
        }
    }

    /**
     * Only spaces are replaced: for example "A B C" becomes "A_B_C".
     */
    private String folderNamePathComponentFromProductString(String productStringValue) {
        return productStringValue.replace(" ", "_");
    }

    /**
     * Getter, setter and action calls become invocation entries and value changes become cache
     * entries. A getter passes an empty array, a setter's single value is wrapped as one argument,
     * and an action's params array is used directly, so each action parameter is listed.
     */
    private DJISDKCacheInteractionListener getCacheInteractionListener() {
        return new DJISDKCacheInteractionListener() {
            public void onGetterCall(String componentName, int index, String cacheName, int dataIndex, String getterName) {
                SDKLogsEngine.this.registerInvocation(componentName, cacheName, getterName, new Object[0]);
            }

            public void onSetterCall(String componentName, int index, String cacheName, int dataIndex, String setterName, Object value) {
                SDKLogsEngine.this.registerInvocation(componentName, cacheName, setterName, value);
            }

            public void onActionCall(String componentName, int index, String cacheName, int dataIndex, String actionName, Object... params) {
                SDKLogsEngine.this.registerInvocation(componentName, cacheName, actionName, params);
            }

            public void onValueChange(String componentName, int index, String cacheName, int dataIndex, String paramName, Object oldValue, Object newValue) {
                SDKLogsEngine.this.registerValueChange(componentName, cacheName, paramName, oldValue, newValue);
            }
        };
    }

    /**
     * First call fixes the path, wraps it in a managed folder with the 400 MB size policy and
     * registers it with the disk usage manager; later calls only return the cached path.
     */
    private String getArchivedLogDirectoryPath() {
        if (TextUtils.isEmpty(this.archivedLogsFolderPath)) {
            this.archivedLogsFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DJI/Archived_logs";
            this.managedArchiveLogFolder = new DJIManagedFolder(this.archivedLogsFolderPath);
            DJISizeDiskUsagePolicy policy = new DJISizeDiskUsagePolicy();
            policy.setMaxSizeInMB(LOG_DIR_MAX_SIZE_IN_MB);
            this.managedArchiveLogFolder.addPolicy(policy);
            DJIDiskUsageManager.getInstance().addManagedFolders(this.managedArchiveLogFolder);
        }
        return this.archivedLogsFolderPath;
    }

    /**
     * Same lazy setup as the archive folder, for the SDK_logs folder under external storage, with
     * the 400 MB size policy.
     */
    private String getLogDirectoryPath() {
        if (TextUtils.isEmpty(this.sdkLogsFolderPath)) {
            this.sdkLogsFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DJI/SDK_logs";
            this.managedSDKLogFolder = new DJIManagedFolder(this.sdkLogsFolderPath);
            DJISizeDiskUsagePolicy policy = new DJISizeDiskUsagePolicy();
            policy.setMaxSizeInMB(LOG_DIR_MAX_SIZE_IN_MB);
            this.managedSDKLogFolder.addPolicy(policy);
            DJIDiskUsageManager.getInstance().addManagedFolders(this.managedSDKLogFolder);
        }
        return this.sdkLogsFolderPath;
    }

    /**
     * A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
     * thread-safe. The zone is GMT so the time matches the literal _UTC suffix in the pattern.
     */
    public static String getUTCTimeStamp() {
        long millis = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_TIME_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setLenient(false);
        return dateFormat.format(new Date(millis));
    }

    /**
     * Arguments are joined as lowercase simple class name, equals sign, value and a semicolon,
     * skipping nulls: Integer 5 and String "on" give "integer=5;string=on;". The string is built
     * before the gate check, so the work is done even when the entry is dropped. Session markers
     * also pass through here as PublicAPI events.
     */
    private void registerAction(String actionName, String actor, Object... params) {
        StringBuilder argumentBuilder = new StringBuilder();
        for (Object parameter : params) {
            if (!(parameter == null || parameter.getClass() == null)) {
                argumentBuilder.append(usableValueRepresentationOfArgument(parameter));
                argumentBuilder.append(";");
            }
        }
        if (shouldRegisterEventWithType(DJISDKLogEventType.PublicAPI)) {
            DJISDKLogEntry entry = new DJISDKLogEntry();
            entry.setActor(actor);
            entry.setAction(actionName);
            entry.setArguments(argumentBuilder.toString());
            this.currentLogBook.addEntry(entry);
        }
    }

    /**
     * The action is the fixed callback label and the actor is the name passed by the pack manager;
     * the pack is attached to the entry.
     */
    private void registerCallBack(Pack pack, String name) {
        if (shouldRegisterEventWithType(DJISDKLogEventType.CallBack)) {
            DJISDKLogEntry entry = new DJISDKLogEntry();
            entry.setActor(name);
            entry.setAction(String.format(CALL_BACK_ACTION, new Object[0]));
            entry.setArguments(usableValueRepresentationOfPack(pack, ""));
            entry.setPack(pack);
            this.currentLogBook.addEntry(entry);
        }
    }

    /**
     * The actor is the cache name when one is given and the component name otherwise.
     */
    private void registerInvocation(String componentName, String cacheName, String apiName, Object... params) {
        if (TextUtils.isEmpty(cacheName)) {
            registerAction(apiName, componentName, params);
        } else {
            registerAction(apiName, cacheName, params);
        }
    }

    private void registerLoggingSessionBeginning() {
        registerAction(SESSION_START_ACTION, SESSION_ACTOR, new Object[0]);
    }

    private void registerLoggingSessionEnding() {
        registerAction(SESSION_STOP_ACTION, SESSION_ACTOR, new Object[0]);
    }

    /**
     * Packs that are neither SentPack nor ReceivedPack are ignored.
     */
    private void registerPack(Pack pack, String name) {
        if (pack instanceof SentPack) {
            registerSendPack(pack, name);
        } else if (pack instanceof ReceivedPack) {
            registerReceivePack(pack, name);
        }
    }

    /**
     * Actor, action label Receive_ plus the pack name, and the pack itself make up the entry.
     */
    private void registerReceivePack(Pack pack, String name) {
        if (shouldRegisterPack(pack)) {
            DJISDKLogEntry entry = new DJISDKLogEntry();
            entry.setPack(pack);
            entry.setActor("DJIPackManager");
            entry.setAction(String.format(RECEIVE_PACK_ACTION_SCHEMA, new Object[]{name}));
            entry.setArguments(usableValueRepresentationOfPack(pack, ""));
            this.currentLogBook.addEntry(entry);
        }
    }

    private void registerSendPack(Pack pack, String name) {
        if (shouldRegisterPack(pack)) {
            DJISDKLogEntry entry = new DJISDKLogEntry();
            entry.setActor("DJIPackManager");
            entry.setAction(String.format(SEND_PACK_ACTION_SCHEMA, new Object[]{name}));
            entry.setArguments(usableValueRepresentationOfPack(pack, ""));
            entry.setPack(pack);
            this.currentLogBook.addEntry(entry);
        }
    }

    /**
     * The gate runs before the allow-list test, so a change from a component not on the list still
     * takes the 20 ms slot without writing an entry. The key joins the non-empty parts with
     * slashes: component "A", cache "" and value "B" give "A/B". Cache param values are unwrapped
     * to their data, giving for example "Key=A/B;Old=1;NewValue=2".
     */
    private void registerValueChange(String componentName, String cacheName, String valueName, Object oldValue, Object newValue) {
        if (shouldRegisterEventWithType(DJISDKLogEventType.SDKCache) && (this.cacheComponentWhiteList.contains(componentName) || this.cacheComponentWhiteList.contains(cacheName))) {
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(componentName);
            if (!TextUtils.isEmpty(cacheName)) {
                nameBuilder.append("/").append(cacheName);
            }
            if (!TextUtils.isEmpty(valueName)) {
                nameBuilder.append("/").append(valueName);
            }
            Object currentValue = newValue;
            Object oldStoredValue = oldValue;
            if (oldValue instanceof DJISDKCacheParamValue) {
                oldStoredValue = ((DJISDKCacheParamValue) oldValue).getData();
            }
            if (newValue instanceof DJISDKCacheParamValue) {
                currentValue = ((DJISDKCacheParamValue) newValue).getData();
            }
            DJISDKLogEntry entry = new DJISDKLogEntry();
            entry.setActor(VALUE_CHANGE_ACTOR);
            entry.setAction(VALUE_CHANGE_ACTION);
            entry.setArguments(String.format(VALUE_CHANGE_SCHEMA, new Object[]{nameBuilder.toString(), oldStoredValue, currentValue}));
            this.currentLogBook.addEntry(entry);
        }
    }

    /**
     * One 20 ms spacing covers all types: an event at 1000 ms is accepted, one at 1015 ms is
     * dropped, one at 1021 ms is accepted. Only accepted events move lastRegisteredTime. After
     * that, each type is refused only if its own switch is off.
     */
    private boolean shouldRegisterEventWithType(DJISDKLogEventType type) {
        if (!this.collectionEnabled) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastRegisteredTime < 20) {
            return false;
        }
        if (type == DJISDKLogEventType.Manual) {
            this.lastRegisteredTime = currentTime;
            return true;
        } else if (!this.collectPublicAPI && type == DJISDKLogEventType.PublicAPI) {
            return false;
        } else {
            if (!this.collectCallbacks && type == DJISDKLogEventType.CallBack) {
                return false;
            }
            if (!this.collectSendPack && type == DJISDKLogEventType.SendPack) {
                return false;
            }
            if (!this.collectReceivePack && type == DJISDKLogEventType.ReceivePack) {
                return false;
            }
            if (this.collectSDKCache || type != DJISDKLogEventType.SDKCache) {
                this.lastRegisteredTime = currentTime;
                return true;
            }
            return false;
        }
    }

    /**
     * Any pack that is not a SentPack is counted as ReceivePack for the switch check.
     */
    private boolean shouldRegisterPack(Pack pack) {
        return pack instanceof SentPack ? shouldRegisterEventWithType(DJISDKLogEventType.SendPack) : shouldRegisterEventWithType(DJISDKLogEventType.ReceivePack);
    }

    /**
     * Needs a known product name. The managed product folder is rebuilt, with the 1 MB zip policy,
     * only when its path no longer matches the current product path; then the log book opens its
     * files.
     */
    private void startCollectionIfPossible() {
        if (!TextUtils.isEmpty(this.productName) && !this.productName.equals(DEFAULT_PRODUCT_NAME)) {
            createProductLogDirectoryIfNeeded();
            if (this.managedProductLogFolder == null || !this.managedProductLogFolder.getFolderPath().equals(getProductLogDirectoryPath())) {
                this.managedProductLogFolder = new DJIManagedFolder(getProductLogDirectoryPath());
                DJIZipDiskUsagePolicy policy = new DJIZipDiskUsagePolicy();
                policy.setMaxSizeInMB(PRODUCT_DIR_MAX_ZIP_SIZE_IN_MB);
                this.managedProductLogFolder.addPolicy(policy);
                DJIDiskUsageManager.getInstance().addManagedFolders(this.managedProductLogFolder);
            }
            this.currentLogBook.createLogFilesIfNeeded();
        }
    }

    private void startLoggingSession() {
        registerLoggingSessionBeginning();
    }

    /**
     * The stop entry is registered while collection is still on so it can pass the gate; turning
     * collection off afterwards keeps further events out while the log book is saved. The callback
     * runs once the save completes.
     */
    private void stopLoggingSessionWithCompletion(CommonCallbacks.CompletionCallback callback) {
        registerLoggingSessionEnding();
        this.collectionEnabled = false;
        this.currentLogBook.setReadyToWrite(false);
        this.currentLogBook.saveToDiskWithCompletion(callback);
    }

    /**
     * Turns a value into its lowercase simple class name, an equals sign and its string form, for
     * example "boolean=true".
     */
    private String usableValueRepresentationOfArgument(Object argument) {
        return String.format("%s=%s", new Object[]{argument.getClass().getSimpleName().toLowerCase(), argument});
    }

    /**
     * The pack's simple class name is the only format argument passed, so what appears depends
     * entirely on the schema given.
     */
    private String usableValueRepresentationOfPack(Pack pack, String schema) {
        return String.format(schema, new Object[]{pack.getClass().getSimpleName()});
    }
}
