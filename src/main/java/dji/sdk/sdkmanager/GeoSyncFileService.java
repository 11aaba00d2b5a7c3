/*
 * Keeps two sets of no-fly-zone data current from remote servers: a pair of airmap and DJI archive
 * files, and a separately signed 1860 polygon database. init starts a chain on a looper-backed
 * handler. The pair check posts a signed request, and its JSON reply becomes a
 * START_SYNC_FILE_PROCESS message that starts downloads. Finished downloads are decompressed and
 * marked ready, then loaded into the database from a background EventBus callback, and only while
 * the motors are not up. Right after the pair check the handler runs the 1860 check, whose reply
 * leads to a download, AES decryption and unzip, then a database refresh; boolean flags shared
 * between HTTP callbacks and handler messages keep each check from running twice at once.
 */
package dji.sdk.sdkmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dji.frame.util.V_AppUtils;
import com.dji.frame.util.JsonParser;

import dji.internal.geo.sync.DatabaseAvailabilityCentralController;
import dji.internal.geo.sync.Sync1860ApiResult;
import dji.internal.geo.sync.SyncApiResult;
import dji.internal.geo.sync.SyncFileInformationItem;
import dji.internal.geofeature.flyforbid.FlyZoneDBController;
import dji.internal.util.FlyZoneUtil;
import dji.internal.util.ZipHelper;
import dji.log.DJILog;
import dji.midware.security.signing.SignatureUtil;
import dji.midware.cipher.AesCipher;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.db.FlyfrbPolygonMainDbManager;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.ThreadUtil;
import dji.midware.util.PreferencesHelper;
import dji.midware.util.NetworkUtil;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.afinal.FinalHttp;
import dji.thirdparty.afinal.http.AjaxCallBack;
import dji.thirdparty.afinal.http.AjaxParams;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

public class GeoSyncFileService {

    /**
     * Preference key read by check1860DatabaseFromServer; until it holds true, the 1860 check
     * keeps waiting instead of asking the server.
     */
    private static final String HAVE_LOADED_LOCAL_1860_DB = "key_have_loaded_1860_db";

    private Context context;
    private FinalDb finalDb;
    /**
     * Database folder, ending in a separator, because file names are appended to it directly.
     */
    private String PATH;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private static final String OS = "android";
    /**
     * Set while the pair check's request is in flight; cleared on failure or once the reply is
     * parsed, before its downloads finish.
     */
    private boolean isDownloadingFileFromServer = false;
    /**
     * Ready flags are set after decompression and read by the OSD event handler; the replacing
     * flags are set there once and not cleared in this class.
     */
    private boolean isReadyToReplaceAirmapDataBase = false;
    private boolean isReadyToReplaceDJIDataBase = false;
    private boolean isReplacingDjiDatabase = false;
    private boolean isReplacingAirmapDatabase = false;

    /**
     * Guards the whole 1860 cycle from request to unzip; cleared by a failure, by a reply that
     * needs no download, or at the end of the decrypt step.
     */
    private boolean isDownloading1860DatabaseFromServer = false;

    /**
     * Items recorded by syncFile before its download, used later when loading the decompressed
     * data into the database.
     */
    private SyncFileInformationItem airmapSyncFileInformaitonItem = null;
    private SyncFileInformationItem djiSyncFileInformaitonItem = null;
    /**
     * Handler message codes; all are handled on the one looper, so their steps run one at a time.
     */
    private static final int START_SYNC_FILE_PROCESS = 1;
    private static final int DECOMPRESS_FILE = 2;
    private static final int START_SYNC_1860_DATABASE = 3;
    private static final int CHECK_CHANGE_FROM_SERVER = 0;
    private static final int CHECK_1680_POLYGON_DB_FROM_SERVER = 5;
    private static final int DECRYPT_AND_UNZIP_1860_DATABASE = 4;

    /**
     * HTTP 416 (Range Not Satisfiable) from a resumed download, taken here to mean the target file
     * is already complete.
     */
    private static final int DOWNLOAD_FILE_ERROR_FILE_HAS_ALREADY_EXIST = 416;


    /**
     * Status values in the pair check's JSON reply.
     */
    private static final int NONE_OF_THEM_NEEDS_UPDATE = 0;
    private static final int ONLY_AIRMAP_NEEDS_UPDATE = 1;
    private static final int ONLY_DJI_NEEDS_UPDATE = 2;
    private static final int BOTH_OF_THEM_NEED_UPDATE = 3;

