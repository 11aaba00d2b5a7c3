/*
 * Keeps the local no-fly-zone databases and unlock records in step with the SDK, the aircraft and
 * a version server, as an Android service. onCreate starts background threads: one reloads the
 * bundled polygon database and then builds the polygon update manager, one reloads bundled zone
 * data whenever stored versions disagree with the SDK, one refreshes and expires unlock records
 * every minute, and one tries a whitelist sync up to three times. EventBus handlers take
 * flight-controller pushes, feed the current position to the polygon manager and record a database
 * update status in shared preferences. Static flags keep the looping threads single across service
 * instances, and onDestroy clears them so the loops end.
 */
package dji.internal.geofeature.flyforbid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.dji.frame.util.JsonParser;

import dji.common.flightcontroller.flyzone.FlyZoneDatabaseState;
import dji.internal.SerialNumberProvider;
import dji.internal.geofeature.flyforbid.flyunlimit.DJIFlyUnlimitManager;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.GetUnlockListCallback;
import dji.internal.geofeature.flyforbid.jsonbean.UnlockDetailShowItem;
import dji.internal.logics.DJIWhiteListManager;
import dji.internal.util.FlyZoneUtil;
import dji.log.DJILog;
import dji.midware.broadcastReceivers.DJINetWorkReceiver;
import dji.midware.upgrade.UpgradeServerAdapter;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.NfzAccountEvent;
import dji.midware.data.forbid.StrongWarningUnlockedElement;
import dji.midware.data.forbid.UnlimitAreaRecordElement;
import dji.midware.data.forbid.db.FlyforbidDbManager;
import dji.midware.data.forbid.db.FlyfrbPolygonMainDbManager;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.data.model.P3.DataFlycGetPushForbidStatus;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.FcVersionPush;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.PreferencesHelper;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.afinal.http.AjaxCallBack;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FlyforbidUpdateService extends Service {
    /**
     * Key fetched from the native library and passed to initJsonAirmap when the bundled zone data
     * is reloaded.
     */
    private static final String AES_KEY = SDKRelativeJNI.native_getGeoAESKeys();
    public static final String KEY_CUR_DJI_FLYFORBID_VERSION = "key_cur_dji_flyforbid_version";
    public static final String FLYFORBID_UPDTE_AT_AIRMAP = "flyforbid_updte_at_airmap";
    /**
     * Preference key holding an int from FlyZoneDatabaseState.value(), written by
     * checkRemoteVersion, its server callback and compareAppAndRemoteVersion.
     */
    private static final String DATABASE_UPDATE_STATUS = "database_update_status";
    /**
     * Compared with the SDK version at thread start; any mismatch, including an unset value,
     * forces the 1860 database to reload from assets.
     */
    private static final String SDK_CUR_1860_DATABASE_VERSION = "key_cur_1860_database_version";
    private static final String KEY_CUR_AIRMAP_FLYFORBID_VERSION = "key_cur_airmap_flyforbid_version";
    private static final String TAG = "FlyforbidUpdateService";
    private static final String POLYGON_LOCAL_DB_FILE_NAME = SDKRelativeJNI.native_get1860PolygonDbDecryptedFileName();
    /**
     * One minute, in milliseconds: the pause between unlock checks and between whitelist sync
     * attempts, so three failed attempts span about three minutes.
     */
    private static final long UNLIMIT_AREA_CHECK_INTERVAL = 60000;
    private static final String CURRENT_FC_DATABASE_VERSION = "key_current_fc_database_version";
    /**
     * Static so a second service instance does not start another update thread; volatile because
     * the update thread reads it while onCreate and onDestroy write it on the main thread.
     */
    private static volatile boolean isRunning = false;
    /**
     * Serves both as the loop condition of the unlock check thread and as the guard in onCreate
     * that starts that thread and the whitelist sync once.
     */
    private static boolean isCheckForbidAreaExpired = false;
    /**
     * Set after the first pass that posts an account event without any record change, so that
     * event is posted only once while it stays set.
     */
    private static boolean isCheckCurrentAccount = false;
    /**
     * Set before the license list request so later passes of the check loop skip the request while
     * it stays true.
     */
    public static boolean isUpdateUnlockList = false;
    /**
     * Written by the license list callback and by the check thread, then read and cleared by the
     * check thread when it posts an account event.
     */
    private static boolean dataChanged = false;
    UpgradeServerAdapter upgradeServerAdapter;
    private Context context = null;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private UpgradeDataModel upgradeModel;
    /**
     * Last flight-controller database version seen; a push with the same version skips the version
     * check.
     */
    private String remoteVersion;
    /**
     * Cached local polygon database version, filled lazily by compareAppAndRemoteVersion.
     */
    private String appVersion;
    private FinalDb finalDb;
    /**
     * When true, the update thread clears isRunning and leaves its loop on the next pass.
     */
    private boolean checkUpdateFlag = false;
    /**
     * Volatile because onDestroy sets it on the main thread while the update thread polls it.
     */
    private volatile boolean destroyed = false;

    public enum CheckAirMapFileMD5Failed {
        failed,
        appExpired
    }

    /**
     * Reloads the 1860 database from assets when its stored version differs from the SDK version.
     * It then builds the polygon update manager only if the controller has finished loading;
     * otherwise the field stays null and both event handlers skip polygon updates.
     */
    private Thread init1860DatabaseThread = new Thread(new Runnable() {
        @Override
        public void run() {
            String currentVersion = PreferencesHelper.getString(FlyforbidUpdateService.this.context, FlyforbidUpdateService.SDK_CUR_1860_DATABASE_VERSION, "");
            if (!currentVersion.equals(DJISDKManager.getInstance().getSDKVersion())) {
                DJILog.d("DatabaseUpdate", "1860 database version cannot be matched, need to reload from assets");
                FlyZoneDBController.getInstance().init1860Database(true);
            }
            if (!DJIFlyForbidController.getInstance().isLoading1860Database()) {
                DJILog.d("DatabaseUpdate", "TFR updating");
                FlyforbidUpdateService.this.polygonDataUpdateManager = new FlyfrbPolygonDataUpdateManager(FlyforbidUpdateService.this.context);
            }
        }
    });
    /**
     * Assigned on init1860DatabaseThread and read on EventBus background threads; stays null until
     * that thread creates it.
     */
    private FlyfrbPolygonDataUpdateManager polygonDataUpdateManager;
    /**
     * Tries up to three times to push the server whitelist to the aircraft. Each attempt reads the
     * serial number and user token; if either is missing it sleeps a minute, else it syncs and
     * stops. Example: serial number first available on the second pass, so pass one sleeps 60 s
     * and pass two syncs and returns.
     */
    private Thread fetchOfflineLicense = new Thread(new Runnable() {
        @Override
        public void run() {
            int time = 3;
            while (time != 0) {
                String serialNumber = SerialNumberProvider.getInstance().getSerialNumber();
                String userToken = Utils.getUserToken();
                // Counted before the check, so the attempt that succeeds also uses up one of the
                // three.
                time--;
                if (TextUtils.isEmpty(serialNumber) || !Utils.isAccountInfoValid(userToken)) {
                    try {
                        Thread.sleep(FlyforbidUpdateService.UNLIMIT_AREA_CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    DJIWhiteListManager.getInstance().syncServerWhiteListToAircraft(serialNumber, userToken, false, null);
                    return;
                }
            }
        }
    });
    /**
     * Loops while isCheckForbidAreaExpired is set, about once a minute, refreshing unlock data
     * from the server and deleting local unlock records outside their validity window, then
     * posting an NfzAccountEvent when anything changed.
     */
    private Thread checkForbidAreaThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Read once when the thread starts, so a later change of signed-in account is not seen
            // by this loop.
            String email = Utils.getUserEmail();
            while (FlyforbidUpdateService.isCheckForbidAreaExpired) {
                String account;
                // Requests the license area list only with network, a valid account and no earlier
                // request flagged; a successful reply marks the data as changed.
                if (!FlyforbidUpdateService.isUpdateUnlockList && DJINetWorkReceiver.isNetworkAvailable(FlyforbidUpdateService.this.context) && Utils.isAccountInfoValid(email)) {
                    FlyforbidUpdateService.isUpdateUnlockList = true;
                    DJIFlyUnlimitManager.getInstance(FlyforbidUpdateService.this.context).getLicenseAreaList(new GetUnlockListCallback() {
                        @Override
                        public void onSuccess(List<UnlockDetailShowItem> list) {
                            FlyforbidUpdateService.dataChanged = true;
                        }

                        @Override
                        public void onFailure(String error) {
                        }
                    });
                }
                // Called on every pass, whether or not the network check above passed.
                DJIFlyUnlimitManager.getInstance(FlyforbidUpdateService.this.context).fetchUnlockLicenseFromServer(null);
                // When the remote link is down or groundOrSky() reports 2, the pass only sleeps
                // and leaves the stored records untouched.
                if (!ServiceManager.getInstance().isRemoteOK() || DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
                    try {
                        Thread.sleep(FlyforbidUpdateService.UNLIMIT_AREA_CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    ArrayList<UnlimitAreaRecordElement> unlimitAreaRecordElements = (ArrayList) FlyforbidUpdateService.this.finalDb.findAll(UnlimitAreaRecordElement.class);
                    // Seconds since the epoch, the unit compared against begin_at and end_at
                    // below.
                    long timeStamp = System.currentTimeMillis() / 1000;
                    if (Utils.isAccountInfoValid(email)) {
                        account = email;
                    } else {
                        account = "unknown";
                    }
                    // Drop unlock records whose validity window does not contain the current time
                    for (int i = unlimitAreaRecordElements.size() - 1; i >= 0; i--) {
                        UnlimitAreaRecordElement element = (UnlimitAreaRecordElement) unlimitAreaRecordElements.get(i);
                        NFZLogUtil.LOGD("checkForbidAreaThread time_stamp -: " + (timeStamp - element.end_at));
                        // A record is kept only while begin_at <= now <= end_at. Example: begin_at
                        // 1000, end_at 2000, now 2500: 2500 > 2000, so the record is deleted and
                        // the change flag set.
                        if (timeStamp < element.begin_at || timeStamp > element.end_at) {
                            FlyforbidUpdateService.dataChanged = true;
                            FlyforbidUpdateService.this.finalDb.delete(element);
                        }
                    }
                    // Strong-warning unlock records expire under the same window rule as the area
                    // records above.
                    ArrayList<StrongWarningUnlockedElement> strongWarningUnlockedElements = (ArrayList) FlyforbidUpdateService.this.finalDb.findAll(StrongWarningUnlockedElement.class);
                    for (int i2 = strongWarningUnlockedElements.size() - 1; i2 >= 0; i2--) {
                        StrongWarningUnlockedElement element2 = (StrongWarningUnlockedElement) strongWarningUnlockedElements.get(i2);
                        if (timeStamp < element2.begin_at || timeStamp > element2.end_at) {
                            FlyforbidUpdateService.dataChanged = true;
                            FlyforbidUpdateService.this.finalDb.delete(element2);
                        }
                    }
                    // Posts the account event after any change; without a change, only the first
                    // such pass posts one so listeners still learn the current account and
                    // aircraft.
                    if (FlyforbidUpdateService.dataChanged) {
                        NfzAccountEvent event = new NfzAccountEvent();
                        event.setAccount(account);
                        event.setFlycsn(SerialNumberProvider.getInstance().getSerialNumber());
                        EventBus.getDefault().post(event);
                        NFZLogUtil.LOGD("checkForbidAreaThread deleted unlimit area");
                        FlyforbidUpdateService.dataChanged = false;
                    } else if (!FlyforbidUpdateService.isCheckCurrentAccount) {
                        FlyforbidUpdateService.isCheckCurrentAccount = true;
                        NfzAccountEvent event2 = new NfzAccountEvent();
                        event2.setAccount(account);
                        event2.setFlycsn(SerialNumberProvider.getInstance().getSerialNumber());
                        EventBus.getDefault().post(event2);
                        FlyforbidUpdateService.dataChanged = false;
                    }
                    try {
                        Thread.sleep(FlyforbidUpdateService.UNLIMIT_AREA_CHECK_INTERVAL);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    });
    /**
     * Every 20 seconds, reloads the bundled zone data into the database when any of four stored
     * markers disagrees with the current SDK, then asks the controller to refresh.
     */
    private Thread updateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (FlyforbidUpdateService.isRunning && !FlyforbidUpdateService.this.destroyed) {
                try {
                    // Clears the shared flag, and continue rechecks the loop condition, which now
                    // fails and ends the thread.
                    if (FlyforbidUpdateService.this.checkUpdateFlag) {
                        FlyforbidUpdateService.isRunning = false;
                        continue;
                    }
                    boolean needRefresh;
                    // Reload the bundled fly zone data when the stored versions don't match the current SDK
                    if (PreferencesHelper.getString(FlyforbidUpdateService.this.context, "key_cur_dji_flyforbid_version", "").equals(DJISDKManager.getInstance().getSDKVersion())
                            && PreferencesHelper.getString(FlyforbidUpdateService.this.context, FlyforbidUpdateService.KEY_CUR_AIRMAP_FLYFORBID_VERSION, "").equals(DJISDKManager.getInstance().getSDKVersion())
                            && FlyforbidDbManager.getInstance().isDbFileExists()
                            && PreferencesHelper.getInt(FlyforbidUpdateService.this.context, "key_cur_app_nfz_db_version", -1) == 5) {
                        needRefresh = false;
                    } else {
                        // Reloads both bundled zone sources and stores 5 as the app database
                        // version, one of the four conditions tested above.
                        FlyZoneDBController.getInstance().initDJIData(FlyforbidUpdateService.this.finalDb);
                        FlyZoneDBController.getInstance().initJsonAirmap(FlyforbidUpdateService.this.finalDb, FlyforbidUpdateService.AES_KEY);
                        needRefresh = true;
                        PreferencesHelper.putInt(FlyforbidUpdateService.this.context, "key_cur_app_nfz_db_version", 5);
                    }
                    if (needRefresh) {
                        // The controller reloads only after new data was written, so passes that
                        // find everything matching cost no refresh.
                        DJIFlyForbidController.getInstance().refreshDatabase();
                    }
                    try {
                        // Pause between passes; onDestroy's flags are seen only after this sleep
                        // ends.
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (OutOfMemoryError e2) {
                    System.gc();
                } catch (Exception e3) {
                    e3.printStackTrace();
                    // Any other exception ends the thread; it is not restarted by this instance.
                    break;
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application context outlives the service, and the background threads keep using it after
        // onDestroy until their loops end.
        this.context = getApplicationContext();
        this.upgradeServerAdapter = new UpgradeServerAdapter(this.context);
        this.sharedPref = PreferencesHelper.getPreferences(getBaseContext());
        this.editor = this.sharedPref.edit();
        // Initialises the controller with a context before getDb below and before the threads use
        // it.
        DJIFlyForbidController.getInstance(this.context);
        this.init1860DatabaseThread.start();
        this.finalDb = DJIFlyForbidController.getInstance().getDb();
        // A Thread object can be started only once, and the static flag keeps other instances from
        // starting a duplicate loop.
        if (!isRunning) {
            isRunning = true;
            this.updateThread.setName("InitLocalDBThread");
            this.updateThread.start();
        }
        // The check thread and the whitelist sync share this one guard, so both start together or
        // not at all.
        if (!isCheckForbidAreaExpired) {
            isCheckForbidAreaExpired = true;
            this.checkForbidAreaThread.start();
            this.fetchOfflineLicense.start();
        }
        // Checked first because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends this instance's update loop; clearing the static flags stops the check loop at its
        // next condition test and lets a later instance start new threads.
        this.destroyed = true;
        isRunning = false;
        isCheckForbidAreaExpired = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 2 is Service.START_NOT_STICKY: the system does not recreate the service if it is killed.
        return 2;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataFlycGetPushForbidStatus event) {
        double lat = DataOsdGetPushCommon.getInstance().getLatitude();
        double lon = DataOsdGetPushCommon.getInstance().getLongitude();
        if (FlyZoneUtil.checkLatitude(lat) && FlyZoneUtil.checkLongitude(lon) && this.polygonDataUpdateManager != null) {
            this.polygonDataUpdateManager.handleDataUpdate(lat, lon);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(FcVersionPush push) {
        // Pushes flagged as lost are ignored entirely, including the position update below.
        if (!push.isPushLosed()) {
            String version = push.getVersion();
            // Only a new version is persisted and checked: online through the version server,
            // offline by comparing with the local polygon database version.
            if (this.remoteVersion == null || !this.remoteVersion.equals(version)) {
                this.remoteVersion = version;
                this.editor.putString(CURRENT_FC_DATABASE_VERSION, this.remoteVersion);
                this.editor.commit();
                DJILog.d("VersionState", "remoteVersion = " + this.remoteVersion);
                if (DJINetWorkReceiver.isNetworkAvailable(this.context)) {
                    DJILog.d("VersionState", "check version online");
                    checkRemoteVersion();
                } else {
                    DJILog.d("VersionState", "check version offline");
                    // NO_INTERNET_CONNECTION is overwritten by the comparison, except when no
                    // local version is found and the comparison returns early.
                    this.editor.putInt(DATABASE_UPDATE_STATUS, FlyZoneDatabaseState.NO_INTERNET_CONNECTION.value());
                    this.editor.commit();
                    compareAppAndRemoteVersion();
                }
            }
            double lat = DataOsdGetPushCommon.getInstance().getLatitude();
            double lon = DataOsdGetPushCommon.getInstance().getLongitude();
            // Unlike the forbid-status handler, a polygon update here also needs the push to
            // request one.
            if (FlyZoneUtil.checkLatitude(lat) && FlyZoneUtil.checkLongitude(lon) && push.isDataUpdateRequired() && this.polygonDataUpdateManager != null) {
                this.polygonDataUpdateManager.handleDataUpdate(lat, lon);
            }
        }
    }

    private void checkRemoteVersion() {
        // Status stays INITIALIZING if the request fails or the reply cannot be parsed, since
        // neither path writes it again.
        this.editor.putInt(DATABASE_UPDATE_STATUS, FlyZoneDatabaseState.INITIALIZING.value());
        this.editor.commit();
        if (this.remoteVersion != null) {
            this.upgradeServerAdapter.requestVersion(this.remoteVersion, new AjaxCallBack<String>() {
                @Override
                public void onStart(boolean started) {
                }

                @Override
                public void onLoading(long count, long current) {
                }

                @Override
                public void onSuccess(String data) {
                    // Parsed on the request callback; a null model logs the raw reply and leaves
                    // the status unchanged.
                    FlyforbidUpdateService.this.upgradeModel = JsonParser.fromJson(data, UpgradeDataModel.class);
                    if (FlyforbidUpdateService.this.upgradeModel == null) {
                        DJILog.d("VersionState", "get rModel" + data);
                        return;
                    }
                    FlyforbidUpdateService.this.editor.putInt(FlyforbidUpdateService.DATABASE_UPDATE_STATUS, FlyforbidUpdateService.this.transformModelStatus(FlyforbidUpdateService.this.upgradeModel).value());
                    FlyforbidUpdateService.this.editor.commit();
                    DJILog.d("VersionState", "get rModel status " + FlyforbidUpdateService.this.upgradeModel.status);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    DJILog.d("VersionState", "checkRemoteVersion on failed: " + strMsg);
                }
            });
        }
    }

    private void compareAppAndRemoteVersion() {
        // Reloads the local version while the cache is null, empty or the placeholder; if the
        // database has none, the placeholder is cached and the status is left as the caller set
        // it.
        if (this.appVersion == null || this.appVersion.isEmpty() || "00.00.00.00".equals(this.appVersion)) {
            this.appVersion = FlyfrbPolygonMainDbManager.getInstance().getVersionStr();
            if (this.appVersion == null || this.appVersion.isEmpty()) {
                this.appVersion = "00.00.00.00";
                return;
            }
        }
        // Both numbers are only logged; the decision below uses compareVersions.
        long appVersionNumber = getVersionNumber(this.appVersion);
        long remoteVersionNumber = getVersionNumber(this.remoteVersion);
        DJILog.d("VersionState", "off line cache db version" + appVersionNumber);
        DJILog.d("VersionState", "off line flightcontroller version" + remoteVersionNumber);
        if (compareVersions(this.remoteVersion, this.appVersion) < 0) {
            DJILog.d("VersionState", "checkRemoteVersion off line " + FlyZoneDatabaseState.OUT_OF_DATE);
            this.editor.putInt(DATABASE_UPDATE_STATUS, FlyZoneDatabaseState.OUT_OF_DATE.value());
            this.editor.commit();
            return;
        }
        DJILog.d("VersionState", "checkRemoteVersion off line " + FlyZoneDatabaseState.UP_TO_DATE);
        this.editor.putInt(DATABASE_UPDATE_STATUS, FlyZoneDatabaseState.UP_TO_DATE.value());
        this.editor.commit();
    }

    /**
     * Reads the stream in 8 KB chunks into an MD5 digest and returns it as lowercase hex, high
     * nibble first, so byte 0x0A becomes "0a"; it returns "" on an I/O error or missing algorithm.
     */
    private String getMD5(InputStream in) {
        byte[] buffer = new byte[8192];
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                msgDigest.update(buffer, 0, len);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : msgDigest.digest()) {
                sb.append(Integer.toHexString((b >> 4) & 15));
                sb.append(Integer.toHexString(b & 15));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * Compares dotted versions field by field as integers, treating missing fields as 0. Example:
     * "1.2" vs "1.2.0" gives 0; "1.10" vs "1.9" gives 1 since 10 > 9. A non-numeric field throws
     * NumberFormatException.
     */
    private int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private long getVersionNumber(String version) {
        String[] numList = version.split("\\.");
        StringBuilder dotVersion = new StringBuilder();
        for (int i = 0; i < numList.length; i++) {
            Integer.parseInt(numList[i]);
            dotVersion.append(Integer.parseInt(numList[i]));
            if (i != numList.length - 1) {
                dotVersion.append(".");
            }
        }
        return Long.parseLong(dotVersion.toString().replace(".", ""));
    }

    /**
     * Maps the server's status code: 0 is OUT_OF_DATE, 1 is UP_TO_DATE, any other value UNKNOWN.
     */
    private FlyZoneDatabaseState transformModelStatus(UpgradeDataModel model) {
        if (model.status == 0) {
            return FlyZoneDatabaseState.OUT_OF_DATE;
        }
        if (model.status == 1) {
            return FlyZoneDatabaseState.UP_TO_DATE;
        }
        return FlyZoneDatabaseState.UNKNOWN;
    }
}