    /**
     * Status values in the 1860 check's JSON reply; only 0 leads to a download.
     */
    private static final int DATABASE_1860_NEEDS_UPDATE = 0;
    private static final int DATABASE_1860_NO_UPDATE = 1;
    private static final int DATABASE_1860_INVALID_SIGNATURE = 400;
    private static final int DATABASE_1860_WRONG_PARAMETERS = 101;


    public static final String POLYGON_DATABASE_DB_NAME_TEST = SDKRelativeJNI.native_get1860DbDownloadedFileNameForTesting();
    public static final String POLYGON_DATABASE_DB_NAME_NORMAL = SDKRelativeJNI.native_get1860DbDownloadedFileName();

    /**
     * Shared retry budget for the 1860 check: starts at 3, is decremented by waits and by
     * failures, and is never restored.
     */
    private int retryUpdate1860Datase = 3;

    /**
     * Holder idiom: the instance is created on the first getInstance call, with thread safety from
     * JVM class initialization.
     */
    private static class LazyHolder {
        private static final GeoSyncFileService INSTANCE = new GeoSyncFileService();
    }


    private static final String SYNC_FILE_FROM_SERVER_API = SDKRelativeJNI.native_getSyncFileFromServerApi();
    private static final String AIRMAP_FILE_NAME = "airmap_file_name";
    private static final String DEFAULT_AIRMAP_FILE_NAME = SDKRelativeJNI.native_getGeoAirmapFileName();
    private static final String AIRMAP_FILE_UUID = "airmap_file_uuid";
    private static final String DEFAULT_AIRMAP_FILE_UUID = SDKRelativeJNI.native_getGeoAirmapUuid();
    private static final String DJI_FILE_NAME = "dji_file_name";
    private static final String DEFAULT_DJI_FILE_NAME = SDKRelativeJNI.native_getGeoDjiFileName();
    private static final String DJI_FILE_UUID = "dji_file_uuid";
    private static final String DEFAULT_DJI_FILE_UUID = SDKRelativeJNI.native_getGeoDjiFileUuid();
    private static final String ANDROID_SIGNATURE_AES_KEY = SDKRelativeJNI.native_getGeoSignatureKey();

    private static final String SDK_SIGNATURE_KEY = SDKRelativeJNI.native_getGeo1860DbSDKSignatureKeys();
    private static final String SDK_1860_DATABASE_DECRYPTION_AES_KEY = SDKRelativeJNI.native_getGeo1860DbAESKeys();
    private static final String SYNC_DATABASE_1860_FROM_TESTING_SERVER_API = SDKRelativeJNI.native_getSync1860DbFromTestingServerApi();
    private static final String SYNC_DATABASE_1860_FROM_FORMAL_SERVER_API = SDKRelativeJNI.native_getSync1860DbFromServerApi();

    public static GeoSyncFileService getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Runs on the looper from ThreadUtil; HTTP callbacks post their results here, so parsing,
     * decompression and decryption leave the callback threads.
     */
    private Handler handler = new Handler(ThreadUtil.getLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case START_SYNC_FILE_PROCESS:
                    GeoSyncFileService.this.startSyncFileProcess((String)message.obj);
                    break;
                case DECOMPRESS_FILE:
                    DecompressNeededInformation object = (DecompressNeededInformation) message.obj;
                    if (object != null) {
                        FlyZoneUtil.decompressFiles(PATH, object.item, object.file);
                        setUpTheReadyFlag(object.isAirmapDatabase);
                    }
                    break;
                case CHECK_CHANGE_FROM_SERVER:
                    checkChangesFromServer();
                    // The 1860 check is queued once the pair check's request has been sent, not
                    // after its reply arrives.
                    handler.sendEmptyMessage(CHECK_1680_POLYGON_DB_FROM_SERVER);
                    break;
                case CHECK_1680_POLYGON_DB_FROM_SERVER:
                    check1860DatabaseFromServer();
                    break;
                case START_SYNC_1860_DATABASE:
                    startSync1860DatabaseProcess((String) message.obj);
                    break;
                case DECRYPT_AND_UNZIP_1860_DATABASE:
                    // If startLoading1860Database returns false, decryption is skipped entirely,
                    // but the flag is still cleared and the database refreshed below.
                    boolean started1860Loading = DJIFlyForbidController.getInstance().startLoading1860Database();
                    try {
                        if (started1860Loading) {
                            FileInputStream fileInputStream = new FileInputStream((File) message.obj);
                            // SignatureUtil decodes the key text into bytes used as an AES key;
                            // the whole file is read into memory before it is decrypted.
                            SecretKeySpec aesKey = new SecretKeySpec(SignatureUtil.decodeKeyBytes(SDK_1860_DATABASE_DECRYPTION_AES_KEY), "AES");
                            byte[] data = AesCipher.decrypt(FlyZoneUtil.inputStream2Bytes(fileInputStream), aesKey);
                            ZipHelper.getInstance().unZip(context, data);
                            File file = new File(PATH);
                            if (!file.exists()) {
                                DJILog.d("DatabaseUpdate","file path does not exist: " + PATH);
                                file.mkdir();
                            } else {
                                // Once its contents are unzipped, the downloaded encrypted file
                                // under PATH is deleted.
                                String fileName = POLYGON_DATABASE_DB_NAME_NORMAL;
                                File polygonDatabase = new File(PATH + fileName);
                                if (polygonDatabase.exists()) {
                                    DJILog.d("DatabaseUpdate","need delete file");
                                    polygonDatabase.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        DJILog.d("DatabaseUpdate","DECRIPT file failed: " + e.getMessage());
                    }
                    // Finish is paired with a successful start even when decryption or unzip
                    // threw.
                    if (started1860Loading) {
                        DJIFlyForbidController.getInstance().finishLoading1860Database();
                    }
                    // Ends the 1860 cycle started in check1860DatabaseFromServer.
                    isDownloading1860DatabaseFromServer = false;
                    DJIFlyForbidController.getInstance().refreshDatabase();
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on the handler thread and does nothing while offline.
     */
    private void check1860DatabaseFromServer() {
        if (NetworkUtil.isNetworkAvailable()) {
            // Waits in 10 s steps until the local 1860 database has been loaded and no load is
            // running; each wait also uses up one retry.
            if (!sharedPref.getBoolean(HAVE_LOADED_LOCAL_1860_DB, false) || DJIFlyForbidController.getInstance().isLoading1860Database()) {
                retryUpdate1860Datase--;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        check1860DatabaseFromServer();
                    }
                },10000);
                return;
            }
            // A cycle already in progress makes this a no-op, so delayed retries cannot start a
            // second download.
            if (isDownloading1860DatabaseFromServer) {
                return;
            }
            isDownloading1860DatabaseFromServer = true;
            NFZLogUtil.LOGD("GeoSyncFileService check1860DatabaseFromServer start");
            String currentVersion = FlyfrbPolygonMainDbManager.getInstance().getVersionStr();
            if (currentVersion == null || currentVersion.isEmpty()) {
                currentVersion = "";
            }
            long timeStamp = System.currentTimeMillis();
            // The signed text is the version followed by the millisecond timestamp, e.g. version
            // "v2" at 1000 gives "v21000"; the same two values go out as parameters so the server
            // can recheck the signature.
            String signature = SignatureUtil.sign(currentVersion + timeStamp, SDK_SIGNATURE_KEY);
            AjaxParams params = new AjaxParams();
            params.put("version", currentVersion);
            params.put("timestamp", "" + timeStamp);
            params.put("signature", signature);

            V_AppUtils.getHttpClient().get(SYNC_DATABASE_1860_FROM_FORMAL_SERVER_API, params, new AjaxCallBack<String>() {

                @Override
                public void onStart(boolean isResume) {
                }

                @Override
                public void onFailure(Throwable t, int statusCode, String strMsg) {
                    DJILog.d("DatabaseUpdate", "check1860DatabaseFromServer failed: " + statusCode);
                    DJILog.d("DatabaseUpdate", "check1860DatabaseFromServer failed: " + strMsg);
                    isDownloading1860DatabaseFromServer = false;
                    // With the budget at 3 and no waits, failures retry at 1 s intervals three
                    // times, leaving 0 and stopping after the fourth request.
                    if (retryUpdate1860Datase > 0){
                        retryUpdate1860Datase--;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                check1860DatabaseFromServer();
                            }
                        },1000);
                    }
                }

                @Override
                public void onSuccess(String data) {
                    DJILog.d("DatabaseUpdate", "check1860DatabaseFromServer result: " + data);
                    NFZLogUtil.LOGD("GeoSyncFileService check1860DatabaseFromServer end");
                    // The raw JSON goes to the handler, which parses it in
                    // startSync1860DatabaseProcess.
                    GeoSyncFileService.this.handler.sendMessage(Message.obtain(GeoSyncFileService.this.handler, START_SYNC_1860_DATABASE, data));
                }

                @Override
                public void onLoading(long count, long current) {
                }
            });
        }
    }

    private void setUpTheReadyFlag(boolean isAirmapDatabaseNeedUpdate) {
        if (isAirmapDatabaseNeedUpdate) {
            isReadyToReplaceAirmapDataBase = true;
        } else {
            isReadyToReplaceDJIDataBase = true;
        }
    }

    private void setUpTheSyncItemOfTheDataBase(SyncFileInformationItem item, boolean isAirmapDatabaseNeedUpdate) {
        if (isAirmapDatabaseNeedUpdate) {
            airmapSyncFileInformaitonItem = item;
        } else {
            djiSyncFileInformaitonItem = item;
        }
    }



    /**
     * Decides from the reply's status whether to download; any status other than 0, including
     * unlisted ones, ends the cycle here.
     */
    private void startSync1860DatabaseProcess(String result) {
        DJILog.d("DatabaseUpdate", "startSync1860DatabaseProcess start");
        Sync1860ApiResult object = JsonParser.fromJson(result, Sync1860ApiResult.class);
        if (object != null) {
            DJILog.d("DatabaseUpdate", "GeoSyncFileService result : " + object.status);
            switch (object.status) {
                case DATABASE_1860_NEEDS_UPDATE:
                    DJILog.d("DatabaseUpdate","DATABASE_1860_NEEDS_UPDATE");
                    String fileName = POLYGON_DATABASE_DB_NAME_NORMAL;
                    String url = object.url.replace("","&");
                    // The file is always saved under the normal name, which the decrypt step later
                    // deletes.
                    sync1860File(new SyncFileInformationItem(url,fileName), true);
                    break;
                case DATABASE_1860_NO_UPDATE:
//                     equal to nothing need to be updated
                    DJILog.d("DatabaseUpdate","DATABASE_1860_NO_UPDATE");
                    break;
                case DATABASE_1860_INVALID_SIGNATURE:
//                     equal to nothing need to be updated
                    DJILog.d("DatabaseUpdate","DATABASE_1860_INVALID_SIGNATURE");
                    break;
                case DATABASE_1860_WRONG_PARAMETERS:
//                     equal to nothing need to be updated
                    DJILog.d("DatabaseUpdate","DATABASE_1860_WRONG_PARAMETERS");
                    break;
            }
            // A needed update keeps the flag until its download fails or is unpacked.
            if (object.status != DATABASE_1860_NEEDS_UPDATE) {
                isDownloading1860DatabaseFromServer = false;
            }
            NFZLogUtil.LOGD("GeoSyncFileService startSyncFileProcess end");
        }
    }

    /**
     * Starts downloads by status: 1 airmap only, 2 DJI only, 3 both, 0 none; unlisted statuses
     * start nothing.
     */
    private void startSyncFileProcess(String result) {
        NFZLogUtil.LOGD("GeoSyncFileService startSyncFileProcess start");
        SyncApiResult object = JsonParser.fromJson(result, SyncApiResult.class);
        if (object != null) {
            NFZLogUtil.LOGD("GeoSyncFileService result : " + object.status);
            switch (object.status) {
                case ONLY_DJI_NEEDS_UPDATE:
                    syncFile(object.dji, false);
                    break;
                case ONLY_AIRMAP_NEEDS_UPDATE:
                    syncFile(object.airmap, true);
                    break;
                case BOTH_OF_THEM_NEED_UPDATE:
                    syncFile(object.airmap, true);
                    syncFile(object.dji, false);
                    break;
                case NONE_OF_THEM_NEEDS_UPDATE:
                    // equal to nothing need to be updated
                    break;
            }
            // Cleared right after the downloads are started, so a new check may begin while they
            // are still running.
            isDownloadingFileFromServer = false;
            NFZLogUtil.LOGD("GeoSyncFileService startSyncFileProcess end");
        }
    }

    /**
     * Downloads to PATH plus item.filename with resume on; success hands the file to the decrypt
     * step, while failure ends the cycle without a retry. Nothing is started while offline.
     */
    private void sync1860File(final SyncFileInformationItem item, final boolean isAirmapDatabaseNeedUpdate) {
        if (NetworkUtil.isNetworkAvailable()) {
            FinalHttp finalHttp = V_AppUtils.getHttpClient();
            File file = new File(PATH);
            if (!file.exists()) {
                DJILog.d("DatabaseUpdate","file path does not exist: " + PATH);
                file.mkdir();
            }else{
                // Removing an old copy first keeps the resumable download from continuing a stale
                // file.
                File polygonDatabase = new File(PATH + item.filename);
                if(polygonDatabase.exists()){
                    DJILog.d("DatabaseUpdate","need delete file");
                    polygonDatabase.delete();
                }
            }
            finalHttp.download(item.url,PATH + item.filename,true, new AjaxCallBack<File>() {

                @Override
                public void onStart(boolean isResume) {
                }

                @Override
                public void onLoading(long count, long current) {
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    DJILog.d("DatabaseUpdate", "check1860DatabaseFromServer failed: " + errorNo);
                    DJILog.d("DatabaseUpdate", "check1860DatabaseFromServer failed: " + strMsg);
                    isDownloading1860DatabaseFromServer = false;
                }

                @Override
                public void onSuccess(File file) {
                    DJILog.d("DatabaseUpdate","sync1860File onSuccess");
                    GeoSyncFileService.this.handler.sendMessage(Message.obtain(GeoSyncFileService.this.handler, DECRYPT_AND_UNZIP_1860_DATABASE, file));
                }
            });
        }
    }

    /**
     * Unlike sync1860File, it keeps any existing file, so a resumed download can carry on from it,
     * and it validates the file name first.
     */
    private void syncFile(final SyncFileInformationItem item, final boolean isAirmapDataBaseNeededUpdate) {
        if (NetworkUtil.isNetworkAvailable()) {
            FinalHttp finalHttp = V_AppUtils.getHttpClient();
            File file = new File(PATH);
            if (!file.exists()) {
                file.mkdir();
            }
            // Rejects names that would leave the database folder, before anything is recorded or
            // downloaded.
            if (item == null || !isInsideDatabaseFolder(item.filename)) {
                NFZLogUtil.LOGD("GeoSyncFileService syncFile invalid file name");
                return;
            }
            // Recorded before the download so the event handler has the item once the ready flag
            // is set.
            setUpTheSyncItemOfTheDataBase(item, isAirmapDataBaseNeededUpdate);
            finalHttp.download(item.url,PATH + item.filename,true, new AjaxCallBack<File>() {

                @Override
                public void onStart(boolean isResume) {
                }

                @Override
                public void onLoading(long count, long current) {
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // An already complete file is decompressed as if it had just been downloaded;
                    // other failures are dropped and set no ready flag.
                    if (errorNo == DOWNLOAD_FILE_ERROR_FILE_HAS_ALREADY_EXIST) {
                        File downloadedFile = new File(PATH + item.filename);
                        if (downloadedFile.exists()) {
                            GeoSyncFileService.this.handler.sendMessage(Message.obtain(GeoSyncFileService.this.handler, DECOMPRESS_FILE, new DecompressNeededInformation(item, downloadedFile, isAirmapDataBaseNeededUpdate)));
                        }
                    }

                }

                @Override
                public void onSuccess(File file) {
                    GeoSyncFileService.this.handler.sendMessage(Message.obtain(GeoSyncFileService.this.handler, DECOMPRESS_FILE, new DecompressNeededInformation(item, file, isAirmapDataBaseNeededUpdate)));
                }
            });
        }

    }


    /**
     * Compares canonical paths, which resolve "..". With PATH "/d/db/", "a.zip" gives
     * "/d/db/a.zip" and passes, while "../a.zip" gives "/d/a.zip" and fails. The added separator
     * stops a sibling such as "/d/dbx" from passing, and a name that resolves to the folder itself
     * fails too. A null or empty name, or an IOException, gives false.
     */
    private boolean isInsideDatabaseFolder(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            String base = new File(PATH).getCanonicalPath();
            String target = new File(PATH + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Carries a finished download and its database kind to the DECOMPRESS_FILE message.
     */
    private static class DecompressNeededInformation {
        public boolean isAirmapDatabase;
        public File file;
        public SyncFileInformationItem item;

        public DecompressNeededInformation(SyncFileInformationItem item, File file, boolean isAirmapDatabaseNeededUpdate) {
            this.isAirmapDatabase = isAirmapDatabaseNeededUpdate;
            this.file = file;
            this.item = item;
        }
    }

    /**
     * Public entry for the pair check; signs the stored file names and UUIDs, using the defaults
     * when none are stored.
     */
    public void checkChangesFromServer() {
        if (NetworkUtil.isNetworkAvailable()) {
            if (isDownloadingFileFromServer) {
                return;
            }
            isDownloadingFileFromServer = true;
            NFZLogUtil.LOGD("GeoSyncFileService checkChangesFromServer start");
            String currentAirmapName = sharedPref.getString(AIRMAP_FILE_NAME, DEFAULT_AIRMAP_FILE_NAME);
            String currentAirmapUuid = sharedPref.getString(AIRMAP_FILE_UUID, DEFAULT_AIRMAP_FILE_UUID);
            String currentDJIFileName = sharedPref.getString(DJI_FILE_NAME, DEFAULT_DJI_FILE_NAME);
            String currentDJIUuid = sharedPref.getString(DJI_FILE_UUID, DEFAULT_DJI_FILE_UUID);
            long timeStamp = System.currentTimeMillis();
            // The signed text is airmap name, DJI name, airmap UUID, DJI UUID, then the timestamp,
            // in that order; the parameter values below must match it.
            String signature = SignatureUtil.sign(
                    currentAirmapName
                            + currentDJIFileName
                            + currentAirmapUuid
                            + currentDJIUuid
                            + timeStamp, ANDROID_SIGNATURE_AES_KEY);
            AjaxParams params = new AjaxParams();
            params.put("airmap_filename", currentAirmapName);
            params.put("airmap_uuid", currentAirmapUuid);
            params.put("dji_filename", currentDJIFileName);
            params.put("", currentDJIUuid);
            params.put("", OS);
            params.put("timestamp", "" + timeStamp);
            params.put("signature", signature);
            V_AppUtils.getHttpClient().post(SYNC_FILE_FROM_SERVER_API, params, new AjaxCallBack<String>() {
                @Override
                public void onFailure(Throwable t, int statusCode, String strMsg) {
                    // Only failure resets the flag here; on success, startSyncFileProcess resets
                    // it.
                    isDownloadingFileFromServer = false;
                }

                @Override
                public void onLoading(long count, long current) {
                }

                @Override
                public void onStart(boolean isResume) {
                }

                @Override
                public void onSuccess(String data) {

                    NFZLogUtil.LOGD("GeoSyncFileService checkChangesFromServer end");
                    GeoSyncFileService.this.handler.sendMessage(Message.obtain(GeoSyncFileService.this.handler, START_SYNC_FILE_PROCESS, data));
                }
            });
        }
    }

    /**
     * Stops OSD event delivery, so no further database replacement is triggered; queued handler
     * work is not cancelled.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets up the service and starts the first check for updates.
     */
    public void init(Context context) {
        // Must run before any check, since the checks read PATH and sharedPref; the first message
        // is sent last, so those fields are set when the handler runs it.
        this.context = context;
        PATH = Environment.getExternalStorageDirectory().getPath() + "" + context.getPackageName() + "/databases/";
        finalDb = DJIFlyForbidController.getInstance(context).getDb();
        // Registration starts OSD event delivery, which drives the database replacement.
        EventBus.getDefault().register(this);
        sharedPref = PreferencesHelper.getPreferences(DJISDKManager.getInstance().getContext());
        editor = sharedPref.edit();
        handler.sendEmptyMessage(CHECK_CHANGE_FROM_SERVER);
    }

    /**
     * Each OSD push, delivered on an EventBus background thread, retries the pending replacements;
     * nothing happens while the motors are up.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataOsdGetPushCommon event) {
        if (event.isMotorUp()) {
            return;
        }
        if (isReadyToReplaceAirmapDataBase && airmapSyncFileInformaitonItem != null && !isReplacingAirmapDatabase && DatabaseAvailabilityCentralController.getInstance().isReadyToRefreshAirmapDatabase()) {
            // Set once before loading and not cleared here, so each kind of data is loaded at most
            // once during the service's lifetime.
            isReplacingAirmapDatabase = true;
            FlyZoneDBController.getInstance().loadUpdatedAirmapToDataBase(airmapSyncFileInformaitonItem, PATH, finalDb);
        }
        if (isReadyToReplaceDJIDataBase && djiSyncFileInformaitonItem != null &&!isReplacingDjiDatabase && DatabaseAvailabilityCentralController.getInstance().isReadyToRefreshAirmapDatabase()) {
            isReplacingDjiDatabase = true;
            FlyZoneDBController.getInstance().loadUpdatedDJIDataToDatabase(djiSyncFileInformaitonItem, finalDb);
        }
    }
}
